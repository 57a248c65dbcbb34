/*
 * Stores inconsistency errors in SQLite by wrapping an InconsistencyError together with two
 * integer flags, shown and not_from_server. An instance is filled from a plist, from an error, or
 * from the current Cursor row, and toContentValues writes the error's id, type and message along
 * with both flags. The plist and error constructors leave both flags at 0, the Cursor constructor
 * copies them from the row, and createErrorsTableNotFromServer sets not_from_server to 1. equals,
 * hashCode and toString all cover the two flags and the wrapped error.
 */
package com.velvivo.db.model.errors;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.errors.InconsistencyErrorPList;
import com.velvivo.model.InconsistencyError;

public class InconsistencyErrorsTable extends BaseTable implements ProjectBaseColumns, Tablable {

    public static final String TABLE_NAME = "InconsistencyErrorsTable";

    public static final String PATH = "InconsistencyErrors";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    public static final String SHOWN = "shown";
    public static final String NOT_FROM_SERVER = "not_from_server";

    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (" +
            "_id INTEGER PRIMARY KEY, " +
            "id INTEGER, " +
            "user_id INTEGER, " +
            "type TEXT, " +
            "message TEXT, " +
            SHOWN + " INTEGER, " +
            NOT_FROM_SERVER + " INTEGER" +
            ");";

    private int shown = 0;
    private int notFromServer = 0;

    private InconsistencyError error;

    /**
     * Lets a subclass refuse equality with this class. equals calls it on the other object so that
     * the comparison stays symmetric.
     */
    public boolean canEqual(final Object other) {
        return other instanceof InconsistencyErrorsTable;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof InconsistencyErrorsTable)) {
            return false;
        }
        final InconsistencyErrorsTable table = (InconsistencyErrorsTable) other;
        if (!table.canEqual(this)) {
            return false;
        }
        if (getShown() != table.getShown()) {
            return false;
        }
        if (getNotFromServer() != table.getNotFromServer()) {
            return false;
        }
        final InconsistencyError thisError = getError();
        final InconsistencyError otherError = table.getError();
        return thisError == null ? otherError == null : thisError.equals(otherError);
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 59. For shown 0, notFromServer 1 and a null error,
        // the sum is (0 + 59) * 59 + 1 = 3482, and then 3482 * 59 + 0 = 205438.
        int result = (getShown() + 59) * 59 + getNotFromServer();
        final InconsistencyError thisError = getError();
        return result * 59 + (thisError == null ? 0 : thisError.hashCode());
    }

    @Override
    public String toString() {
        return "InconsistencyErrorsTable(shown=" + getShown() + ", notFromServer=" + getNotFromServer()
                + ", error=" + getError() + ")";
    }

    /**
     * A null or empty cursor leaves error null and both flags at 0.
     */
    public InconsistencyErrorsTable(final Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            fromCursor(cursor);
        }
    }

    /**
     * A null plist, or one without an error, returns early and leaves error null. toContentValues
     * would then throw NullPointerException, so such an instance must not be saved.
     */
    public InconsistencyErrorsTable(final InconsistencyErrorPList inconsistencyErrorPList) {
        if(inconsistencyErrorPList == null || inconsistencyErrorPList.getError() == null) {
            return;
        }
        error = inconsistencyErrorPList.getError();
        shown = 0;
        notFromServer = 0;
    }

    public InconsistencyErrorsTable(final InconsistencyError error) {
        this.error = error;
        shown = 0;
        notFromServer = 0;
    }

    public int getShown() {
        return shown;
    }

    public void setShown(final int shown) {
        this.shown = shown;
    }

    public int getNotFromServer() {
        return notFromServer;
    }

    public void setNotFromServer(final int notFromServer) {
        this.notFromServer = notFromServer;
    }

    public InconsistencyError getError() {
        return error;
    }

    public void setError(final InconsistencyError error) {
        this.error = error;
    }

    public static void createTable(final SQLiteDatabase database) {
        database.execSQL(CREATE_SQL);
    }

    /**
     * Discards every stored error, including its shown flag, before the table is recreated.
     */
    public static void upgradeTable(final SQLiteDatabase database) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(database);
    }

    public static InconsistencyErrorsTable createErrorsTableNotFromServer(InconsistencyError error) {
        InconsistencyErrorsTable table = new InconsistencyErrorsTable(error);
        table.setNotFromServer(1);
        return table;
    }

    @Override
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();

        // error must be non-null at this point. _id and user_id are not put, and _id receives
        // SQLite's rowid on insert.
        values.put("id", error.getId());
        values.put("type", error.getType());
        values.put("message", error.getMessage());
        values.put(SHOWN, shown);
        values.put(NOT_FROM_SERVER, notFromServer);

        return values;
    }

    @Override
    public final void fromCursor(final Cursor cursor) {
        // Repeats the null and empty guard, so a direct call with a missing result changes
        // nothing. Otherwise it reads the current row, which the caller must already have
        // positioned.
        if (cursor != null && cursor.getCount() != 0) {

            this.error = InconsistencyError.builder()
                    .mId(getIntVal(cursor, "id"))
                    .mType(getStringVal(cursor, "type"))
                    .mMessage(getStringVal(cursor, "message"))
                    .build();
            this.notFromServer = getIntVal(cursor, NOT_FROM_SERVER);
            this.shown = getIntVal(cursor, SHOWN);

        }

    }

}
