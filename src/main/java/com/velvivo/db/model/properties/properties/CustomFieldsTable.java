/*
 * Persists the custom fields of a property, one row per field in CustomFieldsTable holding its tab
 * id, name, value and sort order. Rows are created from a CustomFieldPList plus the owning
 * property id, or read back from a Cursor through fromCursor. toContentValues supplies the values
 * for inserts through CONTENT_URI. Schema creation and the drop-and-recreate upgrade are static
 * methods that take the open database. Equality covers tab id, property id, name and value but not
 * sort order, so two fields that differ only in order count as the same field.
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
import com.velvivo.io.model.plist.properties.CustomFieldPList;

import java.util.Arrays;

public class CustomFieldsTable extends BaseTable implements ProjectBaseColumns, Tablable {

    public static final String COLUMN_TAB_ID = "tab_id";
    public static final String COLUMN_VALUE = "value";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_SORTORDER = "sortorder";
    public static final String COLUMN_PROPERTY_ID = "property_id";

    public static final String TABLE_NAME = "CustomFieldsTable";
    /**
     * No field of this class holds the id column, and neither the constructors nor toContentValues
     * fill it or user_id.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME
            + " ("
            + "_id INTEGER PRIMARY KEY, "
            + "id INTEGER, "
            + "user_id INTEGER, "
            + COLUMN_TAB_ID + " INTEGER, "
            + COLUMN_NAME + " TEXT, "
            + COLUMN_VALUE + " TEXT, "
            + COLUMN_SORTORDER + " INTEGER, "
            + COLUMN_PROPERTY_ID + " INTEGER);";

    public static final String PATH = "CustomFields";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    /**
     * The mimetype of {@link #CONTENT_URI} when listing rows.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.velvivo.provider/CustomFields";

    /**
     * The mimetype of a single row.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.velvivo.provider/CustomFields";

    /**
     * The projection order differs from the table's column order; fromCursor looks each column up
     * by name, so the order does not matter to it.
     */
    public static final String[] PROJECTION = new String[]{
            "id",
            "user_id",
            COLUMN_TAB_ID,
            COLUMN_NAME,
            COLUMN_VALUE,
            COLUMN_PROPERTY_ID,
            COLUMN_SORTORDER
    };
    private Long mTabId;
    private String mName;
    private String mValue;
    private Long mOrder;
    private Long mPropertyId;

    /**
     * The PList's field value is stored under the value column and its order under sortorder.
     */
    public CustomFieldsTable(Long propertyId, CustomFieldPList customField) {
        this.mPropertyId = propertyId;
        this.mTabId = customField.getTabId();
        this.mName = customField.getName();
        this.mValue = customField.getFieldValue();
        this.mOrder = customField.getOrder();
    }

    public CustomFieldsTable(Cursor cursor) {
        fromCursor(cursor);
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase db) {
        // Dropping first discards every stored custom field before the empty table is recreated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TAB_ID, mTabId);
        values.put(COLUMN_NAME, mName);
        values.put(COLUMN_VALUE, mValue);
        values.put(COLUMN_PROPERTY_ID, mPropertyId);
        values.put(COLUMN_SORTORDER, mOrder);

        return values;
    }

    @Override
    public final void fromCursor(Cursor cursor) {
        // A null or empty cursor leaves every field unchanged, so an instance built from it keeps
        // all fields null.
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }

        mTabId = getLongVal(cursor, COLUMN_TAB_ID);
        mName = (String) getVal(cursor, COLUMN_NAME);
        mValue = (String) getVal(cursor, COLUMN_VALUE);
        mPropertyId = getLongVal(cursor, COLUMN_PROPERTY_ID);
        mOrder = getLongVal(cursor, COLUMN_SORTORDER);
    }

    public Long getPropertyId() {
        return mPropertyId;
    }

    public Long getTabId() {
        return mTabId;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    public Long getOrder() {
        return mOrder;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CustomFieldsTable)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        CustomFieldsTable fieldsTable = (CustomFieldsTable) o;
        // Sort order is deliberately absent from the comparison, matching the fields that hashCode
        // uses.
        return fieldsTable.getTabId().equals(this.getTabId()) && fieldsTable.getPropertyId().equals(this.getPropertyId()) && fieldsTable.getName().equals(this.getName()) && fieldsTable.getValue().equals(this.getValue());
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode over propertyId, name, tabId and value on API 19 and later, and a
        // 17-seeded fold otherwise; both branches cover exactly the four fields that equals
        // compares.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Arrays.hashCode(new Object[]{
                    mPropertyId,
                    mName,
                    mTabId,
                    mValue
            });
        } else {
            int result = 17;
            // The long cast keeps only the low 32 bits of the tab id and, below, of the property
            // id.
            result = 31 * result + (int) mTabId.longValue();
            result = 31 * result + mName.hashCode();
            result = 31 * result + mValue.hashCode();
            result = 31 * result + (int) mPropertyId.longValue();

            return result;
        }
    }
}
