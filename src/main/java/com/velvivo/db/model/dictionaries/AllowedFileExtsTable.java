/*
 * Maps rows of AllowedFileExtsTable, a list of file extension strings with no id column of their
 * own, to and from Java objects. A record is built from one extension string or from a Cursor row.
 * toContentValues yields the single ext value for an insert through CONTENT_URI. createTable and
 * upgradeTable build and rebuild the schema.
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

public class AllowedFileExtsTable extends BaseTable
        implements ProjectBaseColumns, Tablable {

    // Columns in AllowedFileExtsTable Table
    public static final String COLUMN_EXT = "ext";

    public static final String TABLE_NAME = "AllowedFileExtsTable";

    public static final String PATH = "AllowedFileExts";

    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon()
            .appendPath(PATH)
            .build();

    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/com.velvivo.provider/" + PATH;

    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/com.velvivo.provider/" + PATH;

    // SQL for creating AllowedFileExtsTable Table
    private static final String CREATE_SQL =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "user_id INTEGER, "
                    + COLUMN_EXT + " TEXT);"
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
        // Drops every stored extension and recreates the table empty.
        db.execSQL("DROP TABLE IF EXISTS "  + TABLE_NAME);
        createTable(db);
    }

    /**
     * Each record holds one extension; the class defines no equals or hashCode, so records compare
     * by identity.
     */
    private String mExt;

    public AllowedFileExtsTable(String ext) {
        super();
        this.mExt = ext;
    }

    public AllowedFileExtsTable(final Cursor c) {
        fromCursor(c);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // Only ext is written, so SQLite assigns _id and user_id is left to the inserting code.
        values.put(COLUMN_EXT, mExt);

        return values;
    }

    @Override
    public final void fromCursor(Cursor c) {
        // A null or empty cursor leaves mExt null.
        if (c == null || c.getCount() == 0) { return; }

        mExt = (String) getVal(c, COLUMN_EXT);
    }

    public String getExt() {
        return mExt;
    }
}
