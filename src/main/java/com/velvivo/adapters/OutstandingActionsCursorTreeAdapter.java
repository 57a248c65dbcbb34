/*
 * Shows outstanding actions in an expandable list, with an action category name as each group
 * header and that category's actions as children. Group views keep a tagged holder. Child views
 * are inflated again on every call, using a first, middle, last or single layout picked from the
 * position within the group. Each child shows a reference number, a description, a coloured
 * priority block with the priority's initial and the target date, all in red once the date has
 * passed. getChildrenCursor returns null, so each group's child cursor has to be supplied through
 * CursorTreeAdapter.setChildrenCursor.
 */
package com.velvivo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.db.model.user.action.UserActionTable;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class OutstandingActionsCursorTreeAdapter extends SimpleCursorTreeAdapter {

    private final LayoutInflater mLayoutInflater;
    private final Context mContext;

    public OutstandingActionsCursorTreeAdapter(Context context) {
        // The projections map categoryName to the header and five child columns to the five child
        // views. getChildView is overridden and binds children itself.
        super(context, null, R.layout.expandable_listview_header, ACTIONS_PROJECTION,
                new int[]{R.id.header},
                R.layout.expandable_action_listview_item, ACTIONS_DETAILS_HAZARD_PROJECTION,
                new int[]{R.id.action_reference_number, R.id.action_required_description,
                        R.id.action_colour_block,R.id.action_hazard_label,R.id.action_date});
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    private static final String[] ACTIONS_PROJECTION = new String[]{
            "categoryName",
    };
    private static final String[] ACTIONS_DETAILS_HAZARD_PROJECTION = {
            "inspection_ref_no",
            "actionRequiredDescription",
            "textColor",
            "priorityName",
            "targetDate",
    };

    @Override
    protected Cursor getChildrenCursor(Cursor groupCursor) {
        // Returns no cursor, so child data reaches the adapter only when set from outside.
        return null;
    }

    @Override
    protected void bindGroupView(View view, Context context, Cursor c, boolean isExpanded) {
        // The header lookup is cached in the view tag on the first bind.
        ViewHolderGroup viewHolderGroup = (ViewHolderGroup)view.getTag();

        if(viewHolderGroup == null) {
            viewHolderGroup = new ViewHolderGroup();
            viewHolderGroup.header = (TextView)view.findViewById(R.id.header);
            view.setTag(viewHolderGroup);
        }
        final UserActionTable actionsTable = new UserActionTable(c);
        viewHolderGroup.header.setText(actionsTable.getActionCategoryName());
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // getChild positions the group's child cursor, so getCount gives the number of actions in
        // the group. Two actions use the first and last layouts; one uses the single layout.
        Cursor c = getChild(groupPosition, childPosition);
        int last = c.getCount()-1;
        int layoutRes;
        if(childPosition == 0){
            if(last == 0){
                    layoutRes = R.layout.expandable_action_listview_single;
            }else{
                layoutRes = R.layout.expandable_action_listview_item_first;
            }
        }else{
            layoutRes = (childPosition == last) ? R.layout.expandable_action_listview_last : R.layout.expandable_action_listview_item;
        }

        // convertView is ignored, so a recycled row never keeps a layout meant for another
        // position.
        final View layout = mLayoutInflater.inflate(layoutRes, parent, false);
        TextView referenceNumber = (TextView) layout.findViewById(R.id.action_reference_number);
        TextView requiredDescription = (TextView) layout.findViewById(R.id.action_required_description);
        View hazardBox = layout.findViewById(R.id.action_colour_block);
        TextView hazardLabel = (TextView) layout.findViewById(R.id.action_hazard_label);
        TextView actionDate = (TextView) layout.findViewById(R.id.action_date);
        final UserActionTable actionsTable = new UserActionTable(c);

        // Text turns warning red once the current time is past the target date. A null target date
        // keeps the default colour.
        int textColor = mContext.getResources().getColor(R.color.black);
        Calendar calendar = Calendar.getInstance();
        Date currentDate = calendar.getTime();
        // An empty backColor falls back to default_back_colour before it is parsed.
        String backColor = c.getString(c.getColumnIndex("backColor"));

        if(actionsTable.getTargetDate() == null)
            Log.d("TAG", "Break");
        //set text color red if targetdate < currentDate;
        if(actionsTable.getTargetDate() != null && currentDate.after(actionsTable.getTargetDate()))
            textColor = mContext.getResources().getColor(R.color.warning_red);

        //set back colour
        ((GradientDrawable) hazardBox.getBackground().mutate()).setColor( Color.parseColor(backColor.equals("") ? mContext.getString(R.string.default_back_colour) : backColor));
       //set the action items
        requiredDescription.setText(actionsTable.getActionRequiredDescription());
        requiredDescription.setTextColor(textColor);

        // The reference reads "#RI-" followed by the inspection raw id and the action id, for
        // example "#RI-12-340".
        referenceNumber.setText("#RI-"+actionsTable.getInspectionRawId()+"-"+actionsTable.getOutstandingActionId());
        referenceNumber.setTextColor(textColor);

        // Formats the date as day/month/year with the UK locale; a null target date gives empty
        // text.
        String dateStr = actionsTable.getTargetDate() == null ? "" : new SimpleDateFormat("dd/MM/yyyy",Locale.UK).format(actionsTable.getTargetDate());
        actionDate.setText(dateStr);
        actionDate.setTextColor(textColor);

        String priorityName = actionsTable.getPriorityName();
        // Only the first character of the priority name is shown, upper-cased with English rules.
        String label = priorityName.substring(0,1).toUpperCase(Locale.ENGLISH);
        hazardLabel.setText(label);
        hazardLabel.setTextColor(textColor);

        return layout;
    }

    private static class ViewHolderGroup {

        public TextView header;
    }
}
