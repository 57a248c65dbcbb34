/*
 * Records a file attached to an inspection in the UserInspectionUploadsTable SQLite table. It adds
 * the inspection's raw id to the file columns of UserBaseUploadsTable, extending both
 * toContentValues and fromCursor.
 */
package com.velvivo.db.model.user.uploads;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.util.FilePath;

public class UserInspectionUploadsTable extends UserBaseUploadsTable implements Tablable {

	public static final String TABLE_NAME = "UserInspectionUploadsTable";
	public static final String PATH = "UserInspectionUploads";
	public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI
			.buildUpon().appendPath(PATH).build();
	
	public static final String COLUMN_INSPECTION_RAW_ID = "inspection_raw_id";
	//table create and upgrade sql
	private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
			+ "_id" + " INTEGER PRIMARY KEY, "
			+ COLUMN_INSPECTION_RAW_ID + " INTEGER, "
			+ COLUMN_PATH + " TEXT, " 
			+ "user_id" + " INTEGER, "
			+ COLUMN_FILENAME + " TEXT, " 
			+ COLUMN_WITH_EXTENSION + " INTEGER, "
			+ COLUMN_MIME + " TEXT" 
			+");";
	
	/**
	 * -1 means no inspection is linked; fromCursor overwrites it from the row.
	 */
	private long mInspectionRawId = -1L;
	
	public UserInspectionUploadsTable(long raw_inspection_id, FilePath fp, boolean withExtension) {
		super(fp, withExtension);
		mInspectionRawId = raw_inspection_id;
	}
	
	/**
	 * super(c) runs this class's fromCursor before mInspectionRawId is initialised to -1, which
	 * wipes the value read; calling fromCursor again restores it.
	 */
	public UserInspectionUploadsTable(Cursor c) {
		super(c);
		fromCursor(c);
	}
	
	
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}
	
	/**
	 * Drop and create loses every stored upload row.
	 */
	public static void upgradeTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		createTable(db);
	}
	
	@Override
	public ContentValues toContentValues() {
		// Starts from a copy of the base file columns, then adds the inspection id.
		ContentValues values = new ContentValues(super.toContentValues());
		values.put(COLUMN_INSPECTION_RAW_ID, mInspectionRawId);
		return values;
	}
	@Override
	public final void fromCursor(Cursor c) {
		if (c != null && c.getCount() > 0) {
			super.fromCursor(c);
			mInspectionRawId = getLongVal(c, COLUMN_INSPECTION_RAW_ID);
		}
	}
	
}
