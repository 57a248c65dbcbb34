/*
 * Shows one property's completed inspections in two lists, not yet synced and synced, each filled
 * by its own CursorLoader over a content URI built from the property id, the completed-inspection
 * type code and a 0 or 1 synced flag. Each finished load goes to the matching adapter, and
 * updateVisibility then shows or hides the labels, lists, buttons and empty view from the two row
 * counts. While the fragment is started, local synchronisation broadcasts restart both loaders and
 * can show the EULA dialog, guarded by a static flag that onPause clears. Tapping a row opens
 * InspectionActivity for a result and ignores further taps until that result arrives. The remove
 * button asks for confirmation first, and the sync button calls the host activity, which must
 * implement LoginFragment.LoginInterface.
 */
package com.velvivo.ui.inspection.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.adapters.InspectionsSelectableCursorAdapter;
import com.velvivo.db.model.properties.properties.InspectionWithSubtypeQuery;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.io.model.plist.users.EulaPList;
import com.velvivo.ui.dialogs.EulaDialog;
import com.velvivo.ui.dialogs.NotificationDialogFragment;
import com.velvivo.ui.fragments.LoginFragment;
import com.velvivo.ui.fragments.UploadFragment;
import com.velvivo.ui.inspection.InspectionActivity;
import com.velvivo.ui.inspection.interfaces.InspectionListInteraction;

public class CompletedInspectionsFragment extends InspectionsListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, NotificationDialogFragment.OnDialogChoosen, AdapterView.OnItemClickListener, InspectionListInteraction {
    /**
     * Loader ids, also used as switch keys in onCreateLoader, onLoadFinished and selectAdapter to
     * tell the two lists apart.
     */
    private static final int LOADER_INSPECTIONS_NOT_SYNCED = 1;
    private static final int LOADER_INSPECTIONS_SYNCED_LOADER = 2;

    /**
     * Request code for InspectionActivity; onActivityResult matches it to re-enable taps and
     * reload both lists.
     */
    private static final int INSPECTION_ACTIVITY_RESULT = 1;
    private static final String DIALOG_TAG = "dialog";
    /**
     * Static, so it is shared by every instance; set when the receiver shows the EULA dialog so a
     * later broadcast does not open a second one while it stays true.
     */
    private static boolean dialogShown = false;

    /**
     * Set in onAttach from the host activity and cleared in onDetach, so sync() does nothing while
     * detached.
     */
    private LoginFragment.LoginInterface mLoginInterface;

    private Button mBtnRemoveChecked;
    private Button mBtnSync;
    private TextView mTxtPropertyName;
    private TextView mTxtLabelNotSynced;
    private ListView mLvNotSynced;
    private TextView mTxtLabelSynced;
    private ListView mLvSynced;
    private InspectionsSelectableCursorAdapter mNotSyncedAdapter;
    private InspectionsSelectableCursorAdapter mSyncedAdapter;
    /**
     * True from the moment a row tap launches InspectionActivity until onActivityResult, so a
     * quick second tap cannot start a second activity.
     */
    private boolean mDisableClicks = false;

    /**
     * Lets other code clear the static guard so the EULA dialog can be shown again on the next
     * sync broadcast.
     */
    public static void setDialogShownToFalse() { dialogShown = false;}
    /**
     * Registered in onStart and unregistered in onStop, so it only reacts while the fragment is
     * started.
     */
    private final BroadcastReceiver syncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ("com.velvivo.service.broadcast.SYNCHRONIZE".equals(intent.getAction())
                    || "com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED".equals(intent.getAction()))) {
                // The dialog is shown only when the accepted value is not 1 and neither
                // EulaDialog's flag nor this class's flag is set; the flag is set before show() so
                // broadcasts arriving while the dialog is up skip this block.
                if (EulaPList.getEulaAccepted() != 1 && (!EulaDialog.dialogShown) && (!dialogShown)) {
                    dialogShown = true;
                    EulaDialog dialogFragment = new EulaDialog();
                    dialogFragment.show(getFragmentManager(), "eula_dialog_tag");
                }
                // Both lists are reloaded on every sync broadcast, whether or not the dialog was
                // shown, because sync moves rows between them.
                restartLoaders();
            }
        }
    };

    /**
     * Filled with the two sync actions in onCreate, before onStart registers the receiver with it.
     */
    private final IntentFilter mIntentFilter = new IntentFilter();

    /**
     * Skipped when mPropertyId is -1, the value onCreate stores when the id argument is missing;
     * restartLoader drops the old data and queries again, where initLoader would reuse it.
     */
    private void restartLoaders() {
        if (mPropertyId != -1) {
            Bundle loaderArgs = new Bundle();
            loaderArgs.putLong("ARG_PROPERTY_ID", mPropertyId);
            getLoaderManager().restartLoader(LOADER_INSPECTIONS_NOT_SYNCED, loaderArgs, this);
            getLoaderManager().restartLoader(LOADER_INSPECTIONS_SYNCED_LOADER, loaderArgs, this);
        }
    }

    /**
     * Values stored in the arguments Bundle are read back in onCreate, so they survive the
     * fragment being recreated by the framework.
     */
    public static CompletedInspectionsFragment newInstance(long propertyId, String propertyName) {
        CompletedInspectionsFragment completedInspectionsFragment = new CompletedInspectionsFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_PROPERTY_ID", propertyId);
        args.putString("ARG_PROPERTY_NAME", propertyName);
        completedInspectionsFragment.setArguments(args);
        return completedInspectionsFragment;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, then restores
     * the arguments.
     */
    public CompletedInspectionsFragment() {
    }

    /**
     * Must run after onCreateView has found the buttons and list views, since each one is
     * dereferenced here.
     */
    private void initOnClickListeners() {
        mBtnRemoveChecked.setOnClickListener(this);
        mBtnSync.setOnClickListener(this);
        mLvNotSynced.setOnItemClickListener(this);
        mLvSynced.setOnItemClickListener(this);
    }

    /**
     * Both adapters show dates; onLoadFinished, onLoaderReset and updateVisibility all rely on
     * these being set before any load result arrives.
     */
    private void initAdapters() {
        mNotSyncedAdapter = new InspectionsSelectableCursorAdapter(getActivity(), this);
        mNotSyncedAdapter.setShowDate(true);
        mLvNotSynced.setAdapter(mNotSyncedAdapter);

        mSyncedAdapter = new InspectionsSelectableCursorAdapter(getActivity(), this);
        mSyncedAdapter.setShowDate(true);
        mLvSynced.setAdapter(mSyncedAdapter);
    }

    /**
     * Each withAppendedId adds one path segment, so property 42 with synced true gives
     * CONTENT_URI/42/<completed type code>/1, and with synced false the last segment is 0.
     */
    private Loader<Cursor> createLoader(long propertyId, boolean synced) {
        Uri contentUri = ContentUris.withAppendedId(
                ContentUris.withAppendedId(
                        ContentUris.withAppendedId(InspectionWithSubtypeQuery.CONTENT_URI, propertyId),
                        InspectionsTable.InspectionType.COMPLETED.getType()),
                        (synced ? 1 : 0));
        // Projection, selection, arguments and sort order are all null, so the row set is decided
        // entirely by the URI path.
        return new CursorLoader(getActivity(), contentUri, null, null, null, null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Falls back to 0 if the Bundle has no property id.
        long propertyId = args.getLong("ARG_PROPERTY_ID");
        // An unknown id falls through the switch and returns null.
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_INSPECTIONS_NOT_SYNCED:
                loader = createLoader(propertyId, false);
                break;
            case LOADER_INSPECTIONS_SYNCED_LOADER:
                loader = createLoader(propertyId, true);
                break;
            default:
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Routes the cursor to the adapter for its list; CursorAdapter.changeCursor closes the
        // cursor it replaces.
        final int loaderId = loader.getId();
        switch (loaderId) {
            case LOADER_INSPECTIONS_NOT_SYNCED:
                mNotSyncedAdapter.changeCursor(cursor);
                break;
            case LOADER_INSPECTIONS_SYNCED_LOADER:
                mSyncedAdapter.changeCursor(cursor);
                break;
            default:
                break;
        }

        // Recomputed after every load because either list may have become empty or non-empty.
        updateVisibility();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        final int loaderId = cursorLoader.getId();
        // Drops the adapter's cursor when the loader is reset so the list no longer reads from a
        // cursor the loader is about to close.
        selectAdapter(loaderId).changeCursor(null);
    }

    /**
     * Maps a loader id to its adapter; any other id yields null.
     */
    private CursorAdapter selectAdapter(int loaderId) {
        CursorAdapter adapter = null;
        switch (loaderId) {
            case LOADER_INSPECTIONS_NOT_SYNCED:
                adapter = mNotSyncedAdapter;
                break;
            case LOADER_INSPECTIONS_SYNCED_LOADER:
                adapter = mSyncedAdapter;
                break;
            default:
                break;
        }
        return adapter;
    }

    /**
     * Example: 0 synced and 3 unsynced rows show the common controls and the unsynced section with
     * its sync button, hide the synced section and hide the empty view.
     */
    protected void updateVisibility() {
        int syncedCount = mSyncedAdapter.getCount();
        int notSyncedCount = mNotSyncedAdapter.getCount();
        setCommonVisibility((syncedCount > 0) || (notSyncedCount > 0));
        setSyncedVisibility(syncedCount > 0);
        setNotSyncedVisibility(notSyncedCount > 0);
        // The argument is true when any row exists; setNoContentVisibility inverts it, so the
        // empty view appears only when both lists are empty.
        setNoContentVisibility(((syncedCount > 0) || (notSyncedCount > 0)));
    }

    private void setNotSyncedVisibility(boolean visibility) {
        final int visibilityCode = visibility ? View.VISIBLE : View.GONE;
        mTxtLabelNotSynced.setVisibility(visibilityCode);
        mLvNotSynced.setVisibility(visibilityCode);
        // The sync button is tied to the unsynced section, so it appears only while at least one
        // unsynced row exists.
        mBtnSync.setVisibility(visibilityCode);
    }

    private void setSyncedVisibility(boolean visibility) {
        final int visibilityCode = visibility ? View.VISIBLE : View.GONE;
        mTxtLabelSynced.setVisibility(visibilityCode);
        mLvSynced.setVisibility(visibilityCode);
    }

    private void setCommonVisibility(boolean visibility) {
        final int visibilityCode = visibility ? View.VISIBLE : View.GONE;
        mBtnRemoveChecked.setVisibility(visibilityCode);
        mContentView.setVisibility(visibilityCode);
    }

    private void setNoContentVisibility(boolean visibility) {
        // Inverted mapping: true hides the view and false shows it.
        int visibilityCode = visibility ? View.GONE : View.VISIBLE;
        mNoContentView.setVisibility(visibilityCode);
    }

    /**
     * Dispatches by view id; only the sync and remove buttons are registered with this listener.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_sync:
                sync();
                break;
            case R.id.button_remove_inspections:
                removeInspection();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing while no host is attached; the three flags are passed unchanged to the host's
     * sync.
     */
    private void sync() {
        if (mLoginInterface != null) {
            mLoginInterface.sync(false, false, false);
        }
    }

    /**
     * Dialog id 1 is a notice shown when nothing is marked; id 2 asks for confirmation, and its
     * answer comes back through onDialogPressed.
     */
    private void removeInspection() {
        if (mSyncedAdapter instanceof InProgressInspectionsFragment.RemoveSelected) {
            InProgressInspectionsFragment.RemoveSelected synced = (InProgressInspectionsFragment.RemoveSelected) mSyncedAdapter;
            InProgressInspectionsFragment.RemoveSelected notSynced = (InProgressInspectionsFragment.RemoveSelected) mNotSyncedAdapter;
            // Example: 0 marked in the synced list and 2 in the unsynced list leads to the
            // confirmation dialog, because only both being zero gives the notice.
            if ((synced.markedToDeleteCount() == 0) && (notSynced.markedToDeleteCount() == 0)) {
                String message = getString(R.string.dialog_inspections_select_at_least_one);
                String title = getString(R.string.dialog_inspections_removing);
                NotificationDialogFragment notificationDialogFragment = NotificationDialogFragment.newInstance(1,
                        title, message, NotificationDialogFragment.DialogType.ONLY_POSITIVE);
                notificationDialogFragment.show(getFragmentManager(), DIALOG_TAG);
            } else {
                String message = getString(R.string.dialog_completed_inspections_in_progress_deletion_confirm);
                String title = getString(R.string.dialog_completed_inspections_removing);
                NotificationDialogFragment dialogFragment = NotificationDialogFragment.newInstance(
                        2, title, message,
                        NotificationDialogFragment.DialogType.POSITIVE_NEGATIVE,
                        NotificationDialogFragment.DialogButtonsStyle.YESNO);
                dialogFragment.show(getFragmentManager(), DIALOG_TAG);
            }
        }
    }

    @Override
    public void onDialogPressed(int dialogId, NotificationDialogFragment.DialogChoose choose, Bundle data, UploadFragment dialog) {
        // Only the confirmation dialog (id 2) leads to an action; the notice (id 1) needs no
        // follow-up.
        switch (dialogId) {
            case 2:
                if (choose == NotificationDialogFragment.DialogChoose.POSITIVE) {
                    removeSelected();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Each adapter removes its own marked rows, so a confirmation can clear entries from both
     * lists at once.
     */
    private void removeSelected() {
        if (mSyncedAdapter instanceof InProgressInspectionsFragment.RemoveSelected) {
            ((InProgressInspectionsFragment.RemoveSelected) mSyncedAdapter).removeSelected();
        }
        if (mNotSyncedAdapter instanceof InProgressInspectionsFragment.RemoveSelected) {
            ((InProgressInspectionsFragment.RemoveSelected) mNotSyncedAdapter).removeSelected();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the inspection re-enables taps and reloads both lists, since the
        // inspection may have changed or become synced.
        if (requestCode == INSPECTION_ACTIVITY_RESULT) {
            mDisableClicks = false;
            restartLoaders();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast on attach, so the rest of the class can assume an Activity host that
        // implements LoginInterface.
        if (!(context instanceof Activity))
            throw new ClassCastException(context.toString() + " context is not an Activity");

        try {
            mLoginInterface = (LoginFragment.LoginInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement LoginInterface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and sets up the menu and action bar.
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            // -1 marks a missing id, which restartLoaders checks before reloading.
            mPropertyId = getArguments().getLong("ARG_PROPERTY_ID", -1);
            mPropertyName = getArguments().getString("ARG_PROPERTY_NAME");
            Bundle loaderArgs = new Bundle();
            loaderArgs.putLong("ARG_PROPERTY_ID", mPropertyId);
            // initLoader reconnects to an existing loader after recreation instead of querying
            // again.
            getLoaderManager().initLoader(LOADER_INSPECTIONS_NOT_SYNCED, loaderArgs, this);
            getLoaderManager().initLoader(LOADER_INSPECTIONS_SYNCED_LOADER, loaderArgs, this);
        }
        mIntentFilter.addAction("com.velvivo.service.broadcast.SYNCHRONIZE");
        mIntentFilter.addAction("com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears both guards so the EULA dialog can be shown again once the fragment is back in
        // front.
        dialogShown = false;
        EulaDialog.dialogShown = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // LocalBroadcastManager delivers only in-process broadcasts, matching the actions added in
        // onCreate.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(syncFinishedReceiver, mIntentFilter);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(syncFinishedReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_completed_inspections, container, false);

        mTxtPropertyName = (TextView) view.findViewById(R.id.label_property_name);
        // mPropertyName was read in onCreate, which runs before onCreateView.
        mTxtPropertyName.setText(mPropertyName);

        mTxtLabelNotSynced = (TextView) view.findViewById(R.id.label_not_synced);
        mLvNotSynced = (ListView) view.findViewById(R.id.listview_not_synced);
        mBtnSync = (Button) view.findViewById(R.id.button_sync);

        mTxtLabelSynced = (TextView) view.findViewById(R.id.label_synced);
        mLvSynced = (ListView) view.findViewById(R.id.listview_synced);

        mNoContentView = view.findViewById(R.id.no_content_view);
        mBtnRemoveChecked = (Button) view.findViewById(R.id.button_remove_inspections);
        mContentView = view.findViewById(R.id.content_view);

        // The views are looked up above first, because both init calls dereference them.
        initOnClickListeners();
        initAdapters();

        return view;
    }

    @Override
    public void onDetach() {
        // Cleared before the superclass detaches so sync() sees null rather than a stale activity.
        mLoginInterface = null;

        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Only the visible fragment inflates the menu and configures the action bar.
        if (isVisible()) {
            inflater.inflate(R.menu.global, menu);
            String title = getString(R.string.label_completed_inspections);
            String subTitle = getString(R.string.back);
            // Passes the back label as the subtitle and the section label as the title.
            VelviVoApp.setupActionBar(getActivity(), subTitle, title);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Ignores taps while an InspectionActivity launched from here is still open.
        if (mDisableClicks) {
            return;
        }
        Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
        InspectionsTable inspection = new InspectionsTable(cursor);
        // Builds the intent from the tapped row's cursor, using the row's raw id and unit data,
        // with the completed type.
        Intent intent = InspectionActivity.getRawIntent(getActivity(), inspection.getPropertyId(), inspection.getRawId()
                , InspectionsTable.InspectionType.COMPLETED, inspection.getUnitId(), inspection.getUnitName());
        startActivityForResult(intent, INSPECTION_ACTIVITY_RESULT);
        // Set after launching; only onActivityResult with INSPECTION_ACTIVITY_RESULT clears it.
        mDisableClicks = true;
    }

    @Override
    public void updateItems() {
        Bundle loaderArgs = new Bundle();
        loaderArgs.putLong("ARG_PROPERTY_ID", mPropertyId);
        getLoaderManager().restartLoader(LOADER_INSPECTIONS_NOT_SYNCED, loaderArgs, this);
        getLoaderManager().restartLoader(LOADER_INSPECTIONS_SYNCED_LOADER, loaderArgs, this);
    }
}
