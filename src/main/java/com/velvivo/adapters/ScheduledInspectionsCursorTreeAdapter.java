/*
 * Shows scheduled inspections as an expandable list: each group header shows the server_category
 * column, and each child shows a date with a label and an optional unit name. getChildrenCursor
 * returns null, so child cursors must be supplied from outside through the adapter's
 * setChildrenCursor. getChildView builds each child row itself instead of relying on the
 * projection mapping.
 */
package com.velvivo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.db.model.properties.properties.InspectionsTable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ScheduledInspectionsCursorTreeAdapter extends SimpleCursorTreeAdapter {
  private static final String[] INSPECTIONS_PROJECTION = new String[]{"server_category"};
  private static final String[] INSPECTION_DATES_PROJECTION = new String[]{"date_value"};

  private final Context mContext;
  private final LayoutInflater mLayoutInflater;

  public ScheduledInspectionsCursorTreeAdapter(Context context) {
    super(
        context,
        null,
        R.layout.expandable_listview_header,
        INSPECTIONS_PROJECTION,
        new int[]{R.id.header},
        R.layout.expandable_listview_item,
        INSPECTION_DATES_PROJECTION,
        new int[]{R.id.value}
    );

    mContext = context;
    mLayoutInflater = LayoutInflater.from(context);
  }

  @Override
  public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
    final Cursor childCursor = getChild(groupPosition, childPosition);
    final int childCount = childCursor.getCount();
    final int indexOfLastChild = childCount - 1;

    final int layoutResId;
    if (childPosition == 0) {
      if (indexOfLastChild == 0) {
        layoutResId = R.layout.expandable_listview_item_single;
      } else {
        layoutResId = R.layout.expandable_listview_item_first;
      }
    } else if (childPosition == indexOfLastChild) {
      layoutResId = R.layout.expandable_listview_item_last;
    } else {
      layoutResId = R.layout.expandable_listview_item;
    }

    final View childView = mLayoutInflater.inflate(layoutResId, parent, false);

    final TextView valueTextView = (TextView) childView.findViewById(R.id.value);
    final TextView keyTextView = (TextView) childView.findViewById(R.id.key);

    final InspectionsTable item = new InspectionsTable(childCursor);
    final DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

    String value;
    // The inspection date is shown when present; otherwise the scheduled date is used, both
    // formatted as day/month/year.
    if (item.getInspectionDate() == null) {
      value = dateFormat.format(item.getDate());
    } else {
      value = dateFormat.format(item.getInspectionDate());
    }
    // A unit id of "0" means no suffix; otherwise " - " and the unit name are appended to the
    // label.
    String unit = (item.getUnitId().equals("0")) ? "" : " - " + item.getUnitName();
    valueTextView.setText(value);
    keyTextView.setText(mContext.getString(R.string.label_inspection_date_scheduled) + unit);
    return childView;
  }

  @Override
  protected void bindGroupView(View groupView, Context context, Cursor cursor, boolean isExpanded) {
    // Caches the header view in the tag, so findViewById runs only once per group view.
    ViewHolderGroup viewHolderGroup = (ViewHolderGroup) groupView.getTag();

    if (viewHolderGroup == null) {
      viewHolderGroup = new ViewHolderGroup();
      viewHolderGroup.header = (TextView) groupView.findViewById(R.id.header);
      groupView.setTag(viewHolderGroup);
    }

    final InspectionsTable item = new InspectionsTable(cursor);
    viewHolderGroup.header.setText(item.getServerCategory());

  }

  @Override
  protected Cursor getChildrenCursor(Cursor groupCursor) {
    return null;
  }

  private static class ViewHolderGroup {
    public TextView header;
  }

}
