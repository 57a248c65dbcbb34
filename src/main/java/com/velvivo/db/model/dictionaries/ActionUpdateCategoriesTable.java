/*
 * Maps ActionUpdateCategoriesTable rows, each an id and a name, to and from Java objects. A record
 * is filled from an ActionProgressCategoriesPList entry or from a Cursor row. toContentValues
 * writes the id and name back for insertion through CONTENT_URI. createTable and upgradeTable
 * build and rebuild the schema, and records with the same id are equal.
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
import com.velvivo.io.model.plist.dictionaries.ActionProgressCategoriesPList;

public class ActionUpdateCategoriesTable extends BaseTable
        implements ProjectBaseColumns, Tablable {

    // Columns in ActionUpdateCategoriesTable Table
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_NAME = "name";

    public static final String TABLE_NAME = "ActionUpdateCategoriesTable";

    public static final String PATH = "ActionUpdateCategories";

    /**
     * Base provider URI with ActionUpdateCategories appended as one more path segment.
     */
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon()
            .appendPath(PATH)
            .build();

    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/com.velvivo.provider/" + PATH;

    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/com.velvivo.provider/" + PATH;

    // SQL for creating ActionUpdateCategoriesTable Table
    private static final String CREATE_SQL =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY, "
                    + COLUMN_ID + " INTEGER, "
                    + "user_id INTEGER, "
                    + COLUMN_NAME + " TEXT);"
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
        // Rebuilding drops every stored category, and the table comes back empty.
        db.execSQL("DROP TABLE IF EXISTS "  + TABLE_NAME);
        createTable(db);
    }

    /**
     * Omits _id; of these columns, fromCursor reads only id and name.
     */
    public static final String[] PROJECTION = new String[] {
            COLUMN_ID,
            "user_id",
            COLUMN_NAME
    };

    private Long mId;
    private String mName;

    public ActionUpdateCategoriesTable(ActionProgressCategoriesPList pList) {
        super();
        this.mId = pList.getId();
        this.mName = pList.getName();
    }

    public ActionUpdateCategoriesTable(final Cursor c) {
        fromCursor(c);
    }

    @Override
    public ContentValues toContentValues() {
        // Only id and name go into the values; user_id and _id are not written here.
        ContentValues values = new ContentValues();

        values.put(COLUMN_ID, mId);
        values.put(COLUMN_NAME, mName);

        return values;
    }

    @Override
    public final void fromCursor(Cursor c) {
        // A null or empty cursor leaves mId and mName null.
        if (c == null || c.getCount() == 0) { return; }

        mId = getLongVal(c, COLUMN_ID);
        mName = (String) getVal(c, COLUMN_NAME);
    }

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ActionUpdateCategoriesTable)) {
            return false;
        } else if (o == this) {
            return true;
        } else {
            ActionUpdateCategoriesTable provider = (ActionUpdateCategoriesTable) o;
            // Categories match on id alone, so two entries with the same id but different names
            // are equal.
            return provider.getId().equals(getId());
        }
    }

    @Override
    public int hashCode() {
        // A null id gives 0; otherwise the Long's own hash is used, so id 3 gives 3.
        return mId == null ? 0 : mId.hashCode();
    }
}
