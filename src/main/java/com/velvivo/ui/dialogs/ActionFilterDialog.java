/*
 * Shows a single-choice-or-multi-choice filter dialog for an actions list in one of four modes:
 * categories, severities, fixed progress-update options, or subcategories. The mode comes from the
 * arguments bundle; onCreate either builds the update options at once or starts a CursorLoader,
 * and onLoadFinished turns the returned rows into adapter data pre-selected from
 * SharedPreferences. When the positive button is pressed, the adapter's selection is saved under a
 * mode-specific preference key, static label and state fields on OutstandingActionsFragment are
 * updated, and the parent fragment is told through InterfaceActionDialogResultSet. ACL flags read
 * from ACLPList limit which module ids the category and severity queries include.
 */
package com.velvivo.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivo.R;
import com.velvivo.adapters.OutstandingActionsFilterAdapter;
import com.velvivo.db.model.properties.PropertiesCategoryTable;
import com.velvivo.db.model.properties.SeverityTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.io.model.plist.users.ACLPList;
import com.velvivo.ui.action.fragment.OutstandingActionsFragment;
import com.velvivo.ui.property.fragments.SmartSyncPropFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The same instance is the loader callback for every loader id, but each dialog starts at most one
 * loader because its mode is fixed by the arguments.
 */
@SuppressWarnings("WeakerAccess")
public class ActionFilterDialog extends ExtendedDialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

        /** FOR THE DIALOG STATUS **/
    public enum DialogStatus {CATEGORIES, UPDATES, SUBCATEGORIES, SEVERITIES}
    /**
     * Argument keys; the three id-list keys are written only by the five-argument factory and read
     * back only when the mode is SUBCATEGORIES.
     */
    private final static String DIALOG_STATUS_TAG = "DIALOG_STATUS_TAG";
    private final static String ACTION_STRING_LIST = "ACTION_STRING_LIST";
    private final static String CATEGORY_STRING_LIST = "CATEGORY_STRING_LIST";
    private final static String SEVERITY_STRING_LIST = "SEVERITY_STRING_LIST";

    /**
     * Must equal the number of OPTION_ constants from 0 upward, because setUpUpdateFilterOptions
     * loops from 0 to this count minus one and throws on any index without a case.
     */
    private static final int NUMBER_OF_UPDATE_OPTIONS = 8;
    /**
     * Each option is the previous one plus one, so the ids run 0 to 7; for example
     * OPTION_OVERDUE_ALL is 0+1+1+1+1+1 = 5.
     */
    public static final int OPTION_ALL_UPDATED = 0;
    public static final int OPTION_ALL_NOT_UPDATED = OPTION_ALL_UPDATED + 1;
    public static final int OPTION_OUTSTANDING_ALL= OPTION_ALL_NOT_UPDATED + 1;
    public static final int OPTION_OUTSTANDING_UPDATED = OPTION_OUTSTANDING_ALL + 1;
    public static final int OPTION_OUTSTANDING_NOT_UPDATED = OPTION_OUTSTANDING_UPDATED + 1;
    public static final int OPTION_OVERDUE_ALL = OPTION_OUTSTANDING_NOT_UPDATED + 1;
    public static final int OPTION_OVERDUE_UPDATED = OPTION_OVERDUE_ALL + 1;
    public static final int OPTION_OVERDUE_NOT_UPDATED = OPTION_OVERDUE_UPDATED + 1;
    /**
     * Sits outside the 0 to 7 range used by the real update options.
     */
    public static final int OPTION_VIEW_ALL = -1;

    public static final String TAG = "ActionFilterDialogFragment";
    /**
     * Stays null when no arguments were set; then none of the onCreate branches loads or builds
     * data.
     */
    DialogStatus mDialogStatus = null;
    /**
     * Spliced straight into SQL IN clauses in onCreateLoader, so each string must already be a
     * parenthesised list such as "(4, 7)".
     */
    private String mActionIdsStringList, mCategoryIdsStringList, mSeverityIdsStringList;
    /**
     * Default shared preferences, where the chosen sets survive between dialog instances and are
     * read back as the next pre-selection.
     */
    private SharedPreferences mPreferences;

    /**
     * Selected ids as strings, one set per mode; a null set means nothing was stored for that
     * mode.
     */
    private Set<String> mSelectedUpdates;
    private Set<String> mSelectedCategories;
    private Set<String> mSelectedSubcategories;
    private Set<String> mSelectedSeverities;
    /**
     * Row sources for the adapter; only the list for the current mode is created.
     */
    private List<UpdateFilterOption> mUpdateFilterOptionsList;
    private List<PropertiesCategoryTable> mCategoryTablesList;
    private List<SubCategoryFilterOption> mSubCategoryTablesList;
    private List<SeverityTable> mSeverityTablesList;

    /**
     * Set by checkCategoriesSelected from the static category state, then combined with the ACL
     * flags when the severity query is built.
     */
    private boolean mShowRisk;
    private boolean mShowEnvironmental;
    private boolean mShowBusiness;
    private boolean mShowIncident;

    /**
     * Created in onCreate before onCreateDialog runs, so the RecyclerView can be given it straight
     * away and later filled by updateData.
     */
    OutstandingActionsFilterAdapter mAdapter;
    /**
     * The parent fragment, cast in onCreate; every confirmed selection is reported here.
     */
    InterfaceActionDialogResultSet listener;

    /**
     * A module's ids are only queried when its flag is true; the incident flag is set false in
     * both factories and is never set true in the shown code.
     */
    private boolean mViewDownloadHealthActionsACL=false;
    private boolean mViewDownloadEnvironmentalActionsACL=false;
    private boolean mViewDownloadBusinessActionsACL=false;
    private boolean mViewDownloadIncidentActionsACL=false;

    /**
     * Used for every mode except SUBCATEGORIES, which needs the id lists carried by the other
     * factory.
     */
    public static ActionFilterDialog newInstance(DialogStatus dialogStatus, Context context) {
        ActionFilterDialog dialog = new ActionFilterDialog();
        Bundle args = new Bundle();
        args.putSerializable(DIALOG_STATUS_TAG, dialogStatus);
        // Runs before the ACL getters, the same order onCreate uses.
        ACLPList.setupSharedPreferences(context);
        // These fields are not put in the bundle, so after the fragment is recreated only the
        // values recomputed in onCreate remain.
        dialog.mViewDownloadEnvironmentalActionsACL = ACLPList.getViewDownloadEnvironmentalActions() == 1;
        dialog.mViewDownloadHealthActionsACL = ACLPList.getViewDownloadHealthActions() == 1;
        dialog.mViewDownloadBusinessActionsACL = ACLPList.getViewDownloadBusinessActions() == 1;
        dialog.mViewDownloadIncidentActionsACL = false;
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Factory for SUBCATEGORIES mode; a null categoryIds or severityIds drops that clause from the
     * subcategory query, while actionIds is always used.
     */
    public static ActionFilterDialog newInstance(DialogStatus dialogStatus, String actionIds, String categoryIds,
                                                 String severityIds, Context context) {
        ActionFilterDialog dialog = new ActionFilterDialog();
        Bundle args = new Bundle();
        args.putSerializable(DIALOG_STATUS_TAG, dialogStatus);
        args.putString(ACTION_STRING_LIST, actionIds);
        args.putString(CATEGORY_STRING_LIST, categoryIds);
        args.putString(SEVERITY_STRING_LIST, severityIds);
        ACLPList.setupSharedPreferences(context);
        dialog.mViewDownloadEnvironmentalActionsACL = ACLPList.getViewDownloadEnvironmentalActions() == 1;
        dialog.mViewDownloadHealthActionsACL = ACLPList.getViewDownloadHealthActions() == 1;
        dialog.mViewDownloadBusinessActionsACL = ACLPList.getViewDownloadBusinessActions() == 1;
        dialog.mViewDownloadIncidentActionsACL = false;
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read first because the UPDATES and SUBCATEGORIES branches below need stored selections
        // before any rows exist.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        ACLPList.setupSharedPreferences(getContext());
        // Recomputed here from preferences, so these flags do not depend on the factory having run
        // in this process.
        mViewDownloadEnvironmentalActionsACL = ACLPList.getViewDownloadEnvironmentalActions() == 1;
        mViewDownloadHealthActionsACL = ACLPList.getViewDownloadHealthActions() == 1;
        mViewDownloadBusinessActionsACL = ACLPList.getViewDownloadBusinessActions() == 1;
        Bundle bundle = getArguments();
        // The assignment inside the condition sets mDialogStatus for every mode, but the id lists
        // are only read when it is SUBCATEGORIES.
        if (bundle!=null && (mDialogStatus = (DialogStatus) bundle.getSerializable(DIALOG_STATUS_TAG))
                == DialogStatus.SUBCATEGORIES) {
            mActionIdsStringList = bundle.getString(ACTION_STRING_LIST);
            mCategoryIdsStringList = bundle.getString(CATEGORY_STRING_LIST);
            mSeverityIdsStringList = bundle.getString(SEVERITY_STRING_LIST);
        }

        // The dialog must be shown as a child of a fragment implementing
        // InterfaceActionDialogResultSet, or this cast throws ClassCastException.
        listener = (InterfaceActionDialogResultSet) getParentFragment();

        mAdapter = new OutstandingActionsFilterAdapter();
        // The adapter gets the mode so it can treat rows of each kind in its own way.
        mAdapter.setDialogStatus(mDialogStatus);
        if (mDialogStatus!=null && mDialogStatus == DialogStatus.CATEGORIES) { //update data for category dialog
            // Starts empty; rows are added in onLoadFinished and only then passed to the adapter.
            mCategoryTablesList = new ArrayList<>();
            getLoaderManager().initLoader(LOADER_ACTIONS_CATEGORY_TABLE_ID, null, this);
        }
        else if (mDialogStatus!=null && mDialogStatus == DialogStatus.SEVERITIES) { //update data for severity dialog
            mSeverityTablesList = new ArrayList<>();
            getLoaderManager().initLoader(LOADER_ACTIONS_SEVERITY_TABLE_ID, null, this);
        }
        else if (mDialogStatus!=null && mDialogStatus == DialogStatus.UPDATES) {
            // UPDATES needs no query: the eight options are built in memory and given to the
            // adapter at once, with a stored selection that may be null.
            setUpUpdateFilterOptions();
            mSelectedUpdates = mPreferences.getStringSet("action_filter_selected_updates", null);
            mAdapter.updateData(mUpdateFilterOptionsList, mSelectedUpdates);
        }
        else if (mDialogStatus!=null && mDialogStatus == DialogStatus.SUBCATEGORIES) {
            mSubCategoryTablesList = new ArrayList<>();
            // Read before the loader starts so the selection is ready when onLoadFinished passes
            // the rows to the adapter.
            mSelectedSubcategories = mPreferences.getStringSet("action_filter_selected_subcategories", null);
            getLoaderManager().initLoader(LOADER_ACTIONS_SUB_CATEGORIES_ID, null, this);
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Built in code as the whole dialog body; it shows the adapter that onCreate already made.
        RecyclerView mRecyclerView = new RecyclerView(getContext());
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);
        builder.setView(mRecyclerView);
        builder.setTitle(R.string.selection_dialog_title)
                .setPositiveButton(R.string.dialog_positive_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Each branch takes the adapter's selection. If it contains "-1" the
                        // stored preference is cleared, the default label from resources is used
                        // and the listener gets null; otherwise the set is stored, the label
                        // becomes one name or a "Multiple ..." text, and the listener gets the
                        // set.
                        switch (mDialogStatus) {
                            case CATEGORIES:
                                mSelectedCategories = mAdapter.getSelected();
                                if (mSelectedCategories.contains("-1")) {
                                    saveSelectionToPreferences(null);
                                    // Static field, shared with OutstandingActionsFragment and
                                    // read again by later dialogs, such as the "All Categories"
                                    // check in onLoadFinished.
                                    OutstandingActionsFragment.categoryFilterLabel = getResources().getString(R.string.category_filter_button);
                                    listener.saveAndSetSelectedCategoryIds(null);
                                } else {
                                    saveSelectionToPreferences(mSelectedCategories);
                                    // Exactly one selected id shows that item's name, for example
                                    // a set of {"12"} shows the adapter's selection name; two or
                                    // more show the fixed plural text.
                                    if (mSelectedCategories.size() == 1)
                                        OutstandingActionsFragment.categoryFilterLabel = mAdapter.getSelectionName();
                                    else
                                        OutstandingActionsFragment.categoryFilterLabel = "Multiple Categories";
                                    listener.saveAndSetSelectedCategoryIds(mSelectedCategories);
                                }
                                // Set after either branch; the severity dialog later reads this
                                // static state in checkCategoriesSelected and onLoadFinished, so
                                // confirming categories first changes which severities appear.
                                OutstandingActionsFragment.categoriesSelected = mAdapter.checkCategoryModule();
                                break;
                            case SEVERITIES:
                                mSelectedSeverities = mAdapter.getSelected();
                                if (mSelectedSeverities.contains("-1")) {
                                    saveSelectionToPreferences(null);
                                    OutstandingActionsFragment.severityFilterLabel = getResources().getString(R.string.severities_filter_button);
                                    listener.saveAndSetSelectedSeverityIds(null);
                                } else {
                                    saveSelectionToPreferences(mSelectedSeverities);
                                    if (mSelectedSeverities.size() == 1)
                                        OutstandingActionsFragment.severityFilterLabel = mAdapter.getSelectionName();
                                    else
                                        OutstandingActionsFragment.severityFilterLabel = "Multiple Severities";
                                    listener.saveAndSetSelectedSeverityIds(mSelectedSeverities);
                                }
                                break;
                            case UPDATES:
                                mSelectedUpdates = mAdapter.getSelected();
                                if (mSelectedUpdates.contains("-1")) {
                                    saveSelectionToPreferences(null);
                                    OutstandingActionsFragment.updateFilterLabel = getResources().getString(R.string.update_filter_button);
                                    listener.saveAndSetSelectedUpdatedIds(null);
                                    // Only the "-1" path resets updateSelected; a specific choice
                                    // leaves its previous value unchanged.
                                    OutstandingActionsFragment.updateSelected = OutstandingActionsFragment.ProgressUpdateSelected.ALL_SELECTED;
                                } else {
                                    saveSelectionToPreferences(mSelectedUpdates);
                                    // Unlike the other modes there is no plural text, so the label
                                    // is the selection name whatever the set size.
                                    OutstandingActionsFragment.updateFilterLabel = mAdapter.getSelectionName();
                                    listener.saveAndSetSelectedUpdatedIds(mSelectedUpdates);
                                }
                                break;
                            case SUBCATEGORIES:
                                mSelectedSubcategories = mAdapter.getSelected();
                                if (mSelectedSubcategories.contains("-1")) {
                                    saveSelectionToPreferences(null);
                                    OutstandingActionsFragment.subCategoryFilterLabel = getResources().getString(R.string.sub_categories_filter_button);
                                    listener.saveAndSetSelectedSubcategoryIds(null);
                                } else {
                                    saveSelectionToPreferences(mSelectedSubcategories);
                                    if (mSelectedSubcategories.size() == 1)
                                        OutstandingActionsFragment.subCategoryFilterLabel = mAdapter.getSelectionName();
                                    else
                                        OutstandingActionsFragment.subCategoryFilterLabel = "Multiple Subcategories";
                                    listener.saveAndSetSelectedSubcategoryIds(mSelectedSubcategories);
                                }
                                break;
                            default:
                                // All four statuses have cases, so this is reached only if the
                                // enum gains a value.
                                throw new RuntimeException("Invalid dialog status");
                        }
                        // Called after the preference write and listener call, so the parent is
                        // told before the dialog closes.
                        dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Stores the set under the key for the current mode; these keys must match the ones read in
     * onCreate and onLoadFinished. A null set removes the key, per the SharedPreferences contract,
     * and apply writes it in the background.
     */
    private void saveSelectionToPreferences(Set<String> selectionSet) {
        SharedPreferences.Editor preferencesEditor = mPreferences.edit();
        switch (mDialogStatus) {
            case CATEGORIES:
                preferencesEditor.putStringSet("action_filter_selected_category", selectionSet);
                preferencesEditor.apply();
                break;
            case SEVERITIES:
                preferencesEditor.putStringSet("action_filter_selected_severity", selectionSet);
                preferencesEditor.apply();
                break;
            case UPDATES:
                preferencesEditor.putStringSet("action_filter_selected_updates", selectionSet);
                preferencesEditor.apply();
                break;
            case SUBCATEGORIES:
                preferencesEditor.putStringSet("action_filter_selected_subcategories", selectionSet);
                preferencesEditor.apply();
                break;
            default:
                throw new RuntimeException("Invalid dialog status, cannot save preferences");
        }
    }

    /**
     * Inner, non-static row type for the update options, also reused as the base for subcategory
     * rows; getName and getDisplayedName return the same text.
     */
    public class UpdateFilterOption implements OutstandingActionsFilterAdapter.ActionAdapterData {
        private final long mOptionId;
        private final String mName;
        private final long mModuleId;

        UpdateFilterOption(long optionId, String name, long moduleId) {
            mOptionId = optionId;
            mName = name;
            mModuleId = moduleId;
        }

        public String getName() {
            return mName;
        }

        @Override
        public long getId() {
            return mOptionId;
        }

        @Override
        public String getDisplayedName() {
            return mName;
        }

        @Override
        public long getModuleId() {
            return mModuleId;
        }
    }

    /**
     * Keeps its own copy of the module id, set to the same value passed to the parent, so
     * getModuleId returns what the parent version would.
     */
    public class SubCategoryFilterOption extends UpdateFilterOption implements
            OutstandingActionsFilterAdapter.ActionAdapterData {
        private long mModuleId;

        SubCategoryFilterOption(long optionId, String name, long moduleId) {
            super(optionId, name, moduleId);
            mModuleId = moduleId;
        }

        @Override
        public long getModuleId() {
            return mModuleId;
        }
    }

    /**
     * Rebuilds the list each call; the loop index becomes the option id, and every option uses
     * module id -1.
     */
    private void setUpUpdateFilterOptions() {
        mUpdateFilterOptionsList = new ArrayList<>();
        for (int i = 0; i < NUMBER_OF_UPDATE_OPTIONS; i++) {
            UpdateFilterOption updateFilterOption;
            switch (i) {
                case OPTION_ALL_UPDATED:
                    // For example index 3 matches OPTION_OUTSTANDING_UPDATED and yields the option
                    // with id 3 and name "View Outstanding - Updated".
                    updateFilterOption = new UpdateFilterOption(i, "View All - Updated", -1);
                    break;
                case OPTION_ALL_NOT_UPDATED:
                    updateFilterOption = new UpdateFilterOption(i, "View All - Not Updated", -1);
                    break;
                case OPTION_OUTSTANDING_ALL:
                    updateFilterOption = new UpdateFilterOption(i, "View Outstanding - All", -1);
                    break;
                case OPTION_OUTSTANDING_UPDATED:
                    updateFilterOption = new UpdateFilterOption(i, "View Outstanding - Updated", -1);
                    break;
                case OPTION_OUTSTANDING_NOT_UPDATED:
                    updateFilterOption = new UpdateFilterOption(i, "View Outstanding - Not Updated", -1);
                    break;
                case OPTION_OVERDUE_ALL:
                    updateFilterOption = new UpdateFilterOption(i, "View Overdue - All", -1);
                    break;
                case OPTION_OVERDUE_UPDATED:
                    updateFilterOption = new UpdateFilterOption(i, "View Overdue - Updated", -1);
                    break;
                case OPTION_OVERDUE_NOT_UPDATED:
                    updateFilterOption = new UpdateFilterOption(i, "View Overdue - Not Updated", -1);
                    break;
                default:
                    throw new RuntimeException("Invalid Update Filter option");
            }
            mUpdateFilterOptionsList.add(updateFilterOption);
        }
    }

    /**
     * One id per loader-backed mode; UPDATES has none because its options are fixed.
     */
    static final int LOADER_ACTIONS_CATEGORY_TABLE_ID =1;
    static final int LOADER_ACTIONS_SEVERITY_TABLE_ID =2;
    static final int LOADER_ACTIONS_SUB_CATEGORIES_ID =4;


    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Builds a query for the given loader id; the selections are plain strings with no
        // selection arguments.
        Uri uri;
        String select;
        String[] projection;
        switch (id) {
            case LOADER_ACTIONS_CATEGORY_TABLE_ID:
                uri = PropertiesCategoryTable.CONTENT_URI;
                // The IN list comes from SelectionDialog.defineModuleStringList with the four ACL
                // flags, so only permitted modules' categories load.
                select = "moduleId" + " IN " +
                        SelectionDialog.defineModuleStringList(mViewDownloadHealthActionsACL, mViewDownloadEnvironmentalActionsACL,
                                mViewDownloadBusinessActionsACL, mViewDownloadIncidentActionsACL);
                projection = null;
                return new CursorLoader(getActivity(), uri, projection, select, null, null);
            case LOADER_ACTIONS_SUB_CATEGORIES_ID:
                uri = UserActionTable.CONTENT_URI;
                // Only three columns are fetched, and onLoadFinished builds each UserActionTable
                // from this narrower cursor.
                projection = new String[]{
                        "actionSubCategoryId",
                        "actionSubCategoryName",
                        "categoryName"};
                // With actionIds "(5, 9)" and categoryIds "(2)" the result is "outstandingActionId
                // IN (5, 9) AND action_category_id IN (2)".
                select = "outstandingActionId" + " IN " + mActionIdsStringList;
                if (mCategoryIdsStringList != null) {
                    select = select + " AND " + "action_category_id" + " IN " +
                            mCategoryIdsStringList;
                }
                if (mSeverityIdsStringList != null) {
                    select = select + " AND " + "priorityId" + " IN " +
                            mSeverityIdsStringList;
                }
                // Sorted by category, then subcategory, so the "Category / Subcategory" rows
                // appear grouped.
                String sortOrder = "categoryName" +  " ASC, " +
                        "actionSubCategoryName" + " ASC";
                return new CursorLoader(getActivity(), uri, projection, select, null, sortOrder);
            case LOADER_ACTIONS_SEVERITY_TABLE_ID:
                // Must run first because it sets the mShow flags the clause below depends on.
                checkCategoriesSelected();
                uri = SeverityTable.CONTENT_URI;
                projection = null;
                // A module id is added only when both its category flag and its ACL flag are true;
                // the trailing ", " is then cut. With risk and business both shown and allowed the
                // result is "moduleId IN (1, 22)", and with none it is "moduleId IN ()".
                select = "moduleId" + " IN " + "(";
                if (mShowRisk && mViewDownloadHealthActionsACL)
                    select = select + String.valueOf(1L) + ", ";
                if (mShowEnvironmental && mViewDownloadEnvironmentalActionsACL)
                    select = select + String.valueOf(3L) + ", ";
                if (mShowBusiness && mViewDownloadBusinessActionsACL)
                    select = select + String.valueOf(22L) + ", ";
                // Module 2 is never added, since mViewDownloadIncidentActionsACL stays false.
                if (mShowIncident && mViewDownloadIncidentActionsACL)
                    select = select + String.valueOf(2L) + ", ";
                if(select.endsWith(", "))
                    select = select.substring(0, select.length()-2);
                select = select + ")";
                // Sorted by module name, descending.
                String sortOrder2 = "moduleName" + " DESC";
                return new CursorLoader(getActivity(), uri, projection, select, null, sortOrder2);
            default:
                throw new RuntimeException("Invalid dialog loader creation ID");
        }

    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        // With a null cursor only a toast is shown and the adapter keeps no rows.
        if(cursor == null){
            Toast.makeText(getActivity(), "Cursor can not be null", Toast.LENGTH_SHORT).show();
        } else{
            // Move to the first row in the Cursor
            cursor.moveToFirst();
            switch (loader.getId()) {
                case LOADER_ACTIONS_CATEGORY_TABLE_ID:
                    while(!cursor.isAfterLast()) {
                        // One PropertiesCategoryTable per row, built from the current cursor row.
                        mCategoryTablesList.add(new PropertiesCategoryTable(cursor));
                        cursor.moveToNext();
                    }
                    // If the stored set has as many entries as there are loaded categories, or the
                    // label still reads "All Categories", an empty set is passed instead. For
                    // example with 4 categories and 4 stored ids nothing is pre-selected.
                    mSelectedCategories = mPreferences.getStringSet("action_filter_selected_category", null);
                    if(mSelectedCategories != null && mCategoryTablesList != null)
                        if (mCategoryTablesList.size() == mSelectedCategories.size()) {
                            mSelectedCategories = new HashSet<>();
                        }else if ((OutstandingActionsFragment.categoryFilterLabel).contains("All Categories"))
                            mSelectedCategories = new HashSet<>();
                    mAdapter.updateData(mCategoryTablesList, mSelectedCategories);
                    break;
                case LOADER_ACTIONS_SUB_CATEGORIES_ID:
                    // Raw set of int ids, used to keep only the first row for each subcategory,
                    // since the query can return one row per action.
                    Set mSubCategoryIds = new HashSet<Integer>();
                    while(!cursor.isAfterLast()) {
                        UserActionTable table = new UserActionTable(cursor);
                        // Rows without a subcategory name are skipped, and an id already seen is
                        // not added again.
                        if(table.getActionSubCategoryName()!=null &&
                                !mSubCategoryIds.contains((int) table.getActionSubCategoryId())) {
                            mSubCategoryIds.add((int) table.getActionSubCategoryId());
                            // Shown as "Category / Subcategory", for example "Fire /
                            // Extinguishers".
                            String displayedName = table.getActionCategoryName()+" / "
                                    +table.getActionSubCategoryName();
                            mSubCategoryTablesList.add(new SubCategoryFilterOption(table.getActionSubCategoryId(),
                                    displayedName, table.getModuleActionId()));
                        }
                        cursor.moveToNext();
                    }
                    // With no subcategories there is nothing to choose, so the dialog closes
                    // itself without notifying the listener.
                    if (mSubCategoryTablesList.size() > 0) {
                        mAdapter.updateData(mSubCategoryTablesList, mSelectedSubcategories);
                    } else {
                        this.dismiss();
                    }

                    break;
                case LOADER_ACTIONS_SEVERITY_TABLE_ID:
                    while(!cursor.isAfterLast()) {
                        mSeverityTablesList.add(new SeverityTable(cursor));
                        cursor.moveToNext();
                    }
                    // Narrows the loaded severities by the static category state. ALL_SELECTED
                    // keeps the full list; the two-module and single-module states keep matching
                    // module ids; any other value, including null, leaves the list empty.
                    List<SeverityTable> updatedSeverityTable = new ArrayList<>();
                    if(OutstandingActionsFragment.categoriesSelected == SmartSyncPropFragment.CategoryModulesSelected.ALL_SELECTED){
                        updatedSeverityTable = mSeverityTablesList;
                    }else if(OutstandingActionsFragment.categoriesSelected == SmartSyncPropFragment.CategoryModulesSelected.
                            RISK_AND_ENVIRONMENTAL_SELECTED){
                        for (SeverityTable severity : mSeverityTablesList) {
                            if(severity.getModuleId() == PropertiesCategoryTable.RISK_MODULE_ACTION_ID ||
                                    severity.getModuleId() == PropertiesCategoryTable.ENVIRONMENTAL_MODULE_ACTION_ID)
                                updatedSeverityTable.add(severity);
                        }
                    }else if(OutstandingActionsFragment.categoriesSelected == SmartSyncPropFragment.CategoryModulesSelected.
                            RISK_AND_BUSINESS_SELECTED){
                        for (SeverityTable severity : mSeverityTablesList) {
                            if(severity.getModuleId() == PropertiesCategoryTable.RISK_MODULE_ACTION_ID ||
                                    severity.getModuleId() == PropertiesCategoryTable.BUSINESS_MODULE_ACTION_ID)
                                updatedSeverityTable.add(severity);
                        }
                    }else if(OutstandingActionsFragment.categoriesSelected == SmartSyncPropFragment.CategoryModulesSelected.
                            ENVIRONMENTAL_AND_BUSINESS_SELECTED){
                        for (SeverityTable severity : mSeverityTablesList) {
                            if(severity.getModuleId() == PropertiesCategoryTable.ENVIRONMENTAL_MODULE_ACTION_ID ||
                                    severity.getModuleId() == PropertiesCategoryTable.BUSINESS_MODULE_ACTION_ID)
                                updatedSeverityTable.add(severity);
                        }
                    }else if(OutstandingActionsFragment.categoriesSelected == SmartSyncPropFragment.CategoryModulesSelected.RISK_SELECTED){
                        for (SeverityTable severity : mSeverityTablesList) {
                            if (severity.getModuleId() == PropertiesCategoryTable.RISK_MODULE_ACTION_ID)
                                updatedSeverityTable.add(severity);
                        }
                    }else if(OutstandingActionsFragment.categoriesSelected == SmartSyncPropFragment.CategoryModulesSelected.
                            ENVIRONMENTAL_SELECTED){
                        for (SeverityTable severity : mSeverityTablesList) {
                            if (severity.getModuleId() == PropertiesCategoryTable.ENVIRONMENTAL_MODULE_ACTION_ID)
                                updatedSeverityTable.add(severity);
                        }
                    }else if(OutstandingActionsFragment.categoriesSelected == SmartSyncPropFragment.CategoryModulesSelected.BUSINESS_SELECTED){
                        for (SeverityTable severity : mSeverityTablesList) {
                            if (severity.getModuleId() == PropertiesCategoryTable.BUSINESS_MODULE_ACTION_ID)
                                updatedSeverityTable.add(severity);
                        }
                    }
                    // The same pre-selection rule as for categories, but the count is compared
                    // with the filtered list: for example 3 filtered severities and 3 stored ids
                    // give an empty selection.
                    mSelectedSeverities = mPreferences.getStringSet("action_filter_selected_severity", null);
                    if(mSelectedSeverities != null && updatedSeverityTable != null)
                        if (updatedSeverityTable.size() == mSelectedSeverities.size()) {
                            mSelectedSeverities = new HashSet<>();
                        }else if ((OutstandingActionsFragment.severityFilterLabel).contains("All Severities"))
                            mSelectedSeverities = new HashSet<>();

                    mAdapter.updateData(updatedSeverityTable, mSelectedSeverities);
                    break;
                default:
                    throw new RuntimeException("Invalid dialog loader finished ID");
            }
        }
    }

    /**
     * No references to the cursor are held; the lists keep the objects already built from it.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {}

    /**
     * Clears all four flags first, so a null state, or a state with no case, leaves every module
     * hidden and the severity query gets an empty IN list.
     */
    private void checkCategoriesSelected() {
        mShowRisk = false;
        mShowBusiness = false;
        mShowEnvironmental = false;
        mShowIncident = false;
        if(OutstandingActionsFragment.categoriesSelected == null)
            return;
        switch(OutstandingActionsFragment.categoriesSelected){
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
            case RISK_AND_BUSINESS_SELECTED:
                mShowRisk = true;
                mShowBusiness = true;
                break;
            case RISK_AND_BUSINESS_AND_INCIDENT_SELECTED:
                mShowRisk = true;
                mShowBusiness = true;
                mShowIncident = true;
                break;
            case RISK_AND_INCIDENT_SELECTED:
                mShowRisk = true;
                mShowIncident = true;
                break;
            case ENVIRONMENTAL_AND_BUSINESS_SELECTED:
                mShowEnvironmental = true;
                mShowBusiness = true;
                break;
            case ENVIRONMENTAL_AND_BUSINESS_AND_INCIDENT_SELECTED:
                mShowEnvironmental = true;
                mShowBusiness = true;
                mShowIncident = true;
                break;
            case ENVIRONMENTAL_AND_INCIDENT_SELECTED:
                mShowEnvironmental = true;
                mShowIncident = true;
                break;
            case BUSINESS_AND_INCIDENT_SELECTED:
                mShowBusiness = true;
                mShowIncident = true;
                break;
            case ALL_SELECTED:
                mShowRisk = true;
                mShowEnvironmental = true;
                mShowBusiness = true;
                mShowIncident = true;
                break;
            default:
                break;
        }

    }

    /**
     * Each method gets null when the user chose the "-1" entry and otherwise the set of selected
     * ids as strings.
     */
    public interface InterfaceActionDialogResultSet {
        void saveAndSetSelectedCategoryIds(Set<String> categoryIds);
        void saveAndSetSelectedSeverityIds(Set<String> severityIds);
        void saveAndSetSelectedUpdatedIds(Set<String> updateIds);
        void saveAndSetSelectedSubcategoryIds(Set<String> subcategoryIds);
    }
}
