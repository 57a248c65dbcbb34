/*
 * Records a file attached to a progress update, with a flag saying whether it still awaits upload,
 * in the UserProgressUpdateUploadsTable SQLite table. It adds the progress update's raw id and the
 * flag to the file columns of UserBaseUploadsTable. updatePendingUploadFlag changes the flag in
 * the database for every file of one progress update without loading the rows.
 */
package com.velvivo.db.model.user.uploads;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.util.FilePath;

public class UserProgressUpdateUploadsTable extends UserBaseUploadsTable implements Tablable {

	public static final String TABLE_NAME = "UserProgressUpdateUploadsTable";
	public static final String PATH = "UserProgressUpdateUploads";
	public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI
			.buildUpon().appendPath(PATH).build();
	
	public static final String COLUMN_PROGRESS_UPDATE_RAW_ID = "progress_id";
	public static final String COLUMN_PENDING_UPLOAD = "pendingUpload";
	//table create and upgrade sql
	private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
			+ "_id" + " INTEGER PRIMARY KEY, "
			+ COLUMN_PROGRESS_UPDATE_RAW_ID + " INTEGER, "  
			+ "user_id" + " INTEGER, "
			+ COLUMN_PATH + " TEXT, " 
			+ COLUMN_FILENAME + " TEXT, " 
			+ COLUMN_WITH_EXTENSION + " INTEGER, "
			+ COLUMN_PENDING_UPLOAD + " INTEGER, "
			+ COLUMN_MIME + " TEXT" 
			+");";
	
	private long mProgressUpdateRawId = -1L;	
	private boolean mPendingUpload = true;
	
	public UserProgressUpdateUploadsTable(long raw_progress_update_id, FilePath fp, boolean withExtension) {
		super(fp, withExtension);
		mProgressUpdateRawId = raw_progress_update_id;
		mPendingUpload = true;
	}
	
	/**
	 * The fields read during super(c) are reset by their initialisers, so this second fromCursor
	 * call is what sets the progress id and flag.
	 */
	public UserProgressUpdateUploadsTable(Cursor c) {
		super(c);
		fromCursor(c);
	}
	
	/**
	 * Chains to the three-argument constructor, which sets the flag to true, then replaces it with
	 * pending.
	 */
	public UserProgressUpdateUploadsTable(long progress_update_id, FilePath fp, boolean withExtension, boolean pending) {
		this(progress_update_id, fp, withExtension);
		mPendingUpload = pending ;		
	}
	
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}
	
	public static void upgradeTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		createTable(db);
	}
	
	
	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues(super.toContentValues());
		values.put(COLUMN_PROGRESS_UPDATE_RAW_ID, mProgressUpdateRawId);		
		values.put(COLUMN_PENDING_UPLOAD, mPendingUpload);
		return values;
	}
	
	@Override
	public final void fromCursor(Cursor c) {
		if (c != null && c.getCount() > 0) {
			super.fromCursor(c);
			mProgressUpdateRawId = getLongVal(c, COLUMN_PROGRESS_UPDATE_RAW_ID);			
			// 1 reads back as true; 0 or a negative value as false.
			if (getLongVal(c, COLUMN_PENDING_UPLOAD) > 0) {
				mPendingUpload = true;
			} else {
				mPendingUpload = false;
			}
		}
	}
	

	/**
	 * Writes 1 or 0 to each row whose progress_id matches; an instance already loaded sees the
	 * change only once it is read from a new cursor.
	 */
	public static void updatePendingUploadFlag(SQLiteDatabase db, boolean value, long progress_id) {
		String sql = "UPDATE " 
		+ TABLE_NAME 
		+ " SET "
		+ COLUMN_PENDING_UPLOAD
		+ "="
		+ Integer.toString(value ? 1 : 0)
		+ " WHERE "
		+ COLUMN_PROGRESS_UPDATE_RAW_ID
		+ "="
		+ String.valueOf(progress_id);
		
		db.execSQL(sql);
		
	}
	
}
