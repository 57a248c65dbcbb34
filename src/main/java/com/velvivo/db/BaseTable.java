/*
 * Gives table classes typed readers for the current row of a Cursor. Each reader looks up a column
 * by name and checks its SQLite storage type before reading it. A null cursor, an empty column
 * set, an empty name, an unknown column or a NULL cell yield a neutral value (null, -1 or false).
 * The typed readers throw IllegalArgumentException for any other unexpected storage type.
 */
package com.velvivo.db;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.velvivo.util.DateUtils;

import java.text.ParseException;
import java.util.Date;

@SuppressWarnings("unused")
public class BaseTable {
	private final static String TAG = BaseTable.class.getSimpleName();
	
	/**
	 * Casts without checking, so asking for a type other than what getValObject returns (String,
	 * Float or Integer) fails with ClassCastException where the caller uses the result, not here.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T getVal(Cursor c, String name) {
		return (T) getValObject(c, name);
	}

	/**
	 * Unlike the typed readers below, NULL and blob cells return null instead of throwing.
	 */
	private Object getValObject(Cursor c, String name) {
		if (c==null || c.getColumnCount() == 0 || TextUtils.isEmpty(name)) return null;
		int index = c.getColumnIndex(name);
		if (index<0) return null;
		
		int type = c.getType(index);
		switch (type) {
		case Cursor.FIELD_TYPE_STRING:
			return c.getString(index);
		case Cursor.FIELD_TYPE_FLOAT:
			return c.getFloat(index);
		case Cursor.FIELD_TYPE_INTEGER:
			return c.getInt(index);
		default:
			return null;
		}
	}

	protected String getStringVal(Cursor c, String name) {
		if (c==null || c.getColumnCount() == 0 || TextUtils.isEmpty(name)) return null;
		int index = c.getColumnIndex(name);
		if (index<0) return null;
		
		int type = c.getType(index);
		switch (type) {
		case Cursor.FIELD_TYPE_NULL:
			return null;
		case Cursor.FIELD_TYPE_STRING:
			return c.getString(index);
		default:
			throw new IllegalArgumentException("Wrong type:"+type);
		}
	}

	/**
	 * -1 stands for every missing case, so a stored -1 cannot be told apart from a NULL or absent
	 * column.
	 */
	protected int getIntVal(Cursor c, String name) {
		if (c==null || c.getColumnCount() == 0 || TextUtils.isEmpty(name)) return -1;
		int index = c.getColumnIndex(name);
		if (index<0) return -1;
		
		int type = c.getType(index);
		switch (type) {
		case Cursor.FIELD_TYPE_NULL:
			return -1;
		case Cursor.FIELD_TYPE_INTEGER:
			return c.getInt(index);
		default:
			throw new IllegalArgumentException("Wrong type:"+type);
		}
	}

    protected long getLongVal(Cursor c, String name) {
        if (c==null || c.getColumnCount() == 0 || TextUtils.isEmpty(name)) return -1;
        int index = c.getColumnIndex(name);
        if (index<0) return -1;

        int type = c.getType(index);
        switch (type) {
            case Cursor.FIELD_TYPE_NULL:
                return -1;
            case Cursor.FIELD_TYPE_INTEGER:
                return c.getLong(index);
            default:
                throw new IllegalArgumentException("Wrong type:"+type);
        }
    }
	
	protected boolean getBooleanVal(Cursor c, String name) {
		if (c==null || c.getColumnCount() == 0 || TextUtils.isEmpty(name)) return false;
		int index = c.getColumnIndex(name);
		if (index<0) return false;

		int type = c.getType(index);
		switch(type) {
		case Cursor.FIELD_TYPE_NULL:
			return false;
		case Cursor.FIELD_TYPE_INTEGER:
			// Any positive value reads as true; 0 and negatives read as false.
			return c.getInt(index)>0?true:false;
		default:
			throw new IllegalArgumentException("Wrong type:"+type);
		}
	}
	
	protected Date getDateVal(Cursor c, String name) {
		if (c==null || c.getColumnCount() == 0 || TextUtils.isEmpty(name)) return null;
		int index = c.getColumnIndex(name);
		if (index<0) return null;
		
		int type = c.getType(index);
		switch (type) {
		case Cursor.FIELD_TYPE_NULL:
			return null;
		case Cursor.FIELD_TYPE_STRING:
			String str = c.getString(index);
			if (str!=null) {
				try {
					// A string that dateFormatInDefault cannot parse is logged and yields null,
					// the same as a NULL cell.
					return DateUtils.dateFormatInDefault.parse(str);
				} catch (ParseException e) {
					Log.e(TAG, e.getMessage());
					e.printStackTrace();
				}
			}
			return null;
		default:
			throw new IllegalArgumentException("Wrong type:"+type);
		}
	}
	
	/**
	 * Formats with dateFormatInUTC, not the dateFormatInDefault that getDateVal parses with.
	 */
	protected String dateToString(Date date) {
		if (date==null) return null;
		return DateUtils.dateFormatInUTC.format(date);
	}
}
