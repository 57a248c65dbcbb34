/*
 * Maps rows of a SQLite table of top-level entries to Java objects and back, each row holding a
 * link to a modules-action record. Static members give the table name, the columns, the content
 * URI, the MIME types, and createTable and upgradeTable for the schema. An instance is built
 * either from a TopLevelEntryPList plus a parent id, or from a Cursor's current row through
 * fromCursor. toContentValues turns it back into column values for an insert or update. Equality
 * and hashing look only at the id field.
 */
package com.velvivo.db.model.dictionaries.modules_actions;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.dictionaries.TopLevelEntryPList;

public class ModulesActionTopLevelEntriesTable extends BaseTable implements ProjectBaseColumns, Tablable {

    public static final String TABLE_NAME = "ModulesActionTopLevelEntiresTable";
    public static final String COLUMN_LEVEL = "level";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_MODULES_ACTIONS = "modules_actions";

    public static final String PATH = "ModulesActionTopLevelEntires";
    /**
     * The URI is the provider's shared base URI with PATH appended as one more segment.
     */
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    /**
     * Following Android's cursor MIME convention, the dir type names a set of rows and the item
     * type names a single row.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.velvivo.provider/ModulesActionTopLevelEntires";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.velvivo.provider/ModulesActionTopLevelEntires";
    
    
    /**
     * user_id is requested here and exists in the table, but this class never writes it in
     * toContentValues or reads it in fromCursor.
     */
    public static final String[] PROJECTION = new String[] { "id", COLUMN_LEVEL, COLUMN_NAME, "user_id", COLUMN_DESCRIPTION, COLUMN_MODULES_ACTIONS};

    /**
     * _id is INTEGER PRIMARY KEY, so SQLite assigns it from the rowid when an insert omits it, as
     * toContentValues does; id is a separate column for the entry's own id.
     */
    private static final String CREATE_SQL = "CREATE TABLE "
		+ TABLE_NAME + " (" + "_id"
		+ " INTEGER PRIMARY KEY, "
		+ "id" + " INTEGER, "
		+ COLUMN_LEVEL + " INTEGER, "
		+ "user_id" + " INTEGER, "
		+ COLUMN_NAME + " TEXT, "
		+ COLUMN_DESCRIPTION + " TEXT, "
		+ COLUMN_MODULES_ACTIONS + " INTEGER);";
        
        public static void createTable(SQLiteDatabase db) {
            db.execSQL(CREATE_SQL);
        }
        
        /**
         * Drops the table and creates it again empty, so every stored row is discarded on upgrade.
         */
        public static void upgradeTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
            createTable(db);
        }
    private Long mId;
    private Integer mLevel;
    private String mName;
    private String mDescription;
    private Long mModulesActions; //Modules_action _id
    
    public ModulesActionTopLevelEntriesTable(Cursor cur) {
    	fromCursor(cur);
    }
    
    /**
     * The parent id comes from the caller, and all other fields are copied from the plist getters.
     */
    public ModulesActionTopLevelEntriesTable(Long moduleActionId, TopLevelEntryPList toplevelEntries) {
    	this.mModulesActions = moduleActionId;
    	this.mId = toplevelEntries.getId();
    	this.mLevel = toplevelEntries.getLevel();
    	this.mName = toplevelEntries.getName();
    	this.mDescription = toplevelEntries.getDescription();
    }
    
    
    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        
        cv.put("id", this.mId);
        cv.put(COLUMN_LEVEL, this.mLevel);  
        cv.put(COLUMN_NAME, this.mName);
        cv.put(COLUMN_DESCRIPTION, this.mDescription);
        cv.put(COLUMN_MODULES_ACTIONS, this.mModulesActions);

        return cv;
    }
    
    /**
     * Declared final because the Cursor constructor calls it, so no subclass override can run
     * during construction.
     */
    @Override
    public final void fromCursor(Cursor cur) {
    	
		// A null or empty cursor leaves every field null. Otherwise values come from the cursor's
		// current row, so the caller must position it first.
		if (cur == null  || cur.getCount() == 0) return;		
        this.mId = getLongVal(cur, "id");
        this.mLevel = (Integer) getVal(cur, COLUMN_LEVEL);
        this.mName = (String) getVal(cur, COLUMN_NAME);
        this.mDescription = (String) getVal(cur, COLUMN_DESCRIPTION);
        this.mModulesActions = getLongVal(cur, COLUMN_MODULES_ACTIONS);   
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
	
	public Long getModulesActions() {
		return mModulesActions;
	}

	/**
	 * Uses only id, in step with equals; a null id hashes to 0.
	 */
	@Override
	public int hashCode() {
		return mId == null ? 0 : mId.hashCode();
	}
	
    @Override
    public boolean equals(Object o) {
    	 
         // instanceof is false for null, so a null argument returns false here before any cast.
         if (!(o instanceof ModulesActionTopLevelEntriesTable)) {
 	         return false;
         }
 
         if (o == this) {
 	         return true;
         }
 
         // Objects with equal id values count as equal even when level, name, description or
         // parent differ.
         return ((ModulesActionTopLevelEntriesTable) o).getId().equals(this.getId());
    }  
}
