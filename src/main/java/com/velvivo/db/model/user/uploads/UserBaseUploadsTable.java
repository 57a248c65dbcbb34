/*
 * Holds the file details shared by the action, inspection and progress-update upload tables: path,
 * file name, mime type and whether the name carries an extension. Subclasses put their own columns
 * on top of toContentValues and fromCursor, and each declares the SQL of the table holding these
 * columns.
 */
package com.velvivo.db.model.user.uploads;

import android.content.ContentValues;
import android.database.Cursor;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.util.FilePath;

public class UserBaseUploadsTable extends BaseTable implements ProjectBaseColumns, Tablable {

	public static final String COLUMN_PATH = "path";
	public static final String COLUMN_FILENAME = "filename";
	public static final String COLUMN_MIME = "mime";
	public static final String COLUMN_WITH_EXTENSION = "with_extension";
	
	private String mPath;
	private String mFileName;
	private String mMime;
	private boolean mWithExtension;
	
	/**
	 * Path, file name and mime are copied from fp here, so later changes to fp are not seen by
	 * this instance.
	 */
	public UserBaseUploadsTable(FilePath fp, boolean withExtension) {
		this.mPath = fp.getPath();
		this.mFileName = fp.getFileName();
		this.mMime = fp.getMime();
		this.mWithExtension = withExtension;
	}
	
	/**
	 * The fromCursor call here dispatches to a subclass override when one exists, running before
	 * that subclass's field initialisers.
	 */
	public UserBaseUploadsTable(Cursor c) {
		fromCursor(c);
	}
	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put(COLUMN_PATH, mPath);
		values.put(COLUMN_FILENAME, mFileName);
		values.put(COLUMN_MIME, mMime);
		values.put(COLUMN_WITH_EXTENSION, mWithExtension);
		return values;
	}
	@Override
	public void fromCursor(Cursor c) {
		if (c != null && c.getCount() > 0) {
			mPath = getStringVal(c, COLUMN_PATH);
			mFileName = getStringVal(c, COLUMN_FILENAME);
			mMime = getStringVal(c, COLUMN_MIME);
			mWithExtension = getBooleanVal(c, COLUMN_WITH_EXTENSION);
		}
	}
	
	//getters
	public String getPath() {
		return mPath;
	}
	public String getFileName() {
		return mFileName;
	}

	public String getMime() {
		return mMime;
	}

	public boolean getWithExtension() {
		return mWithExtension;
	}

}
