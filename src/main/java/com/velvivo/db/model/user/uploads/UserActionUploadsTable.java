/*
 * Records a file attached to an action in the UserActionUploadsTable SQLite table. The path, file
 * name, mime type and extension flag come from UserBaseUploadsTable; this class adds the action's
 * raw id, a file id and a pending-upload flag. Rows are written through toContentValues, read back
 * with fromCursor, and marked pending or not in bulk with updatePendingUploadFlag.
 */
package com.velvivo.db.model.user.uploads;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.util.FilePath;

public class UserActionUploadsTable extends UserBaseUploadsTable implements Tablable {

	public static final String TABLE_NAME = "UserActionUploadsTable";
	public static final String PATH = "UserActionUploads";
	public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI
			.buildUpon().appendPath(PATH).build();
	
	public static final String COLUMN_ACTION_RAW_ID = "action_id";
	public static final String COLUMN_FILE_ID = "fileId";
	
	public static final String COLUMN_PENDING_UPLOAD = "pendingUpload";
	//table create and upgrade sql
	private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
			+ "_id" + " INTEGER PRIMARY KEY, "
			+ COLUMN_ACTION_RAW_ID + " INTEGER, "  
			+ "user_id" + " INTEGER, "
			+ COLUMN_FILE_ID + " INTEGER, "
			+ COLUMN_PATH + " TEXT, " 
			+ COLUMN_FILENAME + " TEXT, " 
			+ COLUMN_WITH_EXTENSION + " INTEGER, "
			+ COLUMN_PENDING_UPLOAD + " INTEGER, "
			+ COLUMN_MIME + " TEXT" 
			+");";
	
	//table updates: added pending upload flag & file id
	private static final String UPGRADE_TO_ACTIONS = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
			+ COLUMN_PENDING_UPLOAD + " INTEGER DEFAULT 1;";
	/**
	 * Together with the step above, older rows become pending (1) with file id -1, matching the
	 * field defaults of a newly built instance.
	 */
	private static final String UPGRADE_TO_ACTIONS_STEP_2 = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN "
			+ COLUMN_FILE_ID + " INTEGER DEFAULT -1;";
	
	private long mActionRawId = -1L;
	private boolean mPendingUpload = true;
	private long mFileId = -1L;
	
	public UserActionUploadsTable(long raw_action_id, FilePath fp, boolean withExtension) {
		super(fp, withExtension);
		this.mActionRawId = raw_action_id;
		this.mPendingUpload = true;
	}
	
	/**
	 * super(c) already runs this class's fromCursor, but before the field initialisers, which then
	 * reset the action id, flag and file id to their defaults; this second call reads them again.
	 */
	public UserActionUploadsTable(Cursor c) {
		super(c);
		fromCursor(c);
	}
	
	public UserActionUploadsTable(long action_raw_id, long file_id, FilePath fp, boolean withExtension, boolean pending) {
		this(action_raw_id, fp, withExtension);
		this.mPendingUpload = pending;
		this.mFileId = file_id;
	}
	
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}
	
	/**
	 * Meant for a table that lacks both columns; SQLite rejects ADD COLUMN for a column that
	 * already exists, and a table made from CREATE_SQL already has both.
	 */
	public static void upgradeTableForActions(SQLiteDatabase db) {
		db.execSQL(UPGRADE_TO_ACTIONS);
		db.execSQL(UPGRADE_TO_ACTIONS_STEP_2);
	}
	
	public static void upgradeTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		createTable(db);
	}
	
	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues(super.toContentValues());
		values.put(COLUMN_ACTION_RAW_ID, mActionRawId);
		values.put(COLUMN_PENDING_UPLOAD, mPendingUpload);
		values.put(COLUMN_FILE_ID, mFileId);
		return values;
	}
	
	@Override
	public final void fromCursor(Cursor c) {
		if (c != null && c.getCount() > 0) {
			super.fromCursor(c);
			mActionRawId = getLongVal(c, COLUMN_ACTION_RAW_ID);
			// The flag is stored as an integer, so 1 reads back as true and 0, or any value not
			// above 0, as false.
			if (getLongVal(c, COLUMN_PENDING_UPLOAD) > 0) {
				mPendingUpload = true;
			} else {
				mPendingUpload = false;
			}
			mFileId = getLongVal(c, COLUMN_FILE_ID);
		}
	}
	
	/**
	 * Sets the flag to 1 or 0 on every row whose action_id matches, so all files of one action
	 * change together; the id is a long, so only a number is concatenated into the SQL.
	 */
	public static void updatePendingUploadFlag(SQLiteDatabase db, boolean value, long action_id) {
		String sql = "UPDATE " 
		+ TABLE_NAME 
		+ " SET "
		+ COLUMN_PENDING_UPLOAD
		+ "="
		+ Integer.toString(value ? 1 : 0)
		+ " WHERE "
		+ COLUMN_ACTION_RAW_ID
		+ "="
		+ String.valueOf(action_id);
		
		db.execSQL(sql);
	}
	
	//getters and setters
	public long getActionRawId() {
		return mActionRawId;
	}

	public long getFileId() {
		return mFileId;
	}
}
