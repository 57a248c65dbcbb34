/*
 * Holds one row of UserAuditValidationTable, which ties an audit id and an inspection raw id to a
 * completed flag. The row moves between three forms: a SQLite Cursor read by fromCursor,
 * ContentValues built by toContentValues, and a dd-plist NSDictionary built by toPlist. Objects
 * come either from the three-value constructor, for rows not yet stored, or from a Cursor.
 */
package com.velvivo.db.model.user.audit;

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

public class UserAuditValidationTable extends BaseTable implements ProjectBaseColumns, Tablable, PListSerializable
{
    public static final String TABLE_NAME = "UserAuditValidationTable";
    public static final String PATH = "UserAuditValidation";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    public static final String COLUMN_AUDIT_ID = "audit_id";
    public static final String COLUMN_IS_COMPLETED = "is_completed";
    public static final String COLUMN_INSPECTION_RAW_ID = "inspection_raw_id";
    /**
     * Unlike the other column names this one is private, so code outside the class cannot refer to
     * the column by constant.
     */
    private static final String COLUMN_ACTION_CATEGORY_ID = "action_category_id";

    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME
            + " (" + _ID + " INTEGER PRIMARY KEY, "
            + COLUMN_ACTION_CATEGORY_ID + " INTEGER, "
            + COLUMN_USER_RAW_ID + " INTEGER, "
            + COLUMN_AUDIT_ID + " INTEGER, "
            + COLUMN_IS_COMPLETED + " INTEGER, "
            + COLUMN_INSPECTION_RAW_ID + " INTEGER);";

    /**
     * Stays -1 for objects made by the value constructor, which never sets it, so they are
     * inserted as new rows.
     */
    private long mRawId = -1;

    private long mActionCategoryId = -1;
    private long mAuditId = -1;
    private long mInspectionRawId = -1;
    private boolean mIsCompleted;

    public static void createTable(SQLiteDatabase database)
    {
        database.execSQL(CREATE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase database)
    {
        // Dropping and recreating discards every stored validation row on upgrade.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(database);
    }

    /**
     * mRawId and mActionCategoryId keep their -1 defaults here, so toContentValues omits _ID and
     * stores -1 as the action category.
     */
    public UserAuditValidationTable(long mAuditId, long mInspectionRawId, boolean mIsCompleted)
    {
        this.mAuditId = mAuditId;
        this.mInspectionRawId = mInspectionRawId;
        this.mIsCompleted = mIsCompleted;
    }

    public long getRawId()
    {
        return mRawId;
    }

    public UserAuditValidationTable(Cursor cursor)
    {
        // fromCursor is final, which keeps this constructor from calling an override in a subclass
        // that is not yet initialised.
        fromCursor(cursor);
    }
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // A loaded row id is sent back so an update hits the same row; -1 leaves SQLite to assign
        // one.
        if (mRawId != -1) {
            values.put(_ID, mRawId);
        }
        values.put(COLUMN_ACTION_CATEGORY_ID, mActionCategoryId);
        values.put(COLUMN_AUDIT_ID, mAuditId);
        values.put(COLUMN_IS_COMPLETED, mIsCompleted);
        values.put(COLUMN_INSPECTION_RAW_ID, mInspectionRawId);
        return values;
    }

    @Override
    public final void fromCursor(Cursor cursor) {
        mRawId = getLongVal(cursor, _ID);
        mActionCategoryId = getLongVal(cursor, COLUMN_ACTION_CATEGORY_ID);
        mAuditId = getLongVal(cursor, COLUMN_AUDIT_ID);
        mIsCompleted = getBooleanVal(cursor, COLUMN_IS_COMPLETED);
        mInspectionRawId = getLongVal(cursor, COLUMN_INSPECTION_RAW_ID);
    }

    public long getAuditId()
    {
        return mAuditId;
    }

    public boolean isCompleted()
    {
        return mIsCompleted;
    }

    public long getInspectionRawId()
    {
        return mInspectionRawId;
    }

    @Override
    public NSDictionary toPlist()
    {
        // Only the audit id is sent: for audit id 7 the result holds auditTemplate with id 7,
        // auditTemplateId 7 and isCompleted 1. The inspection id and row id stay local.
        NSDictionary dictionary = new NSDictionary();

        NSDictionary jsonAudit = new NSDictionary();
        jsonAudit.put("id", Long.valueOf(mAuditId));
        dictionary.put("auditTemplate", jsonAudit);
        dictionary.put("auditTemplateId", Long.valueOf(mAuditId));
        dictionary.put("isCompleted", Integer.valueOf(1));

        return dictionary;
    }
}
