/*
 * Maps one row of the EmailActionsTable SQLite table to an object and back. fromCursor fills the
 * fields from a query row, toContentValues turns them into values for an insert or update, and the
 * static createTable and upgradeTable build the schema. CONTENT_URI and the two MIME strings give
 * the table's address and types under the app's content provider.
 */
package com.velvivo.db.model.properties.properties.actions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;

public class EmailActionsTable extends BaseTable implements ProjectBaseColumns, Tablable {

    public static final String TABLE_NAME = "EmailActionsTable";
    public static final String PATH = "EmailActions";

    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.velvivo.provider/" + PATH;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.velvivo.provider/" + PATH;

    public static final String COLUMN_ACTION_ID = "actionId";
    public static final String COLUMN_DETAILS = "details";
    public static final String COLUMN_RAW_ID = "rawId";
    public static final String COLUMN_IS_EMAIL_ADDED = "isEmailAdded";

    /**
     * _id is an INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out; id and
     * user_id are separate plain columns.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + "_id INTEGER PRIMARY KEY, "
            + "id INTEGER, "
            + "user_id INTEGER, "

            + COLUMN_ACTION_ID + " INTEGER, "
            + COLUMN_IS_EMAIL_ADDED + " INTEGER, "
            + COLUMN_DETAILS + " TEXT);";


    public static final String[] PROJECTION = {
            "id",
            "user_id",
            "_id",
            COLUMN_ACTION_ID,
            COLUMN_IS_EMAIL_ADDED,
            COLUMN_DETAILS
    };


    /**
     * Until fromCursor or a setter runs, the ids hold -1; the getters unbox these Long fields to
     * long.
     */
    private Long mId = -1l;
    private long mRawId = -1;
    private Long mActionId = -1l;
    private String mDetails;
    private boolean mIsEmailAdded = false;


    public EmailActionsTable() {
        // Empty constructor
    }

    public EmailActionsTable(long actionId) {
        // Details start as an empty string here, so toContentValues writes "" where the
        // no-argument constructor would leave NULL.
        this.mActionId = actionId;
        this.mDetails = "";
    }

    public EmailActionsTable(Cursor cursor) {
        // fromCursor is final, so calling it from a constructor cannot reach an override in a
        // subclass.
        fromCursor(cursor);
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase db) {
        // Upgrading drops the table outright, so every stored row is lost before createTable
        // rebuilds it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        EmailActionsTable.createTable(db);
    }


    @Override
    public ContentValues toContentValues() {
        // _id is left for SQLite to assign and user_id is not set, so mRawId never travels back
        // into the table.
        ContentValues cv = new ContentValues();
        cv.put("id", mId);
        cv.put(COLUMN_ACTION_ID, mActionId);
        cv.put(COLUMN_DETAILS, mDetails);
        cv.put(COLUMN_IS_EMAIL_ADDED, mIsEmailAdded);

        return cv;
    }


    @Override
    public final void fromCursor(Cursor cursor) {
        // A null or empty cursor leaves every field as the constructor set it, such as -1 ids.
        if (cursor != null && cursor.getCount() != 0) {
            this.mRawId = getLongVal(cursor, "_id");
            this.mId = getLongVal(cursor, "id");
            this.mActionId = getLongVal(cursor, COLUMN_ACTION_ID);
            this.mDetails = getStringVal(cursor, COLUMN_DETAILS);
            this.mIsEmailAdded = getBooleanVal(cursor, COLUMN_IS_EMAIL_ADDED);
        }
    }


    /**
     * Getters and setters
     */
    public long getRawId() {
        return mRawId;
    }

    public long getId() {
        return mId;
    }

    public long getActionId() {
        return mActionId;
    }

    public String getDetails() {
        return mDetails;
    }

    public boolean isEmailAdded() {
        return mIsEmailAdded;
    }

    public void setActionId(long mActionId) {
        this.mActionId = mActionId;
    }

    public void setDetails(String mDetails) {
        this.mDetails = mDetails;
    }

    public void setId(long mId) {
        this.mId = mId;
    }

    public void setIsEmailAdded(boolean mIsEmailAdded) {
        this.mIsEmailAdded = mIsEmailAdded;
    }


}
