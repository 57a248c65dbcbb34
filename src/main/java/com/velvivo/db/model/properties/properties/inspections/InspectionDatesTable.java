package com.velvivo.db.model.properties.properties.inspections;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.properties.inspections.DatePList;

import java.util.Arrays;
import java.util.Date;

/**
 * Row model for one scheduled date of an inspection, as the server sends it in the inspection's
 * dates list. "id" holds the server's date id. is_compleated is set locally when an inspection on
 * this date is logged as completed; a row built from the server leaves it out of
 * toContentValues, so a sync does not undo a local completion.
 */
public class InspectionDatesTable extends BaseTable implements ProjectBaseColumns, Tablable {

    public static final String TABLE_NAME = "InspectionDatesTable";
    public static final String PATH = "InspectionDates";

    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI
            .buildUpon()
            .appendPath(PATH)
            .build();

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.velvivo.provider/" + PATH;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.velvivo.provider/" + PATH;

    public static final String COLUMN_INSPECTION_ID = "inspection_id";
    public static final String COLUMN_PROPERTY_ID = "property_id";
    public static final String COLUMN_IS_COMPLEATED = "is_compleated";
    public static final String COLUMN_DATE_VALUE = "date_value";
    public static final String COLUMN_NEXT_DATE_ID = "next_date_id";
    public static final String COLUMN_NEXT_DATE_VALUE = "next_date_value";

    /**
     * Dates are TEXT written by dateToString and read by getDateVal, like the other tables.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME +
            " (_id INTEGER PRIMARY KEY" +
            ", " + COLUMN_ID + " INTEGER" +
            ", " + COLUMN_USER_RAW_ID + " INTEGER" +
            ", " + COLUMN_INSPECTION_ID + " INTEGER" +
            ", " + COLUMN_PROPERTY_ID + " INTEGER" +
            ", " + COLUMN_IS_COMPLEATED + " INTEGER DEFAULT 0" +
            ", " + COLUMN_DATE_VALUE + " TEXT" +
            ", " + COLUMN_NEXT_DATE_ID + " INTEGER" +
            ", " + COLUMN_NEXT_DATE_VALUE + " TEXT" +
            ");";

    public static final String[] PROJECTION = {
            COLUMN_ID,
            COLUMN_USER_RAW_ID,
            COLUMN_INSPECTION_ID,
            COLUMN_PROPERTY_ID,
            COLUMN_IS_COMPLEATED,
            COLUMN_DATE_VALUE,
            COLUMN_NEXT_DATE_ID,
            COLUMN_NEXT_DATE_VALUE
    };

    /** Ids use -1 for "not set", like the other tables (getLongVal gives -1 for NULL). */
    private long mDateId = -1;
    private long mInspectionId = -1;
    private long mPropertyId = -1;
    /** Null for a row built from the server: the stored flag is then left as it is. */
    private Boolean mCompleated = null;
    private Date mDateValue;
    private long mNextDateId = -1;
    private Date mNextDateValue;

    public InspectionDatesTable(Long propertyId, Long inspectionId, DatePList data) {
        mPropertyId = toLong(propertyId);
        mInspectionId = toLong(inspectionId);
        mDateId = toLong(data.getDateId());
        mDateValue = data.getDateValue();
        mNextDateId = toLong(data.getNextDateId());
        mNextDateValue = data.getNextDateValue();
    }

    public InspectionDatesTable(Cursor cursor) {
        super();

        fromCursor(cursor);
    }

    private static long toLong(Long value) {
        return value == null ? -1 : value;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    /**
     * Dropping and recreating the table discards every stored date.
     */
    public static void upgradeTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();

        v.put(COLUMN_ID, mDateId);
        v.put(COLUMN_INSPECTION_ID, mInspectionId);
        v.put(COLUMN_PROPERTY_ID, mPropertyId);
        if (mCompleated != null) {
            v.put(COLUMN_IS_COMPLEATED, mCompleated);
        }
        v.put(COLUMN_DATE_VALUE, dateToString(mDateValue));
        v.put(COLUMN_NEXT_DATE_ID, mNextDateId);
        v.put(COLUMN_NEXT_DATE_VALUE, dateToString(mNextDateValue));

        return v;
    }

    @Override
    public final void fromCursor(Cursor cursor) {
        // A null or empty cursor leaves the defaults. Otherwise the cursor must be on a row.
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }

        mDateId = getLongVal(cursor, COLUMN_ID);
        mInspectionId = getLongVal(cursor, COLUMN_INSPECTION_ID);
        mPropertyId = getLongVal(cursor, COLUMN_PROPERTY_ID);
        mCompleated = getBooleanVal(cursor, COLUMN_IS_COMPLEATED);
        mDateValue = getDateVal(cursor, COLUMN_DATE_VALUE);
        mNextDateId = getLongVal(cursor, COLUMN_NEXT_DATE_ID);
        mNextDateValue = getDateVal(cursor, COLUMN_NEXT_DATE_VALUE);
    }

    public long getDateId() {
        return mDateId;
    }

    public Date getDateValue() {
        return mDateValue;
    }

    public long getNextDateId() {
        return mNextDateId;
    }

    public Date getNextDateValue() {
        return mNextDateValue;
    }

    public void setCompleated(boolean compleated) {
        mCompleated = compleated;
    }

    /**
     * The same date when the inspection id and the date id match; the values and the completion
     * flag are ignored. The user needs no check: the provider only returns the current user's rows.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof InspectionDatesTable)) {
            return false;
        }
        InspectionDatesTable other = (InspectionDatesTable) o;
        return other.mInspectionId == mInspectionId && other.mDateId == mDateId;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new long[]{mInspectionId, mDateId});
    }
}
