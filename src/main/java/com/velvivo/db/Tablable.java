/*
 * Lets a model object write itself to ContentValues and fill itself from a Cursor row.
 */
package com.velvivo.db;

import android.content.ContentValues;
import android.database.Cursor;

public interface Tablable
{
    public ContentValues toContentValues();

    public void fromCursor(Cursor c);
}
