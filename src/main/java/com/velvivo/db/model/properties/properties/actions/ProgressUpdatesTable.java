/*
 * Builds a progress update for an action from a ProgressUpdatePList, keeps it in the
 * ProgressUpdatesTable SQLite table through toContentValues and fromCursor, and turns it into an
 * NSDictionary with toPlist. Entries built from a ProgressUpdatePList are marked as from the web
 * and pending upload, unless the three-argument constructor passes another pendingUpload value.
 * The log date is written as text through dateToString and read back through getDateVal, both from
 * BaseTable. createTable and upgradeTable manage the schema.
 */
package com.velvivo.db.model.properties.properties.actions;

import android.content.ContentResolver;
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
import com.velvivo.io.model.plist.properties.actions.ProgressUpdatePList;

import java.util.Date;

public class ProgressUpdatesTable extends BaseTable implements ProjectBaseColumns, Tablable, PListSerializable {

    public static final String TABLE_NAME = "ProgressUpdatesTable";
    public static final String PATH = "ProgressUpdates";

    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.velvivo.provider/" + PATH;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.velvivo.provider/" + PATH;

    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_LOG_DATE = "log_date";
    public static final String COLUMN_LOG_ENTRY = "log_entry";
    public static final String COLUMN_PROGRESS_CATEGORY_ID = "progress_category_id";
    public static final String COLUMN_PENDING_UPLOAD = "pendingUpload";

    public static final String COLUMN_IS_FILE_ATTACHED = "isFileAttached";
    public static final String COLUMN_IS_FROM_WEB = "isFromWeb";
    public static final String COLUMN_ACTION_ID = "actionId";

    /**
     * log_date is TEXT because the Date is turned into a string before it is stored; the three
     * boolean flags are kept in INTEGER columns.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + "_id INTEGER PRIMARY KEY, "
            + "id INTEGER, "
            + "user_id INTEGER, "

            + COLUMN_STATUS + " TEXT, "
            + COLUMN_LOG_DATE + " TEXT, "
            + COLUMN_LOG_ENTRY + " TEXT, "
            + COLUMN_PROGRESS_CATEGORY_ID + " INTEGER, "
            + COLUMN_PENDING_UPLOAD + " INTEGER, "
            + COLUMN_IS_FROM_WEB + " INTEGER, "
            + COLUMN_IS_FILE_ATTACHED + " INTEGER, "
            + COLUMN_ACTION_ID + " INTEGER);";

    public static final String[] PROJECTION = {
            "id",
            "user_id",

            COLUMN_STATUS,
            COLUMN_LOG_DATE,
            COLUMN_LOG_ENTRY,
            COLUMN_PROGRESS_CATEGORY_ID,
            COLUMN_PENDING_UPLOAD,
            COLUMN_IS_FROM_WEB,
            COLUMN_IS_FILE_ATTACHED,
            COLUMN_ACTION_ID
    };




    public static final int ID_NOT_SET = -20;

    /**
     * mPendingUpload starts true, so an object built with the empty constructor counts as waiting
     * for upload until a cursor or setPendingUpload changes it. Ids and the category start at -1.
     */
    private long mRawId = -1;
    private Long mId = -1l;
    private Long mActionId = -1l;
    private String mStatus;
    private Date mLogDate;
    private String mNote;
    private Long mProgressCategoryId = -1l;
    private boolean mPendingUpload = true;
    private boolean mIsFromWeb = false;
    private boolean mIsFileAttached = false;







    public ProgressUpdatesTable() {
        // Empty constructor
    }

    public ProgressUpdatesTable(long actionId, ProgressUpdatePList progressUpdate) {
        this.mActionId = actionId;
        // The PList's own id is copied as is, though toPlist still sends 0 for every entry.
        this.mId = progressUpdate.getId();
        this.mStatus = progressUpdate.getStatus();
        this.mLogDate = progressUpdate.getLogDate();
        this.mNote = progressUpdate.getNote();
        // Every entry built from a PList starts as pending upload and from the web; the
        // three-argument constructor can change only the pending flag.
        this.mPendingUpload = true;
        this.mIsFromWeb = true;
        this.mProgressCategoryId = progressUpdate.getProgressCategoryId();

        // An attachment counts only when its name is neither null nor empty. For example,
        // "report.pdf" sets the flag, while null or "" clears it.
        if (progressUpdate.getAttachmentName() != null && ! progressUpdate.getAttachmentName().equals("")) {
            this.mIsFileAttached = true;
        } else {
            this.mIsFileAttached = false;
        }
    }

    public ProgressUpdatesTable(Cursor cursor) {
        fromCursor(cursor);
    }

    public ProgressUpdatesTable(long actionId, boolean pendingUpload, ProgressUpdatePList progressUpdate) {
        // Delegating first copies every field and sets pendingUpload to true; the next line then
        // replaces that with the caller's value.
        this(actionId, progressUpdate);

        this.mPendingUpload = pendingUpload;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase db) {
        // The table is dropped outright, so all stored progress updates, including any still
        // pending upload, are lost before createTable rebuilds it.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        ProgressUpdatesTable.createTable(db);
    }


    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // _id and user_id are not written. The date becomes text through dateToString, and the
        // booleans are put as Boolean values into their INTEGER columns.
        cv.put("id", mId);
        cv.put(COLUMN_STATUS, mStatus);
        cv.put(COLUMN_LOG_DATE, dateToString(mLogDate));
        cv.put(COLUMN_LOG_ENTRY, mNote);
        cv.put(COLUMN_PROGRESS_CATEGORY_ID, mProgressCategoryId);
        cv.put(COLUMN_PENDING_UPLOAD, mPendingUpload);
        cv.put(COLUMN_ACTION_ID, mActionId);
        cv.put(COLUMN_IS_FROM_WEB, mIsFromWeb);
        cv.put(COLUMN_IS_FILE_ATTACHED, mIsFileAttached);

        return cv;
    }


    @Override
    public final void fromCursor(Cursor cursor) {
        // A null or empty cursor keeps the defaults: pendingUpload true, ids and category -1, and
        // a null date. Unlike the PList constructors, every flag here comes from the stored row.
        if (cursor != null && cursor.getCount() != 0) {
            this.mRawId = getLongVal(cursor, "_id");
            this.mId = getLongVal(cursor, "id");
            this.mStatus = getStringVal(cursor, COLUMN_STATUS);
            this.mLogDate = getDateVal(cursor, COLUMN_LOG_DATE);
            this.mNote = getStringVal(cursor, COLUMN_LOG_ENTRY);
            this.mProgressCategoryId = getLongVal(cursor, COLUMN_PROGRESS_CATEGORY_ID);
            this.mPendingUpload = getBooleanVal(cursor, COLUMN_PENDING_UPLOAD);
            this.mActionId = getLongVal(cursor, COLUMN_ACTION_ID);
            this.mIsFromWeb = getBooleanVal(cursor, COLUMN_IS_FROM_WEB);
            this.mIsFileAttached = getBooleanVal(cursor, COLUMN_IS_FILE_ATTACHED);
        }
    }


    @Override
    public NSDictionary toPlist() {
        NSDictionary dictionary = new NSDictionary();

        dictionary.put("id", 0);  // always sent as a new entry

        // The local marker is always 1. The status, actionId and attachment flag are never put in
        // the dictionary.
        dictionary.put("local", 1);
        dictionary.put("log_date", mLogDate);
        dictionary.put("log_entry", mNote);

        // The category is nested as its own dictionary holding only its id. For example, category
        // 7 gives progressCategory = {id = 7}.
        NSDictionary progressCategory = new NSDictionary();
        progressCategory.put("id", mProgressCategoryId);
        dictionary.put("progressCategory", progressCategory);

        return dictionary;
    }


    /**
     * Getters and setters
     */
    public long getRawId() {
        return mRawId;
    }

    public Long getId() {
        return mId;
    }

    public Long getActionId() {
        return mActionId;
    }

    public String getStatus() {
        return mStatus;
    }

    public Date getLogDate() {
        return mLogDate;
    }

    public String getNote() {
        return mNote;
    }

    public Long getProgressCategoryId() {
        return mProgressCategoryId;
    }

    public boolean isPendingUpload() {
        return mPendingUpload;
    }

    public boolean isFromWeb() {
        return mIsFromWeb;
    }

    public boolean isFileAttached() {
        return mIsFileAttached;
    }

    /**
     * A boxed Long is accepted, so null is possible and toContentValues would then write NULL to
     * the id column.
     */
    public void setId(Long mId) {
        this.mId = mId;
    }

    public void setActionId(Long mActionId) {
        this.mActionId = mActionId;
    }

    public void setPendingUpload(boolean mPendingUpload) {
        this.mPendingUpload = mPendingUpload;
    }

    public void setLogDate(Date mLogDate) {
        this.mLogDate = mLogDate;
    }

    public void setNote(String mNote) {
        this.mNote = mNote;
    }

    /**
     * This sets the same field the constructor fills from getProgressCategoryId and toPlist nests
     * under progressCategory.
     */
    public void setCategoryId(long id) {
        this.mProgressCategoryId = id;
    }

    /**
     * Only the object changes: toContentValues never writes _id, so the stored row keeps its own
     * key.
     */
    public void setRawId(long rawId) {
        this.mRawId = rawId;
    }

    public void setIsFileAttached(boolean isFileAttached) {
        this.mIsFileAttached = isFileAttached;
    }
}
