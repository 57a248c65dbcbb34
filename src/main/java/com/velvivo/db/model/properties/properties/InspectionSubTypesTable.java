/*
 * Records which inspection subtypes apply to a property, as pairs of property id and subtype id in
 * InspectionSubTypesTable. Instances are built from those two ids or from a Cursor, and
 * toContentValues writes the pair for an insert through CONTENT_URI. Lombok generates the
 * accessors, named getMInspectionSubType and getMPropertyId after the fields, along with setters
 * and toString. Equality and hashing depend on the pair alone.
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

import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class InspectionSubTypesTable extends BaseTable implements ProjectBaseColumns, Tablable {

    public static final String COLUMN_INSPECTION_SUBTYPE = "inspection_subtype";
    public static final String COLUMN_PROPERTY_ID = "property_id";

    public static final String TABLE_NAME = "InspectionSubTypesTable";
    /**
     * There is no id column; apart from the local _id, a row is identified only by its property id
     * and subtype pair.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME
            + " ("
            + "_id INTEGER PRIMARY KEY, "
            + "user_id INTEGER, "
            + COLUMN_INSPECTION_SUBTYPE + " INTEGER, "
            + COLUMN_PROPERTY_ID + " INTEGER);";

    public static final String PATH = "InspectionSubTypes";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    /**
     * The mimetype of {@link #CONTENT_URI} when listing rows.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.velvivo.provider/InspectionSubTypes";

    /**
     * The mimetype of a single row.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.velvivo.provider/InspectionSubTypes";

    /**
     * _id is not projected, so cursors built from this list hold just the pair and user_id.
     */
    public static final String[] PROJECTION = new String[]{
            COLUMN_INSPECTION_SUBTYPE,
            "user_id",
            COLUMN_PROPERTY_ID
    };
    /**
     * Because setters exist, changing either field changes equals and hashCode, so an instance
     * held in a hash-based collection must not be changed in place.
     */
    @Setter
    @Getter
    private Long mInspectionSubType;
    @Setter
    @Getter
    private Long mPropertyId;

    public InspectionSubTypesTable(Cursor cursor) {
        fromCursor(cursor);
    }

    public InspectionSubTypesTable(Long propertyId, Long inspectionSubTypeId) {
        this.mPropertyId = propertyId;
        this.mInspectionSubType = inspectionSubTypeId;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase db) {
        // Dropping before recreating removes every stored subtype link.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // user_id is not put, so this class never fills that column.
        values.put(COLUMN_PROPERTY_ID, mPropertyId);
        values.put(COLUMN_INSPECTION_SUBTYPE, mInspectionSubType);

        return values;
    }

    @Override
    public final void fromCursor(Cursor cursor) {
        // A null or empty cursor leaves both fields null when called from the Cursor constructor.
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }

        mPropertyId = getLongVal(cursor, COLUMN_PROPERTY_ID);
        mInspectionSubType = getLongVal(cursor, COLUMN_INSPECTION_SUBTYPE);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof InspectionSubTypesTable)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        InspectionSubTypesTable inspectionSubType = (InspectionSubTypesTable) o;
        return inspectionSubType.getMInspectionSubType().equals(this.getMInspectionSubType()) && inspectionSubType.getMPropertyId().equals(this.getMPropertyId());
    }

    @Override
    public int hashCode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // For property id 7 and subtype 3 this gives 31 * (31 * 1 + 7) + 3 = 1181.
            return Arrays.hashCode(new Object[]{
                    mPropertyId,
                    mInspectionSubType
            });
        } else {
            int result = 17;
            // The same pair gives 31 * (31 * 17 + 7) + 3 = 16557 on older API levels; the long
            // casts keep only the low 32 bits.
            result = 31 * result + (int) mPropertyId.longValue();
            result = 31 * result + (int) mInspectionSubType.longValue();

            return result;
        }
    }
}
