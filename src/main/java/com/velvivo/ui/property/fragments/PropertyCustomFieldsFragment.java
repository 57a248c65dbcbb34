package com.velvivo.ui.property.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.adapters.CustomFieldsCursorTreeAdapter;
import com.velvivo.db.model.properties.properties.CustomFieldTabsTable;
import com.velvivo.db.model.properties.properties.CustomFieldsTable;

/**
 * A simple {@link androidx.fragment.app.Fragment} subclass showing the custom
 * fields of a property grouped by tab.
 * Use the {@link PropertyCustomFieldsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PropertyCustomFieldsFragment extends Fragment 
		implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";
    private static final String ARG_PROPERTY_NAME = "ARG_PROPERTY_NAME";
    private static final String ARG_TAB_ID = "ARG_TAB_ID";
    /**
     * Negative, so it can never equal a child loader id. Child loader ids are tab ids, and only
     * positive ones are handled.
     */
    private static final int LOADER_CUSTOM_FIELD_TABS = -2;

    private long mPropertyId;
    private String mPropertyName;

    private View mContentView;
    private View mNoContentView;
    private ExpandableListView mExpandableListView;

    private CursorTreeAdapter mAdapter;
    private Cursor mGroupCursor;

    // Number of child loaders that have not finished yet.
    private int mNumCursorChildrenLeft;
    // Keep track of the total number of customFields.
    private int mCustomFieldCount;
    // Latest field count reported by each tab loader, keyed by loader id.
    private final SparseIntArray mChildCounts = new SparseIntArray();
    // Set once the child loaders have been started.
    private boolean mFieldsHaveLoaded;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PropertyCustomFieldsFragment.
     */
    public static PropertyCustomFieldsFragment newInstance(long propertyId, String propertyName) {
        PropertyCustomFieldsFragment fragment = new PropertyCustomFieldsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PROPERTY_ID, propertyId);
        args.putString(ARG_PROPERTY_NAME, propertyName);
        fragment.setArguments(args);
        return fragment;
    }

    public PropertyCustomFieldsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Counters are reset on every creation, because onLoadFinished accumulates into them.
        mCustomFieldCount = 0;
        mFieldsHaveLoaded = false;

        if (getArguments() != null) {
            mPropertyId = getArguments().getLong(ARG_PROPERTY_ID);
            mPropertyName = getArguments().getString(ARG_PROPERTY_NAME);
            Bundle args = new Bundle();
            args.putLong(ARG_PROPERTY_ID, mPropertyId);
            // The tab (group) query starts here. Each tab's field query starts only once this one
            // returns.
            getLoaderManager().initLoader(LOADER_CUSTOM_FIELD_TABS, args, PropertyCustomFieldsFragment.this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_property_custom_fields, container, false);

        TextView name = (TextView) view.findViewById(R.id.label_property_name);
        name.setText(mPropertyName);

        mContentView = view.findViewById(R.id.content_view);
        mNoContentView = view.findViewById(R.id.no_content_view_custom_fields);

        mExpandableListView = (ExpandableListView) view.findViewById(R.id.expandable_list_view);
        // The content view shows while loading, so the empty view does not flash before the tabs
        // arrive.
        showContentView(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new CustomFieldsCursorTreeAdapter(getActivity());
        mExpandableListView.setAdapter(mAdapter);
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int position, long id) {
                /** Intercept the event on group click. return true to make sure the group is not collapsed. */
                return true;
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity host is accepted.
        if (!(context instanceof Activity)) {
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A hidden fragment adds no menu items and does not change the action bar.
        if (isHidden()) return;

        inflater.inflate(R.menu.login_no_help, menu);
        VelviVoApp.setupActionBar(getActivity(),
                getString(R.string.back),
                getString(R.string.custom_field_view_heading));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int queryId, Bundle args) {

        switch (queryId) {
            // Query for getting all the customFields names available at this property.
            case LOADER_CUSTOM_FIELD_TABS: {

                final long propertyId = args.getLong(ARG_PROPERTY_ID, -1);
                final CursorLoader cursorLoader;

                cursorLoader = new CursorLoader(getActivity(),
                        CustomFieldTabsTable.CONTENT_URI,
                        null,
                        "property_id=?",
                        new String[]{String.valueOf(propertyId)},
                        null);

                return cursorLoader;
            }
            /* The rest of the loaders => LOADER_CUSTOM_FIELD_TAB
             * These loaders are used for populating each TAB with customFields.
             */
            default: {

                // Positive ids are per-tab loaders keyed by tab id. Zero or negative ids other
                // than the tab loader give null.
                if (queryId > 0) {
                    final long propertyId = args.getLong(ARG_PROPERTY_ID, -1);
                    final long itemId = args.getLong(ARG_TAB_ID, -1);
                    return new CursorLoader(getActivity(),
                            CustomFieldsTable.CONTENT_URI,
                            null,
                            "property_id=?" + " AND " +
                                    "tab_id=?",
                            new String[]{String.valueOf(propertyId), String.valueOf(itemId)},
                            "sortorder ASC");
                }

                return null;
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // Results can arrive after detaching, or before onActivityCreated builds the adapter; both
        // are ignored.
        if (!isAdded()) return;
        if (mAdapter == null) return;

        final int loaderId = cursorLoader.getId();
        switch (loaderId) {
            // The rest of the loaders
            default: {
                if (loaderId > 0) {
                    // Every row shares one tab_id because of the selection, so reading it from the
                    // first row is enough.
                    data.moveToFirst();
                    mAdapter.setGroupCursor(mGroupCursor);

                    final int groupCount = mAdapter.getGroupCount();
                    // Each tab loader's latest count replaces its earlier one. The empty view
                    // depends on the sum once all tabs have reported.
                    final int previous = mChildCounts.indexOfKey(loaderId);
                    if (previous >= 0) {
                        mCustomFieldCount -= mChildCounts.valueAt(previous);
                    } else {
                        mNumCursorChildrenLeft--;
                    }
                    mChildCounts.put(loaderId, data.getCount());
                    mCustomFieldCount += data.getCount();
                    // There are some children and some groups
                    if (groupCount > 0 && data.getCount() > 0) {
                        // Child cursors are matched to groups by tab id, not by loader order,
                        // since tab loaders finish in any order.
                        for (int i = 0; i < groupCount; i++) {
                            Cursor group = mAdapter.getGroup(i);
                            long groupId = group.getLong(group.getColumnIndex("id"));
                            long childTabId = data.getLong(data.getColumnIndex("tab_id"));
                            if (childTabId == groupId) {
                                mAdapter.setChildrenCursor(i, data);
                                mExpandableListView.expandGroup(i);
                            }
                        }
                    }
                }
                // The empty view shows only after the children were started, every tab reported,
                // and none had fields. For example, 3 tabs with 0 fields each give a count of 0
                // and 0 left.
                if (mFieldsHaveLoaded && mNumCursorChildrenLeft == 0) {
                    showContentView(mCustomFieldCount > 0);
                }
                break;
            }
            // Groups
            case LOADER_CUSTOM_FIELD_TABS: {
                // The same group cursor delivered again is ignored, so the children are not
                // reloaded and recounted.
                if (mAdapter.getCursor() != null && mAdapter.getCursor() == data) return;
                // If we have at least one group we show them.
                showContentView(data.getCount() > 0);
                mGroupCursor = data;
                mAdapter.setGroupCursor(data);
                mCustomFieldCount = 0;
                mNumCursorChildrenLeft = 0;
                mChildCounts.clear();
                loadChildren(data);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void loadChildren(Cursor data) {
        if (data != null && data.getCount() > 0) {
            if (data.moveToFirst()) {
                // Set before starting any child loader. initLoader can deliver cached results at
                // once, and those decrement this count.
                mNumCursorChildrenLeft = data.getCount();
                // The pending count is final here, so cached results delivered at once can use it.
                mFieldsHaveLoaded = true;
                do {
                    long rawPropertyId = data.getLong(data.getColumnIndex("property_id"));
                    long tabId = data.getLong(data.getColumnIndex("id"));
                    resetChildLoader(rawPropertyId, tabId);
                } while (data.moveToNext());
            }
        }
        // Marks that the pending count is final, so onLoadFinished can trust it for the
        // empty-state check.
        mFieldsHaveLoaded = true;
    }

    private void resetChildLoader(long propertyId, long tabId) {
        Bundle args = new Bundle();
        args.putLong(ARG_PROPERTY_ID, propertyId);
        args.putLong(ARG_TAB_ID, tabId);
        // The loader id is the tab id narrowed to int. initLoader reuses an existing loader with
        // that id instead of re-querying.
        getLoaderManager().initLoader((int) tabId, args, PropertyCustomFieldsFragment.this);
    }

    protected void showContentView(boolean hasContent) {
        // Exactly one of the two views is visible at a time.
        mContentView.setVisibility(hasContent ? View.VISIBLE : View.GONE);
        mNoContentView.setVisibility(hasContent ? View.GONE : View.VISIBLE);
    }

    /**
     * Interface for activities that want to receive interaction events from
     * this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
