/*
 * Shows the completed actions of one property in two lists and lets the user sync, remove selected
 * actions or open one; the two lists differ only by a flag the action provider receives. Loading
 * runs as a chain: the id loader reads the property's completed outstanding actions, and
 * getCompletedActionIds folds their ids into a parenthesised list. That list feeds two loaders
 * whose cursors fill the two adapters, and updateVisibility then shows or hides each section. The
 * adapters call back through updateItems to rerun the last two loaders. While resumed, a local
 * broadcast receiver may raise the EULA dialog after a sync finishes, guarded by a static flag
 * shared across instances.
 */
package com.velvivo.ui.action.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.adapters.CompletedActionsSelectableCursorAdapter;
import com.velvivo.db.model.properties.PropertiesCategoryTable;
import com.velvivo.db.model.properties.SeverityTable;
import com.velvivo.db.model.properties.properties.OutstandingActionsTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.io.model.plist.users.EulaPList;
import com.velvivo.ui.action.ActionActivity;
import com.velvivo.ui.action.interfaces.ActionListInteraction;
import com.velvivo.ui.dialogs.EulaDialog;
import com.velvivo.ui.dialogs.NotificationDialogFragment;
import com.velvivo.ui.fragments.LoginFragment;
import com.velvivo.ui.fragments.UploadFragment;
import com.velvivo.ui.inspection.fragments.InProgressInspectionsFragment;
import com.velvivo.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 *
 * Use the {@link CompletedActionsFragment#newInstance} factory method to create
 * an instance of this fragment.
 *
 */
public class CompletedActionsFragment extends Fragment
    implements View.OnClickListener, AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor>, ActionListInteraction, NotificationDialogFragment.OnDialogChoosen {

    private static final String TAG = "CompletedActionsFragment";

    /**
     * Request codes handed to NotificationDialogFragment and returned in onDialogPressed; only
     * DIALOG_CONFIRMATION leads to any work there.
     */
    private static final int DIALOG_NOT_CHOSEN = 1;
    private static final int DIALOG_CONFIRMATION = 2;
    private static final String DIALOG_TAG = "dialog";

    /**
     * Loader ids for the three steps of the loading chain; they must stay distinct, since
     * onCreateLoader and onLoadFinished throw on any id they do not know.
     */
    private static final int LOADER_COMPLETED_ACTIONS_IDS = -1;
    private static final int LOADER_SYNCED_ACTIONS = -3;
    private static final int LOADER_NOT_SYNCED_ACTIONS = -2;

    public static final String EULA_DIALOG_TAG = "eula_dialog_tag";

    private long mPropertyId;
    private String mPropertyName;

    /**
     * Elapsed-realtime of the last accepted list click, read by the double-click guard in
     * onItemClick; zero until the first click is accepted.
     */
    private long mLastActionClickTime = 0L;

    /**
     * Parenthesised id list such as "(5, 8)" built by getCompletedActionIds, or null when the
     * property has no completed outstanding actions; both list loaders send it as their first
     * selection argument.
     */
    private String mActionIds;

    private LinearLayout mCompletedActionLists;

    private View mNoContentView;
    private TextView mNotSyncedLabel;
    private Button mSyncNowButton;
    private Button mButtonRemoveActions;
    private CompletedActionsSelectableCursorAdapter mNotSyncedAdapter;
    private ListView mNotSyncedListView;

    private TextView mSyncedLabel;
    private ListView mSyncedListView;
    private CompletedActionsSelectableCursorAdapter mSyncedAdapter;

    private OutstandingActionsFragment.OnOutstandingActionClickable mOnCompletedActionClickable;
    private LoginFragment.LoginInterface mLoginInterface;

    private final IntentFilter mIntentFilter = new IntentFilter("com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED");
    /**
     * Static, so every instance shares it; it is set when this class raises the EULA dialog and
     * cleared in onPause or through setDialogShownToFalse, which keeps repeated sync broadcasts
     * from stacking dialogs.
     */
    private static boolean dialogShown = false;

    /**
     * Registered only between onResume and onPause, so it reacts to sync-finished broadcasts only
     * while the fragment is in the foreground.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case "com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED":
                        // EULA dialog can be called only when other dialogs are not active
                        if (EulaPList.getEulaAccepted() != 1 && !EulaDialog.dialogShown && !dialogShown) {
                            // The flag is set before the dialog is shown, so a second broadcast
                            // that arrives while it is open is ignored; the dialog appears only
                            // while getEulaAccepted() returns something other than 1.
                            dialogShown = true;
                            EulaDialog dialog = new EulaDialog();
                            dialog.show(getFragmentManager(), EULA_DIALOG_TAG);
                        }
                        break;
                }
            }
        }
    };

    /**
     * Resets the flag so the EULA dialog can be shown again.
     */
    public static void setDialogShownToFalse () {
        dialogShown = false;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CompletedActionsFragment.
     */
    public static CompletedActionsFragment newInstance(long propertyId, String propertyName) {
        // The arguments go into a Bundle so the framework can restore them when it recreates the
        // fragment; onCreate reads them back.
        CompletedActionsFragment fragment = new CompletedActionsFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_PROPERTY_ID", propertyId);
        args.putString("ARG_PROPERTY_NAME", propertyName);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu and the action bar title are set up only while the fragment is visible, so a
        // hidden instance adds no items.
        if (!isHidden()) {
            inflater.inflate(R.menu.outstanding_actions, menu);
            VelviVoApp.setupActionBar(getActivity(), getString(R.string.back), getString(R.string.completed_actions));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an Activity that implements both OnOutstandingActionClickable and
        // LoginInterface; otherwise attaching fails with a ClassCastException whose cause is the
        // failed cast.
        if (!(context instanceof Activity)) {
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }

        try {
            mOnCompletedActionClickable = (OutstandingActionsFragment.OnOutstandingActionClickable) context;
        } catch (ClassCastException e) {
            throw (ClassCastException) new ClassCastException(context.toString()
                    + " must implement OnOutstandingActionClickable").initCause(e);
        }

        try {
            mLoginInterface = (LoginFragment.LoginInterface) context;
        } catch (ClassCastException e) {
            throw (ClassCastException) new ClassCastException(context.toString()
                    + " must implement LoginInterface").initCause(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The loading chain starts only when arguments exist; a missing id key yields -1, and
        // without any arguments mPropertyId stays zero and no list is ever loaded.
        if (getArguments() != null) {
            mPropertyId = getArguments().getLong("ARG_PROPERTY_ID", -1L);
            mPropertyName = getArguments().getString("ARG_PROPERTY_NAME");
            // Startup loading chain
            getLoaderManager().initLoader(LOADER_COMPLETED_ACTIONS_IDS, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_completed_actions_list, container, false);
        TextView propertyLabel = (TextView) rootView.findViewById(R.id.property_label_completed_actions);
        propertyLabel.setText(mPropertyName);

        mCompletedActionLists = (LinearLayout) rootView.findViewById(R.id.content_view_actions_list);

        mSyncedListView = (ListView) rootView.findViewById(R.id.list_view_synced_completed_actions);
        mNotSyncedListView = (ListView) rootView.findViewById(R.id.list_view_not_synced_completed_actions);

        mNotSyncedLabel = (TextView) rootView.findViewById(R.id.label_not_synced_actions);
        mSyncedLabel = (TextView) rootView.findViewById(R.id.label_synced_actions);

        mSyncNowButton = (Button) rootView.findViewById(R.id.button_sync);
        mButtonRemoveActions = (Button) rootView.findViewById(R.id.button_remove_actions);

        mNoContentView = rootView.findViewById(R.id.no_content_completed_actions_list);

        // Listeners and adapters are set up only after every view has been found, because
        // onLoadFinished writes into these adapters and updateVisibility reads these views.
        initOnClickListeners();
        initAdapters();

        // The lists' container starts out visible; once loads finish, either updateVisibility or
        // the empty-id branch settles the final state.
        showContentView(true);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both dialog flags are cleared on pause so the EULA dialog can be raised again after the
        // user returns, and the receiver is unregistered so no broadcast lands while the fragment
        // is paused.
        dialogShown = false;
        EulaDialog.dialogShown = false;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        switch (id) {
            // Loading synced and not synced placed together
            case LOADER_NOT_SYNCED_ACTIONS:
                // Both list loaders query the severity-colour action URI with a null selection,
                // sending the id list in the first argument slot and a flag in the fifth: "0" for
                // this loader, "1" for the synced one. Rows are ordered by priorityId, then by
                // outstandingActionId.
                return new CursorLoader(getActivity(), UserActionTable.CONTENT_URI_SEVERITY_COLOUR,
                        null, null, new String[]{mActionIds, null, null, null, "0"},
                        "priorityId ASC , outstandingActionId ASC");
            case LOADER_SYNCED_ACTIONS:
                return new CursorLoader(getActivity(), UserActionTable.CONTENT_URI_SEVERITY_COLOUR,
                        null, null, new String[]{mActionIds, null, null, null, "1"},
                        "priorityId ASC , outstandingActionId ASC");
            case LOADER_COMPLETED_ACTIONS_IDS:
                // First step of the chain: the property's outstanding actions flagged completed,
                // with the property id bound as the only argument.
                return new CursorLoader(getActivity(), OutstandingActionsTable.CONTENT_URI, null,
                        "property_id=? AND isCompleted=1",
                        new String[]{String.valueOf(mPropertyId)}, null);
            default: 
                throw new RuntimeException("Invalid Loader ID was used");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_NOT_SYNCED_ACTIONS:
                // changeCursor swaps in the new cursor and closes the old one, so the adapter owns
                // each delivered cursor.
                mNotSyncedAdapter.changeCursor(data);
                updateVisibility();
                // Finish loading chain, do not restart any loaders
                break;
            case LOADER_COMPLETED_ACTIONS_IDS:
                // With no completed actions the chain stops here and the no-content view is shown.
                // Otherwise both list loaders are restarted rather than initialised, so they rerun
                // with the new id list.
                mActionIds = getCompletedActionIds(data);
                if (mActionIds == null) {
                    showContentView(false);
                } else {
                    // Continue loading chain
                    getLoaderManager().restartLoader(LOADER_NOT_SYNCED_ACTIONS, null, this);
                    getLoaderManager().restartLoader(LOADER_SYNCED_ACTIONS, null, this);
                }
                break;
            case LOADER_SYNCED_ACTIONS:
                mSyncedAdapter.changeCursor(data);
                // Each list loader reports on its own, so visibility is recomputed after either
                // one finishes, using whatever counts both adapters hold at that moment.
                updateVisibility();
                // Finish loading chain, do not restart any loaders
                break;
            default:
                throw new RuntimeException("Invalid Loader finished ID was used");
        }
    }

    private void updateVisibility() {
        // For example, 0 synced and 2 not-synced rows show the content, plus the not-synced list
        // with its label and sync button, and hide the synced list and label; 0 and 0 shows the
        // no-content view.
        int syncedItems = mSyncedAdapter.getCount();
        int notSyncedItems = mNotSyncedAdapter.getCount();
        showContentView(syncedItems > 0 || notSyncedItems > 0);
        setNotSyncedVisibility(notSyncedItems > 0);
        setSyncedVisibility(syncedItems > 0);
    }

    private void setNotSyncedVisibility (boolean isVisible) {
        final int hideOrShow = isVisible ? View.VISIBLE : View.GONE;
        mNotSyncedListView.setVisibility(hideOrShow);
        mNotSyncedLabel.setVisibility(hideOrShow);
        mSyncNowButton.setVisibility(hideOrShow);
    }

    private void setSyncedVisibility (boolean isVisible) {
        final int hideOrShow = isVisible ? View.VISIBLE : View.GONE;
        mSyncedListView.setVisibility(hideOrShow);
        mSyncedLabel.setVisibility(hideOrShow);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Select action ids to query
     * @param actionsCursor payload query
     * @return filtered actions ids of property to query
     */
    private String getCompletedActionIds(Cursor actionsCursor) {
        // Walks every row once, appending each action id and adding ", " only when another row
        // follows: rows with action ids 5 and 8 give "(5, 8)", and a single row 5 gives "(5)". A
        // null or empty cursor returns null, which onLoadFinished treats as no content. The cursor
        // is left past its last row.
        String actionIds = null;
        if (actionsCursor != null && actionsCursor.getCount() > 0) {
            actionsCursor.moveToFirst();

            // Builds a parenthesised, comma separated list of action ids
            actionIds =  "(";
            do {
                OutstandingActionsTable actionTable = new OutstandingActionsTable(actionsCursor);
                actionIds += String.valueOf(actionTable.getActionId());
                actionsCursor.moveToNext();
                if (!actionsCursor.isAfterLast()) {
                    actionIds += ", ";
                }
            }
            while (!actionsCursor.isAfterLast());
            actionIds += ")";
        }
        return actionIds;
    }

    protected void showContentView(boolean isVisible) {
        // The actions container and the no-content view always take opposite visibility.
        mCompletedActionLists.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        mNoContentView.setVisibility(isVisible ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initOnClickListeners() {
        // Both buttons share onClick and both lists share onItemClick, which tell their sources
        // apart by view id and by the parent passed in.
        mSyncNowButton.setOnClickListener(this);
        mButtonRemoveActions.setOnClickListener(this);
        mSyncedListView.setOnItemClickListener(this);
        mNotSyncedListView.setOnItemClickListener(this);
        Cursor severityCursor = getContext().getContentResolver().query(SeverityTable.CONTENT_URI, null, null, null, null);
        List<SeverityTable> severityList = new ArrayList<>();
        if (severityCursor != null && severityCursor.getCount() > 0){
            severityCursor.moveToFirst();
            do {
                SeverityTable severityTable = new SeverityTable(severityCursor);
                severityList.add(severityTable);
                severityCursor.moveToNext();
            } while (!severityCursor.isAfterLast());
            Log.i(TAG, "Testing");
        }
        // The severity cursor is closed whether or not it held any rows.
        if (severityCursor != null) {
            severityCursor.close();
        }
    }

    private void initAdapters() {
        // Two separate adapter instances back the two lists, and each receives this fragment so it
        // can ask for reloads through updateItems.
        mNotSyncedAdapter = new CompletedActionsSelectableCursorAdapter(getActivity(), this);
        mNotSyncedListView.setAdapter(mNotSyncedAdapter);
        mSyncedAdapter = new CompletedActionsSelectableCursorAdapter(getActivity(), this);
        mSyncedListView.setAdapter(mSyncedAdapter);
    }

    @Override
    public void onClick(View v) {
        // Clicks from views other than the two buttons are ignored.
        switch (v.getId()) {
            case R.id.button_sync:
                sync();
                break;
            case R.id.button_remove_actions:
                removeActions();
                break;
        }
    }

    private void sync() {
        // Delegates to the host's LoginInterface, passing three false flags; nothing happens
        // before onAttach has set the interface.
        if (mLoginInterface != null) {
            mLoginInterface.sync(false, false, false);
        }
    }

    private void removeActions() {
        // Both adapters are declared with the same class, so checking the synced adapter for
        // RemoveSelected also covers the cast of the not-synced one.
        if (!(mSyncedAdapter instanceof InProgressInspectionsFragment.RemoveSelected)) {
            return;
        }
        InProgressInspectionsFragment.RemoveSelected syncedAdapter =
                (InProgressInspectionsFragment.RemoveSelected) mSyncedAdapter;
        InProgressInspectionsFragment.RemoveSelected notSyncedAdapter =
                (InProgressInspectionsFragment.RemoveSelected) mNotSyncedAdapter;

        // When nothing is marked in either list, only an informational dialog appears, and
        // onDialogPressed ignores its request code. Otherwise a yes/no confirmation is shown and
        // removal waits for the answer.
        if (syncedAdapter.markedToDeleteCount() == 0 && notSyncedAdapter.markedToDeleteCount() == 0) {
            // Show dialog - no one selected
            NotificationDialogFragment.newInstance(DIALOG_NOT_CHOSEN,
                    getString(R.string.dialog_completed_actions_removing),
                    getString(R.string.dialog_actions_select_at_least_one),
                    NotificationDialogFragment.DialogType.ONLY_POSITIVE)
                    .show(getFragmentManager(), DIALOG_TAG);
        } else {
            // Show dialog with confirmation
            NotificationDialogFragment.newInstance(DIALOG_CONFIRMATION,
                    getString(R.string.dialog_completed_actions_removing),
                    getString(R.string.dialog_completed_actions_in_progress_deletion_confirm),
                    NotificationDialogFragment.DialogType.POSITIVE_NEGATIVE,
                    NotificationDialogFragment.DialogButtonsStyle.YESNO)
                    .show(getFragmentManager(), DIALOG_TAG);
        }
    }

    @Override
    public void onDialogPressed(int requestCode, NotificationDialogFragment.DialogChoose chosen,
                                Bundle savedBundle, UploadFragment fragment){
        // Only a positive answer to the confirmation dialog removes anything; the not-chosen
        // dialog and negative answers fall through.
        switch (requestCode) {
            case DIALOG_CONFIRMATION:
                if (chosen == NotificationDialogFragment.DialogChoose.POSITIVE) {
                    removeSelected();
                }
                break;
            default:
                break;
        }
    }

    private void removeSelected() {
        // Each list removes its own marked rows through the adapter's RemoveSelected
        // implementation.
        if (mSyncedAdapter instanceof InProgressInspectionsFragment.RemoveSelected) {
            InProgressInspectionsFragment.RemoveSelected syncedAdapter =
                    (InProgressInspectionsFragment.RemoveSelected) mSyncedAdapter;
            syncedAdapter.removeSelected();
        }
        if (mNotSyncedAdapter instanceof InProgressInspectionsFragment.RemoveSelected) {
            InProgressInspectionsFragment.RemoveSelected notSyncedAdapter =
                    (InProgressInspectionsFragment.RemoveSelected) mNotSyncedAdapter;
            notSyncedAdapter.removeSelected();
        }
    }

    @Override
    public void updateItems() {
        // Reruns only the two list loaders with the stored id list; the id loader is not
        // restarted, so the set of completed action ids stays as it was first loaded.
        getLoaderManager().restartLoader(LOADER_NOT_SYNCED_ACTIONS, null, this);
        getLoaderManager().restartLoader(LOADER_SYNCED_ACTIONS, null, this);
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View v, int position, long id) {
        // Clicks that come too soon after the last accepted one are dropped. The timestamp is
        // updated only for accepted clicks, so a burst of taps is measured from its first tap.
        if (Utils.checkForDoubleClick(mLastActionClickTime)) {
            return;
        }
        mLastActionClickTime = SystemClock.elapsedRealtime();

        // The adapter item at this position is its cursor moved to that row, which UserActionTable
        // reads.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);
        UserActionTable actionTable = new UserActionTable(cursor);
        Date dateNow = Calendar.getInstance().getTime();
        long actionId = actionTable.getModuleActionId();
        // Module action ids 4, 9 and 23 open as 1, 3 and 22. Every other id passes through unchanged.
        if (actionId == PropertiesCategoryTable.RISK_MODULE_ACTION_ID) {
            actionId = 1L;
        } else if (actionId == PropertiesCategoryTable.ENVIRONMENTAL_MODULE_ACTION_ID) {
            actionId = 3L;
        } else if (actionId == PropertiesCategoryTable.BUSINESS_MODULE_ACTION_ID) {
            actionId = 22L;
        }
        // Opens ActionActivity for this property with the mapped module action id, the current
        // time, and the row's inspection raw id and outstanding action id; the four trailing flags
        // are passed as true, true, false, true.
        startActivity(ActionActivity.getStartIntent(getActivity(), mPropertyId, actionId,
                dateNow, actionTable.getInspectionRawId(),
                actionTable.getOutstandingActionId(), true,
                true, false, true));
    }

}
