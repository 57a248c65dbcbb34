/*
 * Maps a property name and its id between a PropertyNamePList, a SQLite row and ContentValues, and
 * serves the same data to two list adapters. createTable and upgradeTable define the schema, and
 * upgradeTable drops existing rows first.
 */
package com.velvivo.db.model.properties;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.adapters.OutstandingActionsFilterAdapter;
import com.velvivo.adapters.SmartSyncPropListAdapter;
import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.smartsync.PropertyNamePList;

public class PropertiesNameTable extends BaseTable implements ProjectBaseColumns,
                                                            Tablable,
                                                            SmartSyncPropListAdapter.AdapterData,
                                                            OutstandingActionsFilterAdapter.ActionAdapterData {
    public static final String TABLE_NAME = "PropertiesNameTable";

    public static final String PATH = "PropertiesName";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    public static final String COLUMN_NAME = "name";

    private static final String CREATE_PROPERTIES_TABLE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
                                                                "_id INTEGER PRIMARY KEY, " +
                                                                "id INTEGER, " +
                                                                "user_id INTEGER, " +
                                                                COLUMN_NAME + " TEXT" +
                                                              ");";

    /**
     * A value of -1 marks an id never set, and a null plist or an empty cursor leaves it in place
     * with mName still null.
     */
    private long mId = -1L;
    private String mName;

    public PropertiesNameTable(final Cursor cursor) {
        fromCursor(cursor);
    }

    /**
     * A null plist yields an instance with id -1 and no name, and saving it writes those values as
     * they stand.
     */
    public PropertiesNameTable(final PropertyNamePList propertyNamePList) {
        if(propertyNamePList == null) {
            return;
        }
        mName = propertyNamePList.getName();
        mId = propertyNamePList.getId();
    }

    public static void createTable(final SQLiteDatabase db) {
        db.execSQL(CREATE_PROPERTIES_TABLE_SQL);
    }

    public static void upgradeTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }

    @Override
    public ContentValues toContentValues() {
        // Only the name and id are put. _id receives SQLite's rowid on insert, and user_id is left
        // out.
        final ContentValues values = new ContentValues();
        values.put(COLUMN_NAME, mName);
        values.put("id", mId);
        return values;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getDisplayedName() {
        // Adapters display the name itself.
        return getName();
    }

    @Override
    public long getModuleId() {
        // Always returns -1, because this table has no module column and so has no module to
        // report to the adapters.
        return -1L;
    }

    @Override
    public final void fromCursor(final Cursor cursor) {

        // Null or empty cursors are ignored. Otherwise the caller must already have moved the
        // cursor to the row to read.
        if(cursor == null || cursor.getCount() == 0) {
            return;
        }

        mName = getStringVal(cursor, COLUMN_NAME);
        mId = getLongVal(cursor, "id");
    }

    public String getName() {
        return mName;
    }

}
