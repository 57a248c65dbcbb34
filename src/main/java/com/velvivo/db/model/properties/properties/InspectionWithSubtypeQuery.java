/*
 * Extends the inspection row model from InspectionsTable with a subcategory column read from a
 * cursor. The grouped and ungrouped content URIs both use this model. The Cursor constructor lets
 * InspectionsTable take in the inherited columns and then reads subcategory, and toContentValues
 * adds subcategory to the parent's values.
 */
package com.velvivo.db.model.properties.properties;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velvivo.db.provider.VelviVoContentProvider;

public class InspectionWithSubtypeQuery extends InspectionsTable {

    public static final String TABLE_NAME = "InspectionWithSubtypeQuery";

    public static final String PATH = "InspectionWithSubtype";
    public static final String PATH_GROUPED = "InspectionWithSubtypeGrouped";

    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final Uri CONTENT_URI_GROUPED = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH_GROUPED).build();

    public static final String COLUMN_SUBCATEGORY = "subcategory";

    private static final String TAG = InspectionWithSubtypeQuery.class.getSimpleName();

    private String mSubcategory;

    public InspectionWithSubtypeQuery(Cursor cursor) {
        super(cursor);

        this.mSubcategory = getStringVal(cursor, COLUMN_SUBCATEGORY);
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put(COLUMN_SUBCATEGORY, mSubcategory);

        return values;
    }

    @Override
    public final void fromCursor(Cursor cursor) {
        if (cursor == null || cursor.getCount() == 0) {
            return;
        }

        super.fromCursor(cursor);

        try {
            // Any exception while reading the column is printed and replaced by an empty string;
            // the constructor's own read has no such fallback.
            mSubcategory = getStringVal(cursor, COLUMN_SUBCATEGORY);
        } catch (Exception e) {
            mSubcategory = "";
            e.printStackTrace();
        }
    }

    public String getSubcategory() {
        return mSubcategory;
    }
}
