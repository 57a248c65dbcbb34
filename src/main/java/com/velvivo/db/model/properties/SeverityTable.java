/*
 * Converts severity records between a parsed SeverityPList, rows of SeverityTable and
 * ContentValues. It also supplies item data to two adapters through getDisplayedName and
 * getModuleId. Its schema is handled by createTable, and upgradeTable rebuilds the table from
 * scratch instead of altering it.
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
import com.velvivo.io.model.plist.smartsync.SeverityPList;

public class SeverityTable extends BaseTable implements ProjectBaseColumns,
        Tablable, OutstandingActionsFilterAdapter.ActionAdapterData, SmartSyncPropListAdapter.AdapterData {

    public static final long RISK_MODULE_SEVERITY_ID=1;
    public static final long INCIDENT_MODULE_SEVERITY_ID=2;
    public static final long ENVIRONMENTAL_MODULE_SEVERITY_ID=3;
    public static final long BUSINESS_MODULE_SEVERITY_ID=22;

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ACTION_MODULE_ID = "actionModuleId";
    public static final String COLUMN_MODULE_ID = "moduleId";
    public static final String COLUMN_MODULE_NAME = "moduleName";
    public static final String COLUMN_BACK_COLOR = "backColor";
    public static final String COLUMN_TEXT_COLOR = "textColor";
    public static final String COLUMN_WEIGHT = "weight";
    public static final String COLUMN_NUM_DAYS = "numDays";

    public static final String TABLE_NAME = "SeverityTable";
    public static final String PATH = "PropertiesSeverity";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    /**
     * COLUMN_USER_RAW_ID is part of the schema, but this class has no field for it, so rows
     * written from toContentValues leave it NULL.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" + _ID
            + " INTEGER PRIMARY KEY, " + COLUMN_ID + " INTEGER, " + COLUMN_NAME + " TEXT, " + COLUMN_ACTION_MODULE_ID + " INTEGER, "
            + COLUMN_USER_RAW_ID + " INTEGER, " + COLUMN_MODULE_ID + " INTEGER, " + COLUMN_MODULE_NAME + " TEXT, " + COLUMN_BACK_COLOR + " TEXT, "
            + COLUMN_TEXT_COLOR + " TEXT, "+ COLUMN_WEIGHT + " INTEGER, "+ COLUMN_NUM_DAYS + " INTEGER);";

    private long mId;
    private String name;
    private long actionModuleId;
    private long moduleId;
    private String moduleName;
    private String backColor;
    private String textColor;
    private int weight;
    private int numDays;

    public SeverityTable(Cursor c) {
        fromCursor(c);
    }

    /**
     * A null plist leaves the numeric fields at 0 and the text fields at null.
     */
    public SeverityTable(SeverityPList pListData) {
        if (pListData == null) {
            return;
        }
        mId = pListData.getId();
        name = pListData.getName();
        actionModuleId = pListData.getActionModuleId();
        moduleId = pListData.getModuleId();
        moduleName = pListData.getModuleName();
        backColor = pListData.getBackColor();
        textColor = pListData.getTextColor();
        weight = pListData.getWeight();
        numDays = pListData.getNumDays();
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    /**
     * Dropping the table deletes every stored severity; rows only come back when they are inserted
     * again after the upgrade.
     */
    public static void upgradeTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS SeverityTable");
        createTable(db);

    }

    /**
     * _ID and the user raw id column are omitted, so SQLite assigns _ID and the user id stays
     * NULL.
     */
    public ContentValues toContentValues() {
        ContentValues ret = new ContentValues();
        ret.put(COLUMN_ID, mId);
        ret.put(COLUMN_NAME, name);
        ret.put(COLUMN_ACTION_MODULE_ID, actionModuleId);
        ret.put(COLUMN_MODULE_ID, moduleId);
        ret.put(COLUMN_MODULE_NAME, moduleName);
        ret.put(COLUMN_BACK_COLOR, backColor);
        ret.put(COLUMN_TEXT_COLOR, textColor);
        ret.put(COLUMN_WEIGHT, weight);
        ret.put(COLUMN_NUM_DAYS, numDays);

        return ret;
    }

    @Override
    public final void fromCursor(Cursor cursor) {
        // A null or empty cursor leaves the fields as they are.
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }

        mId = getLongVal(cursor, COLUMN_ID);
        name = getStringVal(cursor, COLUMN_NAME);
        actionModuleId = getLongVal(cursor, COLUMN_ACTION_MODULE_ID);
        moduleId = getLongVal(cursor, COLUMN_MODULE_ID);
        moduleName = getStringVal(cursor, COLUMN_MODULE_NAME);
        backColor = getStringVal(cursor, COLUMN_BACK_COLOR);
        textColor = getStringVal(cursor, COLUMN_TEXT_COLOR);
        weight = getIntVal(cursor, COLUMN_WEIGHT);
        numDays = getIntVal(cursor, COLUMN_NUM_DAYS);
    }

    public long getId() {
        return mId;
    }

    @Override
    public String getDisplayedName() {
        if (name != null) {
            // Example: moduleName "Risk" and name "High" give "Risk / High". When name is null,
            // only "Risk" is shown, and a null moduleName is printed as "null".
            return String.format("%s / %s", moduleName, name);
        } else {
            return String.format("%s", moduleName);
        }
    }

    @Override
    public long getModuleId() {
        // Adapters get actionModuleId here, not moduleId; the moduleId field has no getter in this
        // class.
        return actionModuleId;
    }

    public String getName() {
        return name;
    }

    public String getTextColor() {
        return textColor;
    }

    public int getNumDays() {
        return numDays;
    }
}
