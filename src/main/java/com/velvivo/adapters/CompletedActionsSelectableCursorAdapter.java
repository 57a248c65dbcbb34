/*
 * Shows completed user actions from a cursor as checkable rows and deletes the checked actions
 * from four content-provider tables. newView inflates one layout that holds two row variants and
 * tags the view with a holder for each. bindView shows only the variant that matches the cursor
 * position, restores the checkbox from mIdToDelete, styles the row, and attaches a listener that
 * keeps mIdToDelete in step with the checkbox. removeSelected turns that set into an SQL IN list,
 * deletes the matching rows, clears the set and asks the ActionListInteraction to refresh the
 * list.
 */
package com.velvivo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.db.model.properties.properties.OutstandingActionsTable;
import com.velvivo.db.model.properties.properties.actions.ProgressUpdatesTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.db.model.user.uploads.UserActionUploadsTable;
import com.velvivo.ui.action.interfaces.ActionListInteraction;
import com.velvivo.ui.inspection.fragments.InProgressInspectionsFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

public class CompletedActionsSelectableCursorAdapter extends CursorAdapter implements InProgressInspectionsFragment.RemoveSelected {

    private final Context mContext;
    /**
     * Outstanding action ids the user has checked for deletion. They are stored here rather than
     * in the views, so a recycled row shows the right checkbox state when it is bound again.
     */
    final Set<Long> mIdToDelete = new HashSet<>();
    private final ActionListInteraction mActionListInteraction;
    private final LayoutInflater mInflater;


    public CompletedActionsSelectableCursorAdapter(Context context, ActionListInteraction actionListInteraction) {
        // No cursor is passed yet, so the list stays empty until a cursor is given to the adapter;
        // the flag makes the adapter observe content changes on that cursor.
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mActionListInteraction = actionListInteraction;
    }

   @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // The inflated layout holds both the first-row variant and the ordinary-row variant, and
        // bindView hides one of them.
        final View view = mInflater.inflate(R.layout.new_row_actions_selectable, parent, false);

        final ViewHolder firstViewHolder = new ViewHolder();
        firstViewHolder.parent = view.findViewById(R.id.row_first_action_selectable);
        firstViewHolder.referenceNumber = view.findViewById(R.id.action_reference_number_first);
        firstViewHolder.requiredDescription = view.findViewById(R.id.action_required_description_first);
        firstViewHolder.hazardBox = view.findViewById(R.id.action_colour_block_first);
        firstViewHolder.hazardLabel = view.findViewById(R.id.action_hazard_label_first);
        firstViewHolder.actionDate = view.findViewById(R.id.action_date_first);
        firstViewHolder.checkBox = view.findViewById(R.id.action_checkbox_first);

       final ViewHolder viewHolder = new ViewHolder();
       viewHolder.parent = view.findViewById(R.id.row_action_selectable);
       viewHolder.referenceNumber = view.findViewById(R.id.action_reference_number);
       viewHolder.requiredDescription = view.findViewById(R.id.action_required_description);
       viewHolder.hazardBox = view.findViewById(R.id.action_colour_block);
       viewHolder.hazardLabel = view.findViewById(R.id.action_hazard_label);
       viewHolder.actionDate = view.findViewById(R.id.action_date);
       viewHolder.checkBox = view.findViewById(R.id.action_checkbox);

       // Index 0 is the first-row variant and index 1 the ordinary one; bindView depends on this
       // order.
       final ViewHolder[] holders = new ViewHolder[]{
               firstViewHolder,
               viewHolder
       };

       view.setTag(holders);

       return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {


        final UserActionTable actionsTable = new UserActionTable(cursor);
        final long outstandingActionId = actionsTable.getOutstandingActionId();

        final ViewHolder[] holders = (ViewHolder[]) view.getTag();

        // Only the item at cursor position 0 uses the first-row variant; every other item uses the
        // ordinary one.
        final boolean isFirst = cursor.isFirst();

        holders[0].parent.setVisibility(isFirst ? View.VISIBLE : View.GONE);
        holders[1].parent.setVisibility(!isFirst ? View.VISIBLE : View.GONE);

        final ViewHolder holder = isFirst ? holders[0] : holders[1];

        // The old listener is detached before setChecked. Otherwise restoring the state would fire
        // a listener left over from another row and add or remove that row's id.
        holder.checkBox.setOnCheckedChangeListener(null);
        //update the checkbox accordingly
        holder.checkBox.setChecked(mIdToDelete.contains(outstandingActionId));


        // Text starts black and switches to warning_red further down when the target date has
        // passed.
        int textColor = mContext.getResources().getColor(R.color.black);
        Calendar calendar = Calendar.getInstance();
        Date currentDate = calendar.getTime();
        // backColor is read by column name and passed to Color.parseColor; an empty value falls
        // back to default_back_colour.
        String backColor = cursor.getString(cursor.getColumnIndex("backColor"));

        //set text color red if targetdate < currentDate;
        if(currentDate.after(actionsTable.getTargetDate()))
            textColor = mContext.getResources().getColor(R.color.warning_red);

        //set back colour
        ((GradientDrawable) holder.hazardBox.getBackground().mutate()).setColor(Color.parseColor(backColor.equals("") ? mContext.getString(R.string.default_back_colour) : backColor));
        //set the action items
        holder.requiredDescription.setText(actionsTable.getActionRequiredDescription());
        holder.requiredDescription.setTextColor(textColor);

        // Builds the reference as "#RI-" followed by the inspection raw id and the action id; raw
        // id 12 with action 340 gives "#RI-12-340".
        holder.referenceNumber.setText("#RI-" + actionsTable.getInspectionRawId() + "-" + actionsTable.getOutstandingActionId());
        holder.referenceNumber.setTextColor(textColor);

        // Formats the target date as two-digit day, two-digit month and four-digit year, separated
        // by slashes; no locale is given, so the device default is used.
        String dateStr = new SimpleDateFormat("dd/MM/yyyy").format(actionsTable.getTargetDate());
        holder.actionDate.setText(dateStr);
        holder.actionDate.setTextColor(textColor);

        String priorityName = actionsTable.getPriorityName();
        // Only the first character of the priority name is shown, upper-cased with English rules,
        // so "high" becomes "H".
        String label = priorityName.substring(0, 1).toUpperCase(Locale.ENGLISH);
        holder.hazardLabel.setText(label);
        holder.hazardLabel.setTextColor(textColor);

        // The listener captures this row's outstandingActionId. notifyDataSetChanged then rebinds
        // the rows so they reflect the updated set.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mIdToDelete.add(outstandingActionId);
                } else {
                    mIdToDelete.remove(outstandingActionId);
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void removeSelected() {
        // Returns null when nothing is checked, and then no delete runs.
        String inClause = createStringList();

        if(inClause == null)
            return;

        // The same id list is applied to four tables, each with its own id column: action_id,
        // outstandingActionId, action_id and actionId.
        mContext.getContentResolver().delete(OutstandingActionsTable.CONTENT_URI, "action_id IN " + inClause, null);
        mContext.getContentResolver().delete(UserActionTable.CONTENT_URI, "outstandingActionId IN " + inClause, null);
        mContext.getContentResolver().delete(UserActionUploadsTable.CONTENT_URI, "action_id IN " + inClause, null);
        mContext.getContentResolver().delete(ProgressUpdatesTable.CONTENT_URI, "actionId IN " + inClause, null);
        // The set is cleared only after all four deletes, so markedToDeleteCount reads zero before
        // updateItems refreshes the list.
        mIdToDelete.clear();
        mActionListInteraction.updateItems();
    }

    @Override
    public int markedToDeleteCount() {
        // Reports how many actions are checked; the value is the size of mIdToDelete.
        return mIdToDelete.size();
    }

    /**
     * Joins the checked ids into a parenthesised, comma-separated list in HashSet iteration order.
     * For {7, 9} it gives "(7, 9)" or "(9, 7)", for {7} it gives "(7)", and for an empty set it
     * returns null.
     */
    private String createStringList() {
        if (mIdToDelete.size() == 0)
            return null;
        Iterator<Long> iterator = mIdToDelete.iterator();
        String result = "(";
        do {
            result += String.valueOf(iterator.next());
            if (iterator.hasNext()) {
                result += ", ";
            }
        } while (iterator.hasNext());

        //don't have a comma at the end
        if (result.endsWith(", ")) {
            result = result.substring(0, result.length() - 2);
        }

        result += ")";

        return result;
    }

    /**
     * References to the views of one row variant, looked up once in newView.
     */
    private class ViewHolder {

        public View parent;
        public TextView requiredDescription;
        public TextView referenceNumber;
        public TextView hazardLabel;
        public TextView actionDate;
        public View hazardBox;
        public CheckBox checkBox;
    }
}
