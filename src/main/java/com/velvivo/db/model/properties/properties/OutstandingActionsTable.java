/*
 * Maps one outstanding action for a property between its remote plist form, an SQLite row and
 * content provider values. An instance is built either from an OutstandingActionPList plus the
 * owning property id, which marks it pending upload and not completed, or from a Cursor row
 * through fromCursor. toContentValues turns the fields back into column values for inserts or
 * updates. The static createTable and upgradeTable set up the schema, and the URI and MIME
 * constants let the content provider route requests for this table.
 */
package com.velvivo.db.model.properties.properties;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.properties.OutstandingActionPList;

public class OutstandingActionsTable extends BaseTable implements ProjectBaseColumns, Tablable
{
    /**
     * Local SQLite row id; -1 means the object has no stored row yet, and toContentValues then
     * leaves _id out so SQLite assigns one.
     */
    private long mRawId = -1;
    
    private long mPropertyId = -1;
    private long mInspectionId = -1;
    private long mModuleId = -1;
    private String mInspectionRefNumber = null;
    private long mActionId = -1;
    private String mRefNumber = null;

    /**
     * New objects start as pending upload and not completed; fromCursor replaces both with the
     * stored values.
     */
    private boolean mPendingUpload = true;
    private boolean mIsCompleted = false;
   

    public static final String TABLE_NAME = "OutstandingActionsTable";
    public static final String PATH = "OutstandingActions";

    /**
     * Resolves to the provider's base URI with the segment OutstandingActions appended, for
     * example base/OutstandingActions.
     */
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI
                                .buildUpon()
                                .appendPath(PATH)
                                .build();

    /**
     * These concatenate to vnd.android.cursor.dir/com.velvivo.provider/OutstandingActions for many
     * rows and vnd.android.cursor.item/com.velvivo.provider/OutstandingActions for one row.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.velvivo.provider/" + PATH;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.velvivo.provider/" + PATH;

    public final static String API_KEY_ACTION_ID = "id";
    
    public static final String COLUMN_PROPERTY_ID = "property_id";
    public static final String COLUMN_INSPECTION_ID = "inspection_id";
    public static final String COLUMN_MODULE_ID = "module_id";
    public static final String COLUMN_INSPECTION_REF_NO = "inspection_ref_no";
    public static final String COLUMN_ACTION_ID = "action_id";
    public static final String COLUMN_PENDING_UPLOAD = "pendingUpload";
    public static final String COLUMN_IS_COMPLETED = "isCompleted";
    public static final String COLUMN_REF_NO = "ref_no";

    /**
     * _id INTEGER PRIMARY KEY is SQLite's rowid alias, so an insert without _id gets the next free
     * id; user_id is declared here but toContentValues never writes it, so it stays NULL unless a
     * caller adds it.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME +
            " (_id INTEGER PRIMARY KEY" +
            ", user_id INTEGER" +
            ", " + COLUMN_PROPERTY_ID + " INTEGER" +
            ", " + COLUMN_INSPECTION_ID + " INTEGER" +
            ", " + COLUMN_MODULE_ID + " INTEGER" +
            ", " + COLUMN_INSPECTION_REF_NO + " TEXT" +
            ", " + COLUMN_ACTION_ID + " INTEGER" +
            ", " + COLUMN_PENDING_UPLOAD + " INTEGER" +
            ", " + COLUMN_IS_COMPLETED + " INTEGER" +
            ", " + COLUMN_REF_NO + " TEXT" +
            ");";
    
    /**
     * Includes _id, which fromCursor needs to fill mRawId; a query with a narrower projection
     * leaves fromCursor without those columns.
     */
    public static final String[] PROJECTION = {
            BaseColumns._ID,
            "user_id",
            COLUMN_PROPERTY_ID,
            COLUMN_INSPECTION_ID,
            COLUMN_MODULE_ID,
            COLUMN_INSPECTION_REF_NO,
            COLUMN_ACTION_ID,
            COLUMN_PENDING_UPLOAD,
            COLUMN_IS_COMPLETED,
            COLUMN_REF_NO
    };
    
    
    
    /**
     * Copies the remote ids and reference numbers; the plist's own id becomes action_id, while
     * mRawId stays -1 until the row is read back from the database.
     */
    public OutstandingActionsTable(long propertyId, OutstandingActionPList data)
    {
        mPropertyId = propertyId;
        
        mInspectionId = data.getInspectionId();
        mModuleId = data.getModuleId();
        mInspectionRefNumber = data.getInspectionRefNumber();
        mActionId = data.getId();
        mRefNumber = data.getRefNumber();
        
        mPendingUpload = true;
        mIsCompleted = false;
    }
    
    /**
     * fromCursor reads the cursor's current row and never moves it, so the caller must position
     * the cursor on a row first.
     */
    public OutstandingActionsTable(Cursor cursor)
    {
        super();
        fromCursor(cursor);
    }
    
    
    /**
     * Dropping and recreating discards every stored row, including actions still marked pending
     * upload.
     */
    public static void upgradeTable(SQLiteDatabase db)
    {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }
    
    public static void createTable(SQLiteDatabase db)
    {
        db.execSQL(CREATE_SQL);
    }
    
    @Override
    public ContentValues toContentValues()
    {
        ContentValues v = new ContentValues();
        
        // Writing _id only when known lets the same values serve both an insert (no id, SQLite
        // picks one) and an update or replace of an existing row.
        if (mRawId != -1)
        {
            v.put(BaseColumns._ID, mRawId);
        }
        
        v.put(COLUMN_PROPERTY_ID, mPropertyId);
        v.put(COLUMN_INSPECTION_ID, mInspectionId);
        v.put(COLUMN_MODULE_ID, mModuleId);
        v.put(COLUMN_INSPECTION_REF_NO, mInspectionRefNumber);
        v.put(COLUMN_ACTION_ID, mActionId);
        v.put(COLUMN_REF_NO, mRefNumber);
        // The booleans go into INTEGER columns, and getBooleanVal reads them back in fromCursor.
        v.put(COLUMN_PENDING_UPLOAD, mPendingUpload);
        v.put(COLUMN_IS_COMPLETED, mIsCompleted);

        
        return v;
    }

    /**
     * Final because the cursor constructor calls it; a null or empty cursor returns early and
     * keeps the defaults, with mRawId still -1.
     */
    @Override
    public final void fromCursor(Cursor c)
    {
        if (c == null || c.getCount() == 0)
        {
            return;
        }

        mRawId = getLongVal(c,BaseColumns._ID);
        mPropertyId = getLongVal(c, COLUMN_PROPERTY_ID);
        
        mInspectionId = getLongVal(c, COLUMN_INSPECTION_ID);
        mModuleId = getLongVal(c, COLUMN_MODULE_ID);
        mInspectionRefNumber = getStringVal(c, COLUMN_INSPECTION_REF_NO);
        mActionId = getLongVal(c, COLUMN_ACTION_ID);
        mRefNumber = getStringVal(c, COLUMN_REF_NO);
        mPendingUpload = getBooleanVal(c, COLUMN_PENDING_UPLOAD);
        mIsCompleted = getBooleanVal(c, COLUMN_IS_COMPLETED);
    }
    

    public long getRawId()
    {
        return mRawId;
    }

    public long getPropertyId()
    {
        return mPropertyId;
    }

    public long getInspectionId()
    {
        return mInspectionId;
    }

    public long getModuleId()
    {
        return mModuleId;
    }

    public String getInspectionRefNumber()
    {
        return mInspectionRefNumber;
    }

    public long getActionId()
    {
        return mActionId;
    }


    public boolean getPendingUpload()
    {
        return mPendingUpload;
    }
    
    public boolean getIsCompleted()
    {
        return mIsCompleted;
    }
    
    public String getRefNumber()
    {
        return mRefNumber;
    }

    
    public void setRawId(long rawId)
    {
        mRawId = rawId;
    }
    public void setPropertyId(long propertyId)
    {
        mPropertyId = propertyId;
    }

    public void setInspectionId(long inspectionId)
    {
        mInspectionId = inspectionId;
    }

    public void setModuleId(long moduleId)
    {
        mModuleId = moduleId;
    }

    public void setInspectionRefNumber(String inspectionRefNumber)
    {
        mInspectionRefNumber = inspectionRefNumber;
    }

    public void setActionId(long actionId)
    {
        mActionId = actionId;
    }

    public void setRefNumber(String refNumber)
    {
        mRefNumber = refNumber;
    }

    public void setPendingUpload(boolean mPendingUpload)
    {
        this.mPendingUpload = mPendingUpload;
    }

    public void setIsCompleted(boolean isCompleted)
    {
        mIsCompleted = isCompleted;
    }

}
