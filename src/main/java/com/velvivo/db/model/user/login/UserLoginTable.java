/*
 * Holds one saved login (user, customer and password) and maps it to and from the UserLoginTable
 * SQLite table. Values arrive through the setters or from the current row of a Cursor, and
 * toContentValues turns them into columns. Static methods create the table, drop and recreate it
 * on upgrade, and swap the customer and password columns of rows already stored.
 */
package com.velvivo.db.model.user.login;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import com.velvivo.db.BaseTable;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;

public class UserLoginTable extends BaseTable implements BaseColumns, Tablable {

	
	public final static String TABLE_NAME = "UserLoginTable";
	public final static String PATH = "UserLogin";
	public final static Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI
			.buildUpon().appendPath(PATH).build();

	// column names
	public final static String COLUMN_USER = "user";
	public final static String COLUMN_CUSTOMER = "customer";
	public final static String COLUMN_PASSWORD = "password";

	// table creation and upgrade sql.
	private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
			+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ COLUMN_USER + " TEXT NOT NULL, " 
			+ COLUMN_CUSTOMER + " TEXT NOT NULL, " 
			+ COLUMN_PASSWORD + " TEXT NOT NULL)";
	
	/**
	 * -1 marks an instance not yet tied to a stored row; fromCursor replaces it with the row's
	 * _id.
	 */
	private long mRawId = -1L;
	private String mUser;
	private String mCustomer;
	private String mPassword;
	
	
	public UserLoginTable() {
		super();
	}
	
	public UserLoginTable(Cursor c) {
		fromCursor(c);
	}
	
	public static void upgradeTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		createTable(db);
	}
	
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);
	}
	
	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		// With no raw id the _id column is omitted, so on insert AUTOINCREMENT picks the next key;
		// a known id such as 7 is written, so the values carry _id 7.
		if (mRawId != -1L) {
			values.put(BaseColumns._ID, mRawId);
		}
		values.put(COLUMN_USER, mUser);
		values.put(COLUMN_CUSTOMER, mCustomer);
		values.put(COLUMN_PASSWORD, mPassword);
		return values;
	}

	/**
	 * A null or empty cursor leaves the fields unchanged, so mRawId stays -1 and toContentValues
	 * then omits _id.
	 */
	@Override
	public final void fromCursor(Cursor c) {
		if (c != null && c.getCount() != 0) {
			mRawId = getLongVal(c, BaseColumns._ID);
			mUser = getStringVal(c, COLUMN_USER);
			mPassword = getStringVal(c, COLUMN_PASSWORD);
			mCustomer = getStringVal(c, COLUMN_CUSTOMER);
		}
	}

	public long getRawId() {
		return mRawId;
	}

	public void setRawId(long mRawId) {
		this.mRawId = mRawId;
	}

	public String getUser() {
		return mUser;
	}

	public void setUser(String user) {
		this.mUser = user;
	}

	public String getCustomer() {
		return mCustomer;
	}

	public void setCustomer(String organisation) {
		this.mCustomer = organisation;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}
	
	/*
	 * swaps the stored customer and password values, for rows written while
	 * the names of customer and password were mixed up.
	 */
	public static void updateDataAfterColumnNamesFixes(SQLiteDatabase db) {
		// SQLite evaluates every right-hand side against the row's old values, so this one
		// statement swaps both columns; running it twice restores the original order.
		db.execSQL("UPDATE " 
				+ TABLE_NAME 
				+ " SET "
				+ COLUMN_PASSWORD + " = " + COLUMN_CUSTOMER
				+ ", " 
				+ COLUMN_CUSTOMER + " = " + COLUMN_PASSWORD);
	}
}
