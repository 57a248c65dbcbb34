/*
 * Lets a user choose which property names, modules, actions, categories and severities to download
 * before a sync, and persists those choices in the default shared preferences under keys that end
 * with the current user id. onCreate restores the module and action selection, or resets it
 * against the modules found in the severity table, then starts two cursor loaders: one fills the
 * property-name list and the other warns when any of the user's properties still hold unsynced
 * inspections. onViewCreated reads permission flags from ACLPList, restores the labels and enables
 * or greys out the selectors. Each selector opens a SelectionDialog whose results come back
 * through the DialogResultSet callbacks, which update labels and id sets and save them. A local
 * broadcast receiver, registered from onResume to onPause, closes the screen when a sync starts
 * and may show the EULA dialog when one finishes.
 */
package com.velvivo.ui.property.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.adapters.SmartSyncPropListAdapter;
import com.velvivo.db.model.properties.PropertiesCategoryTable;
import com.velvivo.db.model.properties.PropertiesNameTable;
import com.velvivo.db.model.properties.PropertiesTable;
import com.velvivo.db.model.properties.SeverityTable;
import com.velvivo.io.model.plist.users.ACLPList;
import com.velvivo.io.model.plist.users.EulaPList;
import com.velvivo.ui.AbstractBaseActivity;
import com.velvivo.ui.dialogs.EulaDialog;
import com.velvivo.ui.dialogs.SelectionDialog;
import com.velvivo.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The host activity must implement OnSmartSyncPropInteraction (enforced in onActivityCreated), and
 * the sync, help and permission paths also cast it to AbstractBaseActivity.
 */
public class SmartSyncPropFragment extends Fragment implements SelectionDialog.DialogResultSet,
        LoaderManager.LoaderCallbacks<Cursor>, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Loader ids used by onCreateLoader and onLoadFinished to tell the property-name query from
     * the unsynced-inspection query.
     */
    private static final int LOADER_PROPERTIES_NAME_TABLE_ID = 0;
    public static final String TAG = "SmartSyncPropFragment";
    private static final int LOADER_PROPERTIES_NOT_SYNCED = 1;
    public static final String EULA_DIALOG_TAG = "eula_dialog_tag";
    public static final String SMART_SYNC_PROP_FRAGMENT_TAG = "SMART_SYNC_PROP_FRAGMENT_TAG";
    /**
     * Static, so it is shared by every instance; set just before the receiver shows the EULA
     * dialog and cleared in onPause or through setDialogShownToFalse, which stops repeated finish
     * broadcasts from stacking dialogs.
     */
    private static boolean dialogShown = false;
    private TextView moduleSelector;
    private TextView actionSelector;
    private TextView categorySelector;
    private TextView severitySelector;
    private Button noSyncBtn;
    private Button syncBtn;

    /**
     * These labels are static, so they outlive a single fragment instance; onViewCreated
     * overwrites them from preferences when a stored label exists.
     */
    public static String actionFilterLabel = "No Actions";
    public static String categoryFilterLabel = "All Categories";
    public static String moduleFilterLabel = "No Modules";
    public static String severityFilterLabel = "All Severities";
    /**
     * When true, checkModules blocks the sync button; persisted as no_modules_selected.
     */
    private boolean noModulesSelected;
    /**
     * When true, checkViewsState disables the category and severity selectors; savePrefs also
     * stores its inverse as download_actions.
     */
    private boolean noActionsSelected;
    private List<PropertiesNameTable> propertyNamePLists;
    private SmartSyncPropListAdapter propListAdapter;
    private OnSmartSyncPropInteraction mOnSmartSyncPropInteraction;
    private SharedPreferences preferences;
    private Switch downloadPropImgsSwitch;
    /**
     * Id sets held as strings; null means no explicit choice, which pairs with the "No" labels for
     * modules and actions and with the "All" labels for categories and severities.
     */
    private Set<String> selectedModules;
    private Set<String> selectedActions;
    private Set<String> selectedCategories;
    private Set<String> selectedSeverities;
    private Set<String> selectedProps;
    public static CategoryModulesSelected categoriesSelected = CategoryModulesSelected.ALL_SELECTED;
    /**
     * Permission flags filled in onViewCreated, where a value of 1 from ACLPList counts as
     * granted.
     */
    private boolean mViewDownloadHealthActionsACL;
    private boolean mViewDownloadEnvironmentalActionsACL;
    private boolean mViewDownloadBusinessActionsACL;
    private boolean mViewDownloadIncidentActionsACL;
    private boolean mAllowManageActionsACL;
    private ImageView mLogo;
    /**
     * Set by setIsFromLogin before the view is created; it makes onViewCreated offer the EULA
     * dialog when online.
     */
    private boolean mIsFromLogin = false;
    /**
     * Starts with only the SYNCHRONIZE action; onResume adds SYNCHRONIZE_FINISHED before
     * registering the receiver.
     */
    private final IntentFilter mIntentFilter = new IntentFilter("com.velvivo.service.broadcast.SYNCHRONIZE");
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.velvivo.service.broadcast.SYNCHRONIZE":
                    if (mOnSmartSyncPropInteraction != null) {
                        // A sync starting elsewhere closes this screen through the host; nothing
                        // happens once onDetach has cleared the listener.
                        mOnSmartSyncPropInteraction.onCloseSmartSyncFragment();
                    }
                    break;
                case "com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED":
                    // The EULA dialog is shown only when getEulaAccepted does not return 1 and
                    // none of the three dialog flags is already set.
                    if (EulaPList.getEulaAccepted() != 1 && !EulaDialog.dialogShown &&
                            !NavigationDrawerFragment.getDialogShown() && !SmartSyncPropFragment.dialogShown) {
                        // The flag is raised before show so a second finish broadcast arriving
                        // while the dialog is up does not open another one.
                        SmartSyncPropFragment.dialogShown = true;
                        EulaDialog eulaDialog = new EulaDialog();
                        eulaDialog.show(getFragmentManager(), EULA_DIALOG_TAG);
                    }
                    break;
            }
        }
    };
    /**
     * True when the module set contains the id "44" or the module label is "All Modules";
     * persisted as incident_selected.
     */
    private boolean incidentSelected;
    /**
     * Set by onRequestPermissionsResult and consumed in onResume, which then decides whether to
     * continue the deferred sync.
     */
    private boolean isRequestedPermissions = false;

    public interface ISmartSyncCallback {
        void showSmartSync();
    }

    /**
     * Lets other screens clear the static flag so the receiver may show the EULA dialog again.
     */
    public static void setDialogShownToFalse() {
        dialogShown = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        propertyNamePLists = new ArrayList<>();
        propListAdapter = new SmartSyncPropListAdapter(getContext());
        // Without a stored user id the value is -1, and every per-user key then ends in -1.
        long userId = preferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
        selectedCategories = preferences.getStringSet("selected_category" + userId, null);
        selectedSeverities = preferences.getStringSet("selected_severity" + userId, null);

        // With no stored module set for this user, the selection is initialised from the module
        // list instead of from preferences; because savePrefs writes null sets as removals, a
        // saved "No Modules" state also leads back here.
        if (!preferences.contains("selected_module" + userId)) {
            setToSingleModule(getModules(), userId);
        } else {
            selectedModules = preferences.getStringSet("selected_module" + userId, null);
            selectedActions = preferences.getStringSet("selected_action" + userId, null);
            noModulesSelected = preferences.getBoolean("no_modules_selected" + userId, true);
            noActionsSelected = preferences.getBoolean("no_actions_selected" + userId, true);
            incidentSelected = preferences.getBoolean("incident_selected" + userId, false);
        }
        // A restored module set is checked against the modules that currently exist; for example,
        // a stored id that is no longer in the severity table resets the selection.
        if (selectedModules != null) {
            List<SeverityTable> modulesList = getModules();
            if (!checkSelectionsExit(modulesList)) {
                setToSingleModule(modulesList, userId);
            }
        }
        // initLoader calls onCreateLoader for each id, and the cursors arrive later in
        // onLoadFinished.
        getLoaderManager().initLoader(LOADER_PROPERTIES_NAME_TABLE_ID, null, this);
        getLoaderManager().initLoader(LOADER_PROPERTIES_NOT_SYNCED, null, this);
    }

    /**
     * Queries the severity table and keeps one entry per module id, the first row seen for it;
     * rows with module ids 3, 3 and 7 give a two-entry list, and an empty table gives an empty
     * list.
     */
    private List<SeverityTable> getModules() {
        String[] projection = {"id", "actionModuleId", "moduleName"};
        Cursor severityCursor = getContext().getContentResolver()
                .query(SeverityTable.CONTENT_URI, projection, null, null, null);
        severityCursor.moveToFirst();
        List<SeverityTable> severities = new ArrayList<>();
        ArrayList<Long> moduleIds = new ArrayList<>();
        while (!severityCursor.isAfterLast()) {
            SeverityTable severityTable = new SeverityTable(severityCursor);
            if (!moduleIds.contains(severityTable.getModuleId())) {
                moduleIds.add(severityTable.getModuleId());
                severities.add(new SeverityTable(severityCursor));
            }
            severityCursor.moveToNext();
        }
        severityCursor.close();
        return severities;
    }

    /**
     * Returns true only when every stored module id matches some module in the list, stopping at
     * the first miss; an empty set leaves the result false, so it also triggers a reset, and a
     * non-numeric id makes Long.parseLong throw NumberFormatException.
     */
    private boolean checkSelectionsExit(List<SeverityTable> modulesList) {
        boolean containsSelectedModule = false;
        for (String moduleId:selectedModules) {
            containsSelectedModule = false;
            for (SeverityTable severityTable : modulesList) {
                if (Long.parseLong(moduleId) == severityTable.getModuleId()) {
                    containsSelectedModule = true;
                }
            }
            if (!containsSelectedModule)
                break;
        }
        return containsSelectedModule;
    }

    /**
     * With exactly one module, that module is preselected for both modules and actions, using the
     * module id as the action id and its displayed name for the labels, so a module shown as X
     * yields "X" and "X Actions"; with zero or several modules, everything falls back to the "No"
     * state.
     */
    private void setToSingleModule(List<SeverityTable> severities, long userId) {
        if (severities.size() == 1) {
            noModulesSelected = false;
            noActionsSelected = false;
            selectedModules = new HashSet<>(Collections.singletonList(String.valueOf(severities.get(0).getModuleId())));
            selectedActions = new HashSet<>(Collections.singletonList(String.valueOf(severities.get(0).getModuleId())));
            moduleFilterLabel = severities.get(0).getDisplayedName();
            actionFilterLabel = severities.get(0).getDisplayedName() + " Actions";
            // The literal id 44 is what turns incidentSelected on, matching the checks in
            // onViewCreated and saveSelectedModuleIds.
            incidentSelected = severities.get(0).getModuleId() == 44;
        } else {
            noModulesSelected = true;
            noActionsSelected = true;
            selectedModules = null;
            selectedActions = null;
            incidentSelected = false;
            moduleFilterLabel = "No Modules";
            actionFilterLabel = "No Actions";
        }
        // Only the labels are written here; the id sets and flags reach preferences on the next
        // savePrefs call.
        saveLabelToPreferences("selected_module_label" + userId, moduleFilterLabel);
        saveLabelToPreferences("selected_action_label" + userId, actionFilterLabel);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The cast fails right away with a clear message when the host does not implement the
            // interaction interface, instead of failing later at the first callback.
            mOnSmartSyncPropInteraction = (OnSmartSyncPropInteraction) getActivity();// Cast so we get sure that interface interaction interface is implemented correctly
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_smart_sync_properties, container, false);

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RecyclerView list = (RecyclerView) view.findViewById(R.id.prop_name_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        moduleSelector = (TextView) view.findViewById(R.id.module_selection);
        actionSelector = (TextView) view.findViewById(R.id.action_selection);
        categorySelector = (TextView) view.findViewById(R.id.category_selection);
        severitySelector = (TextView) view.findViewById(R.id.severity_selection);
        downloadPropImgsSwitch = (Switch) view.findViewById(R.id.sw_download_prop);
        syncBtn = (Button) view.findViewById(R.id.sync_btn);
        noSyncBtn = (Button) view.findViewById(R.id.no_sync_btn);
        mLogo = (ImageView)view.findViewById(R.id.smart_sync_logo);

        // ACLPList has to be set up with a context before its permission getters are read.
        ACLPList.setupSharedPreferences(getContext());
        mAllowManageActionsACL = (ACLPList.getAllowAuditMng() == 1);
        mViewDownloadEnvironmentalActionsACL = (ACLPList.getViewDownloadEnvironmentalActions() == 1);
        mViewDownloadHealthActionsACL = (ACLPList.getViewDownloadHealthActions() == 1);
        mViewDownloadBusinessActionsACL = (ACLPList.getViewDownloadBusinessActions() == 1);
        // The incident flag is fixed to false here, so the incident branch of
        // checkAndAddToSelectedActions cannot add an id, and this flag does not count toward
        // enabling the action selector.
        mViewDownloadIncidentActionsACL = false;

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        long userId = preferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);

        // The stored module label decides the flags: "No Modules" clears incidentSelected, "All
        // Modules" sets it, and any other label sets it only when the restored set contains "44".
        if (preferences.contains("selected_module_label" + userId)) {
            moduleFilterLabel = preferences.getString("selected_module_label" + userId, "No Modules");
            if (moduleFilterLabel.equals("No Modules")) {
                noModulesSelected = true;
                incidentSelected = false;
            } else if (moduleFilterLabel.equals("All Modules")) {
                incidentSelected = true;
            } else if (selectedModules != null && selectedModules.contains(String.valueOf(44L))) {
                incidentSelected = true;
            }
        }
        // A stored "No Actions" label forces noActionsSelected, whatever boolean onCreate
        // restored.
        if (preferences.contains("selected_action_label" + userId)) {
            actionFilterLabel = preferences.getString("selected_action_label" + userId, "No Actions");
            if (actionFilterLabel.equals("No Actions")) {
                noActionsSelected = true;
            }
        }
        categoryFilterLabel = preferences.getString("selected_category_label" + userId, "All Categories");
        severityFilterLabel = preferences.getString("selected_severity_label" + userId, "All Severities");

        moduleSelector.setText(moduleFilterLabel);
        actionSelector.setText(actionFilterLabel);
        categorySelector.setText(categoryFilterLabel);
        severitySelector.setText(severityFilterLabel);

        // The action selector needs the manage permission; the next branch decides whether it
        // stays usable.
        if (!mAllowManageActionsACL) {
            actionSelector.setEnabled(false);
        }

        // Actions, categories and severities are usable only with the manage permission plus at
        // least one view-download permission; otherwise actions are forced to "No Actions" and the
        // other two selectors are disabled, and changeActionLabel also writes that label to
        // preferences.
        if (mAllowManageActionsACL && (mViewDownloadHealthActionsACL ||
                mViewDownloadEnvironmentalActionsACL || mViewDownloadBusinessActionsACL || mViewDownloadIncidentActionsACL)) {
            actionSelector.setEnabled(true);
            categorySelector.setEnabled(true);
            severitySelector.setEnabled(true);
        } else {
            changeActionLabel("No Actions");
            actionSelector.setEnabled(false);
            noActionsSelected = true;
            selectedActions = null;

            categorySelector.setEnabled(false);
            severitySelector.setEnabled(false);
        }

        list.setAdapter(propListAdapter);
        // initViewsState ends in checkViewsState, which relies on the enabled states set just
        // above, so this call has to come after them.
        initViewsState();
        initOnClickListeners();
        if (mIsFromLogin && isOnline()) {
            if (EulaPList.getEulaAccepted() != 1 && !EulaDialog.dialogShown) {
                EulaDialog eulaDialog = new EulaDialog();
                eulaDialog.show(getFragmentManager(), EULA_DIALOG_TAG);
                // mIsFromLogin is cleared only when the dialog is actually shown, so an offline
                // start or an already-open dialog leaves the request pending for the next view
                // creation.
                mIsFromLogin = false;
            }
        }
    }

    public void setIsFromLogin(boolean val) {
        mIsFromLogin = val;
    }

    /**
     * Restores the download-images switch for the current user and shows the client logo only when
     * ACLPList reports one and returns a bitmap, falling back to the bundled logo otherwise.
     */
    private void initViewsState() {
        long userId = preferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
        boolean isDownloadPropImgs = preferences.getBoolean("download_prop_imgs" + userId, false);
        downloadPropImgsSwitch.setChecked(isDownloadPropImgs);
        Bitmap clientLogo = ACLPList.getClientLogo();
        if (ACLPList.mHasClientLogo && clientLogo != null)
            mLogo.setImageBitmap(clientLogo);
        else
            mLogo.setImageDrawable(getResources().getDrawable(R.drawable.logo_dfont));

        checkViewsState();
    }

    /**
     * Category and severity can be chosen only when the action selector is enabled and some
     * actions are selected; otherwise both reset to their "All" labels and null sets in memory,
     * and the next savePrefs persists that.
     */
    private void checkViewsState() {
        boolean isEnabled = actionSelector.isEnabled() && !noActionsSelected;

        categorySelector.setEnabled(isEnabled);
        severitySelector.setEnabled(isEnabled);

        int enabledColor = Utils.getColor(getContext(), R.color.light_blue_unpressed);
        int disabledColor = Utils.getColor(getContext(), R.color.semitransparent_gray);

        moduleSelector.setTextColor(enabledColor);
        actionSelector.setTextColor(actionSelector.isEnabled() ? enabledColor : disabledColor);

        if (!isEnabled) {
            categoryFilterLabel = "All Categories";
            severityFilterLabel = "All Severities";
            categorySelector.setText("All Categories");
            severitySelector.setText(severityFilterLabel);
            selectedCategories = null;
            selectedSeverities = null;
        }

        categorySelector.setTextColor(isEnabled ? enabledColor : disabledColor);
        severitySelector.setTextColor(isEnabled ? enabledColor : disabledColor);
    }

    /**
     * All four selectors share one child-fragment tag, so while any SelectionDialog is open, a tap
     * on another selector opens nothing.
     */
    private void initOnClickListeners() {
        moduleSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getChildFragmentManager();
                Fragment fragment = fm.findFragmentByTag("SelectionDialogFragment");
                if (fragment == null) {
                    SelectionDialog dialog = SelectionDialog.newInstance(SelectionDialog.DialogDataModel.MODULES, getContext());
                    dialog.show(fm, "SelectionDialogFragment");
                }
            }
        });
        actionSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getChildFragmentManager();
                Fragment fragment = fm.findFragmentByTag("SelectionDialogFragment");
                if (fragment == null) {
                    SelectionDialog dialog = SelectionDialog.newInstance(SelectionDialog.DialogDataModel.ACTIONS, getContext());
                    dialog.show(fm, "SelectionDialogFragment");
                }
            }
        });
        categorySelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getChildFragmentManager();
                Fragment fragment = fm.findFragmentByTag("SelectionDialogFragment");
                if (fragment == null) {
                    SelectionDialog dialog = SelectionDialog.newInstance(SelectionDialog.DialogDataModel.CATEGORIES, getContext());
                    dialog.show(fm, "SelectionDialogFragment");
                }
            }
        });
        severitySelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager fm = getChildFragmentManager();
                Fragment fragment = fm.findFragmentByTag("SelectionDialogFragment");
                if (fragment == null) {
                    SelectionDialog dialog = SelectionDialog.newInstance(SelectionDialog.DialogDataModel.SEVERITIES, getContext());
                    dialog.show(fm, "SelectionDialogFragment");
                }
            }
        });
        syncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order matters: a property selection and a module selection are both required,
                // and the choices are saved before any permission request so they persist even if
                // the activity pauses.
                if (!getSelectedProps()) return;
                if (!checkModules()) return;
                savePrefs();
                // On Android M and later with permissions missing, the fragment registers itself
                // for the result and returns; onResume then finishes the sync once the permissions
                // are granted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && (!((AbstractBaseActivity)getActivity()).isAllPermissionsGranted())) {
                    ((AbstractBaseActivity)getActivity()).requestAllPermissions();
                    ((AbstractBaseActivity)getActivity()).setRequestPermissionCallback(SmartSyncPropFragment.this);
                    return;
                }
                mOnSmartSyncPropInteraction.onSyncChose();
            }
        });
        noSyncBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skipping the sync still saves the current choices but runs no validation before
                // closing.
                selectedProps = propListAdapter.getSelected();
                savePrefs();
                mOnSmartSyncPropInteraction.onCloseSmartSyncFragment();
            }
        });
    }

    /**
     * Besides validating, it stores the adapter's current selection in selectedProps for the
     * following savePrefs.
     */
    private boolean getSelectedProps() {
        selectedProps = propListAdapter.getSelected();
        if (selectedProps.isEmpty()) {
            Toast.makeText(getContext(), R.string.warning_no_prop_selected, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    private boolean checkModules() {
        if (noModulesSelected) {
            Toast.makeText(getContext(), R.string.warning_no_modules_selected, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Returns true for a connected or connecting active network and false when there is none.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)
                getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    @Override
    public void saveSelectedSeveritiesIds(Set<String> severitiesIds) {
        selectedSeverities = severitiesIds;
        savePrefs();
    }

    @Override
    public void changeModuleLabel(String filterLabel) {
        moduleSelector.setText(filterLabel);
        moduleFilterLabel = filterLabel;
        if (moduleFilterLabel.equals("No Modules")) {
            noModulesSelected = true;
            changeActionLabel("No Actions");
            saveSelectedActionIds(null);
        } else {
            noModulesSelected = false;
        }
        saveLabelToPreferences("selected_module_label", moduleFilterLabel);
    }

    @Override
    public void changeActionLabel(String actionLabel) {
        actionSelector.setText(actionLabel);
        actionFilterLabel = actionLabel;
        if (actionFilterLabel.equals("No Actions")) {
            noActionsSelected = true;
        } else {
            noActionsSelected = false;
        }
        saveLabelToPreferences("selected_action_label", actionFilterLabel);
    }

    @Override
    public void changeCategoryLabel(String categoryLabel) {
        categorySelector.setText(categoryLabel);
        categoryFilterLabel = categoryLabel;
        saveLabelToPreferences("selected_category_label", categoryFilterLabel);
    }

    @Override
    public void changeSeverityLabel(String severityLabel) {
        severitySelector.setText(severityLabel);
        severityFilterLabel = severityLabel;
        saveLabelToPreferences("selected_severity_label", severityFilterLabel);
    }

    @Override
    public void saveSelectedModuleIds(Set<String> selectedIds) {
        selectedModules = selectedIds;
        if (selectedModules != null && selectedModules.contains(String.valueOf(44L)))
            incidentSelected = true;
        else
            incidentSelected = false;
        if (selectedModules != null) {
            for (String selectedId : selectedModules) {
                Log.i(TAG, "Module selectedIds " + selectedId);
            }
        }
        updateActionFilter(selectedModules);
        savePrefs();
    }

    /**
     * If any selected action id is not among the chosen module ids, the whole action selection is
     * cleared rather than trimmed; for example, actions {3, 7} with modules {3} end as "No
     * Actions". Otherwise, under an "All Actions" label, the actions are rebuilt from the chosen
     * modules the user is allowed to download.
     */
    void updateActionFilter(Set<String> modulesIds) {
        if (selectedActions != null && modulesIds != null) {
            for (String selectedId : selectedActions) {
                if (!modulesIds.contains(selectedId)) {
                    changeActionLabel("No Actions");
                    saveSelectedActionIds(null);
                    return;
                }
            }
        }

        if (modulesIds != null && actionFilterLabel.equals("All Actions")) {
            selectedActions = new HashSet<String>();
            for (String selectedId : modulesIds) {
                checkAndAddToSelectedActions(selectedId);
            }
        }
    }

    /**
     * Adds the module id only when it equals one of the four action module ids and the matching
     * permission flag is set; the caller has to make selectedActions non-null first.
     */
    void checkAndAddToSelectedActions(String moduleId) {
        if (Long.valueOf(moduleId) == PropertiesCategoryTable.RISK_MODULE_ACTION_ID && mViewDownloadHealthActionsACL) {
            selectedActions.add(moduleId);
        } else if (Long.valueOf(moduleId) == PropertiesCategoryTable.ENVIRONMENTAL_MODULE_ACTION_ID && mViewDownloadEnvironmentalActionsACL) {
            selectedActions.add(moduleId);
        } else if (Long.valueOf(moduleId) == PropertiesCategoryTable.BUSINESS_MODULE_ACTION_ID && mViewDownloadBusinessActionsACL) {
            selectedActions.add(moduleId);
        } else if (Long.valueOf(moduleId) == PropertiesCategoryTable.INCIDENT_MODULE_ACTION_ID && mViewDownloadIncidentActionsACL) {
            selectedActions.add(moduleId);
        }
    }

    @Override
    public void saveSelectedActionIds(Set<String> selectedIds) {
        selectedActions = selectedIds;
        if (selectedActions != null) {
            for (String selectedId : selectedActions) {
                Log.i(TAG, "Action selectedIds " + selectedId);
            }
        }
        selectedCategories = null;
        selectedSeverities = null;
        changeCategoryLabel("All Categories");
        changeSeverityLabel("All Severities");
        checkViewsState();
        savePrefs();
    }

    @Override
    public void saveSelectedCategoryIds(Set<String> selectedIds) {
        selectedCategories = selectedIds;
        savePrefs();
    }

    /**
     * Appends the current user id to the key and writes asynchronously through apply.
     */
    private void saveLabelToPreferences(String key, String label) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key + preferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1), label);
        editor.apply();
    }

    /**
     * Writes the whole selection in one editor; a null set passed to putStringSet removes that
     * key, which is what makes onCreate treat modules as never chosen.
     */
    private void savePrefs() {
        SharedPreferences.Editor editor = preferences.edit();
        long userId = preferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
        editor.putBoolean("download_prop_imgs" + userId, downloadPropImgsSwitch.isChecked());
        editor.putBoolean("download_actions" + userId, !noActionsSelected);
        editor.putBoolean("no_modules_selected" + userId, noModulesSelected);
        editor.putBoolean("no_actions_selected" + userId, noActionsSelected);
        editor.putStringSet("selected_module" + userId, selectedModules);
        editor.putStringSet("selected_action" + userId, selectedActions);
        editor.putStringSet("selected_category" + userId, selectedCategories);
        editor.putStringSet("selected_severity" + userId, selectedSeverities);
        editor.putStringSet("prop_names" + userId, selectedProps);
        editor.putBoolean("incident_selected" + userId, incidentSelected);
        editor.apply();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver is registered only while resumed, matching the unregister in onPause.
        mIntentFilter.addAction("com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, mIntentFilter);
        mOnSmartSyncPropInteraction.hideProgressFragment();
        // Continues a sync deferred for permissions: below Android M it proceeds directly,
        // otherwise only when all permissions are now granted, and the callback is cleared either
        // way.
        if (isRequestedPermissions) {
            isRequestedPermissions = false;
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
                ((AbstractBaseActivity) getActivity()).setRequestPermissionCallback(null);
                if (!((AbstractBaseActivity) getActivity()).isAllPermissionsGranted()) {
                    return;
                }
            }
            mOnSmartSyncPropInteraction.onSyncChose();
        }
        isRequestedPermissions = false;
    }

    @Override
    public void onPause() {
        // Saves the live property selection and resets both EULA flags so the dialog can be
        // offered again after the next resume.
        selectedProps = propListAdapter.getSelected();
        savePrefs();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        dialogShown = false;
        EulaDialog.dialogShown = false;
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Cleared so that broadcasts or callbacks arriving after detach do not reach the old host.
        mOnSmartSyncPropInteraction = null;
        super.onDetach();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_PROPERTIES_NAME_TABLE_ID:
                return new CursorLoader(getActivity(), PropertiesNameTable.CONTENT_URI, null, null, null, "name COLLATE NOCASE ASC");
            case LOADER_PROPERTIES_NOT_SYNCED:
                String[] projection = {"id", "inspection_is_synced"};
                String[] selectionArgs = {String.valueOf(preferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1))};
                return new CursorLoader(getContext(), PropertiesTable.URI_WITH_SYNCED_QUERY,
                        projection, "user_id=?", selectionArgs, null);
            default:
                return null;
        }
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, Cursor data) {
        // A null or empty cursor is ignored, so an empty name table leaves the list and the saved
        // selection as they were.
        if (data == null) return;
        if (data.getCount() == 0) return;
        data.moveToFirst();
        switch (loader.getId()) {
            case LOADER_PROPERTIES_NAME_TABLE_ID:
                propertyNamePLists.clear();
                while (!data.isAfterLast()) {
                    PropertiesNameTable propItem = new PropertiesNameTable(data);
                    propertyNamePLists.add(propItem);
                    data.moveToNext();
                }
                Set<String> propNames = preferences.getStringSet("prop_names" +
                        preferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1), null);
                // A missing stored set, or one with more than five names, lets the adapter choose
                // its default selection, which is saved right away; otherwise the stored names are
                // restored as selected.
                if (propNames == null || propNames.size() > 5) {
                    propListAdapter.updateData(propertyNamePLists, null, null);
                    selectedProps = propListAdapter.getSelected();
                    savePrefs();
                } else {
                    propListAdapter.updateData(propertyNamePLists, propNames, null);
                }
                break;
            case LOADER_PROPERTIES_NOT_SYNCED:
                // The first row whose inspection_is_synced is "0" raises one warning dialog and
                // stops the scan, so several unsynced rows still give a single warning.
                while (!data.isAfterLast()) {
                    String isNotProcessedSynced = data.getString(data.getColumnIndex("inspection_is_synced"));
                    if (isNotProcessedSynced != null && isNotProcessedSynced.equals("0")) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        };
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.warning)
                                .setMessage(R.string.un_synced_data_warning)
                                .setPositiveButton(R.string.dialog_ok, listener).show();
                        return;
                    }
                    data.moveToNext();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Callbacks the host implements: closing the screen, starting the sync, hiding its progress
     * view and returning to login.
     */
    public interface OnSmartSyncPropInteraction {
        void onCloseSmartSyncFragment();
        void onSyncChose();
        void hideProgressFragment();
        void addLogin();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        isRequestedPermissions = true;
    }

    public enum CategoryModulesSelected {
        RISK_SELECTED,
        ENVIRONMENTAL_SELECTED,
        BUSINESS_SELECTED,
        INCIDENT_SELECTED,
        RISK_AND_ENVIRONMENTAL_SELECTED,
        RISK_AND_ENVIRONMENTAL_AND_BUSINESS_SELECTED,
        RISK_AND_ENVIRONMENTAL_AND_INCIDENT_SELECTED,
        RISK_AND_BUSINESS_SELECTED,
        RISK_AND_BUSINESS_AND_INCIDENT_SELECTED,
        RISK_AND_INCIDENT_SELECTED,
        ENVIRONMENTAL_AND_BUSINESS_SELECTED,
        ENVIRONMENTAL_AND_BUSINESS_AND_INCIDENT_SELECTED,
        ENVIRONMENTAL_AND_INCIDENT_SELECTED,
        BUSINESS_AND_INCIDENT_SELECTED,
        ALL_SELECTED
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        VelviVoApp.setupActionBar(getActivity(), null, getString(R.string.smart_sync));
        inflater.inflate(R.menu.smart_sync, menu);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        onDestroyOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_help:
                ((AbstractBaseActivity)getActivity()).showHelp(R.drawable.help_smart_sync);
                return true;
            case R.id.action_logout:
                logout();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the stored credentials first, then has the host show the login screen.
     */
    private void logout() {
        VelviVoApp.removeCredentials(getActivity());
        mOnSmartSyncPropInteraction.addLogin();
    }
}
