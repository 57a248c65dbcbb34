/*
 * Shows inspections from a cursor as checkable rows and removes the checked ones. The layout,
 * two-variant holders and checkbox handling follow the same pattern as the selectable actions
 * list. Each row shows the category, an optional subcategory and unit, and the inspection date
 * when setShowDate(true) has been called. removeSelected looks up each checked inspection's
 * isOutstanding flag, removes the inspection through InspectionFragment.removeInspection,
 * refreshes through InspectionListInteraction and then clears the set.
 */
package com.velvivo.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.db.model.properties.properties.InspectionWithSubtypeQuery;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.ui.inspection.fragments.InProgressInspectionsFragment;
import com.velvivo.ui.inspection.fragments.InspectionFragment;
import com.velvivo.ui.inspection.interfaces.InspectionListInteraction;
import com.velvivo.util.Utils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class InspectionsSelectableCursorAdapter extends CursorAdapter implements InProgressInspectionsFragment.RemoveSelected {

    private final Context mContext;
    /**
     * Raw ids of the checked inspections, kept across rebinds so that recycled rows show the right
     * checkbox state.
     */
    private final Set<Long> mIdToDelete = new HashSet<>();
    private final InspectionListInteraction mInspectionListInteraction;
    private final LayoutInflater mInflater;
    /**
     * When false, bindView does not set the value text, so the date is not shown.
     */
    private boolean showDate = false;

    public InspectionsSelectableCursorAdapter(Context context, InspectionListInteraction inspectionListInteraction) {
        super(context, null, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        mInflater = LayoutInflater.from(context);
        mContext = context;
        mInspectionListInteraction = inspectionListInteraction;
    }

    public void setShowDate(boolean showDate) {
        this.showDate = showDate;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The layout holds a first-row variant and an ordinary variant; index 0 of the tagged
        // array is the first and index 1 the ordinary one.
        final View view = mInflater.inflate(R.layout.new_row_inspections_selectable, parent, false);

        final ViewHolder firstViewHolder = new ViewHolder();
        firstViewHolder.parent = view.findViewById(R.id.row_first_inspections_selectable);
        firstViewHolder.key = view.findViewById(R.id.keyFirst);
        firstViewHolder.value = view.findViewById(R.id.valueFirst);
        firstViewHolder.checkBox = view.findViewById(R.id.checkboxFirst);

        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.parent = view.findViewById(R.id.row_inspections_selectable);
        viewHolder.key = view.findViewById(R.id.key);
        viewHolder.value = view.findViewById(R.id.value);
        viewHolder.checkBox = view.findViewById(R.id.checkbox);

        final ViewHolder[] holders = new ViewHolder[]{
                firstViewHolder,
                viewHolder
        };

        view.setTag(holders);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ViewHolder[] holders = (ViewHolder[]) view.getTag();

        // Only the item at cursor position 0 uses the first-row variant.
        final boolean isFirst = cursor.isFirst();

        holders[0].parent.setVisibility(isFirst ? View.VISIBLE : View.GONE);
        holders[1].parent.setVisibility(!isFirst ? View.VISIBLE : View.GONE);

        final ViewHolder holder = isFirst ? holders[0] : holders[1];

        final InspectionWithSubtypeQuery inspectionWithSubtypeQuery = new InspectionWithSubtypeQuery(cursor);
        final long rawId = inspectionWithSubtypeQuery.getRawId();

        // The old listener is detached so that restoring the checked state does not change the set
        // for a different id.
        holder.checkBox.setOnCheckedChangeListener(null);
        //update the checkbox accordingly
        holder.checkBox.setChecked(mIdToDelete.contains(rawId));

        final String subtypeName = inspectionWithSubtypeQuery.getSubcategory();
        // A unit id of "0" means the inspection has no unit.
        final boolean hasUnit = !inspectionWithSubtypeQuery.getUnitId().equals("0");
        final String unit = (!hasUnit) ? "" : " - " + inspectionWithSubtypeQuery.getUnitName();
        // For example, category "Fire", subcategory "Alarm" and unit "Flat 2" give "Fire / Alarm -
        // Flat 2". A null subcategory drops the " / " part.
        String category = inspectionWithSubtypeQuery.getCategory() +
                ((subtypeName != null) ? " / " + subtypeName : "") + unit;
        holder.key.setText(category);


        if (showDate) {
            final Date inspectionDate = inspectionWithSubtypeQuery.getInspectionDate();
            // A null inspection date gives empty text.
            String dateAsString = inspectionDate != null ? Utils.formatDate(inspectionDate) : "";
            holder.value.setText(dateAsString);
        }

        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    mIdToDelete.add(rawId);
                } else {
                    mIdToDelete.remove(rawId);
                }
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public void removeSelected() {
        // For each checked id, the isOutstanding flag is read before the removal, and updateItems
        // runs once after each removal. An empty set does nothing and triggers no refresh.
        for (Long inspectionID : mIdToDelete) {
            boolean isOutstanding = isOutstanding(inspectionID);
            InspectionFragment.removeInspection(mContext, inspectionID, isOutstanding);
            mInspectionListInteraction.updateItems();
        }
        mIdToDelete.clear();
    }

    @Override
    public int markedToDeleteCount() {
        return mIdToDelete.size();
    }

    /**
     * Returns true only when a row with this _id exists and its isOutstanding column equals 1. A
     * missing row or a null cursor gives false.
     */
    private boolean isOutstanding(Long inspectionID) {
        boolean rowExists = false;
        Cursor cursor = mContext.getContentResolver().query(InspectionsTable.CONTENT_URI,new String[]{ "isOutstanding"},
                "_id=?", new String[]{String.valueOf(inspectionID)},null);
        if(cursor !=null) {
            if (cursor.moveToFirst()) {
                rowExists = (cursor.getInt(cursor.getColumnIndex("isOutstanding"))==1);
            }
            cursor.close();
        }
        return rowExists;
    }

    private class ViewHolder {

        public View parent;
        public TextView key;
        public TextView value;
        public CheckBox checkBox;
    }
}
