/*
 * Records which inspection types apply to a property, as pairs of property id and type id in
 * InspectionTypesTable. Rows come from the two ids or from a Cursor, and toContentValues produces
 * the pair for inserts through CONTENT_URI. Lombok generates getters, setters and toString for
 * both fields, so the accessors are named getMInspectionType and getMPropertyId. Equality and
 * hashing use the pair and accept null values.
 */
package com.velvivo.db.model.properties.properties;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
public class InspectionTypesTable extends BaseTable implements ProjectBaseColumns, Tablable {

    public static final String COLUMN_INSPECTION_TYPE = "inspection_type";
    public static final String COLUMN_PROPERTY_ID = "property_id";

    public static final String TABLE_NAME = "InspectionTypesTable";
    /**
     * As with subtypes, there is no id column, so a row is identified by its property id and type
     * pair besides the local _id.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME
            + " ("
            + "_id INTEGER PRIMARY KEY, "
            + "user_id INTEGER, "
            + COLUMN_INSPECTION_TYPE + " INTEGER, "
            + COLUMN_PROPERTY_ID + " INTEGER);";

    public static final String PATH = "InspectionTypes";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    /**
     * The mimetype of {@link #CONTENT_URI} when listing rows.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.velvivo.provider/InspectionTypes";

    /**
     * The mimetype of a single row.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.velvivo.provider/InspectionTypes";

    public static final String[] PROJECTION = new String[]{
            COLUMN_INSPECTION_TYPE,
            "user_id",
            COLUMN_PROPERTY_ID
    };
    /**
     * The type id is an Integer while the property id is a Long, matching the constructor and the
     * cast in fromCursor.
     */
    private Integer mInspectionType;
    private Long mPropertyId;

    public InspectionTypesTable(Long propertyId, Integer inspectionTypeId) {
        this.mPropertyId = propertyId;
        this.mInspectionType = inspectionTypeId;
    }

    public InspectionTypesTable(Cursor cursor) {
        fromCursor(cursor);
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Dropping before recreating removes every stored type link.
        createTable(db);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_PROPERTY_ID, mPropertyId);
        values.put(COLUMN_INSPECTION_TYPE, mInspectionType);

        return values;
    }

    @Override
    public final void fromCursor(Cursor cursor) {
        // A null or empty cursor leaves both fields null when called from the Cursor constructor.
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }

        mPropertyId = getLongVal(cursor, COLUMN_PROPERTY_ID);
        // The value from getVal is cast, not converted, so it must already be an Integer or null
        // for this line to succeed.
        mInspectionType = (Integer) getVal(cursor, COLUMN_INSPECTION_TYPE);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InspectionTypesTable)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        InspectionTypesTable inspectionType = (InspectionTypesTable) o;
        // A null type or property id only matches another null.
        return (inspectionType.getMInspectionType() == null ? this.getMInspectionType() == null : inspectionType.getMInspectionType().equals(this.getMInspectionType()))
                && (inspectionType.getMPropertyId() == null ? this.getMPropertyId() == null : inspectionType.getMPropertyId().equals(this.getMPropertyId()));
    }

    @Override
    public int hashCode() {
        // A null field counts as 0; for type 3 and property id 10 the hash is 31 * 3 + 10 = 103.
        int result = mInspectionType == null ? 0 : mInspectionType.hashCode();
        return 31 * result + (mPropertyId == null ? 0 : mPropertyId.hashCode());
    }
}
