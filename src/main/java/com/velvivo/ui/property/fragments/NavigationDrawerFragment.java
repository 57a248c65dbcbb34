/*
 * Shows a user's properties as a checkable list in the navigation drawer and reports the chosen
 * property id to the host activity. Rows come from two CursorLoaders on the same properties URI:
 * an init loader filtered by user id and a search loader that also filters names by the search box
 * text. restartUserId chooses which loader to restart, and the init load restores the stored
 * selection on a later handler pass. While resumed, sync broadcasts reload the list and may show
 * the EULA dialog. The adapter is built in onActivityCreated, and the loader callbacks,
 * selectProperty and the search paths all use it.
 */
package com.velvivo.ui.property.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.adapters.PropertiesListCursorAdapter;
import com.velvivo.db.model.properties.PropertiesTable;
import com.velvivo.io.model.plist.users.EulaPList;
import com.velvivo.ui.dialogs.EulaDialog;
import com.velvivo.ui.fragments.LoginFragment;

/**
 * This class provides the UI for the user profile navigation drawer listing all
 * the properties belonging to an user.
 */
public class NavigationDrawerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = NavigationDrawerFragment.class.getSimpleName();

    /**
     * Loader ids: LOADER_INIT lists all of the user's properties, and LOADER_SEARCH lists them
     * filtered by the search text.
     */
    private static final int LOADER_INIT = 1;
    private static final int LOADER_SEARCH = 2;
    private static final int DEFAULT_DRAWER_TIMEOUT = 250;
    /**
     * Columns returned by both loaders. selectProperty reads the "id" column from these rows to
     * find the property id it reports.
     */
    private final String[] PROJECTION = {
            "_id",
            "id",
            "name",
            "last_sync_date",
            "inspection_is_synced"
    };

    private static final String ARG_USER_RAW_ID = "ARG_USER_RAW_ID";
    private static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";
    private static final String ARG_SEARCH = "ARG_SEARCH";
    /**
     * Static, so it is shared by every instance and survives recreating the fragment. It stops
     * onCreateView from showing the EULA dialog again until setDialogShownToFalse resets it. It is
     * a separate flag from EulaDialog.dialogShown, which the broadcast receiver checks.
     */
    static private boolean dialogShown = false;
    /**
     * Listener to notify the activity about a selected property.
     */
    private NavigationDrawerCallbacks mNavigationDrawerCallbacks;
    /**
     * Listener to make sure we're able to add a view to force a logout.
     */
    private LoginFragment.LogoutInterface mLogoutInterface;
    /**
     * Listener to Show the SmartSync Fragment.
     */
    private SmartSyncPropFragment.ISmartSyncCallback mISmartSyncCallback;

    /**
     * View holding all the navigation items in the drawer.
     */
    private View mNavigationDrawer;

    /**
     * List view for the navigation drawer.
     */
    private ListView mDrawerListView;

    /**
     * A pointer to current Properties Cursor Adapter.
     */
    private PropertiesListCursorAdapter mCursorAdapter;

    /**
     * A pointer to the search views.
     */
    private EditText mSearch;
    private ImageView mCancelImageView;
    // A pointer to the navigation drawer.
    private DrawerLayout mDrawerLayout;

    /**
     * ActionBarDrawerToggle acts as an interface between the ActionBar and the
     * DrawerLayout.
     */
    private ActionBarDrawerToggle mActionBarDrawerToggle;

    /**
     * Identifies which user to get the properties from.
     */
    private long mUserRawId = -1;
    /**
     * Last selected property id, where -1 means none. selectProperty and setSelectedPropertyId
     * update it, and both loader results read it to restore the checked row.
     */
    private long mPropertId = -1;
    /**
     * Bound to the looper of the thread that creates the fragment. Runnables posted here run after
     * the current onLoadFinished call has returned.
     */
    private final Handler mHandler = new Handler();

    /**
     * Disable state for the navigation drawer.
     */
    private boolean mDisabledState = false;

    /**
     * Starts with only the SYNCHRONIZE action. onResume adds SYNCHRONIZE_FINISHED before
     * registering the receiver.
     */
    private final IntentFilter mIntentFilter = new IntentFilter("com.velvivo.service.broadcast.SYNCHRONIZE");
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.velvivo.service.broadcast.SYNCHRONIZE":
                case "com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED":
                    // Shows the EULA when the stored acceptance value is anything but 1 and
                    // EulaDialog's own flag is unset. Unlike the onCreateView path, this check
                    // does not test connectivity.
                    if (EulaPList.getEulaAccepted() != 1 && !EulaDialog.dialogShown) {
                        new EulaDialog().show(getFragmentManager(), "eula_dialog_tag");
                    }
                    // Restarts the init loader, so the list shows all of the user's properties
                    // again whatever is typed in the search box.
                    restartUserId();
                    // Rebuilds the options menu after a sync event.
                    getActivity().invalidateOptionsMenu();
                    break;
            }
        }
    };


    public static boolean getDialogShown() {
        return dialogShown;
    }

    public static void setDialogShownToFalse() {
        dialogShown = false;
    }

    /**
     * Both ids go into the fragment arguments, which onCreate reads back. Pass -1 for no user or
     * no previous property.
     */
    public static NavigationDrawerFragment newInstance(long userRawId, long lastSelectedPropertyRawId) {
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_USER_RAW_ID, userRawId);
        bundle.putLong(ARG_PROPERTY_ID, lastSelectedPropertyRawId);
        NavigationDrawerFragment fragment = new NavigationDrawerFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public NavigationDrawerFragment() {

    }

    /**
     * The host activity must implement three interfaces, and a failed cast is rethrown as a
     * ClassCastException with a message. The second try covers both NavigationDrawerCallbacks and
     * ISmartSyncCallback.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mLogoutInterface = (LoginFragment.LogoutInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement LogoutInterface.");
        }

        try {
            mNavigationDrawerCallbacks = (NavigationDrawerCallbacks) activity;
            mISmartSyncCallback = (SmartSyncPropFragment.ISmartSyncCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            // Missing arguments default to -1. With a user id of -1, restartUserId starts no
            // loader, so the list stays empty.
            mUserRawId = getArguments().getLong(ARG_USER_RAW_ID, -1);
            mPropertId = getArguments().getLong(ARG_PROPERTY_ID, -1);

            restartUserId();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mIntentFilter.addAction("com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED");
        // Registration here and unregistration in onPause mean sync broadcasts reach the receiver
        // only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();

        int nrOfViews = mDrawerListView.getChildCount();
        Log.d(TAG, "Number of childViews: " + nrOfViews);

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        // Clears the EULA dialog's own flag so the receiver can show the dialog again after the
        // next resume.
        EulaDialog.dialogShown = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mDrawerListView = (ListView) view.findViewById(R.id.list);
        mSearch = (EditText) view.findViewById(R.id.search);
        mCancelImageView = (ImageView) view.findViewById(R.id.cancel);
        mCancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, which restarts LOADER_SEARCH with "".
                // That query filters on user_id only, so the full list returns.
                mSearch.setText("");
                v.setVisibility(View.GONE);
            }
        });

        mDrawerListView
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The clicked row is turned into a PropertiesTable, and its id is selected
                        // with autoClosePanel set to true.
                        Cursor c = (Cursor) parent.getAdapter().getItem(position);
                        PropertiesTable property = new PropertiesTable(c);
                        selectProperty(property.getId(), true);
                    }
                });

        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing the field, restarts LOADER_SEARCH, because
                // s.toString() is never null. The cancel icon is visible only while the field has
                // text.
                boolean fieldIsEmpty = TextUtils.isEmpty(s);
                mCancelImageView.setVisibility(fieldIsEmpty ? View.GONE : View.VISIBLE);
                restartUserId(s.toString());
            }
        });

        // The EULA is shown at most once per process from this path, and only when a network is
        // available, the EULA is not accepted and the static flag is unset.
        if(isOnline() && EulaPList.getEulaAccepted() != 1 && !dialogShown) {
            dialogShown = true;
            new EulaDialog().show(getFragmentManager(), "eula_dialog_tag");
        }

        return view;
    }

    /**
     * Returns true when an active network exists and is connected or connecting. With no active
     * network it returns false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Container from the activity layout, passed to closeDrawer in selectProperty.
        mNavigationDrawer = getActivity().findViewById(R.id.navigation_drawer);

        setUpActionBar();
        // The adapter must exist before onLoadFinished calls swapCursor on it.
        setupAdapters();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Indirectly forward the event to the ActionBarToggle to process.
        if (mActionBarDrawerToggle != null) {
            mActionBarDrawerToggle.onConfigurationChanged(newConfig);
        }

    }

    @Override
    public void onDetach() {
        mNavigationDrawerCallbacks = null;
        mLogoutInterface = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The drawer toggle is consulted only when the drawer is not disabled. isDrawerOpen
        // returns false on every path, so any item the toggle handles returns true here and skips
        // the menu switch.
        if (!mDisabledState && mActionBarDrawerToggle != null && mActionBarDrawerToggle.onOptionsItemSelected(item)) {
            if (!isDrawerOpen()) {
                return true;
            }
        }

        switch (item.getItemId()) {
            case R.id.action_logout:
                logout();
                return true;
            case R.id.action_help:
                // Help is consumed without doing anything. Smart sync is delegated to the
                // activity.
                return true;
            case R.id.action_smart_sync:
                mISmartSyncCallback.showSmartSync();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setUpActionBar() {
    }

    /**
     * Set the UI for a disabled state.
     *
     * @param isDisabled If true the drawer toggle does not handle menu items.
     */
    public void setDisabledState(boolean isDisabled) {
        mDisabledState = isDisabled;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int queryId, Bundle bundle) {
        // Both loaders use this URI and sort by name without regard to case, e.g. "apple" before
        // "Birch".
        final Uri URI = PropertiesTable.URI_WITH_SYNCED_QUERY;
        switch (queryId) {
            case LOADER_INIT: {

                final String SELECTION = "user_id=?";
                // The user id from the bundle is bound as a string argument for the single
                // placeholder.
                final String[] SELECTION_VALUES = {String.valueOf(bundle.getLong(ARG_USER_RAW_ID))};
                final String SORT_ORDER = "name COLLATE NOCASE ASC";

                final CursorLoader cursorLoader =
                        new CursorLoader(getActivity(), URI, PROJECTION, SELECTION, SELECTION_VALUES, SORT_ORDER);
                return cursorLoader;
            }
            case LOADER_SEARCH: {
                final long rawUserId = bundle.getLong(ARG_USER_RAW_ID);
                final String queryValue = bundle.getString(ARG_SEARCH);
                final String SORT_ORDER = "name COLLATE NOCASE ASC";

                String selection;
                String[] selectionValues;
                // A null or empty query keeps only the user filter. Otherwise the box text is
                // wrapped for LIKE, e.g. "oak" becomes "%oak%" and matches "Oakwood" as well as
                // "Broak".
                if (!TextUtils.isEmpty(queryValue)) {
                    selection = "user_id=? AND name LIKE ? ";
                    selectionValues = new String[]{
                            String.valueOf(rawUserId),
                            "%" + mSearch.getText() + "%"
                    };
                } else {
                    selection = "user_id=? ";
                    selectionValues = new String[]{String.valueOf(rawUserId)};
                }

                final CursorLoader cursorLoader = new CursorLoader(getActivity(), URI,
                        PROJECTION, selection, selectionValues, SORT_ORDER);
                return cursorLoader;
            }
            default: {
                Log.e(TAG, "Unknown Cursor Loader queryId in NavigationDrawerFragment");
                return null;
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        switch (loader.getId()) {
            case LOADER_INIT: {
                // swapCursor leaves the previous cursor open for the loader that owns it.
                mCursorAdapter.swapCursor(data);

                // The id is captured at load time, and the posted Runnable selects it after this
                // callback returns. An empty result posts selectProperty(-1), which returns early
                // when the adapter has no first row, so the activity is not notified.
                final long lastSelectedId = mPropertId;
                if (data != null && data.getCount() > 0) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            selectProperty(lastSelectedId, false);
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            selectProperty(-1, false);
                        }
                    });
                }
                break;
            }
            case LOADER_SEARCH: {
                mCursorAdapter.swapCursor(data);
                // getPosition returns -1 when the stored property is filtered out, and then no row
                // is checked.
                final int position = mCursorAdapter.getPosition(mPropertId);
                // Keeps the stored property highlighted in the filtered list. Any position found,
                // including zero, is rechecked.
                if (position >= 0) mDrawerListView.setItemChecked(position, true);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor when its loader is reset.
        mCursorAdapter.swapCursor(null);
    }

    public boolean isDrawerOpen() {
        // Both branches return false, so callers always see the drawer as closed.
        if (getActivity() == null) {
            return false;
        }

        return false;
    }

    /**
     * Uses the logout interface to logout and forces the MainActivity to ask
     * for the credentials.
     */
    private void logout() {
        // Stored credentials are removed first, then the activity is asked to add the login view.
        VelviVoApp.removeCredentials(getActivity());
        mLogoutInterface.addLogin();
    }

    /**
     * Setup the adapters for the drawer.
     */
    private void setupAdapters() {
        // The adapter starts without a cursor, and loader results supply one through swapCursor.
        mCursorAdapter = new PropertiesListCursorAdapter(getActivity());
        mDrawerListView.setAdapter(mCursorAdapter);
    }

    /**
     * Stores the id of the selected property.
     *
     * @param pId The selected property.
     */
    public void setSelectedPropertyId(long pId) {
        mPropertId = pId;
    }

    /**
     * Selects the given property. If it's an existing property it will be selected otherwise we'll select the first
     * one.
     *
     * @param propertyId The selected property.
     */
    private void selectProperty(long propertyId, boolean autoClosePanel) {

        // The id is stored before any fallback, so mPropertId keeps the requested id even if a
        // different row ends up checked and reported.
        mPropertId = propertyId;

        // If we don't have a last known property lets select the first in the adapter.
        int selectedPosition = 0;
        long id;
        // With no requested property, the first adapter row is used at position 0. An empty or
        // missing cursor returns before anything is checked or reported.
        if (propertyId == -1) {
            Cursor c = (Cursor) mCursorAdapter.getItem(0);
            if (c == null || c.getCount() == 0) return;
            id = c.getLong(c.getColumnIndex("id"));
        } else {
            // Based on the given propertyId
            selectedPosition = mCursorAdapter.getPosition(propertyId);
            id = propertyId;
            // When the requested id is not in the list, the first row's id replaces it and its
            // position is looked up again. For example, requesting 42 in a list whose first row
            // has id 7 checks and reports 7.
            if (selectedPosition == -1) {
                Cursor c = (Cursor) mCursorAdapter.getItem(0);
                if (c != null && c.getCount() != 0) {
                    c.moveToFirst();
                    id = c.getLong(c.getColumnIndex("id"));
                    selectedPosition = mCursorAdapter.getPosition(id);
                }
            }
        }

        // Checks the row without touching the drawer. The drawer closes only for user clicks,
        // which pass autoClosePanel as true.
        mDrawerListView.setItemChecked(selectedPosition, true);

        if (autoClosePanel && mDrawerLayout != null && mNavigationDrawer != null) {
            mDrawerLayout.closeDrawer(mNavigationDrawer);
        }
        // The activity receives the resolved id, which may be the fallback first row rather than
        // the requested one.
        if (mNavigationDrawerCallbacks != null) {
            mNavigationDrawerCallbacks.onNavigationDrawerItemSelected(id);
        }
    }

    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(long id);
    }

    /**
     * Passing null selects the init loader.
     */
    public void restartUserId() {
        restartUserId(null);
    }

    /**
     * A null value restarts LOADER_INIT, while any string, even "", restarts LOADER_SEARCH.
     * Nothing happens while the user id is -1.
     */
    private void restartUserId(String value) {
        if (mUserRawId != -1) {
            Bundle bundle = new Bundle();
            bundle.putLong(ARG_USER_RAW_ID, mUserRawId);
            bundle.putString(ARG_SEARCH, value);
            if (value == null) { // Start init
                getLoaderManager().restartLoader(LOADER_INIT, bundle, NavigationDrawerFragment.this);
            } else { // Search
                getLoaderManager().restartLoader(LOADER_SEARCH, bundle, NavigationDrawerFragment.this);
            }
        }
    }
}
