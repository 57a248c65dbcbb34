/*
 * Lets the user pick modules, actions, categories or severities from a list, loads the options
 * with cursor loaders and reports the chosen ids to the parent fragment. newInstance stores which
 * kind of list to show in the arguments. onCreate reads it, builds the adapter and starts the one
 * loader for that kind, whose query is narrowed by per-user ids in default shared preferences and
 * by access flags. onLoadFinished turns rows into items, works out the preselected ids and hands
 * both to the adapter. Confirming or cancelling passes the adapter's selection to the parent,
 * while category changes reported by the adapter reload severities and save their ids directly.
 */
package com.velvivo.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivo.R;
import com.velvivo.adapters.SmartSyncPropListAdapter;
import com.velvivo.db.model.properties.PropertiesCategoryTable;
import com.velvivo.db.model.properties.SeverityTable;
import com.velvivo.io.model.plist.users.ACLPList;
import com.velvivo.ui.property.fragments.SmartSyncPropFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Must be attached as a child of a fragment that implements DialogResultSet, because onCreate
 * casts the parent to that type. The adapter reports back through the FilterDialog methods, which
 * forward labels and selections to that parent.
 */
public class SelectionDialog extends ExtendedDialogFragment
                             implements LoaderManager.LoaderCallbacks<Cursor>,
                                        SmartSyncPropListAdapter.FilterDialog {

    public static final String TAG = "SelectionDialogFragment";
    /**
     * Arguments key under which newInstance stores the DialogDataModel and onCreate reads it back.
     */
    public static final String DIALOG_DATA_MODEL_TAG = "DIALOG_DATA_MODEL_TAG";
    /**
     * Loader ids that onCreateLoader and onLoadFinished switch on. A dialog instance starts only
     * the loader that matches its data model, plus the severity loader when updateSeverityList
     * restarts it.
     */
    public static final int LOADER_PROPERTIES_CATEGORY_TABLE_ID = 1;
    public static final int LOADER_PROPERTIES_SEVERITY_TABLE_ID = 2;
    public static final int LOADER_MODULES = 3;
    public static final int LOADER_ACTIONS = 4;

    /**
     * Read from preferences with a default of true when modules or actions are loaded. When true,
     * the preselection is replaced by the single entry "-2".
     */
    private boolean noActionsSelected;
    private boolean noModulesSelected;
    /**
     * Set from the arguments in onCreate. saveSelected and saveSelectedIds switch on it, so it
     * must be non-null by the time the dialog is confirmed or cancelled; a switch on a null enum
     * value throws NullPointerException.
     */
    public DialogDataModel dialogDataModel = null;

    /**
     * Rows for the list being shown. onCreate creates only the list that matches the data model,
     * and getSeveritiesListAndSaveIds also replaces listSeverities.
     */
    private List<PropertiesCategoryTable> categoryTableList;
    private List<SeverityTable> listSeverities;
    private List<SeverityTable> modulesList;
    private List<SeverityTable> actionsList;
    /**
     * Stored selections read back from preferences under keys that end with the user's raw id.
     * selectedActions also narrows the category and severity queries, and selectedModules narrows
     * the action query.
     */
    private Set<String> selectedActions;
    private Set<String> selectedModules;
    private Set<String> selectedSeverities;
    private Set<String> selectedCategories;
    private SharedPreferences preferences;
    /**
     * Created in onCreate before any loader starts, so onLoadFinished has an adapter to fill.
     */
    private SmartSyncPropListAdapter adapter;

    /**
     * Picks the loader that onCreate starts and the listener method that receives the final
     * selection.
     */
    public enum DialogDataModel {
        MODULES,
        ACTIONS,
        CATEGORIES,
        SEVERITIES
    }

    /**
     * Which category modules are currently chosen. checkCategoriesSelected sets them from
     * SmartSyncPropFragment.categoriesSelected, or updateSeverityList sets them directly. Each is
     * combined with its access flag when the severity query is built.
     */
    private boolean mShowIncident;
    private boolean mShowBusiness;
    private boolean mShowRisk;
    private boolean mShowEnvironmental;
    /**
     * True when ACLPList reports 1 for that module. A false flag drops the module's ids from the
     * category and severity queries and its entries from the action list.
     */
    private boolean mViewDownloadEnvironmentalActionsACL;
    private boolean mViewDownloadHealthActionsACL;
    private boolean mViewDownloadBusinessActionsACL;
    /**
     * Set to false in newInstance and not set anywhere else. As a result, incident ids stay out of
     * the category and severity queries, and removeACLModuleOption is always asked to drop module
     * 44 entries from the action list.
     */
    private boolean mViewDownloadIncidentActionsACL;

    /**
     * The parent fragment, cast in onCreate. It receives both the user's final selection and the
     * severity ids saved after a category change.
     */
    DialogResultSet listener;
    /**
     * Static, so every instance shares it and it outlives a dismissed dialog. It holds the last
     * category combination that severities were reloaded for, which lets updateSeverityList skip a
     * reload when the combination is unchanged. It starts at ALL, so choosing all four categories
     * reloads nothing until some other combination has been chosen.
     */
    private static SeverityStatus severityStatus = SeverityStatus.ALL;
    /**
     * Set by getSeveritiesListAndSaveIds just before the reload. onLoadFinished puts it back to
     * NONE once it has saved the ids, so each restart saves at most once.
     */
    private SeverityLoader loadingSeveritiesInCategories = SeverityLoader.NONE;

    /**
     * The data model goes in the arguments bundle. The ACL flags are set on the new instance's
     * fields, and read again in onCreate when the system recreates the dialog.
     */
    public static SelectionDialog newInstance(final DialogDataModel dialogDataModel, Context context) {
        SelectionDialog dialog = new SelectionDialog();
        Bundle bundle = new Bundle();
        bundle.putSerializable(DIALOG_DATA_MODEL_TAG, dialogDataModel);
        ACLPList.setupSharedPreferences(context);
        dialog.mViewDownloadEnvironmentalActionsACL = ACLPList.getViewDownloadEnvironmentalActions() == 1;
        dialog.mViewDownloadHealthActionsACL = ACLPList.getViewDownloadHealthActions() == 1;
        dialog.mViewDownloadBusinessActionsACL = ACLPList.getViewDownloadBusinessActions() == 1;
        dialog.mViewDownloadIncidentActionsACL = false;
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preference reads in onCreateLoader and onLoadFinished all use this default
        // preference file.
        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        ACLPList.setupSharedPreferences(getContext());
        // The incident flag is not reread here, so after recreation it keeps the field default of
        // false, the same value newInstance gives it.
        mViewDownloadEnvironmentalActionsACL = ACLPList.getViewDownloadEnvironmentalActions() == 1;
        mViewDownloadHealthActionsACL = ACLPList.getViewDownloadHealthActions() == 1;
        mViewDownloadBusinessActionsACL = ACLPList.getViewDownloadBusinessActions() == 1;
        // Without arguments the model stays null. No loader starts, and the list stays empty.
        if (getArguments() != null) {
            dialogDataModel = (DialogDataModel) getArguments().getSerializable(DIALOG_DATA_MODEL_TAG);
        }

        // Throws ClassCastException if the parent fragment does not implement DialogResultSet.
        // When the dialog has no parent fragment, the listener is null.
        listener = (DialogResultSet) getParentFragment();
        adapter = new SmartSyncPropListAdapter(getContext());
        // The adapter calls back into this dialog for label changes, saved ids and category
        // updates.
        adapter.setFilterListener(this);
        // Seeds the four category flags from the shared state. The severity loader calls this
        // method again, so its query reflects the latest value.
        checkCategoriesSelected();

        if ((dialogDataModel != null) && (dialogDataModel == DialogDataModel.MODULES)) {
            // Each list is created before initLoader because onLoadFinished calls clear on it
            // before filling it. initLoader reuses an existing loader with the same id after
            // recreation instead of starting a new one.
            modulesList = new ArrayList<>();
            getLoaderManager().initLoader(LOADER_MODULES, null, this);
        } else if ((dialogDataModel != null) && (dialogDataModel == DialogDataModel.ACTIONS)) {
            actionsList = new ArrayList<>();
            getLoaderManager().initLoader(LOADER_ACTIONS, null, this);
        } else if ((dialogDataModel != null) && (dialogDataModel == DialogDataModel.CATEGORIES)) {
            categoryTableList = new ArrayList<>();
            getLoaderManager().initLoader(LOADER_PROPERTIES_CATEGORY_TABLE_ID, null, this);
        } else if ((dialogDataModel != null) && (dialogDataModel == DialogDataModel.SEVERITIES)) {
            listSeverities = new ArrayList<>();
            getLoaderManager().initLoader(LOADER_PROPERTIES_SEVERITY_TABLE_ID, null, this);
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The bare RecyclerView is the dialog's whole content. It shares the adapter that the
        // loaders fill, so rows that arrive after the dialog is built still show up.
        RecyclerView mRecyclerView = new RecyclerView(getContext());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(adapter);
        builder.setView(mRecyclerView);
        // Only a positive button is set. A back press or outside touch cancels the dialog, and
        // onCancel saves too, so those exits also commit the selection.
        builder.setTitle(R.string.selection_dialog_title)
               .setPositiveButton(R.string.dialog_positive_btn, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                       // dismiss does not run onCancel, so this path saves once.
                       saveSelected();
                       dismiss();
                   }
               });
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        saveSelected();
    }

    /**
     * Turns the adapter's raw selection into the ids to report, then hands them to
     * saveSelectedIds. For modules and actions the result can be null, which stands for "none
     * chosen".
     */
    private void saveSelected() {
        Set<String> set = null;
        switch (dialogDataModel) {
            case MODULES:
            case ACTIONS:
                set = getModuleOrActionIds();
                break;
            case CATEGORIES:
            case SEVERITIES:
                set = getCategoriesOrSeveritiesIds();
                break;
        }
        saveSelectedIds(set);
    }

    // -1 All Modules
    // -2 No Modules
    private Set<String> getModuleOrActionIds() {
        // "-1" is tested first, so it wins over "-2". Example: {"-1","5"} returns every id the
        // adapter holds, {"-2","5"} returns null, and {"5","8"} returns what getSelected returns.
        if (adapter.getSelected().contains("-1")) {
            return adapter.getAllIds();
        } else if (adapter.getSelected().contains("-2")) {
            return null;
        } else {
            return adapter.getSelected();
        }
    }

    // -1 All Categories or Severities
    private Set<String> getCategoriesOrSeveritiesIds() {
        // Only "-1" is special here. Any other selection, including an empty one, is reported
        // unchanged, so categories and severities have no null "none" result.
        if (adapter.getSelected().contains("-1")) {
            return adapter.getAllIds();
        } else {
            return adapter.getSelected();
        }
    }

    @Override
    public void saveSelectedIds(Set<String> set) {
        switch (dialogDataModel) {
            case MODULES:
                listener.saveSelectedModuleIds(set);
                break;
            case ACTIONS:
                listener.saveSelectedActionIds(set);
                break;
            case CATEGORIES:
                listener.saveSelectedCategoryIds(set);
                break;
            case SEVERITIES:
                listener.saveSelectedSeveritiesIds(set);
                break;
            default:
                Log.e(TAG, "Unknown selection dialog type being clicked.");
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, Bundle args) {
        // Used only by the module and action loaders. The category and severity loaders pass a
        // null projection and so get every column.
        String[] projection = new String[]{"id",
                                           "actionModuleId",
                                           "moduleName"};

        String selection = null;
        Loader<Cursor> loader = null;
        Context context = getActivity();
        String whereArgs = null;
        // -1 when no user id is stored, which gives keys such as "selected_action-1".
        long userId = preferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);

        switch (id) {
            case LOADER_PROPERTIES_CATEGORY_TABLE_ID:
                // A category row must match both moduleId lists. Example: with health and business
                // access only and stored actions {"4","7"}, the selection is "moduleId IN (4, 23)
                // AND moduleId IN (4, 7)". The health flag fills the first parameter of
                // defineModuleStringList.
                selection = "moduleId IN " +
                        defineModuleStringList(mViewDownloadHealthActionsACL,
                                mViewDownloadEnvironmentalActionsACL,
                                mViewDownloadBusinessActionsACL,
                                mViewDownloadIncidentActionsACL);

                selectedActions = preferences.getStringSet("selected_action" + userId, null);
                // A null stored set becomes "()", an empty list.
                whereArgs = getCommaSeparatedList(selectedActions);

                selection = selection + " AND moduleId IN " + whereArgs;
                loader = new CursorLoader(getActivity(), PropertiesCategoryTable.CONTENT_URI, null, selection, null, null);
                break;
            case LOADER_PROPERTIES_SEVERITY_TABLE_ID:
                // Rereads the shared category state, so after updateSeverityList has set it, the
                // reload queries the new combination.
                checkCategoriesSelected();
                selection = "moduleId IN " + "(";
                // A module is added only when it is both chosen and allowed. Example: risk and
                // environmental chosen, with health and environmental access, gives "moduleId IN
                // (1, 3)". With nothing qualifying, "(" gains no entries and closes to "moduleId
                // IN ()".
                if (mShowRisk && mViewDownloadHealthActionsACL){
                    selection += String.valueOf(1L) + ", ";
                }
                if (mShowEnvironmental && mViewDownloadEnvironmentalActionsACL){
                    selection += String.valueOf(3L) + ", ";
                }
                if (mShowBusiness && mViewDownloadBusinessActionsACL){
                    selection += String.valueOf(22L) + ", ";
                }
                if (mShowIncident && mViewDownloadIncidentActionsACL){
                    selection += String.valueOf(2L) + ", ";
                }
                // TODO: Need to account for situation where no modules that can display results.

                // Remove extra ", " if present
                if (selection.endsWith(", ")) {
                    selection = selection.substring(0, selection.length()-2);
                }

                // Add closing parentheses
                selection += ")";

                selectedActions = preferences.getStringSet("selected_action" + userId, null);
                whereArgs = getCommaSeparatedList(selectedActions);

                // Severity rows are also limited by actionModuleId against the stored action ids,
                // whereas the category query applies both lists to moduleId.
                selection = selection + " AND actionModuleId IN " + whereArgs;
                loader = new CursorLoader(context, SeverityTable.CONTENT_URI, null, selection, null, null);
                break;
            case LOADER_MODULES:
                // Reads every severity row with three columns; onLoadFinished reduces them to one
                // entry per module.
                loader = new CursorLoader(context, SeverityTable.CONTENT_URI, projection, null, null, null);
                break;
            case LOADER_ACTIONS:
                // The action query depends on the stored module selection. Stored {"3","22"} gives
                // "actionModuleId IN (3, 22)" in set iteration order, and nothing stored gives
                // "actionModuleId IN ()".
                selectedModules = preferences.getStringSet("selected_module" + userId, null);
                whereArgs = getCommaSeparatedList(selectedModules);
                selection = new StringBuilder().append("actionModuleId")
                        .append(" IN ")
                        .append(whereArgs)
                        .toString();
                loader = new CursorLoader(context, SeverityTable.CONTENT_URI, projection, selection, null, null);
                break;
        }
        // Any id outside the four cases returns null.
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor shows a short toast and leaves the lists and the adapter untouched.
        if (cursor == null) {
            Toast.makeText(getActivity(), "Cursor can not be null", Toast.LENGTH_SHORT).show();
            return;
        }

        // Positions the cursor on the first row for the loops below. On an empty cursor,
        // isAfterLast is true at once, so the list stays empty.
        cursor.moveToFirst();
        final long userId = preferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);

        switch (loader.getId()) {
            case LOADER_PROPERTIES_CATEGORY_TABLE_ID:
                // Each list is emptied first, so another delivery to the same instance replaces
                // its rows.
                categoryTableList.clear();
                while (!cursor.isAfterLast()) {
                    categoryTableList.add(new PropertiesCategoryTable(cursor));
                    cursor.moveToNext();
                }
                // A size match counts as everything selected. Example: with 5 loaded categories
                // and 5 stored ids, the adapter gets an empty set. When nothing is stored, null is
                // passed to the adapter.
                selectedCategories = preferences.getStringSet("selected_category" + userId, null);
                if (selectedCategories != null) {
                    // Every category selected, or the label already reads All Categories:
                    // clear the stored selection
                    if (categoryTableList != null && categoryTableList.size() == selectedCategories.size()) {
                        selectedCategories = new HashSet<>();
                    } else if (SmartSyncPropFragment.categoryFilterLabel.contains("All Categories")) {
                        selectedCategories = new HashSet<>();
                    }
                }
                // The adapter receives the rows, the preselection and the kind of list in one
                // call.
                adapter.updateData(categoryTableList, selectedCategories, dialogDataModel);
                break;
            case LOADER_PROPERTIES_SEVERITY_TABLE_ID:
                listSeverities.clear();
                while (!cursor.isAfterLast()) {
                    listSeverities.add(new SeverityTable(cursor));
                    cursor.moveToNext();
                }
                // A pending combination means this delivery was started by updateSeverityList. The
                // matching ids go to the listener, and the list on screen is not updated.
                if (loadingSeveritiesInCategories == SeverityLoader.RISK) {
                    // Keeps the ids of severities whose module equals the risk module action id.
                    // Example: rows 10 and 11 in that module and row 12 in another give
                    // {"10","11"}.
                    Set<String> set = new HashSet<>();
                    for (SeverityTable item : listSeverities) {
                        if (item.getModuleId() == PropertiesCategoryTable.RISK_MODULE_ACTION_ID) {
                            set.add(String.valueOf(item.getId()));
                        }
                    }
                    listener.saveSelectedSeveritiesIds(set);
                    // Resetting to NONE sends a later delivery of this loader, such as one after a
                    // content change, to the display branch instead of saving again.
                    loadingSeveritiesInCategories = SeverityLoader.NONE;

                } else if (loadingSeveritiesInCategories == SeverityLoader.ENVIRONMENTAL) {
                    // Same pattern for the environmental module alone; the next two branches do
                    // the same for business and incident.
                    Set<String> set = new HashSet<>();
                    for (SeverityTable item : listSeverities) {
                        if (item.getModuleId() == PropertiesCategoryTable.ENVIRONMENTAL_MODULE_ACTION_ID) {
                            set.add(String.valueOf(item.getId()));
                        }
                    }
                    listener.saveSelectedSeveritiesIds(set);
                    loadingSeveritiesInCategories = SeverityLoader.NONE;

                } else if (loadingSeveritiesInCategories == SeverityLoader.BUSINESS) {
                    Set<String> set = new HashSet<>();
                    for (SeverityTable item : listSeverities) {
                        if (item.getModuleId() == PropertiesCategoryTable.BUSINESS_MODULE_ACTION_ID) {
                            set.add(String.valueOf(item.getId()));
                        }
                    }
                    listener.saveSelectedSeveritiesIds(set);
                    loadingSeveritiesInCategories = SeverityLoader.NONE;

                } else if (loadingSeveritiesInCategories == SeverityLoader.INCIDENT) {
                    Set<String> set = new HashSet<>();
                    for (SeverityTable item : listSeverities) {
                        if (item.getModuleId() == PropertiesCategoryTable.INCIDENT_MODULE_ACTION_ID) {
                            set.add(String.valueOf(item.getId()));
                        }
                    }
                    listener.saveSelectedSeveritiesIds(set);
                    loadingSeveritiesInCategories = SeverityLoader.NONE;

                } else if (loadingSeveritiesInCategories == SeverityLoader.RISK_AND_ENVIRONMENTAL) {
                    // Two-module combinations keep rows that match either module, for example rows
                    // in the risk or the environmental module here.
                    Set<String> set = new HashSet<>();
                    for (SeverityTable item : listSeverities) {
                        if (item.getModuleId() == PropertiesCategoryTable.RISK_MODULE_ACTION_ID
                            || item.getModuleId() == PropertiesCategoryTable.ENVIRONMENTAL_MODULE_ACTION_ID) {
                            set.add(String.valueOf(item.getId()));
                        }
                    }
                    listener.saveSelectedSeveritiesIds(set);
                    loadingSeveritiesInCategories = SeverityLoader.NONE;

                } else if (loadingSeveritiesInCategories == SeverityLoader.RISK_AND_BUSINESS) {
                    Set<String> set = new HashSet<>();
                    for (SeverityTable item : listSeverities) {
                        if (item.getModuleId() == PropertiesCategoryTable.RISK_MODULE_ACTION_ID
                            || item.getModuleId() == PropertiesCategoryTable.BUSINESS_MODULE_ACTION_ID) {
                            set.add(String.valueOf(item.getId()));
                        }
                    }
                    listener.saveSelectedSeveritiesIds(set);
                    loadingSeveritiesInCategories = SeverityLoader.NONE;

                } else if (loadingSeveritiesInCategories == SeverityLoader.RISK_AND_INCIDENT) {
                    Set<String> set = new HashSet<>();
                    for (SeverityTable item : listSeverities) {
                        if (item.getModuleId() == PropertiesCategoryTable.RISK_MODULE_ACTION_ID
                            || item.getModuleId() == PropertiesCategoryTable.INCIDENT_MODULE_ACTION_ID) {
                            set.add(String.valueOf(item.getId()));
                        }
                    }
                    listener.saveSelectedSeveritiesIds(set);
                    loadingSeveritiesInCategories = SeverityLoader.NONE;

                } else if (loadingSeveritiesInCategories == SeverityLoader.BUSINESS_AND_ENVIRONMENTAL) {
                    Set<String> set = new HashSet<>();
                    for (SeverityTable item : listSeverities) {
                        if (item.getModuleId() == PropertiesCategoryTable.BUSINESS_MODULE_ACTION_ID
                            || item.getModuleId() == PropertiesCategoryTable.ENVIRONMENTAL_MODULE_ACTION_ID) {
                            set.add(String.valueOf(item.getId()));
                        }
                    }
                    listener.saveSelectedSeveritiesIds(set);
                    loadingSeveritiesInCategories = SeverityLoader.NONE;

                }  else if (loadingSeveritiesInCategories == SeverityLoader.ENVIRONMENTAL_AND_INCIDENT) {
                    Set<String> set = new HashSet<>();
                    for (SeverityTable item : listSeverities) {
                        if (item.getModuleId() == PropertiesCategoryTable.ENVIRONMENTAL_MODULE_ACTION_ID
                            || item.getModuleId() == PropertiesCategoryTable.INCIDENT_MODULE_ACTION_ID) {
                            set.add(String.valueOf(item.getId()));
                        }
                    }
                    listener.saveSelectedSeveritiesIds(set);
                    loadingSeveritiesInCategories = SeverityLoader.NONE;

                } else if (loadingSeveritiesInCategories == SeverityLoader.BUSINESS_AND_INCIDENT) {
                    Set<String> set = new HashSet<>();
                    for (SeverityTable item : listSeverities) {
                        if (item.getModuleId() == PropertiesCategoryTable.BUSINESS_MODULE_ACTION_ID
                            || item.getModuleId() == PropertiesCategoryTable.INCIDENT_MODULE_ACTION_ID) {
                            set.add(String.valueOf(item.getId()));
                        }
                    }
                    listener.saveSelectedSeveritiesIds(set);
                    loadingSeveritiesInCategories = SeverityLoader.NONE;

                } else if (loadingSeveritiesInCategories == SeverityLoader.RISK_AND_ENVIRONMENTAL_AND_BUSINESS) {
                    // Three-module combinations keep rows that match any of the three modules.
                    Set<String> set = new HashSet<>();
                    for (SeverityTable item : listSeverities) {
                        if (item.getModuleId() == PropertiesCategoryTable.RISK_MODULE_ACTION_ID
                            || item.getModuleId() == PropertiesCategoryTable.ENVIRONMENTAL_MODULE_ACTION_ID
                            || item.getModuleId() == PropertiesCategoryTable.BUSINESS_MODULE_ACTION_ID) {
                            set.add(String.valueOf(item.getId()));
                        }
                    }
                    listener.saveSelectedSeveritiesIds(set);
                    loadingSeveritiesInCategories = SeverityLoader.NONE;

                } else if (loadingSeveritiesInCategories == SeverityLoader.RISK_AND_ENVIRONMENTAL_AND_INCIDENT) {
                    Set<String> set = new HashSet<>();
                    for (SeverityTable item : listSeverities) {
                        if (item.getModuleId() == PropertiesCategoryTable.RISK_MODULE_ACTION_ID
                            || item.getModuleId() == PropertiesCategoryTable.ENVIRONMENTAL_MODULE_ACTION_ID
                            || item.getModuleId() == PropertiesCategoryTable.INCIDENT_MODULE_ACTION_ID) {
                            set.add(String.valueOf(item.getId()));
                        }
                    }
                    listener.saveSelectedSeveritiesIds(set);
                    loadingSeveritiesInCategories = SeverityLoader.NONE;

                } else if (loadingSeveritiesInCategories == SeverityLoader.RISK_AND_BUSINESS_AND_INCIDENT) {
                    Set<String> set = new HashSet<>();
                    for (SeverityTable item : listSeverities) {
                        if (item.getModuleId() == PropertiesCategoryTable.RISK_MODULE_ACTION_ID
                            || item.getModuleId() == PropertiesCategoryTable.BUSINESS_MODULE_ACTION_ID
                            || item.getModuleId() == PropertiesCategoryTable.INCIDENT_MODULE_ACTION_ID) {
                            set.add(String.valueOf(item.getId()));
                        }
                    }
                    listener.saveSelectedSeveritiesIds(set);
                    loadingSeveritiesInCategories = SeverityLoader.NONE;

                } else if (loadingSeveritiesInCategories == SeverityLoader.BUSINESS_AND_ENVIRONMENTAL_AND_INCIDENT) {
                    Set<String> set = new HashSet<>();
                    for (SeverityTable item : listSeverities) {
                        if (item.getModuleId() == PropertiesCategoryTable.BUSINESS_MODULE_ACTION_ID
                            || item.getModuleId() == PropertiesCategoryTable.ENVIRONMENTAL_MODULE_ACTION_ID
                            || item.getModuleId() == PropertiesCategoryTable.INCIDENT_MODULE_ACTION_ID) {
                            set.add(String.valueOf(item.getId()));
                        }
                    }
                    listener.saveSelectedSeveritiesIds(set);
                    loadingSeveritiesInCategories = SeverityLoader.NONE;

                } else if (loadingSeveritiesInCategories == SeverityLoader.ALL) {
                    // ALL keeps every loaded row. The severity query has already limited these
                    // rows to modules that are both chosen and allowed.
                    Set<String> set = new HashSet<>();
                    for (SeverityTable item : listSeverities) {
                        set.add(String.valueOf(item.getId()));
                    }
                    listener.saveSelectedSeveritiesIds(set);
                    loadingSeveritiesInCategories = SeverityLoader.NONE;

                } else {
                    // With nothing pending, the rows are shown, and the stored severity selection
                    // is preselected under the same size and label rules as categories.
                    selectedSeverities = preferences.getStringSet("selected_severity" + userId, null);
                    if (selectedSeverities != null) {
                        // Every severity selected, or the label already reads All Severities:
                        // clear the stored selection
                        if (listSeverities != null && listSeverities.size() == selectedSeverities.size()) {
                            selectedSeverities = new HashSet<>();
                        } else if (SmartSyncPropFragment.severityFilterLabel.contains("All Severities")) {
                            selectedSeverities = new HashSet<>();
                        }
                    }
                    adapter.updateData(listSeverities, selectedSeverities, dialogDataModel);
                }
                break;
            case LOADER_MODULES:
                // One entry per module, module 7 excluded
                modulesList.clear();
                List<Long> moduleIds = new ArrayList<>();
                while (!cursor.isAfterLast()) {
                    SeverityTable severityTable = new SeverityTable(cursor);
                    if (!(moduleIds.contains(severityTable.getModuleId()))
                            && severityTable.getModuleId() != 7L) {
                        moduleIds.add(severityTable.getModuleId());
                        // A second SeverityTable is built from the same row for the list; the one
                        // above only serves the checks.
                        this.modulesList.add(new SeverityTable(cursor));
                    }
                    cursor.moveToNext();
                }

                selectedModules = preferences.getStringSet("selected_module" + userId, null);
                // When the flag was never written, the default of true applies, so opening the
                // dialog for the first time preselects "-2".
                noModulesSelected = preferences.getBoolean("no_modules_selected" + userId, true);

                if (selectedModules != null) {
                    // Every module selected: clear the stored selection
                    if (modulesList != null && modulesList.size() == selectedModules.size()) {
                        selectedModules = new HashSet<>();

                    // The label already reads All Modules
                    } else if (SmartSyncPropFragment.moduleFilterLabel.contains("All Modules")) {
                        selectedModules = new HashSet<>();
                    }
                }
                // If no modules where previously selected, by default everything will be selected when
                // user opens the dialog, so we clear and add id -2 so no modules will be selected
                // by default
                if (noModulesSelected) {
                    // This override comes last, so it replaces any stored selection, including one
                    // that was just emptied.
                    selectedModules = new HashSet<>();
                    selectedModules.add("-2");
                }
                adapter.updateData(modulesList, selectedModules, dialogDataModel);
                break;
            case LOADER_ACTIONS:
                // One entry per action module
                actionsList.clear();
                // No module id is excluded while deduplicating, unlike the module list. Modules
                // without access are removed afterwards.
                List<Long> actionModuleIds = new ArrayList<>();
                while (!cursor.isAfterLast()) {
                    SeverityTable severityTable = new SeverityTable(cursor);
                    if (!(actionModuleIds.contains(severityTable.getModuleId()))) {
                        actionModuleIds.add(severityTable.getModuleId());
                        this.actionsList.add(new SeverityTable(cursor));
                    }
                    cursor.moveToNext();
                }

                selectedActions = preferences.getStringSet("selected_action" + userId, null);
                noActionsSelected = preferences.getBoolean("no_actions_selected" + userId, true);

                if (selectedActions != null) {
                    // Every action selected: clear the stored selection
                    if (actionsList != null && actionsList.size() == selectedActions.size()) {
                        selectedActions = new HashSet<>();
                    // The label already reads All Actions
                    } else if (SmartSyncPropFragment.actionFilterLabel.contains("All Actions")) {
                        selectedActions = new HashSet<>();
                    }
                }
                // If no actions where previously selected,  by default everything will be checked when
                // user opens the dialog, and that's wrong we should be able to keep nothing selected
                // until the user define a selection.
                if (noActionsSelected) {
                    selectedActions = new HashSet<>();
                    selectedActions.add("-2");
                }
                // Runs after the dedupe and before updateData, so the adapter receives the reduced
                // list.
                removeACLModuleOption(mViewDownloadHealthActionsACL, 4L);
                removeACLModuleOption(mViewDownloadEnvironmentalActionsACL, 9L);
                removeACLModuleOption(mViewDownloadBusinessActionsACL, 23L);
                removeACLModuleOption(mViewDownloadIncidentActionsACL, 44L);
                adapter.updateData(actionsList, selectedActions, dialogDataModel);
                break;
        }
    }

    /**
     * Builds a parenthesised, comma-separated list of the ids whose flag is true, in the fixed
     * order 4, 9, 23, 44. Example: (true, false, true, false) gives "(4, 23)", and all false gives
     * "()". The caller in this class passes the health flag as the first argument.
     */
    public static String defineModuleStringList(boolean categoryRiskFlag,
                                                boolean categoryEnvironmentalFlag,
                                                boolean categoryBusinessFlag,
                                                boolean categoryIncidentFlag) {
        String whereArgs = "(";
        if (categoryRiskFlag) {
            whereArgs += String.valueOf(4L) + ", ";
        }
        if (categoryEnvironmentalFlag) {
            whereArgs += String.valueOf(9L) + ", ";
        }
        if (categoryBusinessFlag) {
            whereArgs += String.valueOf(23L) + ", ";
        }
        if (categoryIncidentFlag) {
            whereArgs += String.valueOf(44L) + ", ";
        }

        // Remove extra ", " if present
        if (whereArgs.endsWith(", ")) {
            whereArgs = whereArgs.substring(0, whereArgs.length()-2);
        }

        // Add closing parentheses
        whereArgs += ")";

        return whereArgs;
    }

    /**
     * Does nothing when access is granted. Otherwise it collects the matching entries first and
     * removes them afterwards, because removing from actionsList while the for-each loop walks it
     * would throw ConcurrentModificationException.
     */
    void removeACLModuleOption(boolean moduleAccess, Long moduleToRemove){
        if (moduleAccess) {
            return;
        }

        List<SeverityTable> itemsToRemove = new ArrayList<>();
        for (SeverityTable item : actionsList){
            if (item.getModuleId() == moduleToRemove){
                itemsToRemove.add(item);
            }
        }

        for (SeverityTable toRemove : itemsToRemove){
            actionsList.remove(toRemove);
        }
    }

    /**
     * Joins the ids as "(a, b)" in the set's iteration order. Example: {"5","8"} gives "(5, 8)" or
     * "(8, 5)". Both a null set and an empty set give "()": the empty case leaves "(" with no
     * trailing separator to strip.
     */
    private String getCommaSeparatedList(Set<String> actionsMapping) {
        if (actionsMapping == null) {
            return "()";
        }
        List<String> list = new ArrayList<>();
        list.addAll(actionsMapping);
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for (String objId : list) {
            builder.append(objId).append(", ");
        }
        String str = builder.toString();
        // Remove extra ", " if present
        if (str.endsWith(", ")) {
            str = str.substring(0, str.length()-2);
        }

        // Add closing parentheses
        str += ")";

        return str;
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Implemented by the parent fragment. The save methods receive the ids chosen for each kind,
     * which can be null for modules and actions. The change methods receive new filter labels from
     * the adapter, and updateSeverityList also calls changeSeverityLabel directly with "All
     * Severities".
     */
    public interface DialogResultSet {
        void saveSelectedCategoryIds(Set<String> identifiers);

        void saveSelectedSeveritiesIds(Set<String> identifiers);

        void saveSelectedModuleIds(Set<String> identifiers);

        void saveSelectedActionIds(Set<String> identifiers);

        void changeModuleLabel(String label);

        void changeActionLabel(String label);

        void changeCategoryLabel(String label);

        void changeSeverityLabel(String label);
    }

    /**
     * Clears all four flags, then sets the ones named by the shared
     * SmartSyncPropFragment.categoriesSelected value. Example: RISK_AND_BUSINESS_SELECTED leaves
     * only risk and business true. A value with no case leaves all four false.
     */
    private void checkCategoriesSelected() {
        mShowRisk = false;
        mShowBusiness = false;
        mShowEnvironmental = false;
        mShowIncident = false;

        switch (SmartSyncPropFragment.categoriesSelected) {
            case RISK_SELECTED:
                mShowRisk = true;
                break;
            case ENVIRONMENTAL_SELECTED:
                mShowEnvironmental = true;
                break;
            case BUSINESS_SELECTED:
                mShowBusiness = true;
                break;
            case INCIDENT_SELECTED:
                mShowIncident = true;
                break;
            case RISK_AND_ENVIRONMENTAL_SELECTED:
                mShowRisk = true;
                mShowEnvironmental = true;
                break;
            case RISK_AND_BUSINESS_SELECTED:
                mShowBusiness = true;
                mShowRisk = true;
                break;
            case RISK_AND_INCIDENT_SELECTED:
                mShowRisk = true;
                mShowIncident = true;
                break;
            case ENVIRONMENTAL_AND_BUSINESS_SELECTED:
                mShowEnvironmental = true;
                mShowBusiness = true;
                break;
            case ENVIRONMENTAL_AND_INCIDENT_SELECTED:
                mShowEnvironmental = true;
                mShowIncident = true;
                break;
            case BUSINESS_AND_INCIDENT_SELECTED:
                mShowBusiness = true;
                mShowIncident = true;
                break;
            case RISK_AND_ENVIRONMENTAL_AND_BUSINESS_SELECTED:
                mShowRisk = true;
                mShowEnvironmental = true;
                mShowBusiness = true;
                break;
            case RISK_AND_ENVIRONMENTAL_AND_INCIDENT_SELECTED:
                mShowRisk = true;
                mShowEnvironmental = true;
                mShowIncident = true;
                break;
            case RISK_AND_BUSINESS_AND_INCIDENT_SELECTED:
                mShowRisk = true;
                mShowBusiness = true;
                mShowIncident = true;
                break;
            case ENVIRONMENTAL_AND_BUSINESS_AND_INCIDENT_SELECTED:
                mShowEnvironmental = true;
                mShowBusiness = true;
                mShowIncident = true;
                break;
            case ALL_SELECTED:
                mShowRisk = true;
                mShowEnvironmental = true;
                mShowBusiness = true;
                mShowIncident = true;
                break;
        }
    }

    /**
     * Each of these four methods relays a label from the adapter to the parent unchanged.
     */
    @Override
    public void updateModuleFilterName(String newLabel) {
        listener.changeModuleLabel(newLabel);
    }

    @Override
    public void updateActionFilterName(String newLabel) {
        listener.changeActionLabel(newLabel);
    }

    @Override
    public void updateCategoryFilterName(String newLabel) {
        listener.changeCategoryLabel(newLabel);
    }

    @Override
    public void updateSeverityFilterName(String newLabel) {
        listener.changeSeverityLabel(newLabel);
    }

    /**
     * Called by the adapter with the four category choices. The else-if chain tests all four
     * first, then triples, pairs and singles; a narrower test placed earlier would catch a wider
     * choice. With all four false, no branch runs, so the shared category value and severityStatus
     * keep their old values.
     */
    @Override
    public void updateSeverityList(boolean categoryRiskStatus,
                                   boolean categoryEnvironmental,
                                   boolean categoryBusiness,
                                   boolean categoryIncident) {
        /**
         * Stores the selected category modules and, only when the combination differs from the
         * current severity status, resets the severity label and reloads the matching severities.
         */

        mShowBusiness = categoryBusiness;
        mShowEnvironmental = categoryEnvironmental;
        mShowRisk = categoryRiskStatus;
        mShowIncident = categoryIncident;

        // Unlike the other branches, this one does not reset the label, and it reloads only when
        // the label reads exactly "All Severities". severityStatus still becomes ALL, so a later
        // all-four call does nothing even when this reload was skipped.
        if (mShowRisk && mShowEnvironmental && mShowBusiness && mShowIncident) {
            // Set before the reload because onCreateLoader reads this value back through
            // checkCategoriesSelected to build the severity query.
            SmartSyncPropFragment.categoriesSelected = SmartSyncPropFragment.CategoryModulesSelected.ALL_SELECTED;
            if (severityStatus != SeverityStatus.ALL) {
                severityStatus = SeverityStatus.ALL;
                // Only reload all severities when the user hasn't narrowed the severity filter
                if (SmartSyncPropFragment.severityFilterLabel.equals("All Severities")) {
                    getSeveritiesListAndSaveIds(SeverityLoader.ALL);
                }
            }
        } else if (mShowRisk && mShowEnvironmental && mShowBusiness) {
            SmartSyncPropFragment.categoriesSelected = SmartSyncPropFragment.CategoryModulesSelected.RISK_AND_ENVIRONMENTAL_AND_BUSINESS_SELECTED;
            if (severityStatus != SeverityStatus.RISK_AND_ENVIRONMENTAL_AND_BUSINESS) {
                severityStatus = SeverityStatus.RISK_AND_ENVIRONMENTAL_AND_BUSINESS;
                // The label is reset before the reload, and the reload then saves every severity
                // id of the new combination through onLoadFinished.
                listener.changeSeverityLabel("All Severities");
                getSeveritiesListAndSaveIds(SeverityLoader.RISK_AND_ENVIRONMENTAL_AND_BUSINESS);
            }
        } else if (mShowRisk && mShowEnvironmental && mShowIncident) {
            SmartSyncPropFragment.categoriesSelected = SmartSyncPropFragment.CategoryModulesSelected.RISK_AND_ENVIRONMENTAL_AND_INCIDENT_SELECTED;
            if (severityStatus != SeverityStatus.RISK_AND_ENVIRONMENTAL_AND_INCIDENT) {
                severityStatus = SeverityStatus.RISK_AND_ENVIRONMENTAL_AND_INCIDENT;
                listener.changeSeverityLabel("All Severities");
                getSeveritiesListAndSaveIds(SeverityLoader.RISK_AND_ENVIRONMENTAL_AND_INCIDENT);
            }
        } else if (mShowRisk && mShowBusiness && mShowIncident) {
            SmartSyncPropFragment.categoriesSelected = SmartSyncPropFragment.CategoryModulesSelected.RISK_AND_BUSINESS_AND_INCIDENT_SELECTED;
            if (severityStatus != SeverityStatus.RISK_AND_BUSINESS_AND_INCIDENT) {
                severityStatus = SeverityStatus.RISK_AND_BUSINESS_AND_INCIDENT;
                listener.changeSeverityLabel("All Severities");
                getSeveritiesListAndSaveIds(SeverityLoader.RISK_AND_BUSINESS_AND_INCIDENT);
            }
        } else if (mShowEnvironmental && mShowBusiness && mShowIncident) {
            SmartSyncPropFragment.categoriesSelected = SmartSyncPropFragment.CategoryModulesSelected.ENVIRONMENTAL_AND_BUSINESS_AND_INCIDENT_SELECTED;
            if (severityStatus != SeverityStatus.ENVIRONMENTAL_AND_BUSINESS_AND_INCIDENT) {
                severityStatus = SeverityStatus.ENVIRONMENTAL_AND_BUSINESS_AND_INCIDENT;
                listener.changeSeverityLabel("All Severities");
                // The status and loader names order their parts differently here, but
                // BUSINESS_AND_ENVIRONMENTAL_AND_INCIDENT filters on the same three modules.
                getSeveritiesListAndSaveIds(SeverityLoader.BUSINESS_AND_ENVIRONMENTAL_AND_INCIDENT);
            }
        } else if (mShowRisk && mShowEnvironmental) {
        SmartSyncPropFragment.categoriesSelected = SmartSyncPropFragment.CategoryModulesSelected.RISK_AND_ENVIRONMENTAL_SELECTED;
            if (severityStatus != SeverityStatus.RISK_AND_ENVIRONMENTAL) {
                severityStatus = SeverityStatus.RISK_AND_ENVIRONMENTAL;
                listener.changeSeverityLabel("All Severities");
                getSeveritiesListAndSaveIds(SeverityLoader.RISK_AND_ENVIRONMENTAL);
            }
        } else if (mShowRisk && categoryBusiness) {
            // categoryBusiness holds the same value as mShowBusiness, which was assigned from it
            // above.
            SmartSyncPropFragment.categoriesSelected = SmartSyncPropFragment.CategoryModulesSelected.RISK_AND_BUSINESS_SELECTED;
            if (severityStatus != SeverityStatus.RISK_AND_BUSINESS) {
                severityStatus = SeverityStatus.RISK_AND_BUSINESS;
                listener.changeSeverityLabel("All Severities");
                getSeveritiesListAndSaveIds(SeverityLoader.RISK_AND_BUSINESS);
            }
        }  else if (mShowRisk && mShowIncident) {
            SmartSyncPropFragment.categoriesSelected = SmartSyncPropFragment.CategoryModulesSelected.RISK_AND_INCIDENT_SELECTED;
            if (severityStatus != SeverityStatus.RISK_AND_INCIDENT) {
                severityStatus = SeverityStatus.RISK_AND_INCIDENT;
                listener.changeSeverityLabel("All Severities");
                getSeveritiesListAndSaveIds(SeverityLoader.RISK_AND_INCIDENT);
            }
        }  else if (mShowEnvironmental && mShowBusiness) {
            SmartSyncPropFragment.categoriesSelected = SmartSyncPropFragment.CategoryModulesSelected.ENVIRONMENTAL_AND_BUSINESS_SELECTED;
            if (severityStatus != SeverityStatus.ENVIRONMENTAL_AND_BUSINESS) {
                severityStatus = SeverityStatus.ENVIRONMENTAL_AND_BUSINESS;
                listener.changeSeverityLabel("All Severities");
                // BUSINESS_AND_ENVIRONMENTAL keeps rows in either of these two modules, matching
                // this ENVIRONMENTAL_AND_BUSINESS status.
                getSeveritiesListAndSaveIds(SeverityLoader.BUSINESS_AND_ENVIRONMENTAL);
            }
        }  else if (mShowEnvironmental && mShowIncident) {
            SmartSyncPropFragment.categoriesSelected = SmartSyncPropFragment.CategoryModulesSelected.ENVIRONMENTAL_AND_INCIDENT_SELECTED;
            if (severityStatus != SeverityStatus.ENVIRONMENTAL_AND_INCIDENT) {
                severityStatus = SeverityStatus.ENVIRONMENTAL_AND_INCIDENT;
                listener.changeSeverityLabel("All Severities");
                getSeveritiesListAndSaveIds(SeverityLoader.ENVIRONMENTAL_AND_INCIDENT);
            }
        }  else if (mShowBusiness && mShowIncident) {
            SmartSyncPropFragment.categoriesSelected = SmartSyncPropFragment.CategoryModulesSelected.BUSINESS_AND_INCIDENT_SELECTED;
            if (severityStatus != SeverityStatus.BUSINESS_AND_INCIDENT) {
                severityStatus = SeverityStatus.BUSINESS_AND_INCIDENT;
                listener.changeSeverityLabel("All Severities");
                getSeveritiesListAndSaveIds(SeverityLoader.BUSINESS_AND_INCIDENT);
            }
        } else if (mShowRisk) {
            // Example: choosing only risk after risk and business sets RISK_SELECTED and status
            // RISK, resets the label and reloads, saving the ids of severities in the risk module.
            // Choosing only risk again changes nothing.
            SmartSyncPropFragment.categoriesSelected = SmartSyncPropFragment.CategoryModulesSelected.RISK_SELECTED;
            if (severityStatus != SeverityStatus.RISK) {
                severityStatus = SeverityStatus.RISK;
                listener.changeSeverityLabel("All Severities");
                getSeveritiesListAndSaveIds(SeverityLoader.RISK);
            }
        } else if (mShowEnvironmental) {
            SmartSyncPropFragment.categoriesSelected = SmartSyncPropFragment.CategoryModulesSelected.ENVIRONMENTAL_SELECTED;
            if (severityStatus != SeverityStatus.ENVIRONMENTAL) {
                severityStatus = SeverityStatus.ENVIRONMENTAL;
                listener.changeSeverityLabel("All Severities");
                getSeveritiesListAndSaveIds(SeverityLoader.ENVIRONMENTAL);
            }
        } else if (mShowBusiness) {
            SmartSyncPropFragment.categoriesSelected = SmartSyncPropFragment.CategoryModulesSelected.BUSINESS_SELECTED;
            if (severityStatus != SeverityStatus.BUSINESS) {
                severityStatus = SeverityStatus.BUSINESS;
                listener.changeSeverityLabel("All Severities");
                getSeveritiesListAndSaveIds(SeverityLoader.BUSINESS);
            }
        } else if (mShowIncident) {
            SmartSyncPropFragment.categoriesSelected = SmartSyncPropFragment.CategoryModulesSelected.INCIDENT_SELECTED;
            if (severityStatus != SeverityStatus.INCIDENT) {
                severityStatus = SeverityStatus.INCIDENT;
                listener.changeSeverityLabel("All Severities");
                getSeveritiesListAndSaveIds(SeverityLoader.INCIDENT);
            }
        }
    }

    /**
     * Loads the severities of the selected category modules; onLoadFinished then saves
     * the ids matching the given loader state.
     */
    private void getSeveritiesListAndSaveIds(SeverityLoader loadingSeverities) {
        // The list must be emptied and the pending state set before restartLoader, so the new
        // result is not read against a stale state or
        // appended to old rows.
        listSeverities = new ArrayList<>();
        loadingSeveritiesInCategories = loadingSeverities;
        // restartLoader replaces any existing loader with this id, so onCreateLoader rebuilds its
        // selection from the latest category choice on every call.
        getLoaderManager().restartLoader(LOADER_PROPERTIES_SEVERITY_TABLE_ID, null, this);
    }


    /**
     * Which category modules the pending severity load saves ids for.
     */
    private enum SeverityLoader {
        RISK,
        ENVIRONMENTAL,
        BUSINESS,
        INCIDENT,
        RISK_AND_ENVIRONMENTAL,
        RISK_AND_ENVIRONMENTAL_AND_BUSINESS,
        RISK_AND_ENVIRONMENTAL_AND_INCIDENT,
        RISK_AND_BUSINESS,
        RISK_AND_BUSINESS_AND_INCIDENT,
        RISK_AND_INCIDENT,
        BUSINESS_AND_ENVIRONMENTAL,
        BUSINESS_AND_ENVIRONMENTAL_AND_INCIDENT,
        BUSINESS_AND_INCIDENT,
        ENVIRONMENTAL_AND_INCIDENT,
        ALL,
        // no pending save; the loaded severities are shown in the dialog
        NONE

    }

    /**
     * Kept in the static severityStatus. It has no NONE value, so before any reload it reads ALL.
     */
    private enum SeverityStatus {
        RISK,
        ENVIRONMENTAL,
        BUSINESS,
        INCIDENT,
        RISK_AND_ENVIRONMENTAL,
        RISK_AND_ENVIRONMENTAL_AND_BUSINESS,
        RISK_AND_ENVIRONMENTAL_AND_INCIDENT,
        RISK_AND_BUSINESS,
        RISK_AND_BUSINESS_AND_INCIDENT,
        RISK_AND_INCIDENT,
        ENVIRONMENTAL_AND_BUSINESS,
        ENVIRONMENTAL_AND_BUSINESS_AND_INCIDENT,
        ENVIRONMENTAL_AND_INCIDENT,
        BUSINESS_AND_INCIDENT,
        ALL
    }
}
