/*
 * Shows one property's incomplete actions in an expandable list, grouped by category, with filter
 * buttons for category, severity, subcategory and an update/overdue choice. Each resume starts a
 * chain of loaders: all incomplete action ids, then which of them have progress updates, then
 * their target dates, then the category groups, then one child loader per category. The chain
 * fills parallel string lists such as "(3, 7)" and integer sets, and
 * filterByUpdateAndOverdueStatus combines them into the id list used by the later queries.
 * Filter-dialog callbacks rebuild these lists and restart the group loader. Static fields hold the
 * filter selections and dialog-shown flags, and a sync-finished broadcast can open the EULA
 * dialog.
 */
package com.velvivo.ui.action.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.adapters.OutstandingActionsCursorTreeAdapter;
import com.velvivo.adapters.OutstandingActionsFilterAdapter;
import com.velvivo.db.model.properties.properties.OutstandingActionsTable;
import com.velvivo.db.model.properties.properties.actions.ProgressUpdatesTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.io.model.plist.users.EulaPList;
import com.velvivo.ui.dialogs.ActionFilterDialog;
import com.velvivo.ui.dialogs.EulaDialog;
import com.velvivo.ui.property.fragments.SmartSyncPropFragment;
import com.velvivo.util.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Acts as the result target for the filter dialog, the child-click listener of the list and the
 * loader callback for every query, so all state changes run through the methods below. Filters are
 * kept as SQL IN-list strings, or null meaning no restriction, and the update and overdue sets let
 * filterByUpdateAndOverdueStatus intersect them.
 */
public class OutstandingActionsFragment extends Fragment
        implements ActionFilterDialog.InterfaceActionDialogResultSet, ExpandableListView.OnChildClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Fragment tag passed when the broadcast receiver shows the EULA dialog.
     */
    public static final String EULA_DIALOG_TAG = "eula_dialog_tag";

    /**
     * Static so they outlive any one instance; onViewCreated reloads them from resources and
     * checkIfSubcategoriesAvailable resets the subcategory one.
     */
    public static String categoryFilterLabel;
    public static String severityFilterLabel;
    public static String updateFilterLabel;
    public static String subCategoryFilterLabel;

    /**
     * Static filter selections, reset to ALL_SELECTED in onCreate; checkAndSetUpdateSelection and
     * checkAndSetOverdueSelection compare new choices against these to decide whether the list
     * must reload.
     */
    public static SmartSyncPropFragment.CategoryModulesSelected categoriesSelected = SmartSyncPropFragment.CategoryModulesSelected
            .ALL_SELECTED;
    /**
     * Set true just before the receiver shows the EULA dialog so later sync broadcasts don't show
     * it again; cleared in onPause through setDialogShownToFalse.
     */
    public static boolean outstandingDialogShown = false;
    public static OverdueSelected overdueSelected = OverdueSelected.ALL_SELECTED;
    public static ProgressUpdateSelected updateSelected = ProgressUpdateSelected.ALL_SELECTED;
    /**
     * Fixed queries use negative loader ids because positive ids are category ids used as child
     * loaders; onCreateLoader and onLoadFinished tell them apart by sign, so category 12 loads its
     * children on loader 12.
     */
    private static final int LOADER_OUTSTANDING_ACTIONS_IDS = -1;
    private static final int LOADER_OUTSTANDING_ACTIONS_GROUPS = -2;
    private static final int LOADER_UPDATES_ACTIONS_IDS = -3;
    private static final int LOADER_USER_ACTION_TABLE_IDS = -4;
    private static final int LOADER_CHECK_SUBCATEGORIES = -5;
    /**
     * These keys name values in both the fragment arguments and the loader bundles.
     */
    private static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";
    private static final String ARG_PROPERTY_NAME = "ARG_PROPERTY_NAME";
    private static final String ARG_ACTION_ID_STRING_LIST = "ARG_ACTION_ID_STRING_LIST";
    private static final String ARG_SEVERITY_ID_STRING_LIST = "ARG_SEVERITY_ID_STRING_LIST";
    private static final String ARG_CATEGORY_ID_STRING_LIST = "ARG_CATEGORY_ID_STRING_LIST";
    private static final String ARG_SUBCATEGORY_ID_STRING_LIST = "ARG_SUBCATEGORY_ID_STRING_LIST";


    /**
     * Stays -1 when the arguments lack a property id.
     */
    private long mPropertyId;
    private String mPropertyName;
    /**
     * Actions whose target date is null or not yet past, as an IN-list; null when there are none
     * or before the target-date load has run.
     */
    private String mOutstandingActionsStringList;
    private String mSeverityStringList;
    private String mCategoryStringList;
    private ExpandableListView mExpandableListView;
    private CursorTreeAdapter mAdapter;
    private View mNoContentView;
    /**
     * Actions with no progress update, as an IN-list, built by
     * getOutstandingActionsWithoutUpdates.
     */
    private String mActionsWithoutUpdatesStringList;
    private String mOverdueActionsStringList;
    /**
     * Group cursor from the latest group load; kept so that each child cursor that arrives later
     * can be matched to its group.
     */
    private Cursor mGroupCursor;
    private Button mCategoryFilterButton;
    private Button mUpdateFilterButton;
    private Button mSeverityFilterButton;
    private Button mSubCategoryFilterButton;
    private OnOutstandingActionClickable mOnOutstandingActionClickable;
    /**
     * IN-list of every incomplete action of the property, such as "(3, 7, 9)"; null means there
     * are none, and then the filter callbacks only show the empty view.
     */
    private String mAllActionIds;
    private String mActionsWithUpdatesStringList;
    private OutstandingActionsFilterAdapter mFilterAdapter;
    private String mSubcategoryStringList;
    private SharedPreferences mPreferences;
    /**
     * Time of the last accepted child click, checked to ignore rapid repeat taps.
     */
    private long mLastActionClickTime = 0;
    /**
     * The two sets below are replaced with new sets on each load, while the three final sets are
     * cleared and refilled in place.
     */
    private Set<Integer> mAllActionsIdsSet = new HashSet<>();
    private Set<Integer> mActionsWithUpdatesIdsSet = new HashSet<>();
    private final Set<Integer> mActionsWithoutUpdatesIdsSet = new HashSet<>();
    private final Set<Integer> mOutstandingActionsSet = new HashSet<>();
    private final Set<Integer> mOverdueActionsSet = new HashSet<>();


    /**
     * Constructor for the Outstanding Actions fragment.
     * Sets the property Id and property name of the params in the new instance.
     *
     * @param propertyId    for the outstanding actions.
     * @param propertyName  for the property label.
     * @return OutstandingActionsFragment new instance.
     */
    public static OutstandingActionsFragment newInstance(long propertyId, String propertyName) {
        // The arguments bundle is kept by the fragment framework when the fragment is recreated,
        // and onCreate reads both values back from it.
        final OutstandingActionsFragment fragment = new OutstandingActionsFragment();
        final Bundle args = new Bundle();
        args.putLong(ARG_PROPERTY_ID, propertyId);
        args.putString(ARG_PROPERTY_NAME, propertyName);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be an Activity that also implements OnOutstandingActionClickable;
        // initCause keeps the original cast failure attached to the clearer message.
        if (!(context instanceof Activity)) {
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }

        try {
            mOnOutstandingActionClickable = (OnOutstandingActionClickable) context;
        } catch (ClassCastException e) {
            throw (ClassCastException) new ClassCastException(context.toString() + " must implement OnOutstandingActionClickable").initCause(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the framework never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        mFilterAdapter = new OutstandingActionsFilterAdapter();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Static selections survive earlier instances, so each new fragment starts unfiltered by
        // resetting them here.
        categoriesSelected = SmartSyncPropFragment.CategoryModulesSelected
                .ALL_SELECTED;
        updateSelected = ProgressUpdateSelected.ALL_SELECTED;
        overdueSelected = OverdueSelected.ALL_SELECTED;

        //reset the shared pref options
        SharedPreferences.Editor editor = mPreferences.edit();
        // Putting a null set removes the key, so no stored filter selection carries over into this
        // new fragment.
        editor.putStringSet("action_filter_selected_category", null);
        editor.putStringSet("action_filter_selected_severity", null);
        editor.putStringSet("action_filter_selected_updates", null);
        editor.putStringSet("action_filter_selected_subcategories", null);
        editor.apply();

        // resets the filter params to null too
        mSeverityStringList = null;
        mCategoryStringList = null;
        mSubcategoryStringList = null;

        if (getArguments() != null) {
            // -1 marks a missing id; mPropertyName stays null in that case too when the key is
            // absent, and onResume then loads nothing.
            mPropertyId = getArguments().getLong(ARG_PROPERTY_ID, -1);
            mPropertyName = getArguments().getString(ARG_PROPERTY_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_outstanding_actions, container, false);

        final TextView label = ((TextView) view.findViewById(R.id.property_label_outstanding_actions));
        label.setText(mPropertyName);

        mExpandableListView = ((ExpandableListView) view.findViewById(R.id.expandable_list_view_actions));
        mNoContentView = view.findViewById(R.id.no_content_view_actions_list);

        // The list starts visible; loads later switch to the empty view when they find no rows.
        showContentView(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter needs the Activity, so it is built here rather than in onCreateView; it
        // starts with no cursor until the loaders deliver one.
        mAdapter = new OutstandingActionsCursorTreeAdapter(getActivity());
        mExpandableListView.setAdapter(mAdapter);

        // Consuming every group click keeps groups from collapsing; they are expanded in code when
        // their children load.
        mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Prevents the groups from collapsing, and looks like nothing happens.
                return true;
            }
        });

        mExpandableListView.setOnChildClickListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCategoryFilterButton = view.findViewById(R.id.category_filter_button);
        mUpdateFilterButton = view.findViewById(R.id.update_filter_button);
        mSeverityFilterButton = view.findViewById(R.id.severity_filter_button);
        mSubCategoryFilterButton = view.findViewById(R.id.sub_category_filter_button);

        categoryFilterLabel = getResources().getString(R.string.category_filter_button);
        severityFilterLabel = getResources().getString(R.string.severities_filter_button);
        updateFilterLabel = getResources().getString(R.string.update_filter_button);
        subCategoryFilterLabel = getResources().getString(R.string.sub_categories_filter_button);

        mCategoryFilterButton.setText(categoryFilterLabel);
        mSeverityFilterButton.setText(severityFilterLabel);
        mUpdateFilterButton.setText(updateFilterLabel);

        mSubCategoryFilterButton.setText(subCategoryFilterLabel);
        // Disabled until a category filter is chosen and the subcategory check loader finds at
        // least one subcategory.
        mSubCategoryFilterButton.setEnabled(false);


        initOnClickListeners();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing both flags lets the EULA dialog appear again after a later resume; the receiver
        // is unregistered here to match its registration in onResume.
        OutstandingActionsFragment.setDialogShownToFalse();
        EulaDialog.dialogShown = false;
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so sync broadcasts that arrive while paused are not
        // handled here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, mIntentFilter);

        // Nothing is loaded if there's no property on screen.
        if (mPropertyName != null) {

            // Drops the old ids and cursor so stale rows don't show while the chain reloads;
            // restartLoader makes sure each resume queries afresh instead of reusing an earlier
            // result.
            mAllActionIds = null;
            mAllActionsIdsSet.clear();
            mAdapter.changeCursor(null);

            final Bundle bundle = new Bundle();
            bundle.putLong(ARG_PROPERTY_ID, mPropertyId);
            getLoaderManager().restartLoader(LOADER_OUTSTANDING_ACTIONS_IDS, bundle, this);
        }

    }

    public static void setDialogShownToFalse() {
        outstandingDialogShown = false;
    }

    private void initOnClickListeners() {

        // Each button opens ActionFilterDialog in the child fragment manager under one shared tag,
        // and the null check stops a second tap from stacking a second dialog; this fragment
        // implements the dialog's result interface.
        mCategoryFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager manager = getChildFragmentManager();
                Fragment frag = manager.findFragmentByTag("ActionFilterDialogFragment");
                if (frag == null) {
                    ActionFilterDialog.newInstance(ActionFilterDialog.DialogStatus.CATEGORIES, getContext()).show(manager, "ActionFilterDialogFragment");
                }
            }
        });

        mUpdateFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager manager = getChildFragmentManager();
                Fragment frag = manager.findFragmentByTag("ActionFilterDialogFragment");
                if (frag == null) {
                    ActionFilterDialog.newInstance(ActionFilterDialog.DialogStatus.UPDATES, getContext()).show(manager, "ActionFilterDialogFragment");
                }
            }
        });

        mSubCategoryFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getChildFragmentManager();
                Fragment frag = manager.findFragmentByTag("ActionFilterDialogFragment");
                if (frag == null) {
                    // Unlike the other buttons, this passes the current update/overdue id list and
                    // the category and severity lists to the dialog.
                    ActionFilterDialog.newInstance(ActionFilterDialog.DialogStatus.SUBCATEGORIES, filterByUpdateAndOverdueStatus(),
                            mCategoryStringList, mSeverityStringList, getContext()).show(manager, "ActionFilterDialogFragment");
                }
            }
        });

        mSeverityFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentManager manager = getChildFragmentManager();
                Fragment frag = manager.findFragmentByTag("ActionFilterDialogFragment");
                if (frag == null) {
                    ActionFilterDialog.newInstance(ActionFilterDialog.DialogStatus.SEVERITIES, getContext()).show(manager, "ActionFilterDialogFragment");
                }
            }
        });
    }

    @Override
    public void onDetach() {
        // onChildClick checks this for null, so taps after detach reach no host.
        mOnOutstandingActionClickable = null;
        super.onDetach();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A hidden fragment adds no menu items and leaves the action bar alone.
        if (!this.isHidden()) {
            inflater.inflate(R.menu.outstanding_actions, menu);
            VelviVoApp.setupActionBar(getActivity(), getString(R.string.back), getString(R.string.action_list));
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // "()" is the default selection for any branch that does not set its own.
        Uri uri;
        String[] columnNames = null;
        String selection = "()";
        String[] selectionArgs = null;
        CursorLoader cursorLoader = null;

        switch (id) {
            // Incomplete actions of the property, with the id bound as a selection argument; its
            // result starts the rest of the chain.
            case LOADER_OUTSTANDING_ACTIONS_IDS:
                final Long propertyId = args.getLong(ARG_PROPERTY_ID, -1);
                uri = OutstandingActionsTable.CONTENT_URI;
                columnNames = null;
                selection = "property_id=? AND isCompleted=0";
                selectionArgs = new String[]{String.valueOf(propertyId)};
                cursorLoader = new CursorLoader(getActivity(), uri, columnNames, selection, selectionArgs, null);
                break;
            // Progress updates for the loaded actions; mAllActionIds is pasted straight into the
            // SQL, and this loader is only started after it has been checked for null.
            case LOADER_UPDATES_ACTIONS_IDS:
                uri = ProgressUpdatesTable.CONTENT_URI;
                columnNames = new String[]{"actionId"};
                selection = "actionId IN " + mAllActionIds;
                cursorLoader = new CursorLoader(getActivity(), uri, columnNames, selection, null, null);
                break;
            // Target dates of the loaded actions; "()" stands in when there are no ids, so the IN
            // clause has no list entries.
            case LOADER_USER_ACTION_TABLE_IDS:
                selection = (mAllActionIds != null) ? mAllActionIds : "()";
                uri = UserActionTable.CONTENT_URI;
                columnNames = new String[]{"outstandingActionId", "targetDate"};
                selection = "outstandingActionId IN " + selection;
                cursorLoader = new CursorLoader(getActivity(), uri, columnNames, selection, selectionArgs, null);
                break;

            // Each filter present in the bundle adds an AND clause, and an absent one means no
            // restriction; ids "(3, 7)" and categories "(2)" give "outstandingActionId IN (3, 7)
            // AND action_category_id IN (2)". getString returns "()" if the id list is missing or
            // null.
            case LOADER_OUTSTANDING_ACTIONS_GROUPS:
                // Category groups of the property, filtered by the ids and filters passed in the bundle
                uri = ContentUris.withAppendedId(UserActionTable.CONTENT_URI_CATEGORY_GROUP, mPropertyId);
                columnNames = new String[]{"categoryName"};
                selection = "outstandingActionId IN " + args.getString(ARG_ACTION_ID_STRING_LIST, "()");

                String groupCategoryIds = args.getString(ARG_CATEGORY_ID_STRING_LIST, null);
                String groupSeverityIds = args.getString(ARG_SEVERITY_ID_STRING_LIST, null);
                String groupSubcategoryIds = args.getString(ARG_SUBCATEGORY_ID_STRING_LIST, null);

                if (groupCategoryIds != null) {
                    selection += " AND action_category_id IN " + groupCategoryIds;
                }
                if (groupSeverityIds != null) {
                    selection += " AND priorityId IN " + groupSeverityIds;
                }
                if (groupSubcategoryIds != null) {
                    selection += " AND actionSubCategoryId IN " + groupSubcategoryIds;
                }
                cursorLoader = new CursorLoader(getActivity(), uri, columnNames, selection, null, null);
                break;

            // Rows used only to decide whether the subcategory button is enabled; it applies the
            // update/overdue, category and severity filters but not the subcategory filter, and
            // "(-1)" replaces a null id list.
            case LOADER_CHECK_SUBCATEGORIES:
                selection = filterByUpdateAndOverdueStatus();
                selection = (selection != null) ? selection : "(-1)";
                uri = UserActionTable.CONTENT_URI;
                columnNames = new String[]{"outstandingActionId", "actionSubCategoryName"};

                selection = "outstandingActionId IN " + selection;

                if (mCategoryStringList != null) {
                    selection += " AND action_category_id IN " + mCategoryStringList;
                }

                if (mSeverityStringList != null) {
                    selection += " AND priorityId IN " + mSeverityStringList;
                }

                cursorLoader = new CursorLoader(getActivity(), uri, columnNames, selection, selectionArgs, null);
                break;

            // A positive id is a category id, and this query loads that category's actions, sorted
            // by priority and then action id. Its filters go to the severity-colour URI as five
            // positional selection arguments (id list, category id, severity list, subcategory
            // list, null) with no selection string. A missing or null id list becomes "(-1)". A
            // negative id with no case above returns a null loader.
            default:
                if (id > 0) {

                    String actionIdsStringList = args.getString(ARG_ACTION_ID_STRING_LIST, "(-1)");
                    String severityIdsStringList = args.getString(ARG_SEVERITY_ID_STRING_LIST, null);
                    String subcategoryStringList = args.getString(ARG_SUBCATEGORY_ID_STRING_LIST, null);

                    // Querying their respective SeverityColour
                    uri = UserActionTable.CONTENT_URI_SEVERITY_COLOUR;
                    String sortBy = "priorityId ASC , outstandingActionId ASC";
                    selectionArgs = new String[]{actionIdsStringList, String.valueOf(id), severityIdsStringList, subcategoryStringList, null};
                    cursorLoader = new CursorLoader(getActivity(), uri, columnNames, null, selectionArgs, sortBy);
                }
        }
        return cursorLoader;

    }

    /**
     * Dispatches on loader id; results move along -1, then -3, then -4, then -2, then one positive
     * loader per category, and every filter change restarts at -2.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        //Populate subcategory filter button if subcategory is available
        if (loader.getId() == LOADER_CHECK_SUBCATEGORIES) {
            // Enables the button when any row has a subcategory name.
            mSubCategoryFilterButton.setEnabled(checkSubCategories(data));
            return;
        }

        //records the overdue and outstanding action ids from the user action table
        if (loader.getId() == LOADER_USER_ACTION_TABLE_IDS) {

            // Splits the ids into overdue and outstanding before the group query, because
            // filterByUpdateAndOverdueStatus may read those lists.
            filterOverdueActionIds(data);

            Bundle bundle = new Bundle();
            String selection = filterByUpdateAndOverdueStatus();
            bundle.putString(ARG_ACTION_ID_STRING_LIST, selection);

            if (mCategoryStringList != null) {
                bundle.putString(ARG_CATEGORY_ID_STRING_LIST, mCategoryStringList);
            }

            if (mSeverityStringList != null) {
                bundle.putString(ARG_SEVERITY_ID_STRING_LIST, mSeverityStringList);
            }

            if (mSubcategoryStringList != null) {
                bundle.putString(ARG_SUBCATEGORY_ID_STRING_LIST, mSubcategoryStringList);
            }

            getLoaderManager().restartLoader(LOADER_OUTSTANDING_ACTIONS_GROUPS, bundle, this);
            return;
        }

        // If the loader ID is LOADER_UPDATES_ACTIONS_IDS, restarts LOADER_USER_ACTION_TABLE_IDS
        if (loader.getId() == LOADER_UPDATES_ACTIONS_IDS) {
            // Order matters: getOutstandingActionsWithoutUpdates reads the updates set that
            // getOutstandingActionIdsWithUpdates has just replaced.
            mActionsWithUpdatesStringList = getOutstandingActionIdsWithUpdates(data);
            mActionsWithoutUpdatesStringList = getOutstandingActionsWithoutUpdates();

            getLoaderManager().restartLoader(LOADER_USER_ACTION_TABLE_IDS, null, this);
        }

        // If the loader ID is LOADER_OUTSTANDING_ACTIONS_IDS, restarts LOADER_UPDATES_ACTIONS_IDS
        else if (loader.getId() == LOADER_OUTSTANDING_ACTIONS_IDS) {

            // A null list means the property has no incomplete actions: the empty view is shown
            // and the chain stops, so no later query is built from a null list.
            mAllActionIds = getOutstandingActionIds(data);

            if (mAllActionIds == null) {
                showContentView(false);
                return;
            }
            getLoaderManager().restartLoader(LOADER_UPDATES_ACTIONS_IDS, null, this);
        } else if (loader.getId() == LOADER_OUTSTANDING_ACTIONS_GROUPS) {

            // If the data is non-null, change visibility based on the count
            if (data != null) {
                final int count = data.getCount();
                showContentView(count > 0);
            }

            // If the Adapter existing Cursor is the same, refuse to change it
            if (!(mAdapter.getCursor() != null && mAdapter.getCursor() == data)) {
                mGroupCursor = data;
                loadChildren(data);
            }
        } else if (!data.isClosed() && loader.getId() > 0) {
            data.moveToFirst();
            mAdapter.setGroupCursor(mGroupCursor);

            final int groupCount = mAdapter.getGroupCount();
            if (groupCount > 0) {
                final long loaderID = loader.getId();
                // The column index is taken from mGroupCursor because getGroup(i) returns that
                // cursor moved to row i.
                final int index = mGroupCursor.getColumnIndex("action_category_id");

                for (int i = 0; i < groupCount; i++) {
                    final Cursor matchCursor = mAdapter.getGroup(i);
                    if (loaderID == matchCursor.getLong(index)) {
                        mAdapter.setChildrenCursor(i, data);
                        mExpandableListView.expandGroup(i);
                        break;
                    }
                }

            }
        }
    }

    // Check to see if any of the actions have a subcategory, and based on that
    // enable/disable the button.
    private boolean checkSubCategories(Cursor data) {
        // Scans every row without stopping early; a null or empty cursor gives false.
        boolean hasSubCategory = false;
        if (data != null && data.getCount() > 0 && data.moveToFirst()) {
            do {
                final UserActionTable obj = new UserActionTable(data);
                if (obj.getActionSubCategoryName() != null) {
                    hasSubCategory = true;
                }
            } while (data.moveToNext());
        }
        return hasSubCategory;
    }

    private void loadChildren(Cursor data) {
        // One child loader per group row; restartLoader replaces any earlier loader with the same
        // category id, so reloading never duplicates children.
        if (data != null && data.getCount() > 0 && data.moveToFirst()) {
            final int index = data.getColumnIndex("action_category_id");
            do {
                final long categoryId = data.getLong(index);
                initLoadForChildren(categoryId);
            } while (data.moveToNext());
        }
    }

    private void initLoadForChildren(long categoryId) {
        final Bundle bundle = new Bundle();
        // No category list is passed because the loader id itself names the category.
        String actionId = filterByUpdateAndOverdueStatus();
        bundle.putString(ARG_ACTION_ID_STRING_LIST, actionId);
        bundle.putString(ARG_SEVERITY_ID_STRING_LIST, mSeverityStringList);
        bundle.putString(ARG_SUBCATEGORY_ID_STRING_LIST, mSubcategoryStringList);
        getLoaderManager().restartLoader((int) categoryId, bundle, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Any loader reset clears the adapter, so the list empties until new cursors arrive.
        mAdapter.changeCursor(null);
    }

    /**
     * Exactly one of the list and the no-content view is visible at a time.
     */
    protected void showContentView(boolean hasContent) {
        mExpandableListView.setVisibility((hasContent) ? View.VISIBLE : View.GONE);
        mNoContentView.setVisibility((hasContent) ? View.GONE : View.VISIBLE);
    }

    // Fetches all the outstanding action IDS currently on the list, regardless
    // of updates or any other filters.
    private String getOutstandingActionIds(Cursor data) {

        // Builds the IN-list while filling a new set; rows with ids 4, 8 and 15 give "(4, 8, 15)".
        // A separator is added only when another row follows, and a null or empty cursor gives a
        // null string and an empty set.
        Set<Integer> hashSet = new HashSet<>();

        String actionIdsList = null;
        if (data != null && data.getCount() > 0 && data.moveToFirst()) {
            actionIdsList = "(";
            do {
                OutstandingActionsTable model = new OutstandingActionsTable(data);
                actionIdsList += String.valueOf(model.getActionId());
                hashSet.add((int) model.getActionId());
                data.moveToNext();
                if (!data.isAfterLast())
                    actionIdsList += ", ";
            } while (!data.isAfterLast());
            actionIdsList += ")";
        }
        mAllActionsIdsSet = hashSet;
        return actionIdsList;
    }

    // Gets all updates that correspond with an outstanding action.
    private String getOutstandingActionIdsWithUpdates(Cursor data) {
        // Same pattern for progress updates; an action with several updates repeats in the string
        // but appears once in the set, and no rows give null.
        Set<Integer> hashSet = new HashSet<>();
        String actionIdsList = null;

        if (data != null && data.getCount() > 0 && data.moveToFirst()) {
            actionIdsList = "(";
            do {
                final ProgressUpdatesTable model = new ProgressUpdatesTable(data);
                final long actionId = model.getActionId();
                actionIdsList += String.valueOf(actionId);
                hashSet.add((int)actionId);
                data.moveToNext();
                if (!data.isAfterLast())
                    actionIdsList += ", ";
            } while (!data.isAfterLast());
            actionIdsList += ")";
        }

        mActionsWithUpdatesIdsSet = hashSet;
        return actionIdsList;
    }


    /**
     * Builds the list of outstanding action IDs that have no progress updates.
     */
    private String getOutstandingActionsWithoutUpdates() {
        // Returns null when there are no actions and the full list when none have updates.
        // Otherwise it walks the set and keeps ids without updates; a separator can be added
        // before a skipped id, so the trailing one is trimmed. All {1, 2, 3} with updated {2}
        // builds "(1, 3" then "(1, 3)". If every action has updates the result is "()", not null.
        mActionsWithoutUpdatesIdsSet.clear();

        // No outstanding actions at all
        if(mAllActionsIdsSet.size() == 0) return null;

        // If none are updated, then all actions have no updates
        if(mActionsWithUpdatesIdsSet.size() == 0) {
            mActionsWithoutUpdatesIdsSet.addAll(mAllActionsIdsSet);
            return mAllActionIds;
        }

        String actionIdsList = "(";
        Iterator<Integer> iterator = mAllActionsIdsSet.iterator();

        while(iterator.hasNext()){
            int actionId = iterator.next();
            if(!mActionsWithUpdatesIdsSet.contains(actionId)) {
                actionIdsList += String.valueOf(actionId);
                mActionsWithoutUpdatesIdsSet.add(actionId);
                if(iterator.hasNext()){
                    actionIdsList += ", ";
                }
            }

        }
        if (actionIdsList.endsWith(", "))
            actionIdsList = actionIdsList.substring(0, actionIdsList.length() - 2);

        actionIdsList += ")";
        return actionIdsList;
    }

    /**
     * Checks every action to see if their targetDate is before now.
     * Results in lists and sets of action IDs for overdue and non overdue actions.
     */
    private void filterOverdueActionIds(Cursor data) {
        // Current time is read once so every row is compared to the same moment; a null target
        // date counts as outstanding, not overdue.
        Date currentDate = Calendar.getInstance().getTime();


        // Reset them
        mOverdueActionsStringList = null;
        mOutstandingActionsStringList = null;
        mOverdueActionsSet.clear();
        mOutstandingActionsSet.clear();

        // They turn into an action IDs list from a Cursor
        if(data != null && data.getCount() > 0){

            // Template formatting
            mOutstandingActionsStringList = "(";
            mOverdueActionsStringList  = "(";

            // Loop to fill the respective lists
            data.moveToFirst();

            // Each row goes into exactly one list, and a separator goes on that list only when
            // another row follows. Row 5 (past date) then row 6 (null date) gives "(5, " and "(6",
            // which are trimmed and closed to "(5)" and "(6)".
            do {
                UserActionTable tableObj = new UserActionTable(data);
                long actionId = tableObj.getOutstandingActionId();
                Date targetDate = tableObj.getTargetDate();
                if (targetDate != null && currentDate.after(targetDate)) {
                    mOverdueActionsStringList += String.valueOf(actionId);
                    mOverdueActionsSet.add((int) actionId);
                    data.moveToNext();
                    if(!data.isAfterLast()){
                        mOverdueActionsStringList += ", ";
                    }
                } else {
                    mOutstandingActionsStringList += String.valueOf(actionId);
                    mOutstandingActionsSet.add((int) actionId);
                    data.moveToNext();
                    if (!data.isAfterLast()) {
                        mOutstandingActionsStringList += ", ";
                    }
                }
            } while (!data.isAfterLast());


            // Template formatting - Endings
            if(mOverdueActionsStringList.endsWith(", "))
                mOverdueActionsStringList = mOverdueActionsStringList.substring(0, mOverdueActionsStringList.length() - 2);

            if(mOutstandingActionsStringList.endsWith(", "))
                mOutstandingActionsStringList = mOutstandingActionsStringList.substring(0, mOutstandingActionsStringList.length() - 2);

            //Template formatting
            mOverdueActionsStringList += ")";
            mOutstandingActionsStringList += ")";

            // A list that got no ids becomes null rather than "()", so a null here means none in
            // that class.
            if (mOverdueActionsStringList.equals("()"))
                mOverdueActionsStringList = null;
            if (mOutstandingActionsStringList.equals("()"))
                mOutstandingActionsStringList = null;
        }
    }


    /**
     * Method to save the currently selected values for category filter
     */
    @Override
    public void saveAndSetSelectedCategoryIds(Set<String> selectedValues) {


        // With no actions there is nothing to filter, so only the empty view is shown.
        if (mAllActionIds == null) {
            showContentView(false);
        } else {
            String stringList = null;

            // Joins the chosen ids as "(a, b)"; a null selection means all categories and leaves
            // the category filter null.
            if (selectedValues != null) {
                stringList = "(";
                Iterator iterator = selectedValues.iterator();

                while (iterator.hasNext()) {
                    stringList += iterator.next();
                    if (iterator.hasNext()) {
                        stringList += ", ";
                    }
                }
                stringList += ")";
            }

            // Enabled as soon as categories are chosen; checkIfSubcategoriesAvailable then starts
            // a loader whose result may disable it again.
            if (selectedValues == null) {
                mSubCategoryFilterButton.setEnabled(false);
            } else {
                mSubCategoryFilterButton.setEnabled(true);
            }

            mCategoryStringList = stringList;

            //clears subcategory if no category is selected
            checkIfSubcategoriesAvailable();
            //updates the category button label
            mCategoryFilterButton.setText(categoryFilterLabel);
            // Rebuilds the group query with the current id list and every active filter, which
            // then restarts each category's child loader.
            Bundle bundle = new Bundle();
            String grpSelection = filterByUpdateAndOverdueStatus();
            bundle.putString(ARG_ACTION_ID_STRING_LIST, grpSelection);

            if (mCategoryStringList != null) {
                bundle.putString(ARG_CATEGORY_ID_STRING_LIST, mCategoryStringList);
            }

            if (mSubcategoryStringList != null) {
                bundle.putString(ARG_SUBCATEGORY_ID_STRING_LIST, mSubcategoryStringList);
            }

            if (mSeverityStringList != null) {
                bundle.putString(ARG_SEVERITY_ID_STRING_LIST, mSeverityStringList);
            }

            getLoaderManager().restartLoader(LOADER_OUTSTANDING_ACTIONS_GROUPS, bundle, this);
        }
    }

    /**
     * Method to save the currently selected values for severity filter
     */
    @Override
    public void saveAndSetSelectedSeverityIds(Set<String> selectedValues) {

        // Same flow as the category callback: null selection clears the severity filter, and the
        // subcategory check runs before the groups reload.
        if (mAllActionIds == null) {
            showContentView(false);
        } else {
            String stringList = null;

            if (selectedValues != null) {
                stringList = "(";
                Iterator iterator = selectedValues.iterator();

                while (iterator.hasNext()) {
                    stringList += iterator.next();
                    if (iterator.hasNext()) {
                        stringList += ", ";
                    }
                }
                stringList += ")";
            }
            mSeverityStringList = stringList;

            //update severity button label
            mSeverityFilterButton.setText(severityFilterLabel);

            //check if subcategories is available
            checkIfSubcategoriesAvailable();
            Bundle bundle = new Bundle();
            String selection = filterByUpdateAndOverdueStatus();
            bundle.putString(ARG_ACTION_ID_STRING_LIST, selection);

            if (mSeverityStringList != null) {
                bundle.putString(ARG_SEVERITY_ID_STRING_LIST, mSeverityStringList);
            }

            if (mSubcategoryStringList != null) {
                bundle.putString(ARG_SUBCATEGORY_ID_STRING_LIST, mSubcategoryStringList);
            }

            if (mCategoryStringList != null) {
                bundle.putString(ARG_CATEGORY_ID_STRING_LIST, mCategoryStringList);
            }
            getLoaderManager().restartLoader(LOADER_OUTSTANDING_ACTIONS_GROUPS, bundle, this);
        }

    }

    /**
     * Saves the currently selected values for update filter.
     * Update filter is single option.
     *
     * @param selectedValues the values for updated actions.
     */
    @Override
    public void saveAndSetSelectedUpdatedIds(Set<String> selectedValues) {

        //update button label
        mUpdateFilterButton.setText(updateFilterLabel);

        int value;

        // A null selection means no update or overdue filter (-1); a non-null set must hold
        // exactly one numeric id, and otherwise an exception is thrown.
        if (selectedValues == null || selectedValues.size() != 1) {
            if (selectedValues != null) {
                throw new RuntimeException("Invalid String ID list returned from updates filter");
            } else {
                value = -1;
            }

        } else {
            Iterator iterator = selectedValues.iterator();

            value = Integer.parseInt((String) iterator.next());
        }

        boolean reloadActionList = false;

        // Each value sets both selections: 0 and 1 give updated or not updated, 2 to 4 pair all,
        // updated and not updated with outstanding, and 5 to 7 pair them with overdue.
        switch (value) {
            case -1:
                // The flag passes through both calls, so it stays true once either selection
                // changes; going from ALL/ALL to value 5 leaves updates unchanged (false) and
                // changes overdue (true).
                reloadActionList = checkAndSetUpdateSelection(ProgressUpdateSelected.ALL_SELECTED, reloadActionList);
                reloadActionList = checkAndSetOverdueSelection(OverdueSelected.ALL_SELECTED, reloadActionList);
                break;
            case 0:
                reloadActionList = checkAndSetUpdateSelection(ProgressUpdateSelected.UPDATED_SELECTED, reloadActionList);
                reloadActionList = checkAndSetOverdueSelection(OverdueSelected.ALL_SELECTED, reloadActionList);
                break;
            case 1:
                reloadActionList = checkAndSetUpdateSelection(ProgressUpdateSelected.NOT_UPDATED_SELECTED, reloadActionList);
                reloadActionList = checkAndSetOverdueSelection(OverdueSelected.ALL_SELECTED, reloadActionList);
                break;
            case 2:
                reloadActionList = checkAndSetUpdateSelection(ProgressUpdateSelected.ALL_SELECTED, reloadActionList);
                reloadActionList = checkAndSetOverdueSelection(OverdueSelected.OUTSTANDING_SELECTED, reloadActionList);
                break;
            case 3:
                reloadActionList = checkAndSetUpdateSelection(ProgressUpdateSelected.UPDATED_SELECTED, reloadActionList);
                reloadActionList = checkAndSetOverdueSelection(OverdueSelected.OUTSTANDING_SELECTED, reloadActionList);
                break;
            case 4:
                reloadActionList = checkAndSetUpdateSelection(ProgressUpdateSelected.NOT_UPDATED_SELECTED, reloadActionList);
                reloadActionList = checkAndSetOverdueSelection(OverdueSelected.OUTSTANDING_SELECTED, reloadActionList);
                break;
            case 5:
                reloadActionList = checkAndSetUpdateSelection(ProgressUpdateSelected.ALL_SELECTED, reloadActionList);
                reloadActionList = checkAndSetOverdueSelection(OverdueSelected.OVERDUE_SELECTED, reloadActionList);
                break;
            case 6:
                reloadActionList = checkAndSetUpdateSelection(ProgressUpdateSelected.UPDATED_SELECTED, reloadActionList);
                reloadActionList = checkAndSetOverdueSelection(OverdueSelected.OVERDUE_SELECTED, reloadActionList);
                break;
            case 7:
                reloadActionList = checkAndSetUpdateSelection(ProgressUpdateSelected.NOT_UPDATED_SELECTED, reloadActionList);
                reloadActionList = checkAndSetOverdueSelection(OverdueSelected.OVERDUE_SELECTED, reloadActionList);
                break;
            default:
                throw new RuntimeException("Invalid Update Selection ID returned.");

        }

        // Nothing reloads when the user picks the selection already in force.
        if (reloadActionList) {

            checkIfSubcategoriesAvailable();
            Bundle bundle = new Bundle();
            String selection = filterByUpdateAndOverdueStatus();
            bundle.putString(ARG_ACTION_ID_STRING_LIST, selection);

            if (mSubcategoryStringList != null) {
                bundle.putString(ARG_SUBCATEGORY_ID_STRING_LIST, mSubcategoryStringList);
            }

            if (mSeverityStringList != null) {
                bundle.putString(ARG_SEVERITY_ID_STRING_LIST, mSeverityStringList);
            }
            if (mCategoryStringList != null) {
                bundle.putString(ARG_CATEGORY_ID_STRING_LIST, mCategoryStringList);
            }
            getLoaderManager().restartLoader(LOADER_OUTSTANDING_ACTIONS_GROUPS, bundle, this);
        }
    }

    /**
     * Method to save the currently selected values for sub categories filter
     */
    @Override
    public void saveAndSetSelectedSubcategoryIds(Set<String> selectedValues) {

        // Same flow as the category callback; the subcategory list is set first, and
        // checkIfSubcategoriesAvailable still clears it if no category filter is active.
        if (mAllActionIds == null) {
            showContentView(false);
        } else {
            String stringList = null;

            if (selectedValues != null) {
                stringList = "(";
                Iterator iterator = selectedValues.iterator();

                while (iterator.hasNext()) {
                    stringList += iterator.next();
                    if (iterator.hasNext()) {
                        stringList += ", ";
                    }
                }
                stringList += ")";
            }

            mSubcategoryStringList = stringList;

            //update subcategory button label
            mSubCategoryFilterButton.setText(subCategoryFilterLabel);

            //check if subcategory and update button state
            checkIfSubcategoriesAvailable();
            //update action list
            Bundle bundle = new Bundle();
            String selection = filterByUpdateAndOverdueStatus();
            bundle.putString(ARG_ACTION_ID_STRING_LIST, selection);

            if (mSubcategoryStringList != null) {
                bundle.putString(ARG_SUBCATEGORY_ID_STRING_LIST, mSubcategoryStringList);
            }

            if (mSeverityStringList != null) {
                bundle.putString(ARG_SEVERITY_ID_STRING_LIST, mSeverityStringList);
            }

            if (mCategoryStringList != null) {
                bundle.putString(ARG_CATEGORY_ID_STRING_LIST, mCategoryStringList);
            }

            getLoaderManager().restartLoader(LOADER_OUTSTANDING_ACTIONS_GROUPS, bundle, this);
        }
    }

    // Checks if the category has a subcategory associated
    // with it. If it does there's an option to filter
    // by subcategory using the button. If it doesn't it disables it.
    // Resets subcategories label
    private void checkIfSubcategoriesAvailable() {
        // With no category filter, the subcategory filter, its label, its button and its stored
        // preference are all reset; otherwise the button's state waits for the result of
        // LOADER_CHECK_SUBCATEGORIES.
        if (mCategoryStringList == null) {
            mSubcategoryStringList = null;
            subCategoryFilterLabel = getResources().getString(R.string.sub_categories_filter_button);
            mSubCategoryFilterButton.setText(subCategoryFilterLabel);
            mSubCategoryFilterButton.setEnabled(false);

            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putStringSet("action_filter_selected_subcategories", null);
            editor.apply();
        } else {
            getLoaderManager().restartLoader(LOADER_CHECK_SUBCATEGORIES, null, this);
        }
    }

    /**
     * This method checks the current state of updated status selected against filters that have been selected.
     * This would return whether it's all selected, has been updated or had never been updated.
     *
     * @param newStatus              The new updated status that had been selected during the use of the app.
     * @param overrideReloadOptions  Value returned when the status is unchanged.
     * @return bool reloadOptions    Decides to reload options for the screen.
     */
    private boolean checkAndSetUpdateSelection(ProgressUpdateSelected newStatus, boolean overrideReloadOptions) {
        // check updateSelected has been previously selected before this selected option
        boolean reloadOptions = overrideReloadOptions;
        // The shared static is updated before returning, so the next call compares against the new
        // choice.
        if (OutstandingActionsFragment.updateSelected != newStatus) {
            OutstandingActionsFragment.updateSelected = newStatus;
            reloadOptions = true;
        }
        return reloadOptions;
    }

    /**
     * This method checks the current state of overdue status selected against filters that have been selected.
     * This would return whether it's all selected, under action list or overdue.
     *
     * @param newOverdueStatus       The new overdue status that had been selected during the use of the app.
     * @param overrideReloadOptions  Value returned when the status is unchanged.
     * @return bool reloadOptions    Decides to reload options for the screen.
     */
    private boolean checkAndSetOverdueSelection(OverdueSelected newOverdueStatus, boolean overrideReloadOptions) {
        // check overdueSelected has been previously selected before this selected option
        boolean reloadOptions = overrideReloadOptions;
        // Same check as above, applied to the overdue selection.
        if (OutstandingActionsFragment.overdueSelected != newOverdueStatus) {
            OutstandingActionsFragment.overdueSelected = newOverdueStatus;
            reloadOptions = true;
        }
        return reloadOptions;
    }


    // Prepares the selection string for group column in user action table
    // that it be filtered by the option selected in the Update Options menu Item
    private String filterByUpdateAndOverdueStatus() {
        // Chooses the id list for the current update and overdue selections. When either is ALL, a
        // prebuilt list is used, which may be null; when both are set, the two sets are
        // intersected and the result is never null. A null result becomes "()" in the group query
        // and "(-1)" in child queries through the getString defaults.
        String filter = null;
        if (updateSelected == ProgressUpdateSelected.UPDATED_SELECTED) {
            if(overdueSelected == OverdueSelected.OUTSTANDING_SELECTED){
                filter = findCommonIds(mActionsWithUpdatesIdsSet, mOutstandingActionsSet);
            } else if (overdueSelected == OverdueSelected.OVERDUE_SELECTED){
                filter = findCommonIds(mActionsWithUpdatesIdsSet, mOverdueActionsSet);
            } else {
                // Only updates selected
                filter = mActionsWithUpdatesStringList;
            }
        } else if (updateSelected == ProgressUpdateSelected.NOT_UPDATED_SELECTED) {
            if(overdueSelected == OverdueSelected.OUTSTANDING_SELECTED) {
                filter = findCommonIds(mActionsWithoutUpdatesIdsSet, mOutstandingActionsSet );
            } else if (overdueSelected == OverdueSelected.OVERDUE_SELECTED){
                filter = findCommonIds(mActionsWithoutUpdatesIdsSet, mOverdueActionsSet );
            }else {
                // Only not updated selected
                filter = mActionsWithoutUpdatesStringList;
            }
        } else {
            if(overdueSelected == OverdueSelected.OUTSTANDING_SELECTED) {
                filter = mOutstandingActionsStringList;
            } else if (overdueSelected == OverdueSelected.OVERDUE_SELECTED){
                filter = mOverdueActionsStringList;
            } else {
                // all is selected!
                filter = mAllActionIds;
            }
        }
        return filter;
    }

    /**
     * Method to take two sets, iterate through their values and return a string of integers
     * that are shared with both sets.
     * @param firstSet the hash set of ints
     * @param secondSet the 2nd hash set of ints
     * @return the shared ids as a bracketed, comma separated list
     */
    private String findCommonIds(Set<Integer> firstSet, Set<Integer> secondSet){
        // Always returns a bracketed list, and "()" when either set is empty or they share
        // nothing. {1, 2, 3} with {2, 3} skips 1, builds "(2, " then "(2, 3", and returns "(2,
        // 3)"; a separator can come before a skipped id, hence the trim.
        String stringSelection = "(";

        Iterator<Integer> iterator = firstSet.iterator();
        if(iterator.hasNext()){
            do {
                int id = iterator.next();
                if(secondSet.contains(id)){
                    stringSelection += id;
                    if(iterator.hasNext()){
                        stringSelection += ", ";
                    }
                }
            } while(iterator.hasNext());
            if(stringSelection.endsWith(", ")){
                stringSelection = stringSelection.substring(0, stringSelection.length() - 2);
            }
        }

        stringSelection += ")";
        return stringSelection;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // The child cursor becomes a UserActionTable for the host. When Utils.checkForDoubleClick
        // returns true for the last accepted time, the tap is dropped; otherwise the time is
        // recorded with SystemClock.elapsedRealtime and the host is told. The click is consumed
        // either way.
        if (mOnOutstandingActionClickable != null) {
            Cursor cursor = (Cursor) parent.getExpandableListAdapter().getChild(groupPosition, childPosition);
            UserActionTable actionTable = new UserActionTable(cursor);
            if (Utils.checkForDoubleClick(mLastActionClickTime)) {
                return true;
            } else {
                mLastActionClickTime = SystemClock.elapsedRealtime();
                mOnOutstandingActionClickable.onOutstandingActionClick(mPropertyId, actionTable);
            }
        }
        return true;
    }

    /**
     * Used with LocalBroadcastManager, so only broadcasts sent inside this app process reach the
     * receiver.
     */
    private final IntentFilter mIntentFilter = new IntentFilter("com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED");
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }
            switch (action) {
                case "com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED":
                    // Shows the EULA when the stored value is anything but 1 and no EULA dialog is
                    // flagged as open; the flag is set before show so repeated sync broadcasts
                    // don't open more dialogs.
                    final int eulaAccepted = EulaPList.getEulaAccepted();
                    // Checks if you still need to accept the Eula or
                    // if the Eula is currently shown as a Dialog anywhere
                    if (eulaAccepted != 1 &&
                            !EulaDialog.dialogShown &&
                            !OutstandingActionsFragment.outstandingDialogShown) {

                        // Marks the Eula Dialog as shown so it's shown only once.
                        OutstandingActionsFragment.outstandingDialogShown = true;
                        EulaDialog eulaDialog = new EulaDialog();
                        eulaDialog.show(getFragmentManager(), EULA_DIALOG_TAG);
                    }
                    break;
            }
        }
    };


    /**
     * The host Activity receives the property id and the tapped action's row.
     */
    public interface OnOutstandingActionClickable {
        void onOutstandingActionClick(long propertyId, UserActionTable actionTable);
    }

    /**
     * Enum values to track if the Overdue Actions, Outstanding Actions, or All are selected.
     */
    public enum OverdueSelected {
        /**
         * ALL_SELECTED means no overdue restriction, so filterByUpdateAndOverdueStatus uses a list
         * that ignores target dates.
         */
        ALL_SELECTED,
        OUTSTANDING_SELECTED,
        OVERDUE_SELECTED
    }

    /**
     * Enum values to track if the Updates, Not Updated, or All are selected.
     */
    public enum ProgressUpdateSelected {
        /**
         * ALL_SELECTED means no update restriction, so the id list comes from the overdue
         * selection alone.
         */
        ALL_SELECTED,
        UPDATED_SELECTED,
        NOT_UPDATED_SELECTED
    }
}
