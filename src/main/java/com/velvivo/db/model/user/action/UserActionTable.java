/*
 * Models one user action and moves it between three forms: SQLite rows through Cursor and
 * ContentValues, server property lists through the OutstandingActionPList constructor, and
 * outgoing NSDictionary payloads through toPlist. Static members own the schema: createTable
 * builds it, upgradeTable drops and rebuilds it, and upgradeTableToActions adds seven columns to
 * an older table in place. The column-name constants are shared by the CREATE statement, the
 * upgrade statements, toContentValues and fromCursor, so a stored name must match in all of them.
 * Instances use -1 in id fields and null in text and date fields to mean no value, and those
 * sentinels decide which keys toPlist sends.
 */
package com.velvivo.db.model.user.action;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dd.plist.NSDictionary;
import com.velvivo.db.BaseTable;
import com.velvivo.db.PListSerializable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.properties.OutstandingActionPList;

import java.util.Date;

/**
 * One instance holds one action; getLongVal, getStringVal, getDateVal, getVal and dateToString
 * used below are not defined here and come from the supertypes, which the overridden
 * toContentValues, fromCursor and toPlist serve.
 */
public class UserActionTable extends BaseTable implements ProjectBaseColumns, Tablable, PListSerializable
{
    public static final String TABLE_NAME = "UserActionTable";
    /**
     * Path segments appended to the provider base URI to form the three content URIs below; they
     * differ from TABLE_NAME, which is what every SQL statement here uses.
     */
    public static final String PATH = "UserAction";
    public static final String PATH_SEVERITY_COLOUR = "ActionsWithSeverityColour";
    public static final String PATH_CATEGORY_GROUP = "UserActionCategoryGroup";

    /**
     * Each ALTER gives existing rows a default: isLogged becomes 1, outstandingActionId -1, the
     * two completion columns null and the three sync flags 0. The -1 matters because fromCursor
     * only swaps _id for outstandingActionId when that value is not -1, so upgraded rows keep
     * their own _id as raw id.
     */
    private static final String UPGRADE_TO_ACTIONS_STEP_1 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + UserActionTable.COLUMN_IS_LOGGED + " INTEGER DEFAULT 1;";
    private static final String UPGRADE_TO_ACTIONS_STEP_2 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + UserActionTable.COLUMN_OUTSTANDING_ACTION_ID + " INTEGER DEFAULT -1;";
    private static final String UPGRADE_TO_ACTIONS_STEP_3 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + UserActionTable.COLUMN_COMPLETION_TYPE + " TEXT DEFAULT null;";
    private static final String UPGRADE_TO_ACTIONS_STEP_4 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + UserActionTable.COLUMN_COMPLETION_DETAILS + " TEXT DEFAULT null;";
    private static final String UPGRADE_TO_ACTIONS_STEP_5 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + UserActionTable.COLUMN_IS_SYNCED + " INTEGER DEFAULT 0;";
    private static final String UPGRADE_TO_ACTIONS_STEP_6 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + UserActionTable.COLUMN_PENDING_UPLOAD_EMAIL + " INTEGER DEFAULT 0;";
    private static final String UPGRADE_TO_ACTIONS_STEP_7 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + UserActionTable.COLUMN_PENDING_UPLOAD_UPDATE + " INTEGER DEFAULT 0;";

    /**
     * Runs the seven ALTER TABLE steps in order, each inside its own try. If a step throws, for
     * example because SQLite rejects a column that already exists, the remaining steps still run.
     * The exception is only printed, so the caller sees no failure.
     */
    public static void upgradeTableToActions(SQLiteDatabase db)
    {
        execUpgradeStep(db, UPGRADE_TO_ACTIONS_STEP_1);
        execUpgradeStep(db, UPGRADE_TO_ACTIONS_STEP_2);
        execUpgradeStep(db, UPGRADE_TO_ACTIONS_STEP_3);
        execUpgradeStep(db, UPGRADE_TO_ACTIONS_STEP_4);
        execUpgradeStep(db, UPGRADE_TO_ACTIONS_STEP_5);
        execUpgradeStep(db, UPGRADE_TO_ACTIONS_STEP_6);
        execUpgradeStep(db, UPGRADE_TO_ACTIONS_STEP_7);
    }

    /**
     * Keeping the try here rather than in the caller means one failing ALTER cannot skip the ones
     * after it; a new step needs only a new constant and one more call.
     */
    private static void execUpgradeStep(SQLiteDatabase db, String sql)
    {
        try
        {
            db.execSQL(sql);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Base URI plus the UserAction segment; the category-group and severity-colour URIs follow the
     * same pattern with their own segment.
     */
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI
            .buildUpon()
            .appendPath(PATH)
            .build();

    public static final Uri CONTENT_URI_CATEGORY_GROUP = VelviVoContentProvider.BASE_CONTENT_URI
            .buildUpon()
            .appendPath(PATH_CATEGORY_GROUP)
            .build();

    public static final Uri CONTENT_URI_SEVERITY_COLOUR = VelviVoContentProvider.BASE_CONTENT_URI
            .buildUpon()
            .appendPath(PATH_SEVERITY_COLOUR)
            .build();

    /**
     * These strings are the stored column names, so changing one breaks reads of existing
     * databases unless an upgrade step also changes the column; their mixed naming styles must be
     * kept exactly as written.
     */
    public static final String COLUMN_INSPECTION_RAW_ID = "inspectionRawId";

    public static final String COLUMN_OUTSTANDING_ACTION_ID = "outstandingActionId";

    public static final String COLUMN_ACTION_CATEGORY_ID = "action_category_id";

    public static final String COLUMN_ACTION_CATEGORY_NAME = "categoryName";

    public static final String COLUMN_ACTION_REQUIRED_DESCRIPTION = "actionRequiredDescription";

    public static final String COLUMN_ACTION_SUBCATEGORY_ID = "actionSubCategoryId";

    public static final String COLUMN_ACTION_SUBCATEGORY_NAME = "actionSubCategoryName";

    public static final String COLUMN_ATTACHMENT_FILE_ID = "attachment_file_id";

    public static final String COLUMN_MODULE_ACTION_ID = "moduleActionId";

    public static final String COLUMN_HAZARD_DESCRIPTION = "hazard_description";

    public static final String COLUMN_INSPECTION_TYPE_ID = "inspectionTypeId";

    public static final String COLUMN_INSPECTION_DATE = "inspectionDate";

    public static final String COLUMN_INSPECTOR_ID = "inspectorId";

    public static final String COLUMN_IS_COMPLETED = "isCompleted";

    public static final String COLUMN_COMPLETION_TYPE = "completionType";

    public static final String COLUMN_COMPLETION_DETAILS = "completionDetails";

    public static final String COLUMN_IS_LOGGED = "isLogged";

    public static final String COLUMN_IS_SYNCED = "action_is_synced";

    public static final String COLUMN_PENDING_UPLOAD_EMAIL = "pendingUploadEmail";

    public static final String COLUMN_PENDING_UPLOAD_UPDATE = "pendingUploadUpdate";

    public static final String COLUMN_MODIFICATION_DATE = "modificationDate";

    public static final String COLUMN_NOTES = "notes";

    public static final String COLUMN_PRIORITY_ID = "priorityId";

    public static final String COLUMN_PRIORITY_NAME = "priorityName";

    public static final String COLUMN_PRIORITY_NUM_DAYS = "priorityNumDays";

    public static final String COLUMN_TARGET_DATE = "targetDate";

    /**
     * Values meant for the completion type column; toPlist sends whatever string is held as
     * close_type, and any non-null value marks the action as actioned.
     */
    public static final String COMPLETED_TYPE_OTHER = "other";
    public static final String COMPLETED_TYPE_PRESCRIBED = "prescribed";


    /**
     * Fresh tables get these columns with no DEFAULT clauses, unlike the upgrade steps, so an
     * insert that leaves a column out stores null there. Because _id is INTEGER PRIMARY KEY,
     * SQLite assigns it when an insert omits it, which toContentValues always does.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + "_id" +  " INTEGER PRIMARY KEY"
            + ", "
            + "user_id" + " INTEGER"
            + ", "
            + COLUMN_ACTION_CATEGORY_ID + " INTEGER"
            + ", "
            + COLUMN_ACTION_CATEGORY_NAME + " TEXT"
            + ", "
            + COLUMN_ACTION_REQUIRED_DESCRIPTION + " TEXT"
            + ", "
            + COLUMN_ACTION_SUBCATEGORY_ID + " INTEGER"
            + ", "
            + COLUMN_ACTION_SUBCATEGORY_NAME + " TEXT"
            + ", "
            + COLUMN_ATTACHMENT_FILE_ID + " INTEGER"
            + ", "
            + COLUMN_HAZARD_DESCRIPTION + " TEXT"
            + ", "
            + COLUMN_INSPECTOR_ID + " INTEGER"
            + ", "
            + COLUMN_IS_COMPLETED + " INTEGER"
            + ", "
            + COLUMN_COMPLETION_TYPE + " TEXT"
            + ", "
            + COLUMN_COMPLETION_DETAILS + " TEXT"
            + ", "
            + COLUMN_IS_LOGGED + " INTEGER"
            + ", "
            + COLUMN_IS_SYNCED + " INTEGER"
            + ", "
            + COLUMN_PENDING_UPLOAD_EMAIL + " INTEGER"
            + ", "
            + COLUMN_PENDING_UPLOAD_UPDATE + " INTEGER"
            + ", "
            + COLUMN_MODIFICATION_DATE + " TEXT"
            + ", "
            + COLUMN_NOTES + " TEXT"
            + ", "
            + COLUMN_PRIORITY_ID + " INTEGER"
            + ", "
            + COLUMN_PRIORITY_NAME + " TEXT"
            + ", "
            + COLUMN_PRIORITY_NUM_DAYS + " INTEGER"
            + ", "
            + COLUMN_TARGET_DATE + " TEXT"
            + ", "
            + COLUMN_INSPECTION_TYPE_ID + " INTEGER"
            + ", "
            + COLUMN_INSPECTION_DATE + " TEXT"
            + ", "
            + COLUMN_MODULE_ACTION_ID + " INTEGER"
            + ", "
            + COLUMN_OUTSTANDING_ACTION_ID + " INTEGER"
            + ", "
            + COLUMN_INSPECTION_RAW_ID + " INTEGER"
            + ");";

    /**
     * Declared apart from the other fields but handled like them: filled by fromCursor and its
     * setter, written by toContentValues, and left null by the plist constructor.
     */
    private Date mInspectionDate;

    /**
     * Drops the table and recreates it empty from CREATE_SQL, so every stored action is lost;
     * upgradeTableToActions is the path that keeps rows.
     */
    public static void upgradeTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

        createTable(db);
    }

    /**
     * CREATE_SQL has no IF NOT EXISTS clause, so SQLite raises an error if the table is already
     * there.
     */
    public static void createTable(SQLiteDatabase db)
    {
        db.execSQL(CREATE_SQL);
    }

    /**
     * Identity as callers see it: the outstanding action id when one exists, otherwise the row
     * _id, as set by fromCursor and the plist constructor. toContentValues never writes it.
     */
    private long mRawId = -1;

    /**
     * -1 means the action has no server id; toPlist omits its top-level id key in that case.
     */
    private long mOutstandingActionId = -1;

    private long mActionCategoryId = -1;

    private String mActionCategoryName;

    /**
     * -1 means no subcategory; toPlist only sends actionSubCategory when this is zero or more.
     */
    private long mActionSubCategoryId = -1;

    private String mActionSubCategoryName;

    private String mActionRequiredDescription;

    private long mAttachmentFileId = -1;

    private Date mModificationDate;

    private String mHazardDescription;

    private long mInspectorId = -1;

    private boolean mIsCompleted = false;

    private String mCompletionType;

    private String mCompletionDetails;

    /**
     * Starts true for the no-argument constructor, while the plist constructor sets it false and
     * fromCursor overwrites it from the row; no accessor reads or changes it.
     */
    private boolean mIsLogged = true;

    private boolean mIsSynced = false;

    private boolean mPendingUploadEmail = false;

    private boolean mPendingUploadUpdate = false;

    private String mNotes;

    private long mPriorityId = -1;

    private String mPriorityName;

    /**
     * Kept as int, so the plist constructor narrows the server's long value to fit.
     */
    private int mPriorityNumDays = -1;

    private Date mTargetDate;

    private long mInspectionTypeId = -1;

    private long mInspectionRawId = -1;

    private long mModuleActionId = -1;

    /**
     * Leaves every field at its declared default, so unless setters are called toPlist sends -1
     * for the category, inspector and priority ids, which it includes unconditionally.
     */
    public UserActionTable()
    {

    }

    /**
     * Reads whatever row the cursor currently points at, so the caller must position it first; a
     * null or empty cursor leaves all defaults in place.
     */
    public UserActionTable(Cursor cursor)
    {
        super();

        fromCursor(cursor);
    }

    /**
     * Sets raw id and outstanding action id to the same server id, matching the rule fromCursor
     * applies on read, so the object keeps its identity after a save and reload. Attachment file,
     * inspection type, modification date and inspection date are not mapped and keep their
     * defaults.
     */
    public UserActionTable(OutstandingActionPList outstandingAction)
    {
        super();

        mRawId = outstandingAction.getId();
        mOutstandingActionId = outstandingAction.getId();

        mActionCategoryId = outstandingAction.getCategoryId();
        mActionCategoryName = outstandingAction.getCategoryName();
        mActionRequiredDescription = outstandingAction.getActionRequired();

        mActionSubCategoryId = outstandingAction.getSubCategoryId();

        // The plist's action details become the hazard description, which toPlist sends back under
        // action_details.
        mHazardDescription = outstandingAction.getActionDetails();

        // The risk owner is stored as the inspector id, which toPlist sends inside the inspector
        // dictionary.
        mInspectorId = outstandingAction.getRiskOwner();

        mIsCompleted = false;
        mIsLogged = false;
        mIsSynced = false;
        mPendingUploadEmail = false;
        mPendingUploadUpdate = false;

        mNotes = outstandingAction.getNote();

        // Severity fields land in the priority fields; toPlist sends id and name back under
        // priority.
        mPriorityId = outstandingAction.getSeverityId();
        mPriorityName = outstandingAction.getSeverityName();
        // Narrowing to int keeps the low 32 bits, so 3000000000 days would become -1294967296; a
        // null from getDaysToGo would throw here.
        mPriorityNumDays = (int)outstandingAction.getDaysToGo().longValue();

        mTargetDate = outstandingAction.getActionDate();

        mInspectionRawId = outstandingAction.getInspectionId();
        mModuleActionId = outstandingAction.getModuleId();

        mActionSubCategoryName = outstandingAction.getSubCategoryName();
    }

    /**
     * Builds the values for an insert or update. Booleans go in as Boolean, which SQLite stores as
     * 1 or 0, and dates pass through dateToString. _id and user_id are absent, so an insert lets
     * SQLite choose _id and leaves user_id null.
     */
    @Override
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();

        values.put(COLUMN_OUTSTANDING_ACTION_ID, mOutstandingActionId);

        values.put(COLUMN_ACTION_CATEGORY_ID, mActionCategoryId);
        values.put(COLUMN_ACTION_CATEGORY_NAME, mActionCategoryName);
        values.put(COLUMN_ACTION_REQUIRED_DESCRIPTION, mActionRequiredDescription);

        values.put(COLUMN_ACTION_SUBCATEGORY_ID, mActionSubCategoryId);
        values.put(COLUMN_ACTION_SUBCATEGORY_NAME, mActionSubCategoryName);

        values.put(COLUMN_ATTACHMENT_FILE_ID, mAttachmentFileId);

        values.put(COLUMN_HAZARD_DESCRIPTION, mHazardDescription);

        values.put(COLUMN_INSPECTOR_ID, mInspectorId);

        values.put(COLUMN_IS_COMPLETED, mIsCompleted);
        values.put(COLUMN_COMPLETION_TYPE, mCompletionType);
        values.put(COLUMN_COMPLETION_DETAILS, mCompletionDetails);

        values.put(COLUMN_IS_LOGGED, mIsLogged);
        values.put(COLUMN_IS_SYNCED, mIsSynced);
        values.put(COLUMN_PENDING_UPLOAD_EMAIL, mPendingUploadEmail);
        values.put(COLUMN_PENDING_UPLOAD_UPDATE, mPendingUploadUpdate);

        values.put(COLUMN_MODIFICATION_DATE, dateToString(mModificationDate));

        values.put(COLUMN_NOTES, mNotes);

        values.put(COLUMN_PRIORITY_ID, mPriorityId);
        values.put(COLUMN_PRIORITY_NAME, mPriorityName);
        values.put(COLUMN_PRIORITY_NUM_DAYS, mPriorityNumDays);

        values.put(COLUMN_TARGET_DATE, dateToString(mTargetDate));

        values.put(COLUMN_INSPECTION_TYPE_ID, mInspectionTypeId);
        values.put(COLUMN_INSPECTION_DATE, dateToString(mInspectionDate));

        values.put(COLUMN_INSPECTION_RAW_ID, mInspectionRawId);

        values.put(COLUMN_MODULE_ACTION_ID, mModuleActionId);

        return values;
    }

    @Override
    public final void fromCursor(Cursor cursor)
    {
        // Returns before touching any field, so an instance built from an empty cursor keeps -1
        // ids and null text.
        if(cursor == null || cursor.getCount() == 0)
        {
            return;
        }

        // _id is read first and then possibly replaced; reversing these steps would lose the
        // outstanding-id preference. Example: _id 7 with outstandingActionId 1234 gives raw id
        // 1234; with -1 it stays 7.
        mRawId = getLongVal(cursor, "_id");

        mOutstandingActionId = getLongVal(cursor, COLUMN_OUTSTANDING_ACTION_ID);

        // Actions downloaded from the server are identified by their outstanding action id
        if(mOutstandingActionId != -1)
        {
            mRawId = mOutstandingActionId;
        }

        mActionCategoryId = getLongVal(cursor, COLUMN_ACTION_CATEGORY_ID);
        // These text columns go through getVal and a cast while others use getStringVal; whatever
        // getVal returns must be a String or null, or the cast throws ClassCastException.
        mActionCategoryName = (String) getVal(cursor, COLUMN_ACTION_CATEGORY_NAME);
        mActionRequiredDescription = (String) getVal(cursor, COLUMN_ACTION_REQUIRED_DESCRIPTION);

        mActionSubCategoryId = getLongVal(cursor, COLUMN_ACTION_SUBCATEGORY_ID);
        mActionSubCategoryName = getStringVal(cursor, COLUMN_ACTION_SUBCATEGORY_NAME);

        mAttachmentFileId = getLongVal(cursor, COLUMN_ATTACHMENT_FILE_ID);

        mHazardDescription = (String) getVal(cursor, COLUMN_HAZARD_DESCRIPTION);

        mInspectorId = getLongVal(cursor, COLUMN_INSPECTOR_ID);

        // Reads back the 1 or 0 integers that toContentValues stored for the boolean fields.
        mIsCompleted = getBooleanVal(cursor, COLUMN_IS_COMPLETED);
        mCompletionType = (String) getVal(cursor, COLUMN_COMPLETION_TYPE);
        mCompletionDetails = (String) getVal(cursor, COLUMN_COMPLETION_DETAILS);

        mIsSynced = getBooleanVal(cursor, COLUMN_IS_SYNCED);
        mIsLogged = getBooleanVal(cursor, COLUMN_IS_LOGGED);
        mPendingUploadEmail = getBooleanVal(cursor, COLUMN_PENDING_UPLOAD_EMAIL);
        mPendingUploadUpdate = getBooleanVal(cursor, COLUMN_PENDING_UPLOAD_UPDATE);

        mModificationDate = getDateVal(cursor, COLUMN_MODIFICATION_DATE);

        mNotes = getStringVal(cursor, COLUMN_NOTES);

        mPriorityId = getLongVal(cursor, COLUMN_PRIORITY_ID);
        mPriorityName = getStringVal(cursor, COLUMN_PRIORITY_NAME);
        mPriorityNumDays = getIntVal(cursor, COLUMN_PRIORITY_NUM_DAYS);

        mTargetDate = getDateVal(cursor, COLUMN_TARGET_DATE);

        mInspectionTypeId = getLongVal(cursor, COLUMN_INSPECTION_TYPE_ID);

        mInspectionDate = getDateVal(cursor, COLUMN_INSPECTION_DATE);

        mInspectionRawId = getLongVal(cursor, COLUMN_INSPECTION_RAW_ID);

        mModuleActionId = getLongVal(cursor, COLUMN_MODULE_ACTION_ID);
    }

    /**
     * Not necessarily the row _id; it holds the outstanding action id whenever fromCursor found
     * one.
     */
    public long getRawId()
    {
        return mRawId;
    }

    public void setRawId(long rawId)
    {
        mRawId = rawId;
    }

    public long getOutstandingActionId()
    {
        return mOutstandingActionId;
    }

    public void setOutstandingActionId(long outstandingActionId)
    {
        mOutstandingActionId = outstandingActionId;
    }

    public long getActionCategoryId()
    {
        return mActionCategoryId;
    }

    public void setActionCategoryId(long actionCategoryId)
    {
        mActionCategoryId = actionCategoryId;
    }

    public String getActionCategoryName()
    {
        return mActionCategoryName;
    }

    public void setActionCategoryName(String actionCategoryName)
    {
        mActionCategoryName = actionCategoryName;
    }

    public String getActionRequiredDescription()
    {
        return mActionRequiredDescription;
    }

    public void setActionRequiredDescription(String actionRequiredDescription)
    {
        mActionRequiredDescription = actionRequiredDescription;
    }

    public long getActionSubCategoryId()
    {
        return mActionSubCategoryId;
    }

    public void setActionSubCategoryId(long actionSubCategoryId)
    {
        mActionSubCategoryId = actionSubCategoryId;
    }

    public long getAttachmentFileId()
    {
        return mAttachmentFileId;
    }

    public void setAttachmentFileId(long attachmentFileId)
    {
        mAttachmentFileId = attachmentFileId;
    }

    public String getHazardDescription()
    {
        return mHazardDescription;
    }

    public void setHazardDescription(String hazardDescription)
    {
        mHazardDescription = hazardDescription;
    }

    public long getInspectionTypeId()
    {
        return mInspectionTypeId;
    }

    public void setInspectionTypeId(long inspectionTypeId)
    {
        mInspectionTypeId = inspectionTypeId;
    }

    public Date getInspectionDate()
    {
        return mInspectionDate;
    }

    public void setInspectionDate(Date inspectionDate)
    {
        mInspectionDate = inspectionDate;
    }

    public long getInspectionRawId()
    {
        return mInspectionRawId;
    }

    public void setInspectionRawId(long inspectionRawId)
    {
        mInspectionRawId = inspectionRawId;
    }

    public long getInspectorId()
    {
        return mInspectorId;
    }

    public void setInspectorId(long inspectorId)
    {
        mInspectorId = inspectorId;
    }

    /**
     * Reads the same field as isCompleted; both getter pairs share mIsCompleted.
     */
    public boolean getIsCompleted()
    {
        return mIsCompleted;
    }

    public void setIsCompleted(boolean isCompleted)
    {
        mIsCompleted = isCompleted;
    }

    public String getCompletionType()
    {
        return mCompletionType;
    }

    public void setCompletionType(String completionType)
    {
        mCompletionType = completionType;
    }

    public String getCompletionDetails()
    {
        return mCompletionDetails;
    }

    public void setCompletionDetails(String completionDetails)
    {
        mCompletionDetails = completionDetails;
    }

    public boolean getPendingUploadUpdate()
    {
        return mPendingUploadUpdate;
    }

    public void setPendingUploadUpdate(boolean pendingUpload)
    {
        mPendingUploadUpdate = pendingUpload;
    }

    public boolean getPendingUploadEmail()
    {
        return mPendingUploadEmail;
    }

    public void setPendingUploadEmail(boolean pendingUpload)
    {
        mPendingUploadEmail = pendingUpload;
    }

    public String getNotes()
    {
        return mNotes;
    }

    public void setNotes(String notes)
    {
        mNotes = notes;
    }

    public long getPriorityId()
    {
        return mPriorityId;
    }

    public void setPriorityId(long priorityId)
    {
        mPriorityId = priorityId;
    }

    public String getPriorityName()
    {
        return mPriorityName;
    }

    public void setPriorityName(String priorityName)
    {
        mPriorityName = priorityName;
    }

    public Date getTargetDate()
    {
        return mTargetDate;
    }

    public void setTargetDate(Date targetDate)
    {
        mTargetDate = targetDate;
    }

    public int getPriorityNumDays()
    {
        return mPriorityNumDays;
    }

    public void setPriorityNumDays(int numDays)
    {
        mPriorityNumDays = numDays;
    }

    public boolean isCompleted()
    {
        return mIsCompleted;
    }

    public void setCompleted(boolean completed)
    {
        mIsCompleted = completed;
    }

    public long getModuleActionId()
    {
        return mModuleActionId;
    }

    public void setModuleActionId(long id)
    {
        mModuleActionId = id;
    }

    /**
     * Nested dictionaries wrap the category, inspector and priority ids; those three entries are
     * always present, even when their ids are still -1.
     */
    @Override
    public NSDictionary toPlist()
    {
        NSDictionary plistData = new NSDictionary();

        NSDictionary actionCategory = new NSDictionary();
        actionCategory.put("id", mActionCategoryId);
        plistData.put("actionCategory", actionCategory);

        // A zero subcategory id is still sent; only negative values are dropped.
        if (mActionSubCategoryId >= 0)
        {
            NSDictionary actionSubCategory = new NSDictionary();
            actionSubCategory.put("id", mActionSubCategoryId);
            plistData.put("actionSubCategory", actionSubCategory);
        }

        plistData.put("action_details", mHazardDescription);
        plistData.put("action_required", mActionRequiredDescription);

        // The key is left out entirely when no modification date is set, rather than sent empty.
        if (mModificationDate != null)
        {
            plistData.put("modificationDate", mModificationDate);
        }

        plistData.put("isCompleted", 1);
        // Example: completion type prescribed gives actioned 1 plus close_type prescribed and
        // completionDetails; a null type gives actioned 0 and neither key.
        long actionedVal = 0;
        if (mCompletionType != null)
        {
            actionedVal = 1;
            plistData.put("close_type", mCompletionType);
            plistData.put("completionDetails", mCompletionDetails);
        }
        plistData.put("actioned", actionedVal);

        // Only actions that already carry a server id send one; locally created actions go without
        // it.
        if(mOutstandingActionId != -1)
        {
            plistData.put("id", mOutstandingActionId);
        }

        NSDictionary inspector = new NSDictionary();
        inspector.put("id", mInspectorId);
        plistData.put("inspector", inspector);

        plistData.put("note", mNotes);

        // Only id and name are sent; the priority day count stays local.
        NSDictionary priority = new NSDictionary();
        priority.put("id", mPriorityId);
        priority.put("name", mPriorityName);
        plistData.put("priority", priority);

        plistData.put("action_date", mTargetDate);

        return plistData;
    }

    /**
     * Stored and reloaded with the row but never included by toPlist.
     */
    public String getActionSubCategoryName() {
        return mActionSubCategoryName;
    }

    public void setActionSubCategoryName(String actionSubCategoryName) {
        this.mActionSubCategoryName = actionSubCategoryName;
    }

    /**
     * Set only by fromCursor and this setter; the plist constructor leaves it null, so toPlist
     * omits modificationDate for freshly downloaded actions until one is set.
     */
    public Date getModificationDate() {
        return mModificationDate;
    }

    public void setModificationDate(Date modificationDate) {
        this.mModificationDate = modificationDate;
    }
}
