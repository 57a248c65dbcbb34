/*
 * Shows custom field tabs as group headers and their fields as name and value rows in an
 * expandable list. Group views keep a tagged holder and are bound from CustomFieldTabsTable. Child
 * views are inflated again on every call, using a layout picked from the child's position in its
 * group. getChildrenCursor returns null, so the adapter runs no query of its own, and each group's
 * child cursor has to be supplied through CursorTreeAdapter.setChildrenCursor.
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
import com.velvivo.db.model.properties.properties.CustomFieldTabsTable;
import com.velvivo.db.model.properties.properties.CustomFieldsTable;

public class CustomFieldsCursorTreeAdapter extends SimpleCursorTreeAdapter {

    private final LayoutInflater mLayoutInflater;
    private final Context mContext;

    public CustomFieldsCursorTreeAdapter(Context context) {
        // The projections map the tab "name" to the header and the field "name" and "value" to key
        // and value. getChildView is overridden and binds children itself.
        super(context, null, R.layout.expandable_listview_header, FIELD_LABEL_PROJECTION,
                new int[]{R.id.header},
                R.layout.expandable_custom_listview_item, CUSTOM_FIELD_PROJECTION, new int[]{R.id.key, R.id.value});
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    private static final String[] FIELD_LABEL_PROJECTION = new String[]{
            "name",
    };
    private static final String[] CUSTOM_FIELD_PROJECTION = {
            "name",
            "value",
    };

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Returns no cursor, so child data reaches the adapter only when set from outside.
        return null;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor c, boolean isExpanded) {
        // The header lookup is cached in the view tag on the first bind, and later binds reuse it.
        ViewHolderGroup viewHolderGroup = (ViewHolderGroup) view.getTag();

        if (viewHolderGroup == null) {
            viewHolderGroup = new ViewHolderGroup();
            viewHolderGroup.header = view.findViewById(R.id.header);
            view.setTag(viewHolderGroup);
        }
        final CustomFieldTabsTable customFieldTabsTable = new CustomFieldTabsTable(c);
        viewHolderGroup.header.setText(customFieldTabsTable.getName());
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // getChild positions the group's child cursor at childPosition, so getCount gives the
        // number of fields in the group.
        Cursor c = getChild(groupPosition, childPosition);
        int last = c.getCount() - 1;
        int layoutRes;
        // Picks the layout by position: one child uses the single layout; three children use
        // first, middle and last.
        if (childPosition == 0) {
            if (last == 0) {
                layoutRes = R.layout.expandable_custom_listview_item_single;
            } else {
                layoutRes = R.layout.expandable_custom_listview_item_first;
            }
        } else {
            if (childPosition == last) {
                layoutRes = R.layout.expandable_custom_listview_item_last;
            } else {
                layoutRes = R.layout.expandable_custom_listview_item;
            }
        }

        // convertView is ignored and a new view is inflated each time, so a recycled row never
        // keeps the layout meant for another position.
        final View layout = mLayoutInflater.inflate(layoutRes, parent, false);
        TextView key = layout.findViewById(R.id.key);
        TextView value = layout.findViewById(R.id.value);

        final CustomFieldsTable customFieldsTable = new CustomFieldsTable(c);
        key.setText(customFieldsTable.getName());
        value.setText(customFieldsTable.getValue());

        return layout;
    }

    private static class ViewHolderGroup {

        public TextView header;
    }
}
