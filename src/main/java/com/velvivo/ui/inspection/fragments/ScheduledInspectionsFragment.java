/*
 * Shows one property's scheduled inspections as an expandable list and forwards clicks to the host
 * activity. The group loader fetches the property's scheduled groups, and loadChilds then starts
 * one child loader per group row, with the row's id as the loader id. Each child result is
 * attached to the group whose id matches and that group is expanded. A separate loader checks the
 * property's inspection types and enables or disables both new-inspection buttons. Loaders start
 * in onCreate, but results are dropped until onActivityCreated has created the adapter.
 */
package com.velvivo.ui.inspection.fragments;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.adapters.ScheduledInspectionsCursorTreeAdapter;
import com.velvivo.db.model.properties.properties.InspectionTypesTable;
import com.velvivo.db.model.properties.properties.InspectionsTable;

public class ScheduledInspectionsFragment extends Fragment implements ExpandableListView.OnChildClickListener {
  //region === Member variables ===
  private static final int LOADER_INSPECTION_GROUP = -1;
  private static final int LOADER_INSPECTION_TYPES_COUNT = -2;
  private static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";
  private static final String ARG_PROPERTY_NAME = "ARG_PROPERTY_NAME";
  private static final String ARG_CATEGORY_ID = "ARG_CATEGORY_ID";
  private static final String ARG_SUBCATEGORY_ID = "ARG_SUBCATEGORY_ID";
  private String mPropertyName;
  private long mPropertyId;
  private View mContentView;
  private View mNoContentView;
  private ExpandableListView mExpandableListView;
  private CursorTreeAdapter mAdapter;
  /**
   * Latest group result, handed to the adapter again each time a child result arrives so group
   * lookups use current rows.
   */
  private Cursor mGroupCursor;
  // event listener
  private ScheduledInspectionsFragment.OnScheduleInspectionClickable mOnScheduleInspectionClickable;
  private final LoaderManager.LoaderCallbacks<Cursor> mCursorLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
      if (id == LOADER_INSPECTION_GROUP) {
        // A missing argument yields -1, which is appended to the scheduled-group URI as the
        // property id.
        long propertyId = args.getLong(ARG_PROPERTY_ID, -1L);
        Uri uri = ContentUris.withAppendedId(InspectionsTable.CONTENT_URI_SCHEDULED_GROUP, propertyId);
        return new CursorLoader(getActivity(), uri, null, null, null, null);
      } else if (id == LOADER_INSPECTION_TYPES_COUNT) {
        // Returns every inspection type row for the property; updateUiOnInspectionTypesCount only
        // looks at whether there are any.
        long propertyId = args.getLong(ARG_PROPERTY_ID, -1L);
        return new CursorLoader(
          getActivity(), InspectionTypesTable.CONTENT_URI, null,
          "property_id=?", new String[]{String.valueOf(propertyId)},
          null
        );
      } else if (id >= 0) {
        // child loaders use the group's inspection id as loader id
        long propertyId = args.getLong(ARG_PROPERTY_ID, -1L);
        // Category and subcategory come from the group row passed in resetChildLoader, and the
        // query also restricts rows to the scheduled inspection type.
        long categoryId = args.getLong(ARG_CATEGORY_ID, -1L);
        long subcategoryId = args.getLong(ARG_SUBCATEGORY_ID, -1L);
        return new CursorLoader(getActivity(), InspectionsTable.CONTENT_URI, null,
          "property_id=? AND category_id=? AND subcategory_id=? AND inspection_type=?",
          new String[]{String.valueOf(propertyId), String.valueOf(categoryId), String.valueOf(subcategoryId),
            String.valueOf(InspectionsTable.InspectionType.SCHEDULED.getType())}, null
        );
      }
      // Any other negative id has no loader.
      return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // Results can arrive after detach or before onActivityCreated has built the adapter; both
      // cases are ignored.
      if (!isAdded()) return;
      if (mAdapter == null) return;

      int id = loader.getId();
      if (id == LOADER_INSPECTION_TYPES_COUNT) {

        updateUiOnInspectionTypesCount(cursor);

      } else if (id == LOADER_INSPECTION_GROUP) {

        if (cursor != null) showContentView(cursor.getCount() > 0);

        // If this exact cursor is already in the adapter, the children are already loaded, so the
        // child loaders are not restarted.
        if (mAdapter.getCursor() != null && mAdapter.getCursor() == cursor) return;
        mGroupCursor = cursor;
        // The group cursor is not given to the adapter here; that happens when the first child
        // result arrives.
        loadChilds(cursor);

      } else if (id > 0) {

        if (cursor.isClosed()) return;
        // Setting the group cursor before the loop makes getGroup read rows from the latest group
        // result.
        mAdapter.setGroupCursor(mGroupCursor);
        int groupCount = mAdapter.getGroupCount();
        if (groupCount <= 0) return;
        for (int i = 0; i < groupCount; i++) {
          Cursor groupCursor = mAdapter.getGroup(i);
          // Matching compares the group's id column with the loader id: for example, the group row
          // with id 42 receives the cursor from loader 42.
          long groupId = groupCursor.getLong(groupCursor.getColumnIndex("id"));
          if (groupId == id) {
            mAdapter.setChildrenCursor(i, cursor);
            // Groups are expanded in code because onGroupClick consumes taps.
            mExpandableListView.expandGroup(i);
            break;
          }
        }

      }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
      // A group reset detaches the group cursor, and a child reset detaches only that group's
      // children. The loaders close their own cursors.
      int id = loader.getId();
      if (id == LOADER_INSPECTION_GROUP) {
        // Setting the group cursor to null empties the list.
        mAdapter.setGroupCursor(null);
      } else if (id > 0) {
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
          Cursor groupCursor = mAdapter.getGroup(i);
          // Uses the same id match as onLoadFinished.
          if (groupCursor != null && groupCursor.getLong(groupCursor.getColumnIndex("id")) == id) {
            mAdapter.setChildrenCursor(i, null);
            break;
          }
        }
      }
    }
  };
  //endregion === Member variables ===
  //region === other ui element ==
  private Button mBtnNewInspectionForNoData = null;
  private Button mBtnNewInspection = null;

  public void updateUiOnInspectionTypesCount(Cursor cursor) {
    if (cursor == null) return;

    // A single assigned inspection type is enough to enable new inspections.
    boolean hasVelviVoAssignment = (cursor.getCount() > 0);
    // update views depending on assignment
    if (mBtnNewInspectionForNoData != null) {
      mBtnNewInspectionForNoData.setEnabled(hasVelviVoAssignment);
    }
    if (mBtnNewInspection != null) {
      mBtnNewInspection.setEnabled(hasVelviVoAssignment);
    }
  }
  //endregion === other ui element ===

  //region === Lifecyle methods ===
  public static ScheduledInspectionsFragment newInstance(long propertyId, String propertyName) {
    ScheduledInspectionsFragment fragment = new ScheduledInspectionsFragment();
    // onCreate reads these arguments back and starts the loaders with them.
    Bundle args = new Bundle();
    args.putLong(ARG_PROPERTY_ID, propertyId);
    args.putString(ARG_PROPERTY_NAME, propertyName);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Checks the context type first so a non-Activity context gets its own error message before
    // the interface cast.
    if (!(context instanceof Activity)) {
      throw new ClassCastException(context.toString() + " context is not an Activity");
    }
    try {
      mOnScheduleInspectionClickable = (OnScheduleInspectionClickable) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString() + " must implement OnScheduleInspectionClickable");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    if (getArguments() != null) {
      mPropertyId = getArguments().getLong(ARG_PROPERTY_ID);
      mPropertyName = getArguments().getString(ARG_PROPERTY_NAME);

      Bundle loaderArgs = new Bundle();
      loaderArgs.putLong(ARG_PROPERTY_ID, mPropertyId);
      // restartLoader drops any earlier loader with the same id, so each creation queries again.
      getLoaderManager().restartLoader(LOADER_INSPECTION_GROUP, loaderArgs, mCursorLoaderCallbacks);
      getLoaderManager().restartLoader(LOADER_INSPECTION_TYPES_COUNT, loaderArgs, mCursorLoaderCallbacks);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_scheduled_inspections, container, false);
    ((TextView) v.findViewById(R.id.label_property_name)).setText(mPropertyName);

    mExpandableListView = v.findViewById(R.id.expandable_list_view);
    mContentView = v.findViewById(R.id.content_view);
    mNoContentView = v.findViewById(R.id.no_content_view);
    TextView keyView = v.findViewById(R.id.key);
    mBtnNewInspectionForNoData = v.findViewById(R.id.btn_log_new_inspection_no_data);
    mBtnNewInspectionForNoData.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        newInspection();
      }
    });

    // The list is passed only for layout parameters; with attachToRoot false the footer is added
    // by addFooterView instead.
    View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_button_new_inspection, mExpandableListView, false);
    mExpandableListView.addFooterView(footerView);
    mBtnNewInspection = footerView.findViewById(R.id.btn_log_new_inspection);
    mBtnNewInspection.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        newInspection();
      }
    });

    // Content shows by default; a group result with no rows switches to the empty view.
    showContentView(true);
    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    mAdapter = new ScheduledInspectionsCursorTreeAdapter(getActivity());
    mExpandableListView.setAdapter(mAdapter);
    mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning true consumes the tap, so users cannot collapse or expand groups.
        return true;
      }
    });
    mExpandableListView.setOnChildClickListener(this);
  }

  @Override
  public void onDetach() {
    mOnScheduleInspectionClickable = null;
    super.onDetach();
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Only a visible fragment adds the menu and sets the action bar titles.
    if (isVisible()) {
      inflater.inflate(R.menu.global, menu);
      VelviVoApp.setupActionBar(getActivity(), getString(R.string.back), getString(R.string.label_scheduled_inspections));
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    int id = item.getItemId();
    switch (id) {
      case android.R.id.home:
        // Home closes the whole activity rather than popping the fragment.
        getActivity().finish();
        break;
      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }
  //endregion === Lifecyle methods ===

  //region === Data manipulation ===
  private void resetGroup() {
    Bundle args = new Bundle();
    // Restarting the group loader leads, through onLoadFinished, to loadChilds restarting every
    // child loader.
    args.putLong(ARG_PROPERTY_ID, mPropertyId);
    getLoaderManager().restartLoader(LOADER_INSPECTION_GROUP, args, mCursorLoaderCallbacks);
  }

  private void newInspection() {
    if (mOnScheduleInspectionClickable != null) {
      mOnScheduleInspectionClickable.onNewInspection(mPropertyId);
    }
  }

  private void loadChilds(Cursor cursor) {
    if (cursor == null || cursor.getCount() <= 0) return;
    // Iteration starts at the first row whatever position the loader left the cursor at.
    if (!cursor.moveToFirst()) return;
    do {
      long inspId = cursor.getLong(cursor.getColumnIndex("id"));
      long propId = cursor.getLong(cursor.getColumnIndex("property_id"));
      long catId = cursor.getLong(cursor.getColumnIndex("category_id"));
      long subcatId = cursor.getLong(cursor.getColumnIndex("subcategory_id"));
      resetChildLoader(inspId, propId, catId, subcatId);
    } while (cursor.moveToNext());
  }

  private void resetChildLoader(long inspectionId, long propertyId, long categoryId, long subcategoryId) {
    Bundle args = new Bundle();
    args.putLong(ARG_PROPERTY_ID, propertyId);
    args.putLong(ARG_CATEGORY_ID, categoryId);
    args.putLong(ARG_SUBCATEGORY_ID, subcategoryId);
    // Narrowed to int because loader ids are ints; onLoadFinished compares this id with the
    // group's long id.
    getLoaderManager().restartLoader(Long.valueOf(inspectionId).intValue(), args, mCursorLoaderCallbacks);
  }
  //endregion === Data manipulation ===

  //region === Interaction methods ===
  protected void showContentView(boolean doShow) {
    // The content view and the empty view are always toggled in opposite directions.
    mContentView.setVisibility(doShow ? View.VISIBLE : View.GONE);
    mNoContentView.setVisibility(doShow ? View.GONE : View.VISIBLE);
  }
  //endregion === Interaction methods ===

  @Override
  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    if (mOnScheduleInspectionClickable != null) {
      ExpandableListAdapter adapter = parent.getExpandableListAdapter();
      // The adapter returns the child cursor positioned at the clicked row, which InspectionsTable
      // reads.
      Cursor cursor = (Cursor) adapter.getChild(groupPosition, childPosition);
      InspectionsTable inspection = new InspectionsTable(cursor);
      mOnScheduleInspectionClickable.onScheduleInspectionClick(
        inspection.getPropertyId(), inspection.getRawId(), inspection.getUnitId(), inspection.getUnitName()
      );
    }
    // Returning true marks the click as handled, even when no listener is attached.
    return true;
  }

  /**
   * The host activity must implement this interface, or onAttach throws.
   */
  public interface OnScheduleInspectionClickable {
    void onNewInspection(long propertyId);

    void onScheduleInspectionClick(long propertyId, long inspectionId, String unitId, String unitName);
  }
}
