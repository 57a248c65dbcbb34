/*
 * Maps one unit of a property between its UnitsPList form, an SQLite row and ContentValues. An
 * instance is built from a plist plus the owning property id or from a cursor row through
 * fromCursor, and toContentValues writes id, name and property id back. Equality and hashing rest
 * on the pair of remote id and property id.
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
import com.velvivo.io.model.plist.properties.UnitsPList;

import java.util.Arrays;

public class UnitsTable extends BaseTable implements ProjectBaseColumns, Tablable {

    private Long mId = null;
    private String mName = null;
    private Long mPropertyId = null;

    public static final String TABLE_NAME = "UnitsTable";
    public static final String PATH = "Units";

    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI
            .buildUpon()
            .appendPath(PATH)
            .build();

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.velvivo.provider/" + PATH;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.velvivo.provider/" + PATH;

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PROPERTY_ID = "property_id";

    /**
     * The remote unit id is kept in id, separate from the local _id alias of SQLite's rowid.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME +
            " (_id INTEGER PRIMARY KEY" +
            ", id INTEGER" +
            ", user_id INTEGER" +
            ", " + COLUMN_NAME + " TEXT" +
            ", " + COLUMN_PROPERTY_ID + " INTEGER" +
            ");";


    public static final String[] PROJECTION = {
            "id",
            "user_id",
            COLUMN_NAME,
            COLUMN_PROPERTY_ID
    };


    /**
     * The property id comes from the caller, tying each unit to the property whose data it arrived
     * in.
     */
    public UnitsTable(Long propertyId, UnitsPList data) {
        mPropertyId = propertyId;

        mId = data.getId();
        mName = data.getName();
    }

    public UnitsTable(Cursor cursor) {
        super();

        fromCursor(cursor);
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }


    public static void upgradeTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();

        // Without _id every insert of these values creates a new row.
        v.put("id", mId);
        v.put(COLUMN_NAME, mName);
        v.put(COLUMN_PROPERTY_ID, mPropertyId);

        return v;
    }

    @Override
    public final void fromCursor(Cursor cursor) {
        // A null or empty cursor leaves all fields null; otherwise the current row is read without
        // moving the cursor.
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }

        mId = getLongVal(cursor, "id");
        mName = (String) getVal(cursor, COLUMN_NAME);
        mPropertyId = getLongVal(cursor, COLUMN_PROPERTY_ID);
    }

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public Long getPropertyId() {
        return mPropertyId;
    }

    /**
     * Matches when both the remote id and the property id are equal, the same pair hashCode
     * combines.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UnitsTable)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        UnitsTable ut = (UnitsTable) o;

        return (ut.getId().equals(this.getId()) && ut.getPropertyId().equals(this.getPropertyId()));
    }

    /**
     * The two branches give different numbers for the same ids: for id 5 and property id 7,
     * Arrays.hashCode([7, 5]) is 31 * (31 + 7) + 5 = 1183, while the other branch gives (17 * 31 +
     * 5) * 31 + 7 = 16499. intValue keeps only the low 32 bits, so ids outside the int range may
     * collide.
     */
    @Override
    public int hashCode() {
        // On this branch Arrays.hashCode accepts null fields. The other branch unboxes and calls
        // hashCode directly, so there both ids must be non-null.
        if (Build.VERSION.SDK_INT >= 19) {
            return Arrays.hashCode(new Object[]{mPropertyId, mId});
        } else {
            int hash = 17;
            hash = hash * 31 + mId.intValue();
            hash = hash * 31 + mPropertyId.intValue();
            return hash;
        }
    }

}
