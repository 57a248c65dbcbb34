/*
 * Wraps the Context's ContentResolver to insert, bulk-insert, query, update and delete Tablable
 * objects. Objects are turned into ContentValues on the way in and rebuilt through a Creator on
 * the way out.
 */
package com.velvivo.db.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.velvivo.db.Tablable;

import java.util.ArrayList;
import java.util.List;

public class StoreHelperGeneric<T extends Tablable> {

    private final Context context;

    public StoreHelperGeneric(Context context) {
        this.context = context;
    }

    public void insert(T obj, Uri uri) {
        context.getContentResolver().insert(uri, obj.toContentValues());
    }

    public void bulkInsert(List<T> oo, Uri uri) {
        int len = oo.size();
        ContentValues[] values = new ContentValues[len];
        for (int i = 0; i < len; i++) {
            values[i] = oo.get(i).toContentValues();
        }
        context.getContentResolver().bulkInsert(uri, values);
    }

    /**
     * Moves through every row of the result and hands the cursor to the processor at that
     * position, then closes the cursor. A null cursor from the resolver means no rows and no
     * callback.
     */
    private void query(Uri uri, String[] projection, String selection, String[] selectionArgs, Processor processor) {
        final Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                processor.process(cursor);
            }
            cursor.close();
        }
    }

    /**
     * Gives an empty list when the query yields no cursor or no rows; otherwise it holds one
     * object per row, in cursor order.
     */
    public List<T> queryAll(Uri uri, String[] projection, Creator<T> creator) {
        final List<T> allItems = new ArrayList<>();
        query(uri, projection, null, null,
                new Processor() {
                    @Override
                    public void process(Cursor cursor) {
                        allItems.add(creator.fromCursor(cursor));
                    }
                });
        return allItems;
    }

    /**
     * Returns the row count reported by ContentResolver.update.
     */
    public int update(T obj, Uri uri, String whereClause, String[] whereArgs ) {
        return context.getContentResolver().update(uri, obj.toContentValues(),
                whereClause, whereArgs);
    }

    public void delete(Uri uri, String column, long value) {
        // The value is bound as a string argument. For example, column "id" and value 42 give "id
        // = ?" with ["42"].
        String selection = column + " = ?";
        String[] selectionArgs = new String[] { String.valueOf(value) };

        context.getContentResolver().delete(uri, selection, selectionArgs);
    }

    interface Creator<T> {
        T fromCursor(Cursor cursor);
    }

}
