/*
 * Callback invoked once per cursor row while StoreHelperGeneric walks a query result.
 */
package com.velvivo.db.sync;

import android.database.Cursor;

public interface Processor {
    void process(Cursor cursor);
}
