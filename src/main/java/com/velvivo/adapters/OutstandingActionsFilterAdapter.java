/*
 * Backs a checkbox filter list whose rows are built by updateData. When the first entry is one of
 * four known types, a synthetic "All ..." row with id -1 goes at position 0, followed by one row
 * per entry. Click handling in onBindViewHolder keeps the All row and the specific rows exclusive,
 * and tracks in selectedCounter how many specific rows are checked. The status given to
 * setDialogStatus switches clicks between single choice for updates and multi choice otherwise,
 * and changes how getSelectionName trims names. getSelected, getSelectionName and
 * checkCategoryModule read the resulting selection back.
 */
package com.velvivo.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvivo.R;
import com.velvivo.db.model.properties.PropertiesCategoryTable;
import com.velvivo.db.model.properties.SeverityTable;
import com.velvivo.ui.dialogs.ActionFilterDialog;
import com.velvivo.ui.property.fragments.SmartSyncPropFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OutstandingActionsFilterAdapter extends RecyclerView.Adapter<OutstandingActionsFilterAdapter.ActionsFilterViewHolder> {

  /**
   * Stays null until setDialogStatus is called. UPDATES makes clicks single choice and SEVERITIES
   * makes getSelectionName trim names; any other value, null included, gives multi-choice clicks.
   */
  private ActionFilterDialog.DialogStatus mDialogStatus = null;

  private List<FilterNameAdapterWrapper> listItemsAdapterWrapper = new ArrayList<>();

  /**
   * Number of specific rows checked. It is seeded from the restored set size in updateData and
   * then moved by clicks; when a multi-choice click brings it to 0, the All row is checked again.
   */
  private int selectedCounter;

  /**
   * Fresh load with nothing preselected: it appends the All row checked, labelled after the type
   * of the first entry, then every entry unchecked, without clearing rows already present.
   */
  private <T extends ActionAdapterData> void updateData(final List<T> mData) {
    if (mData != null) {
      assignFirstOption((mData.get(0)), true);
      for (final T t : mData) {
        listItemsAdapterWrapper.add(new FilterNameAdapterWrapper(t.getId(), t.getDisplayedName(), t.getModuleId()));
      }
    }
    notifyDataSetChanged();
  }

  /**
   * Restores a saved selection whose ids are strings, as produced by getSelected, so an entry with
   * id 7 is checked when the set holds "7". A null or empty set falls back to the fresh load with
   * All checked.
   */
  public <T extends ActionAdapterData> void updateData(final List<T> mData, final Set<String> selectedItems) {
    if (selectedItems != null && selectedItems.size() != 0) {
      selectedCounter = selectedItems.size();
      listItemsAdapterWrapper.clear();
      // The All row is added unchecked whatever the set holds, since a non-empty set is treated as
      // a specific selection.
      assignFirstOption((mData.get(0)), false);
      for (final T t : mData) {
        listItemsAdapterWrapper
            .add(new FilterNameAdapterWrapper(t.getId(), t.getDisplayedName(), t.getModuleId(), selectedItems.contains(String.valueOf(t.getId()))));
      }
      notifyDataSetChanged();
    } else {
      updateData(mData);
    }
  }

  /**
   * The label of the id -1 row follows the runtime type of the sample entry. For any other type no
   * row is added, and clicks then do nothing, because onClick requires id -1 at position 0.
   */
  private <T extends ActionAdapterData> void assignFirstOption(T actionAdapterData, boolean isSelected) {
    if (PropertiesCategoryTable.class.isInstance(actionAdapterData)) {
      listItemsAdapterWrapper.add(new FilterNameAdapterWrapper(-1L, "All Categories", -1L, isSelected));
    } else if (SeverityTable.class.isInstance(actionAdapterData)) {
      listItemsAdapterWrapper.add(new FilterNameAdapterWrapper(-1L, "All Severities", -1L, isSelected));
    } else if (ActionFilterDialog.SubCategoryFilterOption.class.isInstance(actionAdapterData)) {
      listItemsAdapterWrapper.add(new FilterNameAdapterWrapper(-1L, "All Subcategories", -1L, isSelected));
    } else if (ActionFilterDialog.UpdateFilterOption.class.isInstance(actionAdapterData)) {
      listItemsAdapterWrapper.add(new FilterNameAdapterWrapper(-1L, "View All", -1L, isSelected));
    }
  }

  /**
   * Row model: id, label and module id are fixed at construction, and only the selection flag
   * changes, through clicks.
   */
  public static class FilterNameAdapterWrapper {
    private final long nameId;
    private final String name;
    private final long moduleId;
    private boolean isOptionSelected;

    FilterNameAdapterWrapper(long id, String name, long moduleId) {
      this.nameId = id;
      this.name = name;
      this.moduleId = moduleId;
    }

    FilterNameAdapterWrapper(long id, String name, long moduleId, boolean isOptionSelected) {
      this.nameId = id;
      this.name = name;
      this.moduleId = moduleId;
      this.isOptionSelected = isOptionSelected;
    }

    public long getId() {
      return nameId;
    }

    public String getName() {
      return name;
    }

    public long getModuleId() {
      return moduleId;
    }

    void setSelected(boolean selected) {
      isOptionSelected = selected;
    }

    public boolean isSelected() {
      return isOptionSelected;
    }
  }

  @Override
  public ActionsFilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_outstanding_action_filter_list_item, parent, false);
    return new ActionsFilterViewHolder(view);
  }

  @Override
  public void onBindViewHolder(final ActionsFilterViewHolder holder, int position) {
    holder.bindData(listItemsAdapterWrapper.get(position));
    // Only a click listener drives the model, so the setChecked in bindData on a recycled view
    // cannot feed back into it; by the time onClick runs, the checkbox has already toggled itself.
    holder.checkbox.setOnCheckedChangeListener(null);
    holder.checkbox.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean isChecked = holder.checkbox.isChecked();
        if (listItemsAdapterWrapper.get(0).getId() == -1) {
          // Reads the current adapter position rather than the captured bind position, which can
          // be stale after the notify calls below.
          final FilterNameAdapterWrapper filterNameAdapterWrapper = listItemsAdapterWrapper.get(holder.getAdapterPosition());
          if (filterNameAdapterWrapper.getId() == -1) {
            // Unchecking All is refused: the flag stays true and row 0 is rebound so its checkbox
            // shows checked again.
            if (!isChecked) {
              filterNameAdapterWrapper.setSelected(true);
              notifyItemChanged(0);
              selectedCounter = 0;
            } else {
              // Checking All clears every specific row, so All and specific choices never stay
              // checked together.
              filterNameAdapterWrapper.setSelected(true);
              for (FilterNameAdapterWrapper filter : listItemsAdapterWrapper) {
                if (filter.getId() != -1 && filter.isSelected()) {
                  filter.setSelected(false);
                }
              }
              selectedCounter = 0;
              notifyDataSetChanged();
            }
          } else {
            // Single choice: the clicked row is selected even if the click unchecked it, and every
            // other row, All included, is cleared.
            if (mDialogStatus == ActionFilterDialog.DialogStatus.UPDATES) {
              filterNameAdapterWrapper.setSelected(true);
              long idSelected = filterNameAdapterWrapper.getId();
              selectedCounter++;
              for (FilterNameAdapterWrapper filter : listItemsAdapterWrapper) {
                if (filter.getId() != idSelected && filter.isSelected()) {
                  filter.setSelected(false);
                }
              }
              notifyDataSetChanged();
            } else {
              // Multi choice: any specific click unchecks All, then the counter follows the
              // toggle. For example, checking two rows gives 2, and unchecking both gives 0, which
              // checks All again so the filter never ends empty.
              if (listItemsAdapterWrapper.get(0).isSelected()) {
                listItemsAdapterWrapper.get(0).setSelected(false);
                notifyItemChanged(0);
              }
              filterNameAdapterWrapper.setSelected(isChecked);
              if (isChecked) {
                selectedCounter++;
              } else {
                selectedCounter--;
              }
              if (selectedCounter == 0) {
                listItemsAdapterWrapper.get(0).setSelected(true);
                notifyItemChanged(0);
              }
            }
          }
        }
      }
    });
  }

  /**
   * Reduces the checked rows to which of the three module kinds are covered, with a checked All
   * Categories row counting as all three. Rows of other modules are ignored, and null is returned
   * when none is covered; for example, one risk row and one business row give
   * RISK_AND_BUSINESS_SELECTED.
   */
  public SmartSyncPropFragment.CategoryModulesSelected checkCategoryModule() {
    boolean isRiskAssessmentModuleSelected = false;
    boolean isEnvironmentalRiskAssessmentModuleSelected = false;
    boolean isBusinessImpactModuleSelected = false;
    // module ids: 4 = risk assessment, 9 = environmental risk assessment, 23 = business impact analysis
    for (FilterNameAdapterWrapper filter : listItemsAdapterWrapper) {
      if (filter.isSelected() && filter.getModuleId() == PropertiesCategoryTable.RISK_MODULE_ACTION_ID) {
        isRiskAssessmentModuleSelected = true;
      } else if (filter.isSelected() && filter.getModuleId() == PropertiesCategoryTable.ENVIRONMENTAL_MODULE_ACTION_ID) {
        isEnvironmentalRiskAssessmentModuleSelected = true;
      } else if (filter.isSelected() && filter.getModuleId() == PropertiesCategoryTable.BUSINESS_MODULE_ACTION_ID) {
        isBusinessImpactModuleSelected = true;
      } else if (filter.isSelected() && filter.getName().contains("All Categories")) {
        isRiskAssessmentModuleSelected = true;
        isEnvironmentalRiskAssessmentModuleSelected = true;
        isBusinessImpactModuleSelected = true;
      }
    }
    if (isRiskAssessmentModuleSelected && isEnvironmentalRiskAssessmentModuleSelected && isBusinessImpactModuleSelected)
      return SmartSyncPropFragment.CategoryModulesSelected.ALL_SELECTED;
    else if (isRiskAssessmentModuleSelected && isEnvironmentalRiskAssessmentModuleSelected)
      return SmartSyncPropFragment.CategoryModulesSelected.RISK_AND_ENVIRONMENTAL_SELECTED;
    else if (isRiskAssessmentModuleSelected && isBusinessImpactModuleSelected)
      return SmartSyncPropFragment.CategoryModulesSelected.RISK_AND_BUSINESS_SELECTED;
    else if (isEnvironmentalRiskAssessmentModuleSelected && isBusinessImpactModuleSelected)
      return SmartSyncPropFragment.CategoryModulesSelected.ENVIRONMENTAL_AND_BUSINESS_SELECTED;
    else if (isRiskAssessmentModuleSelected)
      return SmartSyncPropFragment.CategoryModulesSelected.RISK_SELECTED;
    else if (isEnvironmentalRiskAssessmentModuleSelected)
      return SmartSyncPropFragment.CategoryModulesSelected.ENVIRONMENTAL_SELECTED;
    else if (isBusinessImpactModuleSelected)
      return SmartSyncPropFragment.CategoryModulesSelected.BUSINESS_SELECTED;

    return null;
  }

  /**
   * Holds the row label and checkbox; checkbox is package visible so onBindViewHolder can attach
   * the click listener.
   */
  static class ActionsFilterViewHolder extends RecyclerView.ViewHolder {
    private final TextView name;
    CheckBox checkbox;

    ActionsFilterViewHolder(View itemView) {
      super(itemView);
      name = itemView.findViewById(R.id.action_filter_name);
      checkbox = itemView.findViewById(R.id.action_filter_checkbox);

    }

    void bindData(FilterNameAdapterWrapper data) {
      name.setText(data.getName());
      checkbox.setChecked(data.isSelected());
    }
  }

  @Override
  public int getItemCount() {
    return listItemsAdapterWrapper.size();
  }

  /**
   * Ids of checked rows as strings, the format the public updateData takes back; "-1" is included
   * when All is checked.
   */
  public Set<String> getSelected() {
    final Set<String> mSelectedItems = new HashSet<>();
    for (FilterNameAdapterWrapper value : listItemsAdapterWrapper) {
      if (value.isSelected()) {
        mSelectedItems.add(String.valueOf(value.getId()));
      }
    }
    return mSelectedItems;
  }

  /**
   * Returns the label of the first checked row in list order, or null if none. For severities only
   * the text after the first "/" is kept, so "A/B" gives "B"; with no "/" indexOf gives -1 and the
   * whole name is returned.
   */
  public String getSelectionName() {
    for (FilterNameAdapterWrapper value : listItemsAdapterWrapper) {
      if (value.isSelected()) {
        if (mDialogStatus == ActionFilterDialog.DialogStatus.SEVERITIES) {
          String name = value.getName();
          return name.substring(name.indexOf("/") + 1);
        } else {
          return value.getName();
        }
      }
    }
    return null;
  }

  public void setDialogStatus(ActionFilterDialog.DialogStatus dialogStatus) {
    mDialogStatus = dialogStatus;
  }

  public interface IFilterCheckedStateChanged {
    void filterCheckedStateChanged(boolean atLeastOneSelection);
  }

  /**
   * Contract for entries given to updateData: the id becomes the row id and selection key, the
   * display name the label, and the module id is what checkCategoryModule compares.
   */
  public interface ActionAdapterData {
    long getId();

    String getDisplayedName();

    long getModuleId();
  }
}
