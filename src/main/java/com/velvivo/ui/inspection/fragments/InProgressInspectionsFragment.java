/*
 * Shows one property's in-progress inspections in a single list filled by one CursorLoader whose
 * URI carries the property id and the in-progress type code. Each finished load replaces the
 * adapter's cursor, and updateVisibility switches between the content view and the empty view.
 * Tapping a row opens InspectionActivity for a result, ignores taps until it returns, and then
 * reloads the list. The remove button shows a notice when nothing is marked, or a confirmation
 * whose positive answer removes the marked rows. The RemoveSelected contract declared here is also
 * checked by CompletedInspectionsFragment against its adapters.
 */
package com.velvivo.ui.inspection.fragments;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.adapters.InspectionsSelectableCursorAdapter;
import com.velvivo.db.model.properties.properties.InspectionWithSubtypeQuery;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.ui.dialogs.NotificationDialogFragment;
import com.velvivo.ui.fragments.UploadFragment;
import com.velvivo.ui.inspection.InspectionActivity;
import com.velvivo.ui.inspection.interfaces.InspectionListInteraction;

public class InProgressInspectionsFragment extends InspectionsListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, AdapterView.OnItemClickListener, NotificationDialogFragment.OnDialogChoosen,
        InspectionListInteraction {
    /**
     * Single loader id, used when the loader is first created and on every restart.
     */
    private static final int LOADER_IN_PROGRESS_INSPECTIONS = 1;
    /**
     * Request code matched in onActivityResult to re-enable taps and reload.
     */
    private static final int INSPECTION_ACTIVITY_RESULT = 1;
    private static final String DIALOG_TAG = "dialog";

    /**
     * Log tag for unknown loader ids in onCreateLoader.
     */
    private static final String TAG = "InProgressInspectionsFragment";

    private ListView mListView;
    private Button mBtnRemoveChecked;
    private InspectionsSelectableCursorAdapter mAdapter;
    /**
     * True while a launched InspectionActivity is open; cleared in onActivityResult.
     */
    private boolean mDisableClicks = false;

    /**
     * The arguments are read back in onCreate, so they survive recreation of the fragment.
     */
    public static InProgressInspectionsFragment newInstance(long propertyId, String propertyName) {
        InProgressInspectionsFragment inProgressInspectionsFragment = new InProgressInspectionsFragment();
        Bundle args = new Bundle();
        args.putLong("ARG_PROPERTY_ID", propertyId);
        args.putString("ARG_PROPERTY_NAME", propertyName);
        inProgressInspectionsFragment.setArguments(args);
        return inProgressInspectionsFragment;
    }

    /**
     * Public no-argument constructor the framework uses to recreate the fragment.
     */
    public InProgressInspectionsFragment() {
    }

    private void initOnClickListeners() {
        mBtnRemoveChecked.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
    }

    /**
     * Must run after mListView is found in onCreateView; onLoadFinished and updateVisibility read
     * this adapter.
     */
    private void initAdapter() {
        mAdapter = new InspectionsSelectableCursorAdapter(getActivity(), this);
        mAdapter.setShowDate(true);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        switch (id) {
            case LOADER_IN_PROGRESS_INSPECTIONS:
                // Example: property 7 gives CONTENT_URI/7/<in-progress type code>; unlike the
                // completed list there is no synced segment.
                Long pId = args.getLong("ARG_PROPERTY_ID");
                final Uri contentUri = ContentUris.withAppendedId(
                        ContentUris.withAppendedId(InspectionWithSubtypeQuery.CONTENT_URI, pId),
                        InspectionsTable.InspectionType.INPROGRESS.getType());
                // Null projection, selection and sort order leave the row set to the URI alone.
                loader = new CursorLoader(getActivity(), contentUri, null, null, null, null);
                break;
            default:
                // Unknown ids are logged and return null.
                Log.i(TAG, "unknown loader id:" + id);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor closes the previous cursor before showing the new one.
        mAdapter.changeCursor(cursor);
        updateVisibility();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Releases the cursor when the loader is reset.
        mAdapter.changeCursor(null);
    }

    protected void updateVisibility() {
        // Example: 0 rows hide the content view and show the empty view, and 1 or more do the
        // reverse.
        int count = mAdapter.getCount();
        mContentView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        mNoContentView.setVisibility(count > 0 ? View.GONE : View.VISIBLE);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_remove_inspections:
                // Zero marked rows show notice dialog id 1; otherwise confirmation dialog id 2
                // opens, and onDialogPressed handles its answer.
                if (mAdapter.markedToDeleteCount() == 0) {
                    String message = getString(R.string.dialog_inspections_select_at_least_one);
                    String title = getString(R.string.dialog_inspections_removing);
                    NotificationDialogFragment notificationDialogFragment = NotificationDialogFragment.newInstance(1, title, message,
                            NotificationDialogFragment.DialogType.ONLY_POSITIVE);
                    notificationDialogFragment.show(getFragmentManager(), DIALOG_TAG);
                } else {
                    String message = getString(R.string.dialog_inspections_in_progress_deletion_confirm);
                    String title = getString(R.string.dialog_inspections_in_progress__removing);
                    NotificationDialogFragment dialogFragment = NotificationDialogFragment.newInstance(
                            2, title, message,
                            NotificationDialogFragment.DialogType.POSITIVE_NEGATIVE,
                            NotificationDialogFragment.DialogButtonsStyle.YESNO, null);
                    dialogFragment.show(getFragmentManager(), DIALOG_TAG);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == INSPECTION_ACTIVITY_RESULT) {
            mDisableClicks = false;
            // Reloads only when a property id is set.
            if (mPropertyId != -1) {
                Bundle loaderArgs = new Bundle();
                loaderArgs.putLong("ARG_PROPERTY_ID", mPropertyId);
                getLoaderManager().restartLoader(LOADER_IN_PROGRESS_INSPECTIONS, loaderArgs, this);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            // Loads the property id and name before the view needs the name and before the loader
            // needs the id.
            mPropertyId = getArguments().getLong("ARG_PROPERTY_ID");
            mPropertyName = getArguments().getString("ARG_PROPERTY_NAME");
            Bundle loaderArgs = new Bundle();
            loaderArgs.putLong("ARG_PROPERTY_ID", mPropertyId);
            // initLoader reuses an existing loader after recreation rather than querying again.
            getLoaderManager().initLoader(LOADER_IN_PROGRESS_INSPECTIONS, loaderArgs, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_in_progress_inspections, container, false);
        mListView = (ListView) view.findViewById(R.id.list_view);
        mBtnRemoveChecked = (Button) view.findViewById(R.id.button_remove_inspections);
        TextView txtPropertyName = (TextView) view.findViewById(R.id.label_property_name);
        txtPropertyName.setText(mPropertyName);
        mNoContentView = view.findViewById(R.id.no_content_view);
        mContentView = view.findViewById(R.id.content_view);

        // The adapter must be created before clicks are wired, and both run after the view lookups
        // above.
        initAdapter();
        initOnClickListeners();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Configures the menu only while visible and attached, since getActivity() would be null
        // otherwise.
        if (isVisible() && (getActivity() != null)) {
            inflater.inflate(R.menu.global, menu);
            String title = mPropertyName;
            String subTitle = getString(R.string.label_in_progress_inspections);
            // Uses the property name as the title and the section label as the subtitle.
            VelviVoApp.setupActionBar(getActivity(), title, subTitle);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (mDisableClicks) {
            return;
        }
        Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
        InspectionsTable inspection = new InspectionsTable(cursor);
        // Passes the list's row id, which a CursorAdapter takes from the cursor's _id column,
        // together with the in-progress type.
        Intent intent = InspectionActivity.getRawIntent(getActivity(), inspection.getPropertyId(), id,
                InspectionsTable.InspectionType.INPROGRESS, inspection.getUnitId(), inspection.getUnitName());
        startActivityForResult(intent, INSPECTION_ACTIVITY_RESULT);
        // Blocks further taps until onActivityResult clears the flag.
        mDisableClicks = true;
    }

    @Override
    public void onDialogPressed(int dialogId, NotificationDialogFragment.DialogChoose choose, Bundle data, UploadFragment dialog) {
        switch (dialogId) {
            case 2:
                // Only a positive answer to the confirmation (id 2) removes marked rows, and only
                // when the adapter exists.
                if (choose == NotificationDialogFragment.DialogChoose.POSITIVE && mAdapter!=null) {
                    mAdapter.removeSelected();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void updateItems() {
        Bundle loaderArgs = new Bundle();
        loaderArgs.putLong("ARG_PROPERTY_ID", mPropertyId);
        getLoaderManager().restartLoader(LOADER_IN_PROGRESS_INSPECTIONS, loaderArgs, this);
    }

    /**
     * Callback contract carrying a list position and an inspection id for editing an in-progress
     * inspection.
     */
    public interface OnFragmentInteractionListener {
        void onEditInProgressInspection(int position, long inspectionId);
    }

    /**
     * Contract for adapters that track marked rows; CompletedInspectionsFragment casts its
     * adapters to it to count and remove marked rows.
     */
    public interface RemoveSelected {
        int markedToDeleteCount();
        void removeSelected();
    }
}
