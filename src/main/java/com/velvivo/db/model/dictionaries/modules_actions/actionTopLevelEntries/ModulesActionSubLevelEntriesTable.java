/*
 * Maps rows of a SQLite table of sub-level entries to Java objects and back. Each row carries two
 * parent links: a modules-inspection id and a top-level-entry id. An instance is built either from
 * a SubLevelEntriesPList plus both parent ids, or from a Cursor's current row through fromCursor.
 * toContentValues writes the fields back as column values. Static members supply the schema, the
 * content URI, the MIME types, and create and upgrade helpers. equals and hashCode depend only on
 * the id field.
 */
package com.velvivo.db.model.dictionaries.modules_actions.actionTopLevelEntries;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.dictionaries.SubLevelEntriesPList;

public class ModulesActionSubLevelEntriesTable extends BaseTable implements ProjectBaseColumns, Tablable {

    public static final String TABLE_NAME = "ModulesActionSubLevelEntiresTable";
    public static final String COLUMN_LEVEL = "level";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_MODULES_INSPECTIONS_ID = "modules_inspections";    
    public static final String COLUMN_TOP_LEVEL_ENTRIES_ID = "top_level_entries";    

    public static final String PATH = "ModulesActionSubLevelEntires";
    /**
     * The URI is the provider's base URI with PATH appended, and the MIME types use the dir form
     * for many rows and the item form for one row.
     */
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.velvivo.provider/ModulesActionSubLevelEntires";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.velvivo.provider/ModulesActionSubLevelEntires";
    
    /**
     * The projection includes user_id, which toContentValues does not put and fromCursor does not
     * read.
     */
    public static final String[] PROJECTION = new String[] { "id", COLUMN_LEVEL, COLUMN_NAME, "user_id", COLUMN_DESCRIPTION, COLUMN_TOP_LEVEL_ENTRIES_ID, COLUMN_MODULES_INSPECTIONS_ID };

    /**
     * _id is the SQLite rowid alias and is filled on insert because toContentValues leaves it out;
     * id holds the entry's own id from the plist.
     */
    private static final String CREATE_SQL = "CREATE TABLE "
		+ TABLE_NAME + " (" + "_id"
		+ " INTEGER PRIMARY KEY, "
		+ "id" + " INTEGER, "
		+ COLUMN_LEVEL + " INTEGER, "
		+ COLUMN_NAME + " TEXT, "
		+ "user_id" + " INTEGER, "
		+ COLUMN_DESCRIPTION + " TEXT, "
		+ COLUMN_TOP_LEVEL_ENTRIES_ID + " INTEGER, "
		+ COLUMN_MODULES_INSPECTIONS_ID + " INTEGER);";
        
        public static void createTable(SQLiteDatabase db) {
            db.execSQL(CREATE_SQL);
        }
        
        /**
         * Upgrading drops the table and recreates it empty, so every sub-level row is lost.
         */
        public static void upgradeTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            createTable(db);
        }
    private Long mId;
    private Integer mLevel;
    private String mName;
    private String mDescription;
    /**
     * Stored in the modules_inspections column; the field name and column name differ from the
     * constant name COLUMN_MODULES_INSPECTIONS_ID.
     */
    private Long mModulesInspections;
    /**
     * Stored in the top_level_entries column and links this row to its top-level entry.
     */
    private Long mTopLevelEntries;

    
    public ModulesActionSubLevelEntriesTable(Cursor cur) {
    	fromCursor(cur);
    }
    
    /**
     * The plist entry supplies only id, level, name and description, so both parent ids are passed
     * in separately by the caller.
     */
    public ModulesActionSubLevelEntriesTable(Long moduleInspectionsId, Long TopLevelEntriesId, SubLevelEntriesPList subLevelEntries) {
    	this.mModulesInspections = moduleInspectionsId;
    	this.mTopLevelEntries = TopLevelEntriesId;
    	this.mId = subLevelEntries.getId();
    	this.mLevel = subLevelEntries.getLevel();
    	this.mName = subLevelEntries.getName();
    	this.mDescription = subLevelEntries.getDescription();
    }
    
    
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        
        cv.put("id", this.mId);
        cv.put(COLUMN_LEVEL, this.mLevel);  
        cv.put(COLUMN_NAME, this.mName);
        cv.put(COLUMN_DESCRIPTION, this.mDescription);
        cv.put(COLUMN_MODULES_INSPECTIONS_ID, this.mModulesInspections);
        cv.put(COLUMN_TOP_LEVEL_ENTRIES_ID, this.mTopLevelEntries);
        
        return cv;
    }
    
    /**
     * Final because the Cursor constructor calls it, so construction never dispatches to a
     * subclass version.
     */
    @Override
    public final void fromCursor(Cursor cur) {
		// With a null or empty cursor every field stays null. Otherwise the values come from
		// whatever row the cursor currently points at, so it must already be positioned.
		if (cur == null || cur.getCount() == 0) return;		
        this.mId = getLongVal(cur, "id");
        this.mLevel = (Integer) getVal(cur, COLUMN_LEVEL);
        this.mName = (String) getVal(cur, COLUMN_NAME);
        this.mDescription = (String) getVal(cur, COLUMN_DESCRIPTION);
        this.mModulesInspections = getLongVal(cur, COLUMN_MODULES_INSPECTIONS_ID);   
        this.mTopLevelEntries = getLongVal(cur, COLUMN_TOP_LEVEL_ENTRIES_ID);
    }    
    
    public Long getId() {
		return mId;
	}

	public Integer getLevel() {
		return mLevel;
	}

	public String getName() {
		return mName;
	}
	
	public String getDescription() {
		return mDescription;
	}
	
	public Long getModulesInspections() {
		return mModulesInspections;
	}
	
	public Long getTopLevelEntries() {
		return mTopLevelEntries;
	}
	
    @Override
    public boolean equals(Object o) {
    	 
         // A null argument fails this instanceof test and returns false before the cast below.
         if (!(o instanceof ModulesActionSubLevelEntriesTable)) {
 	         return false;
         }
 
         if (o == this) {
 	         return true;
         }
 
         // Only id is compared, so two entries with the same id but different parents are equal.
         return ((ModulesActionSubLevelEntriesTable) o).getId().equals(this.getId());
    }  

    @Override
    public int hashCode() {
        // Matches equals by hashing id alone; a null id gives 0.
        return mId == null ? 0 : mId.hashCode();
    }
}
