/*
 * Backs a list of checkbox rows for picking filter values of one kind (categories, severities,
 * modules or actions), keeps each row's checked state, and reports changes to a FilterDialog
 * listener. The public updateData builds the rows: categories and severities get an "All..." row
 * with id -1 first, while modules and actions get a "No..." row with id -2 and then the "All..."
 * row, followed by one row per data item. A tap runs through the click listener set in
 * onBindViewHolder, which keeps header rows and item rows from being checked together and tracks
 * the number of checked items in selectedCounter. After each tap in a list with headers, a label
 * method picks a display name and an id set from that count and passes both to the listener; the
 * ids are module ids for modules and actions and item ids otherwise. A list whose first row is a
 * real item only caps the selection at five and tells no listener.
 */
package com.velvivo.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.velvivo.R;
import com.velvivo.ui.dialogs.SelectionDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SmartSyncPropListAdapter extends RecyclerView.Adapter<SmartSyncPropListAdapter.ViewHolder> {
    /**
     * Row models in display order. Header rows are added first, so they sit at position 0, and
     * also position 1 for modules and actions; the click handler reads them by those indexes. The
     * list object is cleared and refilled, never replaced.
     */
    private final List<PropertyNameAdapterWrapper> listItemsAdapterWrapper;
    private Context mContext;
    /**
     * Number of checked item rows, kept by increments and decrements on taps rather than recounted
     * from the list; header taps reset it to 0, and the label methods compare it with the list
     * size to choose a label.
     */
    private int selectedCounter;
    /**
     * Receives labels and id sets from the label methods, which call it without a null check, so
     * it must be set before the user taps a row in a list with headers.
     */
    private FilterDialog filterListener;
    /**
     * Chooses which header rows are built and whether a row's moduleId or its id is used as its
     * key in id sets.
     */
    private SelectionDialog.DialogDataModel typeOfDialog;

    public SmartSyncPropListAdapter(Context context) {
        mContext = context;
        listItemsAdapterWrapper = new ArrayList<>();
    }

    // Refreshes the list, checking the items whose ids are in the given selection
    public <T extends OutstandingActionsFilterAdapter.ActionAdapterData> void updateData(List<T> incidentList, Set<String> selectedPropsIds, SelectionDialog.DialogDataModel typeOfDialog) {
        // Stored first because the private updateData overload reads this field rather than taking
        // a parameter.
        this.typeOfDialog = typeOfDialog;

        // Check by filtered data set ids which properties names should check when adapter refreshing
        if (selectedPropsIds != null && !selectedPropsIds.isEmpty()) {
            // A "-2" in the selection is the "No..." header, which is not a real item, so the
            // counter is set to zero rather than from the set size in that case.
            if (selectedPropsIds.contains("-2") == false) {
                // Taken from the set size, not counted from the rows built below; for example
                // {"3", "7"} gives 2.
                selectedCounter = selectedPropsIds.size();
            } else {
                selectedCounter = 0;
            }

            // The list is cleared before it is refilled.
            listItemsAdapterWrapper.clear();

            // Add the header items for the type of dialog (modules, action, categories,...) and the word "Actions"
            String actionName = "";

            // The "All..." header stays unchecked here because a specific selection was passed in.
            if (typeOfDialog == SelectionDialog.DialogDataModel.CATEGORIES) {
                listItemsAdapterWrapper.add(new PropertyNameAdapterWrapper(-1L, "All Categories", -1L, false));
            } else if (typeOfDialog == SelectionDialog.DialogDataModel.SEVERITIES) {
                listItemsAdapterWrapper.add(new PropertyNameAdapterWrapper(-1L, "All Severities", -1L, false));
            } else if (typeOfDialog == SelectionDialog.DialogDataModel.MODULES) {
                // Checked only when the set holds "-2", the same string getSelected produces for
                // this row's moduleId when it is selected.
                boolean isChecked = selectedPropsIds.contains("-2");
                listItemsAdapterWrapper.add(new PropertyNameAdapterWrapper(-2L, "No Modules", -2L, isChecked));
                listItemsAdapterWrapper.add(new PropertyNameAdapterWrapper(-1L, "All Modules", -1L, false));
            } else if (typeOfDialog == SelectionDialog.DialogDataModel.ACTIONS) {
                boolean isChecked = selectedPropsIds.contains("-2");
                listItemsAdapterWrapper.add(new PropertyNameAdapterWrapper(-2L, "No Actions", -2L, isChecked));
                // With no items there is no "All Actions" row, so "No Actions" is the only header
                // and the list has one row.
                if (incidentList.size() > 0) {
                    listItemsAdapterWrapper.add(new PropertyNameAdapterWrapper(-1L, "All Actions", -1L, false));
                }
                actionName = " Actions";
            }

            // Filling adapter list with data
            for (T item : incidentList) {
                // Modules and actions are matched by moduleId: an item with id 12 and moduleId 5
                // is checked when the set holds "5". Only actions get the " Actions" suffix, since
                // actionName stays empty for modules.
                if (typeOfDialog == SelectionDialog.DialogDataModel.MODULES || typeOfDialog == SelectionDialog.DialogDataModel.ACTIONS) {  // check id by module id
                    listItemsAdapterWrapper.add(new PropertyNameAdapterWrapper(item.getId(),
                            item.getDisplayedName() + actionName,
                            item.getModuleId(),
                            selectedPropsIds.contains(String.valueOf(item.getModuleId()))));
                } else { // check id by item id
                    listItemsAdapterWrapper.add(new PropertyNameAdapterWrapper(item.getId(),
                            item.getDisplayedName(),
                            item.getModuleId(),
                            selectedPropsIds.contains(String.valueOf(item.getId()))));
                }
            }
            // A full refresh, because every row may have been replaced.
            notifyDataSetChanged();

        } else { // Filling adapter list with data by default (nothing by checking ids)
            selectedCounter = 0;
            listItemsAdapterWrapper.clear();
            // With no selection the overload below checks the "All..." header, and every item row
            // starts unchecked.
            updateData(incidentList);
        }
    }

    // Fills the adapter list with data, with the "All..." header item checked
    private <T extends OutstandingActionsFilterAdapter.ActionAdapterData> void updateData(List<T> incidentList) {
        // Add the header items for the type of dialog (modules, action, categories,...) and the word "Actions"
        String actionName = "";
        // Does not clear the list itself, so its caller must clear it first or rows would be
        // appended to the old ones.
        if (typeOfDialog == SelectionDialog.DialogDataModel.CATEGORIES) {
            listItemsAdapterWrapper.add(new PropertyNameAdapterWrapper(-1L, "All Categories", -1L, true));
        } else if (typeOfDialog == SelectionDialog.DialogDataModel.SEVERITIES) {
            listItemsAdapterWrapper.add(new PropertyNameAdapterWrapper(-1L, "All Severities", -1L, true));
        } else if (typeOfDialog == SelectionDialog.DialogDataModel.MODULES) {
            listItemsAdapterWrapper.add(new PropertyNameAdapterWrapper(-2L, "No Modules", -2L, false));
            listItemsAdapterWrapper.add(new PropertyNameAdapterWrapper(-1L, "All Modules", -1L, true));
        } else if (typeOfDialog == SelectionDialog.DialogDataModel.ACTIONS) {
            listItemsAdapterWrapper.add(new PropertyNameAdapterWrapper(-2L, "No Actions", -2L, false));
            // Unlike the selection branch above, "All Actions" is added even when the item list is
            // empty.
            listItemsAdapterWrapper.add(new PropertyNameAdapterWrapper(-1L, "All Actions", -1L, true));
            actionName = " Actions";
        }

        // Filling adapter list with data
        for (T item : incidentList) {
            // The three-argument constructor leaves the row unchecked.
            listItemsAdapterWrapper.add(new PropertyNameAdapterWrapper(item.getId(), item.getDisplayedName() + actionName, item.getModuleId()));
        }

        notifyDataSetChanged();
    }

    public void setFilterListener(FilterDialog listener) {
        filterListener = listener;
    }

    /**
     * Builds a fresh set of string keys for the checked rows; its output is what the label methods
     * hand to saveSelectedIds.
     */
    public Set<String> getSelected() {
        HashSet<String> seletedIds = new HashSet<>();

        for (PropertyNameAdapterWrapper wrapper : listItemsAdapterWrapper) {
            // Header rows count too when checked, adding "-1" or "-2", because they carry the same
            // negative value in id and moduleId.
            if (wrapper.isSelected()) {
                // depend on value (moduleId or itemId), send data filter changing in dialog fragment
                if (typeOfDialog == SelectionDialog.DialogDataModel.MODULES || typeOfDialog == SelectionDialog.DialogDataModel.ACTIONS) {
                    seletedIds.add(String.valueOf(wrapper.getModuleId()));
                } else {
                    seletedIds.add(String.valueOf(wrapper.getId()));
                }
            }
        }

        return seletedIds;
    }

    /**
     * Returns the keys of every item row, checked or not, for the cases where the label resolves
     * to "All...".
     */
    public Set<String> getAllIds() {
        HashSet<String> allIds = new HashSet<>();

        for (PropertyNameAdapterWrapper wrapper : listItemsAdapterWrapper) {
            // Logs each row's moduleId at debug level on every call.
            Log.d(TAG, "" + wrapper.getModuleId());
            // depend on value (moduleId or itemId), send data filter changing in dialog fragment
            if (wrapper.getId() != -1 && wrapper.getModuleId() != -1 && wrapper.getModuleId() != -2) { // skip the "All..." and "No..." header items
                // The header test above covers both header kinds, since they store -1 or -2 in
                // both id and moduleId.
                if (typeOfDialog == SelectionDialog.DialogDataModel.MODULES || typeOfDialog == SelectionDialog.DialogDataModel.ACTIONS) {
                    allIds.add(String.valueOf(wrapper.getModuleId()));
                } else {
                    allIds.add(String.valueOf(wrapper.getId()));
                }
            }
        }

        return allIds;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view itself.
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.recycle_smart_sync_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.bindData(listItemsAdapterWrapper.get(position)); //sets correct selection

        // The selection logic hangs on clicks rather than checked-state changes, so the setChecked
        // calls in bindData and setCheckBox never run it.
        holder.checkbox.setOnCheckedChangeListener(null);

        // A new listener replaces the old one on each bind; it reads holder.getAdapterPosition()
        // at click time because the bound position can be stale by then.
        holder.checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CompoundButton toggles its state before calling the click listener, so this is
                // the new state after the tap.
                boolean isChecked = holder.checkbox.isChecked();

                if (listItemsAdapterWrapper.get(0).getId() > -1) { // CASE 1)    List without "All..." header items
                    if (isChecked) {
                        // Caps the selection at five items; the box is turned back off and a
                        // warning is shown instead of recording the tap.
                        if (selectedCounter == 5) {
                            holder.setCheckBox(false);
                            Toast.makeText(mContext, R.string.warning_max_properties_selected, Toast.LENGTH_LONG).show();
                        } else {
                            selectedCounter++;
                            listItemsAdapterWrapper.get(holder.getAdapterPosition()).setSelected(isChecked);
                        }
                    } else {
                        listItemsAdapterWrapper.get(holder.getAdapterPosition()).setSelected(isChecked);
                        selectedCounter--;

                        // Keeps the count from going negative when an uncheck happens without a
                        // matching counted check.
                        if (selectedCounter < 0) {
                            selectedCounter = 0;
                        }
                    }
                } else {         // CASE 2)    List starting with "All..." (and "No...") header items
                    PropertyNameAdapterWrapper wrapperTmp = listItemsAdapterWrapper.get(holder.getAdapterPosition());
                    boolean isCheckedAllTmp = false; // set when the selection falls back to the first header item

                    // Header rows have negative ids, and item rows are assumed to have ids of zero
                    // or more.
                    if (wrapperTmp.getId() <= -1) {  // Clicking on "All Categories" or "All Severities" or "No Modules" or "All Actions",...
                        long pos = wrapperTmp.getId();
                        // A header cannot be turned off directly: tapping a checked header
                        // re-checks it and redraws that row.
                        if (!isChecked) { // user just unchecked a header item, which stays selected
                            wrapperTmp.setSelected(true);

                            // Modules and Actions have two header items at positions 0 and 1
                            if (typeOfDialog == SelectionDialog.DialogDataModel.MODULES || typeOfDialog == SelectionDialog.DialogDataModel.ACTIONS) {
                                // For modules, unchecking "All Modules" (id -1) redraws position 1
                                // and unchecking "No Modules" (id -2) redraws position 0.
                                notifyItemChanged((pos == -1L) ? 1 : 0);
                            } else {     // others (Categories, Severities,...)
                                notifyItemChanged(0);
                            }

                            selectedCounter = 0;
                        } else {         // user just checked a header item and the other checkboxes have to be unchecked
                            wrapperTmp.setSelected(true);

                            // Clears every other row, including the other header; for example,
                            // checking "No Modules" unchecks "All Modules" and every module row.
                            for (PropertyNameAdapterWrapper wrapper : listItemsAdapterWrapper) {
                                if (wrapper.getId() != pos && wrapper.isSelected()) {
                                    wrapper.setSelected(false);
                                }
                            }

                            selectedCounter = 0;
                            // A full redraw, because any row may have changed.
                            notifyDataSetChanged();
                        }
                    } else {     // Checking exact Modules, Severities, etc.
                        // Checking or unchecking an item drops the header at position 0, and for
                        // modules and actions also the header at position 1 below.
                        if (listItemsAdapterWrapper.get(0).isSelected()) {
                            listItemsAdapterWrapper.get(0).setSelected(false);
                            notifyItemChanged(0); // update pos=0
                        }

                        boolean actionOrModule = (typeOfDialog == SelectionDialog.DialogDataModel.MODULES) || (typeOfDialog == SelectionDialog.DialogDataModel.ACTIONS);

                        if (actionOrModule && listItemsAdapterWrapper.get(1).isSelected()) {
                            listItemsAdapterWrapper.get(1).setSelected(false);
                            notifyItemChanged(1); // update pos=1
                        }

                        wrapperTmp.setSelected(isChecked);

                        // Unlike the header-less case, no cap of five applies here.
                        if (isChecked) {
                            selectedCounter++;
                        } else {
                            selectedCounter--;
                        }

                        // nothing selected any more, so select the first header item
                        if (selectedCounter == 0) {
                            isCheckedAllTmp = true;
                            listItemsAdapterWrapper.get(0).setSelected(true);
                            notifyItemChanged(0);
                        }
                    }

                    // Every tap in a list with headers ends here, so the listener hears about
                    // header and item taps alike.
                    if (typeOfDialog == SelectionDialog.DialogDataModel.MODULES) {
                        // True for a tap on "No Modules" or when the last module was unchecked; a
                        // tap on "All Modules" passes false, which leads to the "All Modules"
                        // label.
                        changeModuleFilterLabel(wrapperTmp.getName().equals("No Modules") || isCheckedAllTmp);
                    } else if (typeOfDialog == SelectionDialog.DialogDataModel.ACTIONS) {
                        changeActionFilterLabel(wrapperTmp.getName().equals("No Actions") || isCheckedAllTmp);
                    } else if (typeOfDialog == SelectionDialog.DialogDataModel.CATEGORIES) {
                        changeCategoryFilterLabel();
                        checkCategoryModule();
                    } else {
                        changeSeverityFilterLabel();
                    }
                }
            }
        });


    }

    @Override
    public int getItemCount() {
        return listItemsAdapterWrapper.size();
    }

    /**
     * Chooses the module label and id set from the count. Worked: with two headers and five
     * modules the list size is 7, so a count of 4 gives "Multiple Modules Selected" while a count
     * of 5 falls through to "All Modules" with every module id.
     */
    private void changeModuleFilterLabel(boolean noModules) {
        // Logs at error level on every call.
        Log.e(TAG, "Break");
        if (selectedCounter == 0 && noModules) {
            filterListener.updateModuleFilterName("No Modules");
            // Passing null, not an empty set, is how the "No Modules" choice reaches the listener.
            filterListener.saveSelectedIds(null);
        } else if (selectedCounter == 0) {
            filterListener.updateModuleFilterName("All Modules");
            filterListener.saveSelectedIds(getAllIds()); // Update module id filter
        } else if (selectedCounter == 1) {
            // The loop does not stop at the first match, so if several rows are checked, the last
            // one's name is the one shown.
            for (PropertyNameAdapterWrapper wrapper : listItemsAdapterWrapper) {
                if (wrapper.isSelected()) {
                    filterListener.updateModuleFilterName(wrapper.getName());
                }
            }
            filterListener.saveSelectedIds(getSelected()); // Update module id filter
        } else if (selectedCounter < (listItemsAdapterWrapper.size() - 2)) { // don't count two parts (All Modules and No Modules)
            filterListener.updateModuleFilterName("Multiple Modules Selected");
            filterListener.saveSelectedIds(getSelected()); // Update module id filter
        } else {
            filterListener.updateModuleFilterName("All Modules");
            filterListener.saveSelectedIds(getAllIds()); // Update module id filter
        }
    }

    /**
     * Same rules as the module label, with "No Actions" passing null and all-checked falling back
     * to "All Actions".
     */
    private void changeActionFilterLabel(boolean noActions) {
        if (selectedCounter == 0 && noActions) {
            filterListener.updateActionFilterName("No Actions");
            filterListener.saveSelectedIds(null);
        } else if (selectedCounter == 0) {
            filterListener.updateActionFilterName("All Actions");
            filterListener.saveSelectedIds(getAllIds());
        } else if (selectedCounter == 1) {
            for (PropertyNameAdapterWrapper wrapper : listItemsAdapterWrapper) {
                if (wrapper.isSelected()) {
                    filterListener.updateActionFilterName(wrapper.getName());
                }
            }
            filterListener.saveSelectedIds(getSelected());
        } else if (selectedCounter < (listItemsAdapterWrapper.size() - 2)) { // don't count two parts (All Actions and No Actions)
            filterListener.updateActionFilterName("Multiple Actions Selected");
            filterListener.saveSelectedIds(getSelected());
        } else {
            filterListener.updateActionFilterName("All Actions");
            filterListener.saveSelectedIds(getAllIds());
        }
    }

    /**
     * Categories have one header row, so one is subtracted from the size: with four categories the
     * size is 5, and a count of 4 gives "All Categories".
     */
    private void changeCategoryFilterLabel() {
        if (selectedCounter == 0) {
            filterListener.updateCategoryFilterName("All Categories");
            filterListener.saveSelectedIds(getAllIds());
        } else if (selectedCounter == 1) {
            for (PropertyNameAdapterWrapper wrapper : listItemsAdapterWrapper) {
                if (wrapper.isSelected()) {
                    filterListener.updateCategoryFilterName(wrapper.getName());
                }
            }
            filterListener.saveSelectedIds(getSelected());
        } else if (selectedCounter < (listItemsAdapterWrapper.size() - 1)) {
            filterListener.updateCategoryFilterName("Multiple Categories Selected");
            filterListener.saveSelectedIds(getSelected());
        } else {
            filterListener.updateCategoryFilterName("All Categories");
            filterListener.saveSelectedIds(getAllIds());
        }
    }

    // Change label of severity filter name when changing selected items
    private void changeSeverityFilterLabel() {
        // Same rules as the category label, subtracting the single "All Severities" header row
        // from the size.
        if (selectedCounter == 0) {
            filterListener.updateSeverityFilterName("All Severities");
            filterListener.saveSelectedIds(getAllIds());
        } else if (selectedCounter == 1) {
            for (PropertyNameAdapterWrapper wrapper : listItemsAdapterWrapper) {
                if (wrapper.isSelected()) {
                    filterListener.updateSeverityFilterName(wrapper.getName());
                }
            }
            filterListener.saveSelectedIds(getSelected());
        } else if (selectedCounter < (listItemsAdapterWrapper.size() - 1)) {
            filterListener.updateSeverityFilterName("Multiple Severities Selected");
            filterListener.saveSelectedIds(getSelected());
        } else {
            filterListener.updateSeverityFilterName("All Severities");
            filterListener.saveSelectedIds(getAllIds());
        }
    }

    // method for updating Severity List in dialog fragment
    private void checkCategoryModule() {
        // Each flag becomes true when a checked row carries one of the module ids compared below;
        // the result is passed to the listener to rebuild the severity list.
        boolean isContainsAll = false;
        // flags for the modules of the selected categories
        boolean isSelectedModuleNoise = false;
        boolean isSelectedModuleFatigue = false;
        boolean isSelectedModuleRadioactive = false;

        // The checks form an else-if chain, so each row sets at most one branch. The "All
        // Categories" header is matched by its name, not its id, and sets three flags at once.
        for (PropertyNameAdapterWrapper wrapper : listItemsAdapterWrapper) {
            if (wrapper.isSelected() && wrapper.getName().contains("All Categories")) { // checking All Categories filter
                isContainsAll = true;
                isSelectedModuleNoise = true;
                isSelectedModuleFatigue = true;
            } else if (wrapper.isSelected() && wrapper.getModuleId() == 23) {
                isSelectedModuleFatigue = true;
            } else if (wrapper.isSelected() && wrapper.getModuleId() == 9) {
                isSelectedModuleNoise = true;
            } else if (wrapper.isSelected() && wrapper.getModuleId() == 4) {
                isContainsAll = true;
            } else if (wrapper.isSelected() && wrapper.getModuleId() == 44) {
                isSelectedModuleRadioactive = true;
            }
        }

        // Called after every category tap, even when the flags have not changed.
        filterListener.updateSeverityList(isContainsAll, isSelectedModuleNoise, isSelectedModuleFatigue, isSelectedModuleRadioactive);
    }

    // interfaces for filter dialog fragment

    public interface AdapterData {
        long getId();

        String getDisplayedName();
    }

    /**
     * Callbacks through which the adapter pushes label text, severity-list flags and the chosen id
     * set.
     */
    public interface FilterDialog {
        void updateModuleFilterName(String name);

        void updateActionFilterName(String name);

        void updateCategoryFilterName(String name);

        void updateSeverityFilterName(String name);

        void updateSeverityList(boolean isContainsAll, boolean isSelectedModuleNoise, boolean isSelectedModuleFatigue, boolean isSelectedModuleRadioactive);

        /**
         * Receives null for a "No Modules" or "No Actions" choice, and otherwise a new set of
         * string keys.
         */
        void saveSelectedIds(Set<String> newSelectedIds);
    }

    /**
     * Row model: id, moduleId and name are fixed at construction, and only the checked flag
     * changes; header rows use the same negative value for id and moduleId.
     */
    private static class PropertyNameAdapterWrapper {
        private final long idValue;
        private final long moduleId;
        private final String name;
        private boolean isOptionSelected;

        /**
         * Leaves isOptionSelected at Java's default of false.
         */
        PropertyNameAdapterWrapper(long idValue, String name, long moduleId) {
            this.idValue = idValue;
            this.name = name;
            this.moduleId = moduleId;
        }

        // constructor with the initial selection state
        PropertyNameAdapterWrapper(long idValue, String name, long moduleId, boolean isOptionSelected) {
            this.idValue = idValue;
            this.name = name;
            this.moduleId = moduleId;
            this.isOptionSelected = isOptionSelected;
        }

        public long getId() {
            return idValue;
        }

        public String getName() {
            return name;
        }

        public long getModuleId() {
            return moduleId;
        }

        void setSelected(boolean isSelected) {
            isOptionSelected = isSelected;
        }

        boolean isSelected() {
            return isOptionSelected;
        }
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Left package-visible because the adapter attaches its click listener directly to this
         * box.
         */
        CheckBox checkbox;
        private final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.name);
            checkbox = itemView.findViewById(R.id.checkbox);
        }

        void bindData(PropertyNameAdapterWrapper data) {
            name.setText(data.getName());
            checkbox.setChecked(data.isSelected());
        }

        /**
         * Used to turn the box back off when the five-item cap rejects a tap; the row model was
         * never changed in that case.
         */
        void setCheckBox(boolean isChecked) {
            checkbox.setChecked(isChecked);
        }
    }

    /**
     * Log tag used by getAllIds and changeModuleFilterLabel.
     */
    private static final String TAG = "SmartSyncPropListAdapter";
}
