/*
 * Maps rows of ServerSettingsTable, which stores a file size limit as a REAL, to and from Java
 * objects. A record is built from a double or from a Cursor row. toContentValues writes that
 * single value for an insert through CONTENT_URI. createTable and upgradeTable build and rebuild
 * the schema; the class defines no equals or hashCode.
 */
package com.velvivo.db.model.dictionaries;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;

public class ServerSettingsTable extends BaseTable
        implements ProjectBaseColumns, Tablable {
    private static final String TAG = "ServerSettingsTable";

    // Columns in ServerSettings Table
    public static final String COLUMN_FILE_SIZE_LIMIT = "file_size_limit_mb";

    public static final String TABLE_NAME = "ServerSettingsTable";

    public static final String PATH = "ServerSettings";

    /**
     * Base provider URI with ServerSettings appended as one path segment.
     */
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon()
            .appendPath(PATH)
            .build();

    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/com.velvivo.provider/" + PATH;

    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/com.velvivo.provider/" + PATH;

    // SQL for creating ServerSettingsTable Table
    private static final String CREATE_SQL =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "user_id INTEGER, "
                    + COLUMN_FILE_SIZE_LIMIT + " REAL);"
            ;

    /**
     * Creates the table.
     *
     * @param db The database.
     */
    public static void createTable(final SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    /**
     * Drops the table and creates it again.
     *
     * @param db The database.
     */
    public static void upgradeTable(final SQLiteDatabase db) {
        // The stored limit is lost and the table is recreated empty.
        db.execSQL("DROP TABLE IF EXISTS "  + TABLE_NAME);
        createTable(db);
    }

    /**
     * A primitive double starts at 0.0, and that is what a record from a null or empty cursor
     * reports.
     */
    private double mFileSizeLimit;

    public ServerSettingsTable(final Cursor c) {
        fromCursor(c);
    }

    public ServerSettingsTable(double fileSizeLimit) {
        super();
        this.mFileSizeLimit = fileSizeLimit;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // Only the limit is put; _id comes from SQLite and user_id is left to the inserting code.
        values.put(COLUMN_FILE_SIZE_LIMIT, mFileSizeLimit);

        return values;
    }

    @Override
    public final void fromCursor(Cursor c) {
        if (c == null || c.getCount() == 0) { return; }

        // The value from getVal is cast to Double and unboxed into the primitive field.
        mFileSizeLimit = (Double) getVal(c, COLUMN_FILE_SIZE_LIMIT);
    }

    public double getFileSizeLimit() {
        return mFileSizeLimit;
    }
}
