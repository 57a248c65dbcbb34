/*
 * Maps a property category, with its id and module id, between a CategoryPList, a SQLite row and
 * ContentValues. The same object also feeds two list adapters through their data interfaces, where
 * the category text serves as its displayed name. createTable and upgradeTable define the schema,
 * and upgradeTable discards existing rows.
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
import com.velvivo.io.model.plist.smartsync.CategoryPList;

public class PropertiesCategoryTable extends BaseTable implements ProjectBaseColumns,
                                                                Tablable,
                                                                OutstandingActionsFilterAdapter.ActionAdapterData,
                                                                SmartSyncPropListAdapter.AdapterData {

    public static final String TABLE_NAME = "PropertiesCategoryTable";

    public static final String PATH = "PropertiesCategory";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    public static final String COLUMN_CATEGORY = "category";
    /**
     * This column is stored in camel case as moduleId, so queries that filter by module must use
     * this constant.
     */
    public static final String COLUMN_MODULE = "moduleId";

    public static final long ENVIRONMENTAL_MODULE_ACTION_ID = 9;
    public static final long BUSINESS_MODULE_ACTION_ID = 23;
    public static final long RISK_MODULE_ACTION_ID = 4;
    public static final long INCIDENT_MODULE_ACTION_ID = 44;

    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
                                                "_id INTEGER PRIMARY KEY, " +
                                                "id INTEGER, " +
                                                "user_id INTEGER, " +
                                                COLUMN_CATEGORY + " TEXT, " +
                                                COLUMN_MODULE + " INTEGER" +
                                             ");";

    /**
     * These fields have no initial values. An instance built from a null plist or an empty cursor
     * has id and module id 0 and a null category.
     */
    private long mId;
    private long mModuleId;
    private String mCategory;

    public PropertiesCategoryTable(final Cursor cursor) {
        fromCursor(cursor);
    }

    public PropertiesCategoryTable(final CategoryPList categoryPList) {
       if(categoryPList == null) {
           return;
       }
        mId = categoryPList.getId();
        mModuleId = categoryPList.getModuleId();
        mCategory = categoryPList.getCategory();
    }

    public static void createTable(final SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    public static void upgradeTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }

    @Override
    public ContentValues toContentValues() {
        // _id and user_id are not put. As INTEGER PRIMARY KEY, _id is assigned SQLite's rowid on
        // insert.
        final ContentValues values = new ContentValues();
        values.put("id", mId);
        values.put(COLUMN_CATEGORY, mCategory);
        values.put(COLUMN_MODULE, mModuleId);
        return values;
    }

    @Override
    public final void fromCursor(final Cursor cursor) {

        // A null or empty cursor leaves the fields as they were. Otherwise the current row is read
        // by column name, so the cursor must already be positioned on it.
        if(cursor == null || cursor.getCount() == 0) {
            return;
        }

        mId = getLongVal(cursor, "id");
        mCategory = getStringVal(cursor, COLUMN_CATEGORY);
        mModuleId = getLongVal(cursor, COLUMN_MODULE);
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getDisplayedName() {
        // Adapters show the category text, which is null if nothing was loaded.
        return getCategory();
    }

    @Override
    public long getModuleId() {
        return mModuleId;
    }

    public String getCategory() {
        return mCategory;
    }

}
