/*
 * Maps ActionPrioritiesTable rows to and from Java objects; each row is a named priority with a
 * module id, an action module id, a day count and a weight. Records come from an
 * ActionPrioritiesPList entry or a Cursor row, and toContentValues turns one back into values for
 * the provider at CONTENT_URI. createTable builds the schema from CREATE_SQL and upgradeTable
 * rebuilds it empty. Equality and hashing rest on the id column alone, so records with the same id
 * match whatever their other fields hold.
 */
package com.velvivo.db.model.dictionaries;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.dictionaries.ActionPrioritiesPList;

public class ActionPrioritiesTable extends BaseTable
        implements ProjectBaseColumns, Tablable {

    // Columns in Action Priorities Table
    public static final String COLUMN_MODULE_ID = "module_id";
    public static final String COLUMN_ACTION_MODULE_ID = "action_module_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_NUM_DAYS = "num_days";
    public static final String COLUMN_WEIGHT = "weight";

    public static final String TABLE_NAME = "ActionPrioritiesTable";

    public static final String PATH = "ActionPriorities";

    /**
     * Base provider URI with PATH appended as one extra segment, so it ends in /ActionPriorities.
     */
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon()
            .appendPath(PATH)
            .build();

    /**
     * Directory MIME type for many rows; CONTENT_ITEM_TYPE is the single-row form, and both are
     * built on PATH.
     */
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/com.velvivo.provider/" + PATH;

    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/com.velvivo.provider/" + PATH;

    // SQL for creating ActionPriorities Table
    private static final String CREATE_SQL =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "user_id INTEGER, "
                    + "id INTEGER, "
                    + COLUMN_MODULE_ID + " INTEGER, "
                    + COLUMN_ACTION_MODULE_ID + " INTEGER, "
                    + COLUMN_NAME + " TEXT, "
                    + COLUMN_NUM_DAYS + " INTEGER, "
                    + COLUMN_WEIGHT + " INTEGER);"
            ;

    /**
     * Creates the table.
     *
     * @param db The database.
     */
    public static void createTable(final SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    /**
     * Drops the table and creates it again.
     *
     * @param db The database.
     */
    public static void upgradeTable(final SQLiteDatabase db) {
        // Existing priorities are discarded and the table is recreated empty from CREATE_SQL.
        db.execSQL("DROP TABLE IF EXISTS "  + TABLE_NAME);
        createTable(db);
    }

    /**
     * Lists every column in CREATE_SQL except the _id row key.
     */
    public static final String[] PROJECTION = new String[] {
            "id",
            "user_id",
            COLUMN_MODULE_ID,
            COLUMN_ACTION_MODULE_ID,
            COLUMN_NAME,
            COLUMN_NUM_DAYS,
            COLUMN_WEIGHT
    };

    /**
     * Fields are boxed and start null, so a record read from a null or empty cursor keeps null in
     * each of them.
     */
    private Long mId;
    private Long mModuleId;
    private Long mActionModuleId;

    private String mName;
    private Integer mNumDays;
    private Integer mWeight;

    public ActionPrioritiesTable(final Cursor c) {
        fromCursor(c);
    }

    public ActionPrioritiesTable(ActionPrioritiesPList actionPriorityPList) {
        super();
        this.mId = actionPriorityPList.getId();
        this.mModuleId = actionPriorityPList.getModuleId();
        this.mActionModuleId = actionPriorityPList.getActionModuleId();

        this.mName = actionPriorityPList.getName();
        this.mNumDays = actionPriorityPList.getNumDays();
        this.mWeight = actionPriorityPList.getWeight();
    }

    @Override
    public ContentValues toContentValues() {
        // Only the data fields are written; _id and user_id are absent, and null fields go in as
        // SQL NULL.
        ContentValues values = new ContentValues();

        values.put("id", mId);

        values.put(COLUMN_MODULE_ID, mModuleId);
        values.put(COLUMN_ACTION_MODULE_ID, mActionModuleId);

        values.put(COLUMN_NAME, mName);
        values.put(COLUMN_NUM_DAYS, mNumDays);
        values.put(COLUMN_WEIGHT, mWeight);

        return values;
    }

    @Override
    public final void fromCursor(Cursor c) {
        // A null or empty cursor returns early and leaves every field null.
        if (c == null || c.getCount() == 0) { return; }

        mId = getLongVal(c, "id");

        mModuleId = getLongVal(c, COLUMN_MODULE_ID);
        mActionModuleId = getLongVal(c, COLUMN_ACTION_MODULE_ID);

        mName = (String) getVal(c, COLUMN_NAME);
        mNumDays = (Integer) getVal(c, COLUMN_NUM_DAYS);
        mWeight = (Integer) getVal(c, COLUMN_WEIGHT);
    }

    public Long getId() {
        return mId;
    }

    public Long getModuleId() {
        return mModuleId;
    }

    public Long getActionModuleId() {
        return mActionModuleId;
    }

    public String getName() {
        return mName;
    }

    public Integer getNumDays() {
        return mNumDays;
    }

    public Integer getWeight() {
        return mWeight;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ActionPrioritiesTable)) {
            return false;
        } else if (o == this) {
            return true;
        } else {
            ActionPrioritiesTable provider = (ActionPrioritiesTable) o;
            // Only the id is compared; name, day count and weight play no part.
            return provider.getId().equals(getId());
        }
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0; otherwise the Long's own hash is used, so id 7 hashes to 7.
        return mId == null ? 0 : mId.hashCode();
    }
}
