/*
 * Lists properties from a cursor: SimpleCursorAdapter copies the name and last_sync_date columns
 * into the two text views of each row, and bindView adds a sync warning icon. getPosition maps a
 * property id back to its row index.
 */
package com.velvivo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;

import com.velvivo.R;

public class PropertiesListCursorAdapter extends SimpleCursorAdapter {

  public PropertiesListCursorAdapter(Context context) {
    super(context,
        R.layout.property_item,
        null,
        new String[]{"name", "last_sync_date", "id",},
        new int[]{android.R.id.text1, android.R.id.text2},
        FLAG_REGISTER_CONTENT_OBSERVER
    );

  }

  /**
   * Linear scan that moves the adapter's own cursor; it returns -1 when the id is absent or there
   * are no rows.
   */
  public int getPosition(long propertyId) {
    int position = -1;

    final int count = getCount();

    if (count > 0) {
      final Cursor cursor = getCursor();
      for (int i = 0; i < count; i++) {
        cursor.moveToPosition(i);
        if (propertyId == cursor.getLong(cursor.getColumnIndex("id"))) {
          position = i;
          break;
        }
      }
    }

    return position;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {

    super.bindView(view, context, cursor);

    ImageView syncWarning = (ImageView) view.findViewById(R.id.sync_warning);

    // The warning shows only when inspection_is_synced is the string "0"; null or any other value
    // hides it.
    String inspectionIsSyncedVal = cursor.getString(cursor.getColumnIndex("inspection_is_synced"));
    if (inspectionIsSyncedVal != null) {
      syncWarning.setVisibility(inspectionIsSyncedVal.equals("0") ? View.VISIBLE : View.GONE);
    } else {
      syncWarning.setVisibility(View.GONE);
    }
  }
}
