/*
 * Maps one row of the UserAuditTable SQLite table to a Java object and back. createTable and
 * upgradeTable define the schema, the Cursor constructor fills the fields through fromCursor, and
 * toContentValues turns them back into a row for insert or update. CONTENT_URI is the provider's
 * base URI with PATH appended.
 */
package com.velvivo.db.model.user.audit;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;

public class UserAuditTable extends BaseTable implements ProjectBaseColumns, Tablable
{
    public static final String TABLE_NAME = "UserAuditTable";
    public static final String PATH = "UserAudit";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    public static final String COLUMN_ACTION_CATEGORY_ID = "action_category_id";
    public static final String COLUMN_AUDIT_TEMPLATE = "auditTemplate";
    public static final String COLUMN_IS_COMPLETED = "isCompleted";
    public static final String COLUMN_INSPECTION_ID = "inspectionId";

    /**
     * _ID is declared INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns a new one
     * whenever an insert leaves it out.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME
            + " (" + _ID + " INTEGER PRIMARY KEY, "
            + COLUMN_USER_RAW_ID + " INTEGER, "
            + COLUMN_ACTION_CATEGORY_ID + " INTEGER, "
            + COLUMN_AUDIT_TEMPLATE + " TEXT, "
            + COLUMN_IS_COMPLETED + " INTEGER, "
            + COLUMN_INSPECTION_ID +" INTEGER);";

    /**
     * -1 marks an object with no stored row; toContentValues checks for it to decide whether _ID
     * is sent.
     */
    private long mRawId = -1;

    private int mActionCategoryId = -1;
    private String mAuditTemplate;
    private boolean mIsCompleated;
    private int mInspectionId = -1;

    public static void createTable(SQLiteDatabase database)
    {
        database.execSQL(CREATE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase database)
    {
        // Drops and recreates the table, so every stored audit row is lost on upgrade rather than
        // migrated.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(database);
    }
    public long getRawId()
    {
        return mRawId;
    }


    public UserAuditTable(Cursor cursor)
    {
        // fromCursor is final, so calling it from the constructor cannot reach a subclass override
        // running on a half-built object.
        fromCursor(cursor);
    }

    @Override
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        // With mRawId still -1 the _ID key is left out and an insert gets a fresh rowid; with a
        // loaded id such as 42 the values carry _ID 42 for an update.
        if (mRawId != -1)
        {
            values.put(_ID, mRawId);
        }

        values.put(COLUMN_ACTION_CATEGORY_ID, mActionCategoryId);
        values.put(COLUMN_AUDIT_TEMPLATE, mAuditTemplate);
        values.put(COLUMN_IS_COMPLETED, mIsCompleated);
        values.put(COLUMN_INSPECTION_ID, mInspectionId);
        return values;
    }

    @Override
    public final void fromCursor(Cursor cursor)
    {
        mRawId = getLongVal(cursor, _ID);
        mActionCategoryId = getIntVal(cursor, COLUMN_ACTION_CATEGORY_ID);
        mAuditTemplate = getStringVal(cursor, COLUMN_AUDIT_TEMPLATE);
        mIsCompleated = getBooleanVal(cursor, COLUMN_IS_COMPLETED);
        mInspectionId = getIntVal(cursor, COLUMN_INSPECTION_ID);
    }

}
