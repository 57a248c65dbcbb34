/*
 * Shows the user's properties in a searchable list and reports the chosen property to the host
 * activity. The rows come from a CursorLoader on the properties content URI. restartUserId starts
 * the unfiltered loader, or the filtered one once the search box changes, and onLoadFinished swaps
 * each result into the adapter. selectProperty checks a row and calls PropertySelectionCallBack,
 * falling back to the first row when the stored id is not listed. While the fragment is resumed, a
 * local broadcast receiver reloads the list after sync broadcasts and may show the EULA dialog; a
 * static flag it shares with onCreateView keeps that dialog from showing twice.
 */
package com.velvivo.ui.property.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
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

public class PropertySelectionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * ARG_USER_RAW_ID and ARG_SEARCH are also the keys of the bundles that restartUserId hands to
     * the loaders, and onCreateLoader reads them back.
     */
    private static final String ARG_USER_RAW_ID = "ARG_USER_RAW_ID";
    private static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";
    private static final String ARG_SEARCH = "ARG_SEARCH";
    /**
     * Loader ids: LOADER_INIT loads every property of the user, and LOADER_SEARCH loads those
     * whose name matches the search text; onCreateLoader and onLoadFinished both switch on these
     * values.
     */
    private static final int LOADER_INIT = 1;
    private static final int LOADER_SEARCH = 2;
    private static final String TAG = PropertySelectionFragment.class.getSimpleName();

    /**
     * A pointer to the current callback instance (the Activity).
     */
    private PropertySelectionCallBack mPropertySelectionCallback;
    private LoginFragment.LogoutInterface mLogoutInterface;
    private PropertiesListCursorAdapter mCursorAdapter;

    private ListView mDrawerListView;
    /**
     * Columns fetched by both loaders; selectProperty reads id and name from the resulting cursor.
     */
    private final String[] PROJECTION = {
            "_id",
            "id",
            "name",
            "last_sync_date",
            "inspection_is_synced"};
    /**
     * -1 means no user is known, and restartUserId then starts no loader. mPropertyId and
     * mPropertyName hold the selection that a LOADER_INIT result restores.
     */
    private long mUserRawId = -1L;
    private long mPropertyId = -1L;
    private String mPropertyName = "";
    private EditText mSearch;
    private ImageView mCancelImageView;
    /**
     * Bound to the looper of the thread that constructs the fragment; onLoadFinished posts
     * selections through it so they run after that callback has returned.
     */
    private final Handler mHandler = new Handler();
    /**
     * Starts with SYNCHRONIZE only; onResume adds SYNCHRONIZE_FINISHED before registering the
     * receiver.
     */
    private final IntentFilter mIntentFilter = new IntentFilter("com.velvivo.service.broadcast.SYNCHRONIZE");
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            switch (intent.getAction()) {
                case "com.velvivo.service.broadcast.SYNCHRONIZE":
                case "com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED":
                    // Both sync actions are handled alike: the EULA dialog is shown once if the
                    // EULA is not accepted, the unfiltered list is reloaded, and the options menu
                    // is rebuilt so that onCreateOptionsMenu refreshes the action bar. Unlike
                    // onCreateView, this path does not check isOnline.
                    if (EulaPList.getEulaAccepted() != 1 && !dialogShown) {
                        dialogShown = true;
                        new EulaDialog().show(getFragmentManager(), "eula_dialog_tag");
                    }
                    // A null search restarts LOADER_INIT, so any active search filter is replaced
                    // by the full list after a sync.
                    restartUserId();
                    getActivity().invalidateOptionsMenu();
                    break;
            }
        }
    };
    /**
     * Static, so every instance of this fragment shares the flag: once one instance shows the EULA
     * dialog, none shows it again until onPause resets the flag.
     */
    private static boolean dialogShown;

    /**
     * The id and name become the initial selection; a userRawId of -1 leaves the fragment without
     * any loader.
     */
    public static PropertySelectionFragment newInstance(long userRawId, long propertyId, String propertyName) {
        Bundle args = new Bundle();
        args.putLong(ARG_USER_RAW_ID, userRawId);
        args.putLong(ARG_PROPERTY_ID, propertyId);
        args.putString("ARG_PROPERTY_NAME", propertyName);

        PropertySelectionFragment fragment = new PropertySelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host must be an Activity that implements both LoginFragment.LogoutInterface and
     * PropertySelectionCallBack. Otherwise attaching throws ClassCastException, so a wrong host
     * fails here rather than at the first selection or logout.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        if(!(context instanceof Activity))
            throw new ClassCastException(context.toString() + " context is not an Activity");
        try {
            mLogoutInterface = (LoginFragment.LogoutInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement LogoutInterface.");
        }
        try {
            mPropertySelectionCallback = (PropertySelectionCallBack) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    /**
     * With no arguments, mUserRawId stays -1, so no later restartUserId call, whether from a
     * broadcast or from search, starts a loader.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            mUserRawId = getArguments().getLong(ARG_USER_RAW_ID, -1);
            mPropertyId = getArguments().getLong(ARG_PROPERTY_ID, -1);
            mPropertyName = getArguments().getString("ARG_PROPERTY_NAME", "");
            restartUserId();
        }
    }

    /**
     * Registered only while resumed and unregistered in onPause, so sync broadcasts sent while
     * paused are not received.
     */
    public void onResume() {
        super.onResume();
        mIntentFilter.addAction("com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
        int count = mDrawerListView.getChildCount();
        Log.d(TAG, "Number of childViews: " + count);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        // Resetting the shared flag lets the EULA dialog appear again after the next resume if the
        // EULA is still not accepted.
        dialogShown = false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_property_selection, container, false);
        mDrawerListView = (ListView) rootView.findViewById(R.id.list);
        mSearch = (EditText) rootView.findViewById(R.id.search);
        mCancelImageView = (ImageView) rootView.findViewById(R.id.cancel);
        // Clearing the text also fires afterTextChanged with an empty string, which restarts
        // LOADER_SEARCH without a name filter and keeps this icon hidden.
        mCancelImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearch.setText("");
                v.setVisibility(View.GONE);
            }
        });

        mDrawerListView.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                        // The item at the clicked position is the cursor for that row, and
                        // PropertiesTable wraps it to read the id and name.
                        Adapter adapter = parent.getAdapter();
                        Cursor cursor = (Cursor) adapter.getItem(position);
                        PropertiesTable propertiesTable = new PropertiesTable(cursor);
                        selectProperty(propertiesTable.getId(), propertiesTable.getName(), true);
                    }
                }
        );

        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Every edit restarts LOADER_SEARCH, even one that leaves an empty string. Typing
                // "oak" filters names LIKE %oak%, and deleting back to "" queries by user_id only.
                final boolean empty = TextUtils.isEmpty(s);
                mCancelImageView.setVisibility(empty ? View.GONE : View.VISIBLE);
                restartUserId(s.toString());
            }
        });
        // check if EULA conditions were accepted
        if (isOnline() && EulaPList.getEulaAccepted() != 1 && !dialogShown) {
            // The flag is set before showing, so the receiver and every other instance skip the
            // dialog; this check, unlike the receiver's, also requires a network connection.
            dialogShown = true;
            new EulaDialog().show(getFragmentManager(), "eula_dialog_tag");
        }
        return rootView;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader results reach the list only through this adapter's swapCursor calls.
        setupAdapters();
    }

    /**
     * True only when there is an active network that is connected or connecting; with no active
     * network, netInfo is null and the result is false.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private void setupAdapters() {
        mCursorAdapter = new PropertiesListCursorAdapter(getActivity());
        mDrawerListView.setAdapter(mCursorAdapter);
    }

    @Override
    public void onDetach() {
        mLogoutInterface = null;
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_logout:
                logout();
                return true;
            // Smart sync and help are consumed here without any action, so they never reach super.
            case R.id.action_smart_sync:
                return true;
            case R.id.action_help:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Stored credentials are removed before the host's addLogin is called.
     */
    private void logout() {
        VelviVoApp.removeCredentials(getActivity());
        mLogoutInterface.addLogin();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A detached fragment has no activity to build a CursorLoader with, so no loader is
        // returned.
        final Activity activity = getActivity();
        if (activity == null) {
            return null;
        }
        switch (id) {
            case LOADER_INIT:
                long userRawId = args.getLong(ARG_USER_RAW_ID);
                // Only rows whose user_id equals the user id in the bundle are loaded.
                return new CursorLoader(
                        activity,
                        PropertiesTable.URI_WITH_SYNCED_QUERY,
                        PROJECTION,
                        "user_id=?",
                        new String[]{String.valueOf(userRawId)},
                        // SQLITE is case sensitive, so orddering by name has to be done in a "case-insensitive" way.
                        "name COLLATE NOCASE ASC"
                );
            case LOADER_SEARCH:
                String selection;
                String[] selectionArgs;
                userRawId = args.getLong(ARG_USER_RAW_ID);
                String search = args.getString(ARG_SEARCH);
                // A null or empty search yields only the user filter. Otherwise the LIKE pattern
                // wraps the EditText's current text in % wildcards: "oak" becomes "%oak%", which
                // matches any name containing it.
                if (!TextUtils.isEmpty(search)) {
                    selection = "user_id=? AND name LIKE ? ";
                    selectionArgs = new String[]{String.valueOf(userRawId), "%" + mSearch.getText() + "%"};
                } else {
                    selection = "user_id=? ";
                    selectionArgs = new String[]{String.valueOf(userRawId)};
                }

                return new CursorLoader(
                        activity,
                        PropertiesTable.URI_WITH_SYNCED_QUERY,
                        PROJECTION,
                        selection,
                        selectionArgs,
                        "name COLLATE NOCASE ASC"
                );
        }
        // Any other id logs an error and gets no loader.
        Log.e(TAG, "Unknown Cursor Loader queryId in PropertySelectionFragment");
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOADER_INIT: {
                // A closed cursor is neither swapped in nor used for a selection.
                if (data.isClosed()) {
                    Log.e("TAG", "break");
                    return;
                }
                mCursorAdapter.swapCursor(data);
                // Copied into finals so each posted Runnable uses the selection as it stood when
                // this load finished.
                final long propertyId = mPropertyId;
                final String propertyName = mPropertyName;
                // A non-empty list re-selects the stored property, and selectProperty falls back
                // to the first row if that property is gone. An empty list reports -1 and an empty
                // name to the host.
                if (data != null && data.getCount() > 0) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            selectProperty(propertyId, propertyName, false);
                        }
                    });
                } else {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            selectProperty(-1, "", false);
                        }
                    });
                }
                break;
            }
            case LOADER_SEARCH: {
                // Search results replace the list contents but never notify the host, so the
                // reported selection stays unchanged while filtering.
                mCursorAdapter.swapCursor(data);
                // The current property is checked again in the filtered list when it is found
                // (getPosition gives -1 when it is absent).
                int position = mCursorAdapter.getPosition(mPropertyId);
                if (position >= 0) {
                    mDrawerListView.setItemChecked(position, true);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Drops the adapter's cursor when the loader resets, so the list stops reading data the
        // loader releases.
        mCursorAdapter.swapCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes any items already in the menu, leaving only those of the logout
        // menu resource.
        menu.clear();
        inflater.inflate(R.menu.logout, menu);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // setupActionBar receives the selection title and mPropertyName. The receiver's
            // invalidateOptionsMenu runs this again, so the action bar follows the latest
            // selection.
            VelviVoApp.setupActionBar(activity, getString(R.string.selection), mPropertyName);
        }
    }

    /**
     * Records the requested id and name, checks the matching row and reports the selection to the
     * host. For example, if id 42 is requested but absent and the first row is id 7 named "Elm",
     * the row of id 7 is checked and the host gets (7, "Elm"), while mPropertyId and mPropertyName
     * keep 42 and the requested name. With no rows, position 0 is checked and the host gets (-1,
     * "").
     */
    private void selectProperty(long propertyId, String propertyName, boolean shouldBeClosed) {
        // if the property is not in the list, fall back to the first property of the list
        mPropertyId = propertyId;
        mPropertyName = propertyName;
        int listPosition = mCursorAdapter.getPosition(propertyId);
        if (listPosition == -1) {
            Cursor data = (Cursor) mCursorAdapter.getItem(0);
            if (data == null || data.getCount() == 0) {
                propertyId = -1;
                propertyName = "";
                listPosition = 0;
            } else{
                // The first row's id and name replace the requested ones, and the position is
                // looked up again for that id.
                data.moveToFirst();
                propertyId = data.getLong(data.getColumnIndex("id"));
                propertyName = data.getString(data.getColumnIndex("name"));
                listPosition = mCursorAdapter.getPosition(propertyId);
            }
        }
        mDrawerListView.setItemChecked(listPosition, true);
        // The host receives the fallback values whenever the requested id was not in the list.
        mPropertySelectionCallback.onNavigationDrawerItemSelected(propertyId, propertyName);

    }

    private void updateDrawerSelection(long propertyId) {
        NavigationDrawerFragment fragment = (NavigationDrawerFragment) getActivity()
                .getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        if (fragment != null) {
            fragment.setSelectedPropertyId(propertyId);
        }
    }

    public void restartUserId() {
        restartUserId(null);
    }

    /**
     * A null search starts LOADER_INIT, and any non-null string, empty included, starts
     * LOADER_SEARCH. restartLoader replaces a running load with the same id, so fast typing ends
     * with the latest query.
     */
    private void restartUserId(String search) {
        if (mUserRawId != -1) {
            Bundle bundle = new Bundle();
            bundle.putLong(ARG_USER_RAW_ID, mUserRawId);
            bundle.putString(ARG_SEARCH, search);
            if (search == null) {
                getLoaderManager().restartLoader(LOADER_INIT, bundle, this);
            } else {
                getLoaderManager().restartLoader(LOADER_SEARCH, bundle, this);
            }
        }
    }

    /**
     * Implemented by the host activity; it receives each selection, including the -1 and empty
     * name reported for an empty list.
     */
    public interface PropertySelectionCallBack {
        void onNavigationDrawerItemSelected(long propertyId, String propertyName);
    }
}
