/*
 * Maps one "assigned to" entry of a property to a row of the SQLite table AssignedToTable and
 * back. An instance is built either from a parsed AssignToPList plus the owning property id, or
 * from a Cursor through fromCursor. toContentValues turns the fields into ContentValues for
 * inserts through the content provider at CONTENT_URI. createTable and upgradeTable are static
 * schema hooks that take an open database, and the upgrade discards all stored rows. Two instances
 * count as equal when their id and property id match.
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
import com.velvivo.io.model.plist.properties.AssignToPList;

public class AssignedToTable extends BaseTable implements ProjectBaseColumns, Tablable {

    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_DEFAULT = "def";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_PROPERTY_ID = "property_id";

    public static final String TABLE_NAME = "AssignedToTable";
    /**
     * The local _id primary key is separate from id, which holds the entry's own id from the
     * PList; user_id is declared here but toContentValues never sets it.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME
            + " ("
            + "_id INTEGER PRIMARY KEY, "
            + "id INTEGER, "
            + "user_id INTEGER, "
            + COLUMN_NAME + " TEXT, "
            + COLUMN_POSITION + " TEXT, "
            + COLUMN_DEFAULT + " INTEGER, "
            + COLUMN_PROPERTY_ID + " INTEGER);";

    public static final String PATH = "AssignedTo";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    /**
     * The mimetype of {@link #CONTENT_URI} when listing rows.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.velvivo.provider/AssignedTo";

    /**
     * The mimetype of a single row.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.velvivo.provider/AssignedTo";

    /**
     * Columns a query asks for; _id is not in the list, so a cursor built from it carries only
     * these six columns.
     */
    public static final String[] PROJECTION = new String[]{
            "id",
            "user_id",
            COLUMN_NAME,
            COLUMN_POSITION,
            COLUMN_DEFAULT,
            COLUMN_PROPERTY_ID
    };
    private Long mId;
    private String mName;
    private String mPosition;
    private Long mDefault;
    private Long mPropertyId;

    /**
     * Copies the four entry fields from the PList and pairs them with propertyId, the property the
     * entry belongs to, which the caller supplies.
     */
    public AssignedToTable(Long propertyId, AssignToPList assignTo) {
        this.mPropertyId = propertyId;
        this.mId = assignTo.getId();
        this.mName = assignTo.getName();
        this.mPosition = assignTo.getPosition();
        this.mDefault = assignTo.getDefault();
    }

    public AssignedToTable(Cursor cursor) {
        fromCursor(cursor);
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase db) {
        // Dropping before recreating removes every stored assignment, so the rows must be reloaded
        // after a schema change.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // Keys match the CREATE_SQL column names; _id and user_id are left out, so SQLite assigns
        // _id itself on insert.
        values.put("id", mId);
        values.put(COLUMN_NAME, mName);
        values.put(COLUMN_POSITION, mPosition);
        values.put(COLUMN_DEFAULT, mDefault);
        values.put(COLUMN_PROPERTY_ID, mPropertyId);

        return values;
    }

    @Override
    public final void fromCursor(Cursor cursor) {
        // A null or empty cursor leaves the fields untouched, which for the Cursor constructor
        // means they all stay null.
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }

        mId = getLongVal(cursor, "id");
        mName = (String) getVal(cursor, COLUMN_NAME);
        mPosition = (String) getVal(cursor, COLUMN_POSITION);
        mDefault = getLongVal(cursor, COLUMN_DEFAULT);
        mPropertyId = getLongVal(cursor, COLUMN_PROPERTY_ID);
    }

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getPosition() {
        return mPosition;
    }

    public Long getDefault() {
        return mDefault;
    }

    public Long getPropertyId() {
        return mPropertyId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AssignedToTable)) {
            return false;
        }

        if (o == this) {
            return true;
        }

        AssignedToTable assignedToTable = (AssignedToTable) o;
        return assignedToTable.getId().equals(this.getId()) && assignedToTable.getPropertyId().equals(this.getPropertyId());
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, with null counted as 0; for id 5 and property id 7
        // the result is 31 * 5 + 7 = 162.
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mPropertyId != null ? mPropertyId.hashCode() : 0);
        return result;
    }
}
