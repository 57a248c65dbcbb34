package com.velvivo.sync;

import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Reads what the app stored, through its content provider. */
final class Rows {
    private Rows() {
    }

    /** One column of the rows that match, in row order. */
    static List<String> of(Uri table, String column, String where) {
        List<String> values = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, where, null, null)) {
            while (c.moveToNext()) values.add(c.getString(c.getColumnIndexOrThrow(column)));
        }
        return values;
    }

    /** The named columns of the first row that matches, joined by "|". */
    static String row(Uri table, String where, String... columns) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(table, null, where, null, null)) {
            c.moveToFirst();
            StringBuilder row = new StringBuilder();
            for (String column : columns) row.append(row.length() == 0 ? "" : "|").append(c.getString(c.getColumnIndexOrThrow(column)));
            return row.toString();
        }
    }
}
