/*
 * Holds one name and email address tied to a rawEmailActionId, and moves it between three forms.
 * fromCursor reads a row of the EmailsListTable SQLite table, and toContentValues prepares an
 * insert or update. toPlist builds an NSDictionary with just email, id and name. createTable and
 * upgradeTable manage the schema, and CONTENT_URI and the MIME strings name the table under the
 * content provider.
 */
package com.velvivo.db.model.properties.properties.actions;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dd.plist.NSDictionary;
import com.velvivo.db.BaseTable;
import com.velvivo.db.PListSerializable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;

public class EmailsListTable extends BaseTable implements ProjectBaseColumns, Tablable, PListSerializable {

    public static final String TABLE_NAME = "EmailsListTable";
    public static final String PATH = "EmailsList";

    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.velvivo.provider/" + PATH;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.velvivo.provider/" + PATH;

    public static final String COLUMN_EMAIL = "emailAddress";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_RAW_EMAIL_ACTION_ID = "rawEmailActionId";

    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
            + "_id INTEGER PRIMARY KEY, "
            + "id INTEGER, "
            + "user_id INTEGER, "

            + COLUMN_RAW_EMAIL_ACTION_ID + " INTEGER, "
            + COLUMN_NAME + " TEXT, "
            + COLUMN_EMAIL + " TEXT);";



    /**
     * _id is not listed here, and fromCursor does not read it either.
     */
    public static final String[] PROJECTION = {
            "id",
            "user_id",

            COLUMN_RAW_EMAIL_ACTION_ID,
            COLUMN_EMAIL,
            COLUMN_NAME
    };




    /**
     * -1 marks an id that was never set, which toPlist sends as 0. mRawEmailActionId has no
     * initializer, so it is 0 when built from an empty cursor.
     */
    private long mId = -1;
    private long mRawEmailActionId;

    private String mEmail;
    private String mName;




    /**
     * The id argument goes straight into mId, so passing -1 gives an entry that toPlist reports
     * with id 0.
     */
    public EmailsListTable(long rawEmailId, long id, String email, String name) {
        this.mRawEmailActionId = rawEmailId;
        this.mId = id;
        this.mEmail = email;
        this.mName = name;
    }




    /**
     * fromCursor is final, so this constructor cannot reach a subclass override; with a null or
     * empty cursor the strings stay null.
     */
    public EmailsListTable(Cursor cursor) {
        fromCursor(cursor);
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase db) {
        // Dropping the table discards every stored email entry before createTable rebuilds the
        // schema empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        EmailsListTable.createTable(db);
    }


    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // _id is not written, so SQLite assigns it on insert; user_id is not set here either.
        cv.put("id", mId);
        cv.put(COLUMN_RAW_EMAIL_ACTION_ID, mRawEmailActionId);
        cv.put(COLUMN_EMAIL, mEmail);
        cv.put(COLUMN_NAME, mName);

        return cv;
    }


    @Override
    public final void fromCursor(Cursor cursor) {
        // Only the current row is read, and an empty or null cursor changes nothing.
        if (cursor != null && cursor.getCount() != 0) {
            this.mId = getLongVal(cursor, "id");
            this.mRawEmailActionId = getLongVal(cursor, COLUMN_RAW_EMAIL_ACTION_ID);
            this.mEmail = getStringVal(cursor, COLUMN_EMAIL);
            this.mName = getStringVal(cursor, COLUMN_NAME);
        }
    }


    /**
     * Getters and setters
     */
    public long getId() {
        return mId;
    }

    public long getRawEmailActionId() {
        return mRawEmailActionId;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getName() {
        return mName;
    }

    public void setRawEmailActionId(long rawEmailActionId) {
        this.mRawEmailActionId = rawEmailActionId;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public void setName(String name) {
        this.mName = name;
    }


    @Override
    public NSDictionary toPlist() {
        NSDictionary dictionary = new NSDictionary();

        // rawEmailActionId stays local and is not part of the dictionary.
        dictionary.put("email", mEmail);

        // Unsaved entries are sent with id 0
        if (mId == -1) {
            dictionary.put("id", 0);
        } else {
            // For example, an mId of 42 is sent as 42, while the default -1 takes the branch above
            // and goes out as 0.
            dictionary.put("id", mId);
        }

        dictionary.put("name", mName);

        return dictionary;
    }

}
