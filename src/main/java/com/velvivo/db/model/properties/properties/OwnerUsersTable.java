/*
 * Maps an owner user of a property between its OwnerUsersPList form, an SQLite row and
 * ContentValues. Instances come from a plist plus the property id or from a cursor row through
 * fromCursor, and toContentValues writes them back. Two instances count as equal when both the
 * remote id and the property id match, and hashCode uses the same pair so they can sit in hash
 * sets or maps.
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
import com.velvivo.io.model.plist.properties.OwnerUsersPList;

public class OwnerUsersTable extends BaseTable implements ProjectBaseColumns, Tablable
{
    /**
     * Boxed Longs so a missing value stays null rather than a numeric default.
     */
    private Long mId = null;
    private String mName = null;
    private String mPosition = null;
    private Long mPropertyId = null;
    
    public static final String TABLE_NAME = "OwnerUsersTable";
    public static final String PATH = "OwnerUsers";
    
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI
                                .buildUpon()
                                .appendPath(PATH)
                                .build();
    
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.velvivo.provider/" + PATH;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.velvivo.provider/" + PATH;

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_PROPERTY_ID = "property_id";
    
    /**
     * The remote id sits in its own id column beside the local _id; id has no UNIQUE constraint,
     * so inserting the same user twice makes two rows.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME +
            " (_id INTEGER PRIMARY KEY" +
            ", id INTEGER" +
            ", user_id INTEGER" +
            ", " + COLUMN_NAME + " TEXT" +
            ", " + COLUMN_POSITION + " TEXT" +
            ", " + COLUMN_PROPERTY_ID + " INTEGER" +
            ");";
    
    /**
     * Lists no _id, and the class keeps no local row id.
     */
    public static final String[] PROJECTION = {
            "id",
            "user_id",
            COLUMN_NAME,
            COLUMN_POSITION,
            COLUMN_PROPERTY_ID
    };
    
    
    
    public OwnerUsersTable(Cursor cursor)
    {
        super();
        fromCursor(cursor);
    }
    
    
    /**
     * Takes id, name and position from the plist; the property id comes from the caller because
     * the plist itself is not read for it.
     */
    public OwnerUsersTable(Long propertyId, OwnerUsersPList data)
    {
        mId = data.getId();
        mName = data.getName();
        mPosition = data.getPosition();
        
        mPropertyId = propertyId;
        
    }
    
    public static void createTable(SQLiteDatabase db)
    {
        db.execSQL(CREATE_SQL);
    }
    

    public static void upgradeTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }
    
    @Override
    public ContentValues toContentValues()
    {
        ContentValues v = new ContentValues();
        
        // No _id is put, so inserting these values always adds a row rather than replacing one.
        v.put("id", mId);
        v.put(COLUMN_NAME, mName);
        v.put(COLUMN_POSITION, mPosition);
        v.put(COLUMN_PROPERTY_ID, mPropertyId);
        
        return v;
    }

    @Override
    public final void fromCursor(Cursor cursor)
    {
        // Only a null cursor is skipped; an empty cursor is not checked here, so the caller must
        // position the cursor on a row.
        if (cursor == null)
        {
            return;
        }
        
        mId = getLongVal(cursor, "id");
        // getVal's result is cast to String, which requires the column to hold text or NULL.
        mName = (String) getVal(cursor, COLUMN_NAME);
        mPosition = (String) getVal(cursor, COLUMN_POSITION);
        mPropertyId = getLongVal(cursor, COLUMN_PROPERTY_ID);
    }

    public Long getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public String getPosition()
    {
        return mPosition;
    }

    public Long getPropertyId()
    {
        return mPropertyId;
    }

    /**
     * The instanceof test also turns a null argument into false; the comparison unboxes nothing
     * and calls equals on the Longs.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof OwnerUsersTable))
        {
            return false;
        }
        
        if (o == this)
        {
            return true;
        }
        
        OwnerUsersTable ut = (OwnerUsersTable) o;
        
        return (ut.getId().equals(this.getId()) && ut.getPropertyId().equals(this.getPropertyId()));
    }
    
    /**
     * Null-safe mix of the same two fields equals compares; for id 5 and property id 7 it gives 31
     * * 5 + 7 = 162.
     */
    @Override
    public int hashCode()
    {
        int h = (mId == null) ? 0 : mId.hashCode();
        h = 31 * h + ((mPropertyId == null) ? 0 : mPropertyId.hashCode());
        return h;
    }
    
    
}
