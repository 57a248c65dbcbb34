/*
 * Maps ModulesActionTable rows to and from Java objects; each row is an id, a level, a name and an
 * inspection module id. A record is filled from a ModulesActionPList entry or a Cursor row, and
 * toContentValues gives the values for an insert at CONTENT_URI. Unlike the boxed fields in the
 * other tables here, these fields are primitives that start at -1. Equality and hashing use the id
 * alone.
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
import com.velvivo.io.model.plist.dictionaries.ModulesActionPList;

public class ModulesActionTable extends BaseTable
        implements ProjectBaseColumns, Tablable {

    // Columns in ModulesAction Table
    private static final String COLUMN_LEVEL = "level";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_INSPECTION_MODULE_ID = "inspection_module_id";

    public static final String TABLE_NAME = "ModulesActionTable";

    public static final String PATH = "ModulesAction";

    /**
     * Base provider URI with ModulesAction appended as one path segment; this table declares no
     * MIME type constants.
     */
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon()
            .appendPath(PATH)
            .build();

    // SQL for creating ModulesActionTable Table
    private static final String CREATE_SQL =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "id INTEGER, "
                    + "user_id INTEGER, "
                    + COLUMN_LEVEL + " INTEGER, "
                    + COLUMN_NAME + " TEXT, "
                    + COLUMN_INSPECTION_MODULE_ID + " INTEGER"
                    + ");"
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
        // Every stored action is lost and the table is recreated empty.
        db.execSQL("DROP TABLE IF EXISTS "  + TABLE_NAME);
        createTable(db);
    }

    public static final String[] PROJECTION = new String[] {
            "id",
            COLUMN_LEVEL,
            "user_id",
            COLUMN_NAME,
            COLUMN_INSPECTION_MODULE_ID
    };

    /**
     * Primitive fields default to -1, so a record from a null or empty cursor reports id -1 and
     * level -1 rather than null.
     */
    private long mId = -1L;
    private int mLevel = -1;

    private String mName;
    private long mInspectionModuleId = -1L;

    public ModulesActionTable(final Cursor c) {
        fromCursor(c);
    }

    public ModulesActionTable(ModulesActionPList actionPList) {
        super();
        this.mId = actionPList.getId();
        this.mLevel = actionPList.getLevel();
        this.mName = actionPList.getName();
        this.mInspectionModuleId = actionPList.getInspectionModuleId();
    }

    @Override
    public ContentValues toContentValues() {
        // Primitives are always written, so an unfilled record still inserts -1 for id, level and
        // inspection module id; user_id is not written.
        ContentValues values = new ContentValues();

        values.put("id", mId);
        values.put(COLUMN_LEVEL, mLevel);
        values.put(COLUMN_NAME, mName);
        values.put(COLUMN_INSPECTION_MODULE_ID, mInspectionModuleId);

        return values;
    }

    @Override
    public final void fromCursor(Cursor c) {
        // A null or empty cursor returns early, keeping the -1 defaults and a null name.
        if (c == null || c.getCount() == 0) { return; }

        mId = getLongVal(c, "id");
        // Typed getters are used here instead of casting getVal, which matches the primitive
        // fields.
        mLevel = getIntVal(c, COLUMN_LEVEL);
        mName = getStringVal(c, COLUMN_NAME);
        mInspectionModuleId = getLongVal(c, COLUMN_INSPECTION_MODULE_ID);
    }

    public long getId() {
        return mId;
    }

    public int getLevel() {
        return mLevel;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ModulesActionTable)) {
            return false;
        } else if (o == this) {
            return true;
        } else {
            ModulesActionTable provider = (ModulesActionTable) o;
            // Compares primitive ids with ==, so no boxing or null check is involved.
            return provider.getId() == getId();
        }
    }

    @Override
    public int hashCode() {
        // Folds the id the same way as Long.hashCode, XORing the high 32 bits into the low half.
        // For the default id -1, the XOR gives 0xFFFFFFFF00000000 and the int cast keeps the low
        // half, 0. For id 5 the result is 5.
        return (int) (mId ^ (mId >>> 32));
    }
}
