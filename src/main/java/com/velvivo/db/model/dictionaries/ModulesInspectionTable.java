/*
 * Maps ModulesInspectionTable rows, each an id, a level and a name, to and from Java objects. A
 * record is built from a ModuleInspectionPList entry or a Cursor row. toContentValues produces the
 * id, level and name for an insert through CONTENT_URI. createTable builds the schema and
 * upgradeTable rebuilds it empty; records are equal when their ids are equal.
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
import com.velvivo.io.model.plist.dictionaries.ModuleInspectionPList;

public class ModulesInspectionTable extends BaseTable
        implements ProjectBaseColumns, Tablable {

    // Columns in Modules Inspections Table
    public static final String COLUMN_LEVEL = "level";
    public static final String COLUMN_NAME = "name";

    public static final String TABLE_NAME = "ModulesInspectionTable";

    public static final String PATH = "ModulesInspection";

    /**
     * Base provider URI with ModulesInspection appended; CONTENT_TYPE and CONTENT_ITEM_TYPE below
     * are the dir and item MIME types for the same PATH.
     */
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon()
            .appendPath(PATH)
            .build();

    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/com.velvivo.provider/" + PATH;

    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/com.velvivo.provider/" + PATH;

    // SQL for creating ModulesInspectionTable Table
    private static final String CREATE_SQL =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "id INTEGER, "
                    + "user_id INTEGER, "
                    + COLUMN_LEVEL + " INTEGER, "
                    + COLUMN_NAME + " TEXT);"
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
        // Discards all stored inspection modules and recreates the table empty.
        db.execSQL("DROP TABLE IF EXISTS "  + TABLE_NAME);
        createTable(db);
    }

    /**
     * Omits the _id row key; the columns are the three that fromCursor reads, plus user_id.
     */
    public static final String[] PROJECTION = new String[] {
            "id",
            COLUMN_LEVEL,
            "user_id",
            COLUMN_NAME
    };

    /**
     * Boxed fields start null until a constructor fills them.
     */
    private Long mId;

    private Integer mLevel;
    private String mName;

    public ModulesInspectionTable(ModuleInspectionPList moduleInspectionPList) {
        super();
        this.mId = moduleInspectionPList.getId();
        this.mLevel = moduleInspectionPList.getLevel();
        this.mName = moduleInspectionPList.getName();
    }

    public ModulesInspectionTable(final Cursor c) {
        fromCursor(c);
    }

    @Override
    public ContentValues toContentValues() {
        // user_id and _id are not put, so they are left to the inserting code and to SQLite
        // respectively.
        ContentValues values = new ContentValues();

        values.put("id", mId);

        values.put(COLUMN_LEVEL, mLevel);
        values.put(COLUMN_NAME, mName);

        return values;
    }

    @Override
    public final void fromCursor(Cursor c) {
        // Reads id, level and name; user_id, although it appears in PROJECTION, is not kept.
        mId = getLongVal(c, "id");

        mLevel = (Integer) getVal(c, COLUMN_LEVEL);
        mName = (String) getVal(c, COLUMN_NAME);
    }

    public Long getId() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ModulesInspectionTable)) {
            return false;
        } else if (o == this) {
            return true;
        } else {
            ModulesInspectionTable provider = (ModulesInspectionTable) o;
            // Only ids are compared; level and name are ignored.
            return provider.getId().equals(getId());
        }
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0; otherwise Long.hashCode is used, so id 12 gives 12.
        return mId == null ? 0 : mId.hashCode();
    }
}
