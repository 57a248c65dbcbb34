/*
 * Maps rows of the UsersTable SQLite table to and from a user record with an id, name and email.
 * An instance is filled from a parsed UserPList or from the current row of a Cursor, and
 * toContentValues turns it back into column values. The static createTable and upgradeTable
 * methods set up the schema; upgrading drops the table, so every stored user row is lost.
 */
package com.velvivo.db.model.user.detail;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.users.UserPList;

public class UsersTable extends BaseTable implements ProjectBaseColumns, Tablable {

	public static final String TABLE_NAME = "UsersTable";
	public static final String PATH = "Users";
	/**
	 * Built by appending PATH to the provider's base URI, so it ends in "/Users".
	 */
	public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI
			.buildUpon().appendPath(PATH).build();
	//table columns
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_EMAIL = "email";
	//table create and upgrade sql
	private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
			+ "_id" + " INTEGER PRIMARY KEY, "
			+ "id" + " INTEGER, "			
			+ "user_id" + " INTEGER, "
			+ COLUMN_NAME + " TEXT, "
			+ COLUMN_EMAIL + " TEXT);";
	
	public static final String[] PROJECTION = { "id" , "user_id", COLUMN_NAME, 
		COLUMN_EMAIL};
	
	/**
	 * Follows the Android convention: the dir type describes a cursor of many rows, the item type
	 * a single row.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.velvivo.provider/Users";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.velvivo.provider/Users";

	
	private Long mId;
	private String mName;
	private String mEmail;
	
	public UsersTable(UserPList users) {
		mId = users.getId();
		mName = users.getName();
		mEmail = users.getEmail();
	}
	
	public UsersTable (Cursor c) {
		fromCursor(c);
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
		ContentValues values = new ContentValues();
		// Only id, name and email are written; _id and user_id are left out of these values.
		values.put("id", mId);
		values.put(COLUMN_NAME, mName);
		values.put(COLUMN_EMAIL, mEmail);
		return values;
	}

	/**
	 * Reads the row the cursor currently points at; a null or empty cursor leaves every field as
	 * it was, so an instance built from such a cursor keeps a null id, name and email.
	 */
	@Override
	public final void fromCursor(Cursor c) {
		if (c != null && c.getCount() != 0) {
			mId = getLongVal(c, "id");
			mName = (String) getVal(c, COLUMN_NAME);
			mEmail = (String) getVal(c, COLUMN_EMAIL);
		}
	}

	public Long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getEmail() {
		return mEmail;
	}
	
}
