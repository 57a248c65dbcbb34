/*
 * Maps one sub-level inspection entry between a parsed SubLevelEntriesPList, a SQLite row and
 * ContentValues. An instance is built from the plist plus its two parent ids, or from the current
 * row of a Cursor, and toContentValues turns either form back into column values for insert. The
 * static createTable, upgradeTable and upgradeTableUnits methods manage the schema, and
 * upgradeTable discards all stored rows. Identity for equals and hashCode is the server id alone.
 */
package com.velvivo.db.model.dictionaries.modules_inspection.inspectionTopLevelEntires;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.dictionaries.SubLevelEntriesPList;

public class ModulesInspectionSubLevelEntriesTable extends BaseTable implements ProjectBaseColumns, Tablable {

    public static final String TABLE_NAME = "ModulesInspectionSubLevelEntiresTable";

    public static final String PATH = "ModulesInspectionSubLevelEntires";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    public static final String COLUMN_MODULES_INSPECTIONS_ID = "modules_inspections";
    public static final String COLUMN_TOP_LEVEL_ENTRIES_ID = "top_level_entries";
    public static final String COLUMN_AUDIT_ID = "audit_id";

    public static final String COLUMN_LEVEL = "level";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_APPLICABLE_TO_UNITS = "applicable_to_units";

    private static final String CREATE_SQL = "CREATE TABLE ModulesInspectionSubLevelEntiresTable (" +
            "_id INTEGER PRIMARY KEY, " +
            "id INTEGER, " +
            "user_id INTEGER, " +
            COLUMN_LEVEL + " INTEGER, " +
            COLUMN_NAME + " TEXT, " +
            COLUMN_DESCRIPTION + " TEXT, " +
            COLUMN_APPLICABLE_TO_UNITS + " INTEGER, " +
            COLUMN_TOP_LEVEL_ENTRIES_ID + " INTEGER, " +
            COLUMN_AUDIT_ID + " INTEGER, " +
            COLUMN_MODULES_INSPECTIONS_ID + " INTEGER" +
            ");";

    /**
     * Holds every column that fromCursor reads, plus user_id; _id is left out.
     */
    public static final String[] PROJECTION = new String[]{
            "id",
            "user_id",
            COLUMN_LEVEL,
            COLUMN_NAME,
            COLUMN_DESCRIPTION,
            COLUMN_APPLICABLE_TO_UNITS,
            COLUMN_TOP_LEVEL_ENTRIES_ID,
            COLUMN_AUDIT_ID,
            COLUMN_MODULES_INSPECTIONS_ID
    };

    /**
     * Adds the units column to a table created before that column existed, and DEFAULT 0 fills the
     * existing rows. A table made by CREATE_SQL already has the column, so SQLite rejects this
     * statement with a duplicate column error there.
     */
    private static final String UPGRADE_TO_UNITS = "ALTER TABLE " + TABLE_NAME
            + " ADD COLUMN " + COLUMN_APPLICABLE_TO_UNITS + " INTEGER DEFAULT 0;";

    /**
     * A value of -1 marks an id or level not yet set, while mApplicableToUnits starts at 0 to
     * match the upgrade default.
     */
    private long mId = -1L;
    private int mLevel = -1;
    private String mName;
    private String mDescription;
    private long mApplicableToUnits;
    private long mModulesInspections = -1L;
    private long mTopLevelEntries = -1L;
    private long mAuditId = -1L;

    public ModulesInspectionSubLevelEntriesTable(final Cursor cursor) {
        fromCursor(cursor);
    }

    /**
     * Both parent ids are unboxed into long fields, so passing null throws NullPointerException.
     * The audit id is copied only when present; otherwise mAuditId keeps -1.
     */
    public ModulesInspectionSubLevelEntriesTable(final Long modulesInspectionsId,
                                                 final Long topLevelEntryId,
                                                 final SubLevelEntriesPList subLevelEntriesPList) {
        mModulesInspections = modulesInspectionsId;
        mTopLevelEntries = topLevelEntryId;
        mId = subLevelEntriesPList.getId();
        mLevel = subLevelEntriesPList.getLevel();
        mName = subLevelEntriesPList.getName();
        mDescription = subLevelEntriesPList.getDescription();
        mApplicableToUnits = subLevelEntriesPList.getApplicableToUnits();
        if(subLevelEntriesPList.getAuditId() != null) {
            mAuditId = subLevelEntriesPList.getAuditId();
        }
    }

    public static void createTable(final SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    /**
     * Drops the table with all its rows and rebuilds it from CREATE_SQL, which already includes
     * the units column.
     */
    public static void upgradeTable(final SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }

    public static void upgradeTableUnits(final SQLiteDatabase db) {
        db.execSQL(UPGRADE_TO_UNITS);
    }

    @Override
    public ContentValues toContentValues() {
        // Every mapped field is put, but _id and user_id are not. Because _id is INTEGER PRIMARY
        // KEY, SQLite assigns it the rowid on insert.
        final ContentValues values = new ContentValues();
        values.put("id", mId);
        values.put(COLUMN_LEVEL, mLevel);
        values.put(COLUMN_NAME, mName);
        values.put(COLUMN_DESCRIPTION, mDescription);
        values.put(COLUMN_APPLICABLE_TO_UNITS, mApplicableToUnits);
        values.put(COLUMN_MODULES_INSPECTIONS_ID, mModulesInspections);
        values.put(COLUMN_TOP_LEVEL_ENTRIES_ID, mTopLevelEntries);
        values.put(COLUMN_AUDIT_ID, mAuditId);
        return values;
    }

    /**
     * Reads the cursor's current row by column name, so the caller must position the cursor first;
     * user_id is not read. Being final, it cannot be overridden while the constructor calls it.
     */
    @Override
    public final void fromCursor(final Cursor cursor) {
        mId = getLongVal(cursor, "id");
        mLevel = getIntVal(cursor, COLUMN_LEVEL);
        mName = getStringVal(cursor, COLUMN_NAME);
        mDescription = getStringVal(cursor, COLUMN_DESCRIPTION);
        mApplicableToUnits = getLongVal(cursor, COLUMN_APPLICABLE_TO_UNITS);
        mModulesInspections = getLongVal(cursor, COLUMN_MODULES_INSPECTIONS_ID);
        mTopLevelEntries = getLongVal(cursor, COLUMN_TOP_LEVEL_ENTRIES_ID);
        mAuditId = getLongVal(cursor, COLUMN_AUDIT_ID);
    }

    public long getId() {
        return mId;
    }

    public int getLevel() {
        return mLevel;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getModulesInspections() {
        return mModulesInspections;
    }

    public long getTopLevelEntries() {
        return mTopLevelEntries;
    }

    public long getAuditId() {
        return mAuditId;
    }

    public long getApplicableToUnits() {
        return mApplicableToUnits;
    }

    /**
     * Returns true for the same type with the same id, and the instanceof test already returns
     * false for null. Two entries that never got an id both hold -1, so they compare equal.
     */
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof ModulesInspectionSubLevelEntriesTable)) {
            return false;
        } else if (object == this) {
            return true;
        } else {
            return ((ModulesInspectionSubLevelEntriesTable) object).getId() == getId();
        }
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits the same way Long.hashCode does, so equal ids give
        // equal hashes. For the unset id -1, 0xFFFFFFFFFFFFFFFF xor 0x00000000FFFFFFFF gives
        // 0xFFFFFFFF00000000, which casts to 0.
        return (int) (mId ^ (mId >>> 32));
    }
}
