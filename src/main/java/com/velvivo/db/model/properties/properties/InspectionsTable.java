/*
 * Holds one inspection record and converts it between three forms: a row of the InspectionsTable
 * SQLite table, this in-memory object, and a plist dictionary built for upload. Records come in
 * from an InspectionsPList through the matching constructor, or from the database through
 * fromCursor. They go out through toContentValues for database writes and through toPlist for
 * sending. Static methods create the table with every column or add columns to an older table, and
 * the content URIs address it through the provider. Equality and hashing use only the id, the two
 * date ids and the property id.
 */
package com.velvivo.db.model.properties.properties;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.dd.plist.NSDictionary;
import com.velvivo.db.BaseTable;
import com.velvivo.db.PListSerializable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.properties.InspectionsPList;

import java.util.Date;

public class InspectionsTable extends BaseTable implements ProjectBaseColumns, Tablable, PListSerializable {

    /**
     * Column names shared by CREATE_SQL, PROJECTION, toContentValues and fromCursor. The ALTER and
     * UPDATE strings below spell several of them out literally, so renaming a column means
     * changing those strings too.
     */
    public static final String COLUMN_CATEGORY = "category";
    public static final String COLUMN_CATEGORY_FROM_SERVER = "server_category";
    public static final String COLUMN_CATEGORY_ID = "category_id";
    public static final String COLUMN_DATE = "inspection_date";
    public static final String COLUMN_DATE_COMPLETED = "date_completed";
    public static final String COLUMN_DATE_ID = "inspection_date_id";
    public static final String COLUMN_INSPECTION_DATE = "selected_inspection_date";
    public static final String COLUMN_IS_MARKED_TO_DELETE = "marked_to_delete";
    public static final String COLUMN_IS_OUTSTANDING = "isOutstanding";
    public static final String COLUMN_IS_PERIODICAL = "inspection_is_periodical";
    public static final String COLUMN_MODIFICATION_DATE = "inspection_modification_date";
    public static final String COLUMN_MODULE_ID = "module_id";
    public static final String COLUMN_NEXT_DATE = "inspection_next_date";
    public static final String COLUMN_NEXT_DATE_ID = "next_date_id";
    public static final String COLUMN_NOTES = "notes";
    public static final String COLUMN_PROPERTY_ID = "property_id";
    public static final String COLUMN_REVIEW_SCHEDULE_TYPE = "inspection_review_schedule_type";
    public static final String COLUMN_SUBCATEGORY_ID = "subcategory_id";
    public static final String COLUMN_SYNCED = "inspection_is_synced";
    public static final String COLUMN_TYPE = "inspection_type";
    public static final String COLUMN_UNIT_ID = "unit_id";
    public static final String COLUMN_UNIT_NAME = "unit_name";

    /**
     * Each path becomes one of the content URIs below by being appended to the provider's base
     * URI.
     */
    public static final String PATH = "Inspections";
    public static final String PATH_COUNT = "InspectionsCount";
    public static final String PATH_SHCEDULED_GROUP = "InspectionsScheduledGroup";

    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final Uri CONTENT_URI_SCHEDULED_GROUP = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH_SHCEDULED_GROUP).build();
    /**
     * Tag for the log lines written when a category or subcategory id from an InspectionsPList
     * cannot be parsed.
     */
    private static final String TAG = InspectionsTable.class.getSimpleName();
    public static final Uri CONTENT_URI_COUNT = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH_COUNT).build();
    public static final String TABLE_NAME = "InspectionsTable";

    /**
     * Column list for queries on this table. "_id" is the local SQLite row key, while "id" holds
     * the id that the InspectionsPList constructor takes from the data.
     */
    public static final String[] PROJECTION = {"_id", "id", COLUMN_PROPERTY_ID, COLUMN_MODULE_ID, COLUMN_CATEGORY_ID,
            COLUMN_DATE_COMPLETED,
            COLUMN_CATEGORY_FROM_SERVER, COLUMN_CATEGORY, COLUMN_SUBCATEGORY_ID, COLUMN_NOTES,
            COLUMN_IS_OUTSTANDING, COLUMN_SYNCED, COLUMN_TYPE, COLUMN_IS_PERIODICAL, COLUMN_REVIEW_SCHEDULE_TYPE,
            COLUMN_DATE_ID, COLUMN_DATE, COLUMN_NEXT_DATE_ID,
            COLUMN_NEXT_DATE, COLUMN_IS_MARKED_TO_DELETE, COLUMN_MODIFICATION_DATE,
            COLUMN_UNIT_ID, COLUMN_UNIT_NAME,
            "user_id",
            COLUMN_INSPECTION_DATE
    };

    /**
     * Each ALTER adds one column to an existing table. SQLite rejects adding a column that is
     * already there, so each statement can run once per database. None can run after createTable,
     * because CREATE_SQL already declares every one of these columns.
     */
    private static final String UPGRADE_TO_SMARTSYNC_SQL_STEP1 = "ALTER TABLE InspectionsTable ADD COLUMN module_id INTEGER;";
    private static final String UPGRADE_TO_SMARTSYNC_SQL_STEP2 = "ALTER TABLE InspectionsTable ADD COLUMN next_date_id INTEGER;";
    /**
     * Existing rows get '0' in unit_id and unit_name, the same "0" that the property and category
     * constructors assign in memory.
     */
    private static final String UPGRADE_TO_UNITS_STEP1 = "ALTER TABLE InspectionsTable ADD COLUMN unit_id TEXT DEFAULT '0';";
    private static final String UPGRADE_TO_UNITS_STEP2 = "ALTER TABLE InspectionsTable ADD COLUMN unit_name TEXT DEFAULT '0';";
    private static final String UPGRADE_TO_ACTION_MANAGEMENT = "ALTER TABLE InspectionsTable ADD COLUMN date_completed TEXT DEFAULT '0';";
    /**
     * Adds user_id with no default, so existing rows hold NULL there.
     */
    private static final String ADD_USER_RAW_ID = "ALTER TABLE InspectionsTable ADD COLUMN user_id INTEGER;";
    private static final String UPGRADE_TO_SELECTED_INSPECTION_DATE = "ALTER TABLE InspectionsTable ADD COLUMN selected_inspection_date TEXT;";
    /**
     * Copies inspection_date into the new column for every existing row, so older records start
     * with a selected date equal to their inspection date.
     */
    private static final String UPDATE_VALUES_SELECTED_INSPECTION_DATE = "Update InspectionsTable SET selected_inspection_date = inspection_date";

    /**
     * Full schema for a fresh database. _id INTEGER PRIMARY KEY is SQLite's rowid alias, so an
     * insert without _id is given the next rowid.
     */
    private static final String CREATE_SQL = "CREATE TABLE InspectionsTable (_id INTEGER PRIMARY KEY, id INTEGER, property_id INTEGER, module_id INTEGER, category_id INTEGER, date_completed TEXT, server_category TEXT, category TEXT, subcategory_id INTEGER, notes TEXT, isOutstanding INTEGER, inspection_is_synced INTEGER, " +
            "inspection_type INTEGER, inspection_is_periodical INTEGER, inspection_review_schedule_type INTEGER, inspection_date_id INTEGER, inspection_date TEXT, " +
            "next_date_id INTEGER, inspection_next_date TEXT, marked_to_delete INTEGER, inspection_modification_date TEXT, " +
            "unit_id TEXT, unit_name TEXT, selected_inspection_date TEXT, user_id INTEGER);";

    @Override
    public String toString() {
        // Prints every mapped field through the M-prefixed getters. Null strings and dates print
        // as "null", and mType prints its constant name, for example INPROGRESS.
        return "InspectionsTable(mRawId=" + this.getMRawId() + ", mId=" + this.getMId() + ", mPropertyId=" + this.getMPropertyId() + ", mModuleId=" + this.getMModuleId() + ", mCategoryId=" + this.getMCategoryId() + ", mDateCompleted=" + this.getMDateCompleted() + ", mCategory=" + this.getMCategory() + ", mServerCategory=" + this.getMServerCategory() + ", mSubcategoryId=" + this.getMSubcategoryId() + ", mNotes=" + this.getMNotes() + ", mIsOutstanding=" + this.isMIsOutstanding() + ", mSynced=" + this.isMSynced() + ", mType=" + this.getMType() + ", mIsPeriodical=" + this.getMIsPeriodical() + ", mReviewScheduleType=" + this.getMReviewScheduleType() + ", mDateId=" + this.getMDateId() + ", mDate=" + this.getMDate() + ", mNextDateId=" + this.getMNextDateId() + ", mNextDate=" + this.getMNextDate() + ", mIsMarkedToDelete=" + this.isMIsMarkedToDelete() + ", mModificationDate=" + this.getMModificationDate() + ", mUnitId=" + this.getMUnitId() + ", mUnitName=" + this.getMUnitName() + ", mInspectionDate=" + this.getMInspectionDate() + ")";
    }

    /**
     * The M-prefixed accessors read and write the same fields as the plain-named accessors further
     * down. Every M-prefixed pair is public, while a few plain getters are private.
     */
    public Date getMDateCompleted() {
        return mDateCompleted;
    }

    public void setMDateCompleted(Date mDateCompleted) {
        this.mDateCompleted = mDateCompleted;
    }

    /**
     * Local SQLite row key. The value -1 means no row is known yet, and toContentValues then
     * leaves _id out.
     */
    protected long mRawId = -1L;

    public String getMUnitId() {
        return mUnitId;
    }

    public void setMUnitId(String mUnitId) {
        this.mUnitId = mUnitId;
    }

    public String getMUnitName() {
        return mUnitName;
    }

    public void setMUnitName(String mUnitName) {
        this.mUnitName = mUnitName;
    }

    public long getMRawId() {
        return mRawId;
    }

    public void setMRawId(long mRawId) {
        this.mRawId = mRawId;
    }

    public long getMId() {
        return mId;
    }

    public void setMId(long mId) {
        this.mId = mId;
    }

    public long getMPropertyId() {
        return mPropertyId;
    }

    public void setMPropertyId(long mPropertyId) {
        this.mPropertyId = mPropertyId;
    }

    public long getMModuleId() {
        return mModuleId;
    }

    public void setMModuleId(long mModuleId) {
        this.mModuleId = mModuleId;
    }

    public long getMCategoryId() {
        return mCategoryId;
    }

    public void setMCategoryId(long mCategoryId) {
        this.mCategoryId = mCategoryId;
    }

    public String getMCategory() {
        return mCategory;
    }

    public void setMCategory(String mCategory) {
        this.mCategory = mCategory;
    }

    public String getMServerCategory() {
        return mServerCategory;
    }

    public void setMServerCategory(String mServerCategory) {
        this.mServerCategory = mServerCategory;
    }

    public long getMSubcategoryId() {
        return mSubcategoryId;
    }

    public void setMSubcategoryId(long mSubcategoryId) {
        this.mSubcategoryId = mSubcategoryId;
    }

    public String getMNotes() {
        return mNotes;
    }

    public void setMNotes(String mNotes) {
        this.mNotes = mNotes;
    }

    public boolean isMIsOutstanding() {
        return mIsOutstanding;
    }

    public void setMIsOutstanding(boolean mIsOutstanding) {
        this.mIsOutstanding = mIsOutstanding;
    }

    public boolean isMSynced() {
        return mSynced;
    }

    public void setMSynced(boolean mSynced) {
        this.mSynced = mSynced;
    }

    public InspectionsTable.InspectionType getMType() {
        return mType;
    }

    public void setMType(InspectionsTable.InspectionType mType) {
        this.mType = mType;
    }

    public int getMIsPeriodical() {
        return mIsPeriodical;
    }

    public void setMIsPeriodical(int mIsPeriodical) {
        this.mIsPeriodical = mIsPeriodical;
    }

    public int getMReviewScheduleType() {
        return mReviewScheduleType;
    }

    public void setMReviewScheduleType(int mReviewScheduleType) {
        this.mReviewScheduleType = mReviewScheduleType;
    }

    public long getMDateId() {
        return mDateId;
    }

    public void setMDateId(long mDateId) {
        this.mDateId = mDateId;
    }

    public Date getMDate() {
        return mDate;
    }

    public void setMDate(Date mDate) {
        this.mDate = mDate;
    }

    public long getMNextDateId() {
        return mNextDateId;
    }

    public void setMNextDateId(long mNextDateId) {
        this.mNextDateId = mNextDateId;
    }

    public Date getMNextDate() {
        return mNextDate;
    }

    public void setMNextDate(Date mNextDate) {
        this.mNextDate = mNextDate;
    }

    public boolean isMIsMarkedToDelete() {
        return mIsMarkedToDelete;
    }

    public void setMIsMarkedToDelete(boolean mIsMarkedToDelete) {
        this.mIsMarkedToDelete = mIsMarkedToDelete;
    }

    public Date getMModificationDate() {
        return mModificationDate;
    }

    public void setMModificationDate(Date mModificationDate) {
        this.mModificationDate = mModificationDate;
    }

    public Date getMInspectionDate() {
        return mInspectionDate;
    }

    public void setMInspectionDate(Date mInspectionDate) {
        this.mInspectionDate = mInspectionDate;
    }

    /**
     * Numeric ids default to -1 for "not set". With mSubcategoryId at -1, toPlist adds no subType
     * entry.
     */
    protected long mId = -1L;
    protected long mPropertyId = -1L;
    protected long mModuleId = -1L;
    protected long mCategoryId = -1L;

    protected String mCategory;
    protected String mServerCategory;
    protected long mSubcategoryId = -1L;
    protected String mNotes;
    protected boolean mIsOutstanding;

    protected boolean mSynced;
    /**
     * Stays null under the no-argument, category and null-data constructors. toContentValues calls
     * getType on it, so it must be set before that call.
     */
    protected InspectionType mType;
    /**
     * Compared with 1 in toPlist, so the default of -1 counts as not periodical.
     */
    protected int mIsPeriodical = -1;
    protected int mReviewScheduleType = -1;
    protected long mDateId = -1L;
    protected Date mDate;
    protected long mNextDateId = -1L;
    protected Date mNextDate;
    protected boolean mIsMarkedToDelete;
    /**
     * Stored as text to match the TEXT columns. The in-app constructors use "0" here, matching the
     * column default.
     */
    protected String mUnitId;
    protected String mUnitName;


    /**
     * Any of these dates may be null. toPlist checks mNextDate, mDate and mModificationDate for
     * null, but puts mDateCompleted and mInspectionDate without a check.
     */
    protected Date mDateCompleted;
    protected Date mModificationDate;
    protected Date mInspectionDate;


    /**
     * Leaves every field at its declared default, for callers that fill it through setters or
     * fromCursor.
     */
    public InspectionsTable() {
    }

    /**
     * Starts a new local record for the given property: in progress, unsynced, not outstanding,
     * with mIsMarkedToDelete set to true and unit id and name "0". All other ids stay at -1.
     */
    public InspectionsTable(long propertyId) {
        mIsOutstanding = false;
        mPropertyId = propertyId;
        mSynced = false;
        mType = InspectionType.INPROGRESS;
        mIsMarkedToDelete = true;
        mUnitId = "0";
        mUnitName = "0";

    }

    /**
     * Delegates to fromCursor, so a null or empty cursor leaves the declared defaults.
     */
    public InspectionsTable(Cursor cursor) {
        fromCursor(cursor);
    }

    /**
     * Copies the fields one by one through getters, including the private ones, which are
     * reachable inside this class. A null item leaves the defaults. The Date fields point at the
     * same Date objects as item, so changing one through either object changes both.
     */
    public InspectionsTable(InspectionsTable item) {
        if (item == null)
            return;

        mRawId = item.getRawId();
        mId = item.getId();
        mPropertyId = item.getPropertyId();
        mModuleId = item.getModuleId();
        mCategoryId = item.getCategoryId();
        mDateCompleted = item.getDateCompleted();
        mCategory = item.getCategory();
        mServerCategory = item.getServerCategory();
        mSubcategoryId = item.getSubcategoryId();
        mNotes = item.getNotes();
        mIsOutstanding = item.isOutstanding();
        mSynced = item.isSynced();
        mType = item.getType();
        mIsPeriodical = item.getIsPeriodical();
        mReviewScheduleType = item.getReviewScheduleType();
        mDateId = item.getDateId();
        mDate = item.getDate();
        mNextDateId = item.getNextDateId();
        mNextDate = item.getNextDate();
        mIsMarkedToDelete = item.isMarkedToDelete();
        mModificationDate = item.getModificationDate();
        mUnitId = item.getUnitId();
        mUnitName = item.getUnitName();
        mInspectionDate = item.getInspectionDate();
    }

    /**
     * Builds a record that carries only a category name. mType stays null and mSynced false until
     * they are set.
     */
    public InspectionsTable(String category) {
        mCategory = category;
        mId = -1;
        mIsOutstanding = false;
        mPropertyId = -1;
        mUnitId = "0";
        mUnitName = "0";
    }


    /**
     * Runs the category constructor first, then overrides the synced flag.
     */
    public InspectionsTable(String category, boolean synced) {
        this(category);
        mSynced = synced;
    }

    /**
     * Builds a synced, SCHEDULED record from an InspectionsPList. A null data leaves every
     * default, including a null mType. mDateId, mNextDate, mModificationDate and mInspectionDate
     * are not filled here.
     */
    public InspectionsTable(Long propertyId, InspectionsPList data) {
        if (data == null)
            return;

        mId = data.getId();
        mPropertyId = propertyId;
        // Category ids arrive as strings. "12" parses to 12, while "abc", "" or "3000000000"
        // (outside int range) throws inside Integer.valueOf. That exception is logged and
        // mCategoryId keeps -1.
        String categoryIdValue = data.getCategoryId();
        if (categoryIdValue != null) {
            try {
                mCategoryId = Integer.valueOf(categoryIdValue);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        mDateCompleted = data.getDateCompleted();
        // Both fields get the same value. setCategory later changes only mCategory, so the two
        // diverge once the category is edited locally.
        mCategory = mServerCategory = data.getCategory();
        // Parsed in the same way as the category id. A bad value is logged and mSubcategoryId
        // keeps -1, so toPlist sends no subType.
        String subcategoryIdValue = data.getSubcategoryId();
        if (subcategoryIdValue != null) {
            try {
                mSubcategoryId = Integer.valueOf(subcategoryIdValue);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        mNotes = data.getNotes();
        mIsOutstanding = data.getIsOutstanding();
        mSynced = true;
        mType = InspectionType.SCHEDULED;
        // Only the first entry of the date list is used. An empty list leaves mDate null.
        if (data.getDates().size() > 0) {
            mDate = data.getDates().get(0).getDateValue();
        }
        mUnitId = data.getUnitId();
        mUnitName = data.getUnitName();
    }

    /**
     * Adds module_id and next_date_id as INTEGER columns with no default, so existing rows hold
     * NULL in both.
     */
    public static void upgradeTable(final SQLiteDatabase db) {
        db.execSQL(UPGRADE_TO_SMARTSYNC_SQL_STEP1);
        db.execSQL(UPGRADE_TO_SMARTSYNC_SQL_STEP2);
    }

    public static void upgradeTableUnits(final SQLiteDatabase db) {
        db.execSQL(UPGRADE_TO_UNITS_STEP1);
        db.execSQL(UPGRADE_TO_UNITS_STEP2);
    }

    /**
     * Adds date_completed, with existing rows given '0' as their text value.
     */
    public static void upgradeTableToActionManagement(final SQLiteDatabase db) {
        db.execSQL(UPGRADE_TO_ACTION_MANAGEMENT);
    }

    /**
     * The ALTER must run first. The UPDATE names selected_inspection_date and fails if that column
     * does not yet exist.
     */
    public static void upgradeTableToSelectedInspectionDate(final SQLiteDatabase db) {
        db.execSQL(UPGRADE_TO_SELECTED_INSPECTION_DATE);
        db.execSQL(UPDATE_VALUES_SELECTED_INSPECTION_DATE);
    }

    /**
     * Creates the table with the final schema. The upgrade methods are not meant to follow it,
     * since their columns already exist.
     */
    public static void createTable(final SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }


    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // When mRawId is -1, _id is left out so SQLite assigns a new rowid on insert. Otherwise
        // the known key is written as part of the values.
        if (mRawId != -1) values.put("_id", mRawId);
        values.put("id", mId);
        values.put(COLUMN_PROPERTY_ID, mPropertyId);
        values.put(COLUMN_MODULE_ID, mModuleId);
        values.put(COLUMN_CATEGORY_ID, mCategoryId);
        values.put(COLUMN_DATE_COMPLETED, dateToString(mDateCompleted));
        values.put(COLUMN_CATEGORY, mCategory);
        values.put(COLUMN_CATEGORY_FROM_SERVER, mServerCategory);
        values.put(COLUMN_SUBCATEGORY_ID, mSubcategoryId);
        values.put(COLUMN_NOTES, mNotes);
        values.put(COLUMN_IS_OUTSTANDING, mIsOutstanding);
        values.put(COLUMN_SYNCED, mSynced);
        // The enum is stored as its numeric code, for example INPROGRESS as 2. This call needs a
        // non-null mType.
        values.put(COLUMN_TYPE, mType.getType());
        values.put(COLUMN_IS_PERIODICAL, mIsPeriodical);
        values.put(COLUMN_REVIEW_SCHEDULE_TYPE, mReviewScheduleType);
        values.put(COLUMN_DATE_ID, mDateId);
        values.put(COLUMN_DATE, dateToString(mDate));
        values.put(COLUMN_NEXT_DATE_ID, mNextDateId);
        values.put(COLUMN_NEXT_DATE, dateToString(mNextDate));
        values.put(COLUMN_IS_MARKED_TO_DELETE, mIsMarkedToDelete);
        values.put(COLUMN_MODIFICATION_DATE, dateToString(mModificationDate));
        values.put(COLUMN_UNIT_ID, mUnitId);
        values.put(COLUMN_UNIT_NAME, mUnitName);
        values.put(COLUMN_INSPECTION_DATE, dateToString(mInspectionDate));
        return values;
    }

    @Override
    public void fromCursor(final Cursor c) {
        // Returns before touching any field when there is no cursor or no row, so the object keeps
        // whatever values it already had.
        if (c == null || c.getCount() == 0) return;

        mRawId = getLongVal(c, "_id");
        mId = getLongVal(c, "id");
        mPropertyId = getLongVal(c, COLUMN_PROPERTY_ID);
        mModuleId = getLongVal(c, COLUMN_MODULE_ID);
        mCategoryId = getLongVal(c, COLUMN_CATEGORY_ID);
        mDateCompleted = getDateVal(c, COLUMN_DATE_COMPLETED);
        mCategory = getStringVal(c, COLUMN_CATEGORY);
        mServerCategory = getStringVal(c, COLUMN_CATEGORY_FROM_SERVER);
        mSubcategoryId = getLongVal(c, COLUMN_SUBCATEGORY_ID);
        mNotes = getStringVal(c, COLUMN_NOTES);
        mIsOutstanding = getBooleanVal(c, COLUMN_IS_OUTSTANDING);
        mSynced = getBooleanVal(c, COLUMN_SYNCED);
        // Codes other than 1, 2 and 3 read back as NONE. For example, a stored 0 or 9 becomes
        // NONE.
        mType = InspectionType.convert(getIntVal(c, COLUMN_TYPE));
        mIsPeriodical = getIntVal(c, COLUMN_IS_PERIODICAL);
        mReviewScheduleType = getIntVal(c, COLUMN_REVIEW_SCHEDULE_TYPE);
        mDateId = getLongVal(c, COLUMN_DATE_ID);
        mDate = getDateVal(c, COLUMN_DATE);
        mNextDateId = getLongVal(c, COLUMN_NEXT_DATE_ID);
        mNextDate = getDateVal(c, COLUMN_NEXT_DATE);
        mIsMarkedToDelete = getBooleanVal(c, COLUMN_IS_MARKED_TO_DELETE);
        mModificationDate = getDateVal(c, COLUMN_MODIFICATION_DATE);
        mUnitId = getStringVal(c, COLUMN_UNIT_ID);
        mUnitName = getStringVal(c, COLUMN_UNIT_NAME);
        mInspectionDate = getDateVal(c, COLUMN_INSPECTION_DATE);
    }

    @Override
    public NSDictionary toPlist() {
        NSDictionary dict = new NSDictionary();
        dict.put("inspectionDate", mInspectionDate);
        dict.put("isPeriodical", mIsPeriodical);
        dict.put("date_completed", mDateCompleted);
        // For an outstanding record, the stored review schedule type is sent. A record with type 1
        // and a next date therefore sends no nextInspectionDate.
        if (mIsOutstanding) {
            dict.put("isOutstanding", 1);
            dict.put("reviewScheduleType", mReviewScheduleType);
            if (mNextDate != null) {
                // the next date is only sent for review types 0 and 2
                switch (mReviewScheduleType) {
                    case 0:
                        dict.put("nextInspectionDate", mNextDate);
                        break;
                    case 2:
                        dict.put("nextInspectionDate", mNextDate);
                        break;
                }
            }
        } else {
            // For a record that is not outstanding, reviewScheduleType is forced to 0. The next
            // date is sent only when mIsPeriodical is exactly 1, so the default -1 or a 0 drops
            // it.
            dict.put("isOutstanding", 0);
            dict.put("reviewScheduleType", 0);
            if (mIsPeriodical == 1 && mNextDate != null) {
                dict.put("nextInspectionDate", mNextDate);
            }
        }
        // The nested loggedOutstandingDate dictionary is built only for outstanding records. It
        // carries both date ids and the record id, and adds each date value only when it is
        // non-null.
        if (mIsOutstanding) {
            NSDictionary dateDict = new NSDictionary();
            dateDict.put("date_id", mDateId);
            if (mDate != null) {
                dateDict.put("date_value", mDate);
            }
            dateDict.put("inspectionId", mId);
            dateDict.put("next_date_id", mNextDateId);
            if (mNextDate != null) {
                dateDict.put("next_date_value", mNextDate);
            }
            dict.put("loggedOutstandingDate", dateDict);
        }
        NSDictionary property = new NSDictionary();
        // The property id is sent as a string, for example 42 becomes "42", while the other ids
        // are sent as numbers.
        property.put("id", String.valueOf(mPropertyId));
        dict.put("property", property);
        // A subcategory id of 0 or more is sent as subType. The default -1 leaves the entry out.
        if (mSubcategoryId >= 0) {
            NSDictionary subcategory = new NSDictionary();
            subcategory.put("id", mSubcategoryId);
            dict.put("subType", subcategory);
        }
        dict.put("id", 0);
        dict.put("moduleId", mModuleId);
        dict.put("dateId", 0);
        dict.put("pendingUpload", 1);
        // Wraps mCategoryId in a nested dictionary. It is sent as -1 when the server value was
        // missing or failed to parse.
        NSDictionary type = new NSDictionary();
        type.put("id", mCategoryId);
        dict.put("type", type);
        if (mNotes != null) {
            dict.put("notes", mNotes);
        }
        dict.put("isCompleted", 1);
        if (mModificationDate != null) {
            dict.put("modificationDate", mModificationDate);
        }

        // Unit id and name are put without a null check, as they came from the server or the
        // constructors.
        dict.put("unit_id", mUnitId);
        dict.put("unit_name", mUnitName);
        return dict;
    }


    /**
     * Plain-named accessors over the same fields as the M-prefixed ones above.
     */
    public long getRawId() {
        return mRawId;
    }

    public void setRawId(long raw_id) {
        mRawId = raw_id;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getPropertyId() {
        return mPropertyId;
    }

    public void setPropertyId(long propertyId) {
        mPropertyId = propertyId;
    }

    public long getCategoryId() {
        return mCategoryId;
    }

    public void setCategoryId(long categoryId) {
        mCategoryId = categoryId;
    }

    public Date getDateCompleted() {
        return mDateCompleted;
    }

    public void setDateCompleted(Date mDateCompleted) {
        this.mDateCompleted = mDateCompleted;
    }

    public long getModuleId() {
        return mModuleId;
    }

    public void setModuleId(long moduleId) {
        mModuleId = moduleId;
    }

    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }

    public long getSubcategoryId() {
        return mSubcategoryId;
    }

    public void setSubcategoryId(long subcategoryId) {
        mSubcategoryId = subcategoryId;
    }

    public String getNotes() {
        return mNotes;
    }

    public void setNotes(String notes) {
        mNotes = notes;
    }

    public boolean isOutstanding() {
        return mIsOutstanding;
    }

    public void setOutstanding(boolean isOutstanding) {
        mIsOutstanding = isOutstanding;
    }

    public boolean isSynced() {
        return mSynced;
    }

    public void setSynced(boolean synced) {
        mSynced = synced;
    }

    public InspectionType getType() {
        return mType;
    }

    public void setType(InspectionType type) {
        mType = type;
    }

    public int getPeriodical() {
        return mIsPeriodical;
    }

    public void setPeriodical(int isPeriodical) {
        mIsPeriodical = isPeriodical;
    }

    public int getReviewScheduleType() {
        return mReviewScheduleType;
    }

    public void setReviewScheduleType(int reviewScheduleType) {
        mReviewScheduleType = reviewScheduleType;
    }

    public long getDateId() {
        return mDateId;
    }

    public void setDateId(long dateId) {
        mDateId = dateId;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public Date getNextDate() {
        return mNextDate;
    }

    public void setNextDate(Date nextDate) {
        mNextDate = nextDate;
    }

    /**
     * Private getters like this one are called only from the copy constructor, and getNextDateId
     * also from equals and hashCode.
     */
    private boolean isMarkedToDelete() {
        return mIsMarkedToDelete;
    }

    public void setMarkedToDelete(boolean isMarkedToDelete) {
        mIsMarkedToDelete = isMarkedToDelete;
    }

    private Date getModificationDate() {
        return mModificationDate;
    }

    public String getUnitId() {
        return mUnitId;
    }

    public String getUnitName() {
        return mUnitName;
    }

    public void setUnitId(String unit_id) {
        mUnitId = unit_id;
    }

    public void setUnitName(String unit_name) {
        mUnitName = unit_name;
    }

    public void setModificationDate(Date modificationDate) {
        mModificationDate = modificationDate;
    }

    private int getIsPeriodical() {
        return mIsPeriodical;
    }

    private long getNextDateId() {
        return mNextDateId;
    }

    public void setNextDateId(long nextDateId) {
        mNextDateId = nextDateId;
    }

    /**
     * mServerCategory has no setter here. It is filled by the InspectionsPList constructor, the
     * copy constructor and fromCursor.
     */
    public String getServerCategory() {
        return mServerCategory;
    }

    public Date getInspectionDate() {
        return mInspectionDate;
    }

    public void setInspectionDate(Date mInspectionDate) {
        this.mInspectionDate = mInspectionDate;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof InspectionsTable))
            return false;

        if (other == this)
            return true;

        InspectionsTable o = (InspectionsTable) other;
        long id = o.getId();
        long dateId = o.getDateId();
        long nextDateId = o.getNextDateId();
        long propertyId = o.getPropertyId();
        return id == getId() && dateId == getDateId() && nextDateId == getNextDateId() && propertyId == getPropertyId();
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals.
        int result = hashLong(getId());
        // Combines the four ids with the usual multiplier of 31. For ids all left at -1, each
        // hashLong is 0, so the result is 0.
        result = 31 * result + hashLong(getDateId());
        result = 31 * result + hashLong(getNextDateId());
        result = 31 * result + hashLong(getPropertyId());
        return result;
    }

    /**
     * Folds the upper 32 bits into the lower ones, as Long.hashCode does. hashLong(5) is 5, and
     * hashLong(-1) is 0 because both halves are all ones and cancel out.
     */
    private static int hashLong(long value) {
        return (int) (value ^ (value >>> 32));
    }

    /**
     * Status codes written to the inspection_type column through getType and read back through
     * convert.
     */
    public enum InspectionType {
        NONE(0),
        SCHEDULED(1),
        INPROGRESS(2),
        COMPLETED(3);

        private final int mVal;

        InspectionType(final int val) {
            mVal = val;
        }

        /**
         * Maps a stored code to its constant. Any code not matched, including 0 and negatives,
         * falls through to NONE.
         */
        public static InspectionType convert(int type) {
            switch (type) {
                case 1:
                    return SCHEDULED;
                case 2:
                    return INPROGRESS;
                case 3:
                    return COMPLETED;
            }
            return NONE;
        }

        public static InspectionType convert(long typeVal) {
            // The cast keeps only the low 32 bits. For example, 4294967297L becomes 1 and maps to
            // SCHEDULED.
            int type = (int) typeVal;
            switch (type) {
                case 1:
                    return SCHEDULED;
                case 2:
                    return INPROGRESS;
                case 3:
                    return COMPLETED;
            }
            return NONE;
        }

        /**
         * Returns the numeric code that toContentValues writes to the column.
         */
        public int getType() {
            return mVal;
        }
    }

}
