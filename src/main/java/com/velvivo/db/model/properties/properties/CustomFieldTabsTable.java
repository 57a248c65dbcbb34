/*
 * Stores the custom-field tabs of a property as rows of CustomFieldTabsTable, each holding the
 * tab's id, its name and the owning property id. Instances come from a CustomFieldTabsPList plus a
 * property id, or from a Cursor. toContentValues produces the values for inserts through
 * CONTENT_URI. The static createTable and upgradeTable set up the schema, and the upgrade drops
 * the table and its rows first. Equality and hashing use id, property id and name together.
 */
package com.velvivo.db.model.properties.properties;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.properties.CustomFieldTabsPList;

import java.util.Arrays;

public class CustomFieldTabsTable extends BaseTable implements ProjectBaseColumns, Tablable {

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PROPERTY_ID = "property_id";

    public static final String TABLE_NAME = "CustomFieldTabsTable";
    /**
     * id is the tab's id from the PList and is kept apart from the local _id key; user_id is
     * declared but never written by this class.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME
            + " ("
            + "_id INTEGER PRIMARY KEY, "
            + "id INTEGER, "
            + "user_id INTEGER, "
            + COLUMN_NAME + " TEXT, "
            + COLUMN_PROPERTY_ID + " INTEGER);";

    public static final String PATH = "CustomFieldTabs";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    /**
     * The mimetype of {@link #CONTENT_URI} when listing rows.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.velvivo.provider/CustomFieldTabs";

    /**
     * The mimetype of a single row.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.velvivo.provider/CustomFieldTabs";

    public static final String[] PROJECTION = new String[]{
            "id",
            "user_id",
            COLUMN_NAME,
            COLUMN_PROPERTY_ID
    };
    private Long mId;
    private String mName;
    private Long mPropertyId;

    /**
     * Only id and name come from the PList; propertyId is supplied by the caller.
     */
    public CustomFieldTabsTable(Long propertyId, CustomFieldTabsPList tabs) {
        this.mPropertyId = propertyId;
        this.mId = tabs.getId();
        this.mName = tabs.getName();
    }

    public CustomFieldTabsTable(Cursor cursor) {
        fromCursor(cursor);
    }

    public static void upgradeTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Keys match the CREATE_SQL column names; _id and user_id are not put, so SQLite assigns
        // _id when the row is inserted.
        values.put(COLUMN_PROPERTY_ID, mPropertyId);
        values.put(COLUMN_NAME, mName);
        values.put("id", mId);

        return values;
    }

    @Override
    public final void fromCursor(Cursor cursor) {
        // A null or empty cursor leaves the fields as they were, which is all null when called
        // from the Cursor constructor.
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }

        mPropertyId = getLongVal(cursor, COLUMN_PROPERTY_ID);
        mName = (String) getVal(cursor, COLUMN_NAME);
        mId = getLongVal(cursor, "id");
    }

    public Long getPropertyId() {
        return mPropertyId;
    }

    public String getName() {
        return mName;
    }

    public Long getId() {
        return mId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomFieldTabsTable)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        CustomFieldTabsTable tabsTable = (CustomFieldTabsTable) o;
        return tabsTable.getId().equals(this.getId()) && tabsTable.getPropertyId().equals(this.getPropertyId()) && tabsTable.getName().equals(this.getName());
    }

    @Override
    public int hashCode() {
        // On API 19 and later the hash comes from Arrays.hashCode, which starts at 1 and folds in
        // each element as 31 * result + element hash. The other branch starts at 17, so the two
        // branches give different numbers for the same row. That does no harm, because SDK_INT
        // stays the same on a device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Arrays.hashCode(new Object[]{
                    mPropertyId,
                    mName,
                    mId
            });
        } else {
            int result = 17;
            // Casting the long keeps only its low 32 bits, so an id of 4294967297 contributes 1.
            result = 31 * result + (int) mId.longValue();
            result = 31 * result + mName.hashCode();
            result = 31 * result + (int) mPropertyId.longValue();

            return result;
        }
    }
}
