/*
 * Maps rows of a SQLite table of inspection top-level entries to Java objects and back. Each row
 * carries a module id, an optional audit id and an applicable_to_units value. Numeric fields are
 * primitives with -1 defaults, and the audit id keeps its -1 when the source gives none. Instances
 * come from a TopLevelEntryPList, from explicit values, or from a Cursor's current row, and
 * toContentValues writes them back. Besides createTable and a drop-and-recreate upgradeTable,
 * upgradeTableUnits adds the applicable_to_units column to an existing table in place.
 */
package com.velvivo.db.model.dictionaries.modules_inspection;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.dictionaries.TopLevelEntryPList;

public class ModulesInspectionTopLevelEntiresTable extends BaseTable implements ProjectBaseColumns, Tablable {

    /**
     * TAG has the same string as TABLE_NAME.
     */
    public static final String TAG = "ModulesInspectionTopLevelEntiresTable";
    public static final String TABLE_NAME = "ModulesInspectionTopLevelEntiresTable";
    public static final String COLUMN_LEVEL = "level";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_APPLICABLE_TO_UNITS = "applicable_to_units";
    public static final String COLUMN_MODULES_INSPECTIONS = "modules_inspections";
    public static final String COLUMN_AUDIT_ID = "audit_id";

    public static final String PATH = "ModulesInspectionTopLevelEntires";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    
    public static final String[] PROJECTION = new String[] { 
        "id",
        COLUMN_LEVEL, 
        "user_id",
        COLUMN_NAME, 
        COLUMN_DESCRIPTION, 
        COLUMN_APPLICABLE_TO_UNITS, 
        COLUMN_AUDIT_ID,
        COLUMN_MODULES_INSPECTIONS };
    
    /**
     * _id is the rowid alias that SQLite fills on insert; id, the module link and the audit id are
     * plain INTEGER columns with no constraints.
     */
    private static final String CREATE_SQL =  "CREATE TABLE " + TABLE_NAME + " ("
    		                                        + "_id" + " INTEGER PRIMARY KEY, "
    		                                        + "id" + " INTEGER, "
    		                                        + COLUMN_LEVEL + " INTEGER, "
    		                                        + "user_id" + " INTEGER, "
    		                                        + COLUMN_NAME + " TEXT, "
		                                                + COLUMN_DESCRIPTION + " TEXT, "
		                                                + COLUMN_APPLICABLE_TO_UNITS + " INTEGER, "
		                                                + COLUMN_AUDIT_ID + " INTEGER, "
    		                                        + COLUMN_MODULES_INSPECTIONS + " INTEGER);";
        
        public static void createTable(SQLiteDatabase db) {
            db.execSQL(CREATE_SQL);
        }
        
        /**
         * Existing rows get 0 in the new column. Tables made by CREATE_SQL already have
         * applicable_to_units, and SQLite rejects adding a column that is already there, so this
         * suits only a table without it.
         */
        private static final String UPGRADE_TO_UNITS = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN" + " " + COLUMN_APPLICABLE_TO_UNITS + " INTEGER DEFAULT 0;";

        public static void upgradeTableUnits(SQLiteDatabase db) {
            db.execSQL(UPGRADE_TO_UNITS);
        }

        /**
         * Unlike upgradeTableUnits, this drops the table and every row in it before creating it
         * again.
         */
        public static void upgradeTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            createTable(db);
        }

    /**
     * Defaults of -1 mark a value that was never set; a row read through the Cursor constructor
     * overwrites all of them.
     */
    private long mId = -1;
    private int mLevel = -1;
    private String mName;
    private String mDescription;
    /**
     * No initializer, so this starts at 0 rather than -1.
     */
    private long mApplicableToUnits;
    private long mModuleId = -1;
    private long mAuditId = -1;

    
    public ModulesInspectionTopLevelEntiresTable(Cursor cur) {
    	fromCursor(cur);
    }
    
    /**
     * moduleId is unboxed into a long field, so it must be non-null.
     */
    public ModulesInspectionTopLevelEntiresTable(Long moduleId, TopLevelEntryPList topLevel) {
      this.mModuleId = moduleId;
      this.mId = topLevel.getId();
      this.mLevel = topLevel.getLevel();
      this.mName = topLevel.getName();
      this.mDescription = topLevel.getDescription();
      this.mApplicableToUnits = topLevel.getApplicableToUnits();
      // When the plist has no audit id, mAuditId stays -1, and toContentValues then stores -1 in
      // audit_id.
      if(topLevel.getAuditId() != null)
          this.mAuditId = topLevel.getAuditId();
    }
    
    /**
     * moduleID, id and applicableToUnits are unboxed into primitive fields and must be non-null;
     * only auditID may be null.
     */
    public ModulesInspectionTopLevelEntiresTable(Long moduleID, Long id, int level, String name, String description, Long applicableToUnits, Long auditID)
    {
        this.mModuleId = moduleID;
        this.mId = id;
        this.mLevel = level;
        this.mName = name;
        this.mDescription = description;
        this.mApplicableToUnits = applicableToUnits;

        if(auditID != null)
            this.mAuditId = auditID;
    }
    
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        
        cv.put("id", this.mId);
        cv.put(COLUMN_LEVEL, this.mLevel);  
        cv.put(COLUMN_NAME, this.mName);
        cv.put(COLUMN_DESCRIPTION, this.mDescription);
        cv.put(COLUMN_APPLICABLE_TO_UNITS, this.mApplicableToUnits);
        cv.put(COLUMN_MODULES_INSPECTIONS, this.mModuleId);
        cv.put(COLUMN_AUDIT_ID, this.mAuditId);

        return cv;
    }
    
    /**
     * Reads the cursor's current row without checking for null or an empty cursor, so the caller
     * must pass a cursor already on a row.
     */
    @Override
    public final void fromCursor(Cursor cur) {
		
        this.mId = getLongVal(cur, "id");
        this.mLevel = getIntVal(cur, COLUMN_LEVEL);
        this.mName = getStringVal(cur, COLUMN_NAME);
        this.mDescription = getStringVal(cur, COLUMN_DESCRIPTION);
        this.mApplicableToUnits = getLongVal(cur, COLUMN_APPLICABLE_TO_UNITS);   
        this.mModuleId = getLongVal(cur, COLUMN_MODULES_INSPECTIONS);
        this.mAuditId = getLongVal(cur, COLUMN_AUDIT_ID);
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
    
    public long getApplicableToUnits() {
        return mApplicableToUnits;
    }
    
    public long getModuleId() { return mModuleId; }
    
    public long getAuditId() {
        return mAuditId;
    }
    
    @Override
    public boolean equals(Object o) {
    	// A null argument fails instanceof and returns false.
    	if (!(o instanceof ModulesInspectionTopLevelEntiresTable)) return false; 
    	if (o == this) return true;
        // Equality depends only on the primitive id, compared with ==.
        return ((ModulesInspectionTopLevelEntiresTable) o).getId() == this.getId();
    }

    /**
     * Folds the 64-bit id into 32 bits by XOR of the high and low halves. For id 5 this gives 5,
     * and for the default -1 it gives 0, because the all-ones halves cancel.
     */
    @Override
    public int hashCode() {
        return (int) (mId ^ (mId >>> 32));
    }

    @Override
    public String toString()
    {
        // Description and audit id are left out of this text.
        return "ID:" + getId() + ", Name:" + getName() + ", Level:" + getLevel() + ", ModuleID:" + getModuleId() + ", ApplicableUnits:" + getApplicableToUnits();
    }
}
