/*
 * Shows inspection and action counts for one property and forwards taps on those rows to the host
 * Activity. onCreate reads the property id from the arguments and starts cursor loaders for the
 * property row and the in-progress, completed and scheduled inspections, plus the on-device
 * actions when the ACL flag equals 1. onLoadFinished routes each cursor by loader id to a method
 * that writes a count into a label. The property loader also starts the inspection-types loader,
 * which gates the new-inspection button. The loaded property row becomes mPropertiesTable, which
 * every host callback receives through the interface that onAttach requires the host to implement.
 */
package com.velvivo.ui.property.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velvivo.R;
import com.velvivo.db.model.properties.PropertiesTable;
import com.velvivo.db.model.properties.properties.InspectionTypesTable;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.properties.properties.OutstandingActionsTable;
import com.velvivo.io.model.plist.users.ACLPList;

/**
 * One instance serves both as the loader callbacks for every loader id below and as the click
 * listener for the button and the five table rows, so onClick and onLoadFinished each switch on an
 * id.
 */
public class PropertyInspectionsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    @NonNull
    private static final String TAG = PropertyInspectionsFragment.class.getSimpleName();

    /**
     * The same key is used for the fragment arguments and for every loader args bundle, because
     * onCreateLoader reads the property id back from it.
     */
    private static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";

    /**
     * Loader ids must differ from each other within this fragment's LoaderManager, since
     * onCreateLoader and onLoadFinished dispatch on them.
     */
    private static final int LOADER_PROPERTY_ID = 1;
    private static final int LOADER_INSPECTIONS_IN_PROGRESS_ID = 2;
    private static final int LOADER_INSPECTIONS_SCHEDULED_ID = 3;
    private static final int LOADER_INSPECTIONS_COMPLETED_ID = 4;
    private static final int LOADER_INSPECTION_TYPES_COUNT = 5;
    private static final int LOADER_OUTSTANDING_ACTIONS_ON_DEVICE = 6;

    /**
     * Stays null only when onCreate returns early, and then no loader starts, so the unboxing of
     * this field in onLoadFinished is never reached with null.
     */
    private Long mPropertyId = null;

    /**
     * Built in initPropertyDetails from the property cursor and passed to every host callback;
     * while it is unset, getPropertiesTable shows a toast and returns null.
     */
    private PropertiesTable mPropertiesTable;

    // Interface between Activity and Fragment, ensuring a loose interface contract.
    private OnPropertyInspectionsInteraction mOnPropertyInspectionsInteraction;

    private TextView mInProgressInspectionsTextView;
    private TextView mScheduledInspectionsTextView;
    private TextView mCompletedInspectionsTextView;
    private TextView mCompletedActionsTextView;
    private TextView mOutstandingActionsTextView;
    private TableRow mTableRowInProgress;
    private TableRow mTableRowScheduled;
    private TableRow mTableRowCompleted;
    private TableRow mTableRowOutstandingActions;
    private TableRow mTableRowCompletedActions;
    private Button mNewInspectionButton;
    private TextView mActionsSectionLabel;
    /**
     * Defaults to false and is set in onCreate, which runs before onCreateView, so the view code
     * sees the final value when it decides whether to hide the actions section.
     */
    private boolean mAllowManageActionsACL;
    private TableLayout mTableLayoutActions;

    // Required empty public constructor
    public PropertyInspectionsFragment() { }

    /**
     * The id goes into the arguments Bundle rather than a field, so a fragment re-created by the
     * framework through the empty constructor still finds it in onCreate.
     */
    public static PropertyInspectionsFragment newInstance(long id) {
        PropertyInspectionsFragment fragment = new PropertyInspectionsFragment();

        Bundle args = new Bundle();
        args.putLong(ARG_PROPERTY_ID, id);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Can hand the host a null property when the property row has not loaded or the query returned
     * no row, because getPropertiesTable returns null in that case.
     */
    public void onNewInspection() {
        if (mOnPropertyInspectionsInteraction != null) {
            mOnPropertyInspectionsInteraction.onNewInspection(getPropertiesTable());
        }
    }

    /**
     * Callers that test mPropertiesTable themselves first never trigger this toast. Callers that
     * go straight here show it and pass null on.
     */
    @Nullable
    private PropertiesTable getPropertiesTable() {
        if (this.mPropertiesTable == null) {
            Toast.makeText(getActivity(), "PropertyTable is null", Toast.LENGTH_SHORT).show();
            return null;
        }
        return this.mPropertiesTable;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Make sure the host Activity implements the interface.
        if (!(context instanceof Activity)) {
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }

        try {
            mOnPropertyInspectionsInteraction = (OnPropertyInspectionsInteraction) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnPropertyInspectionsInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Setting this makes sure we get onCreateOptionsMenu callbacks
        setHasOptionsMenu(true);

        // Without a property id the method returns before any loader starts and before the ACL
        // flag is read, so the labels keep their layout text and the actions section is hidden.
        Bundle args = getArguments();
        if ( (args != null) && args.containsKey(ARG_PROPERTY_ID) ) {
            mPropertyId = args.getLong(ARG_PROPERTY_ID);
        } else {
            Toast.makeText(getActivity(), "No property data available", Toast.LENGTH_SHORT).show();
            return;
        }

        // initLoader reuses a loader already registered under the same id, for example after
        // re-creation, so these calls do not start duplicate queries.
        Bundle localArgs = new Bundle();
        localArgs.putLong(ARG_PROPERTY_ID, mPropertyId);

        // Ask onCreateLoader to create the correct loader for the IDs passed in.
        getLoaderManager().initLoader(LOADER_PROPERTY_ID, localArgs, this);
        getLoaderManager().initLoader(LOADER_INSPECTIONS_IN_PROGRESS_ID, localArgs, this);
        getLoaderManager().initLoader(LOADER_INSPECTIONS_COMPLETED_ID, localArgs, this);
        getLoaderManager().initLoader(LOADER_INSPECTIONS_SCHEDULED_ID, localArgs, this);

        // Preferences are set up before getAllowAuditMng is read. The flag is true only when that
        // value is exactly 1.
        ACLPList.setupSharedPreferences(getContext());
        mAllowManageActionsACL = ( ACLPList.getAllowAuditMng().intValue() == 1 ) ? true : false;

        // The actions loader starts only when allowed, so updateActionTableRows and the two action
        // labels are filled only in that case.
        if (mAllowManageActionsACL) {
            getLoaderManager().initLoader(LOADER_OUTSTANDING_ACTIONS_ON_DEVICE, localArgs, this);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_inspection_details,
                container,
                false);

        // The views are kept in fields because loader results arrive in later callbacks that write
        // into them.
        mInProgressInspectionsTextView = (TextView) view.findViewById(R.id.label_in_progress_inspections);
        mScheduledInspectionsTextView = (TextView) view.findViewById(R.id.label_scheduled_inspections);
        mCompletedInspectionsTextView = (TextView) view.findViewById(R.id.label_completed_inspections);
        mCompletedActionsTextView = (TextView) view.findViewById(R.id.label_property_details_completed_actions);
        mOutstandingActionsTextView = (TextView) view.findViewById(R.id.label_property_details_outstanding_actions);
        mTableRowInProgress = (TableRow) view.findViewById(R.id.table_row_in_progress_inspections);
        mTableRowScheduled = (TableRow) view.findViewById(R.id.table_row_scheduled_inspections);
        mTableRowCompleted = (TableRow) view.findViewById(R.id.table_row_completed_inspections);
        mActionsSectionLabel = (TextView) view.findViewById(R.id.label_property_details_actions);
        mTableLayoutActions = (TableLayout) view.findViewById(R.id.table_action_management);
        mTableRowCompletedActions = (TableRow) view.findViewById(R.id.table_row_completed_actions);
        mTableRowOutstandingActions  = (TableRow) view.findViewById(R.id.table_row_outstanding_actions);
        mNewInspectionButton = (Button) view.findViewById(R.id.btn_log_new_inspection);

        if (!mAllowManageActionsACL) {
            mActionsSectionLabel.setVisibility(View.GONE);
            mTableLayoutActions.setVisibility(View.GONE);
        }

        // Only the button gets its listener here. The five table rows get theirs in
        // initPropertyDetails, so they stay unclickable until a property row has loaded.
        initOnClickListeners();

        return view;
    }

    @Override
    public void onDetach() {
        // Cleared so clicks after detach do not reach the old host; every use in onNewInspection
        // and onClick tests it for null first.
        mOnPropertyInspectionsInteraction = null;
        super.onDetach();
    }

    private void initOnClickListeners() {
        mNewInspectionButton.setOnClickListener(this);
    }

    /**
     * Instantiate and return a new Loader for the given ID.
     *
     * @param id        The ID whose loader is to be created.
     * @param args      Any arguments supplied by the caller.
     * @return          Return a new Loader instance that is ready to start loading.
     */
    @Nullable
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Every loader needs the property id to bind its selection; when it is missing, the method
        // falls through to the toast and returns null.
        if ((args != null) && args.containsKey(ARG_PROPERTY_ID)) {
            long propertyId = args.getLong(ARG_PROPERTY_ID);

            FragmentActivity activity = getActivity();
            // getActivity is null when the fragment is not attached; returning null then creates
            // no loader.
            if ( activity == null ) { return null; }

            // Each case queries one content URI with "?" placeholders bound to the property id.
            // Unknown ids log and return null.
            switch (id) {
                case LOADER_PROPERTY_ID:
                    return new CursorLoader(
                            activity,
                            PropertiesTable.CONTENT_URI,
                            null,
                            "id=?",
                            new String[]{String.valueOf(propertyId)},
                            null);

                // In-progress and completed share one selection and differ only in the inspection
                // type value bound to the second placeholder; rows marked for deletion are left
                // out of both.
                case LOADER_INSPECTIONS_IN_PROGRESS_ID:
                    return new CursorLoader(
                            activity,
                            InspectionsTable.CONTENT_URI,
                            null,
                            "property_id=? AND inspection_type=? AND marked_to_delete=0",
                            new String[]{String.valueOf(propertyId), String.valueOf(InspectionsTable.InspectionType.INPROGRESS.getType())},
                            null);

                case LOADER_INSPECTIONS_COMPLETED_ID:
                    return new CursorLoader(
                            activity,
                            InspectionsTable.CONTENT_URI,
                            null,
                            "property_id=? AND inspection_type=? AND marked_to_delete=0",
                            new String[]{String.valueOf(propertyId), String.valueOf(InspectionsTable.InspectionType.COMPLETED.getType())},
                            null);

                // Scheduled uses other columns: outstanding rows of any type except completed.
                // This selection does not filter on marked_to_delete.
                case LOADER_INSPECTIONS_SCHEDULED_ID:
                    return new CursorLoader(
                            activity,
                            InspectionsTable.CONTENT_URI,
                            null,
                            "property_id=? AND isOutstanding=1 AND inspection_type!=?",
                            new String[]{String.valueOf(propertyId), String.valueOf(InspectionsTable.InspectionType.COMPLETED.getType())},
                            null);

                // Only the row count of this query is used, by updateUiOnInspectionTypesCount.
                case LOADER_INSPECTION_TYPES_COUNT:
                    return new CursorLoader(
                            activity,
                            InspectionTypesTable.CONTENT_URI,
                            null,
                            "property_id=?",
                            new String[]{String.valueOf(propertyId)},
                            null);

                // The projection fetches just the two flags that updateActionTableRows reads
                // through OutstandingActionsTable.
                case LOADER_OUTSTANDING_ACTIONS_ON_DEVICE:
                    return new CursorLoader(
                            activity,
                            OutstandingActionsTable.CONTENT_URI,
                            new String[] {"isCompleted", "pendingUpload"},
                            "property_id=?",
                            new String[]{String.valueOf(propertyId)},
                            null);

                default:
                    // An invalid id was passed in
                    Log.e(TAG, "Unknown Loader identifier used.");
                    return null;
            }
        }

        Toast.makeText(getActivity(), "args can not be null or without propertyId in onCreateLoader", Toast.LENGTH_SHORT).show();
        return null;
    }

    /**
     * Called when a previously created loader has finished its load.
     *
     * @param loader    The Loader that has finished.
     * @param data      The data generated by the Loader.
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {

        if (data == null) {
            Toast.makeText(getActivity(), "Cursor can not be null - Empty Result from DB query", Toast.LENGTH_SHORT).show();
            return;
        }

        // The count-based handlers do not depend on the cursor position. updateActionTableRows
        // calls moveToFirst again itself.
        data.moveToFirst();
        switch (loader.getId()) {
            case LOADER_PROPERTY_ID:

                // The types loader starts here, so it only ever runs after the property query has
                // returned. It starts even when no property row was found, and repeat deliveries
                // reuse the existing loader.
                Bundle args = new Bundle();
                args.putLong(ARG_PROPERTY_ID, mPropertyId);
                getLoaderManager().initLoader(LOADER_INSPECTION_TYPES_COUNT, args, this);

                // With no property row, mPropertiesTable keeps its previous value and the table
                // rows get no listeners.
                if ( data.getCount() == 0 ) {
                    return;
                }

                // Place data to Fragment UI elements.
                initPropertyDetails(data);
                break;

            case LOADER_INSPECTIONS_IN_PROGRESS_ID:
                initInProgressInspections(data);
                break;

            case LOADER_INSPECTIONS_SCHEDULED_ID:
                initScheduledInspections(data);
                break;

            case LOADER_INSPECTIONS_COMPLETED_ID:
                initCompletedInspections(data);
                break;

            case LOADER_INSPECTION_TYPES_COUNT:
                updateUiOnInspectionTypesCount(data);
                break;

            case LOADER_OUTSTANDING_ACTIONS_ON_DEVICE:
                updateActionTableRows(data);
                break;

            default:
                // An invalid id was passed in
                Log.e(TAG, "Unknown Loader identifier used.");
                break;
        }
    }

    /**
     * Called when a previously created loader is reset, making the data unavailable
     *
     * @param loader    The Loader that is being reset.
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

        // Runs on a reset of any loader. Because new never yields null, mPropertiesTable is
        // non-null afterwards, built from a null cursor, and the row listeners are set again.
        initPropertyDetails(null);

    }

    private void initPropertyDetails(@Nullable Cursor data) {

        // The cursor was already moved to its first row in onLoadFinished, so the row there is the
        // one read.
        mPropertiesTable = new PropertiesTable(data);

        mTableRowInProgress.setOnClickListener(this);
        mTableRowScheduled.setOnClickListener(this);
        mTableRowCompleted.setOnClickListener(this);
        mTableRowCompletedActions.setOnClickListener(this);
        mTableRowOutstandingActions.setOnClickListener(this);
    }

    /**
     * Only the row count is shown, as "label - n"; the scheduled and completed methods below
     * follow the same pattern.
     */
    private void initInProgressInspections( Cursor data ) {
        int inProgressInspections = data.getCount();

        setTextViewView(mInProgressInspectionsTextView,
                getString(R.string.label_in_progress_inspections)
                        + " - "
                        + String.valueOf(inProgressInspections));
    }

    private void initScheduledInspections( Cursor data ) {
        int scheduledInspections = data.getCount();

        setTextViewView(mScheduledInspectionsTextView,
                getString(R.string.label_scheduled_inspections)
                        + " - "
                        + String.valueOf(scheduledInspections));
    }

    private void initCompletedInspections( Cursor data ) {
        int completedInspections = data.getCount();

        setTextViewView(mCompletedInspectionsTextView,
                getString(R.string.label_completed_inspections)
                        + " - "
                        + String.valueOf(completedInspections));
    }

    /**
     * Enabled only when at least one inspection type row exists for this property; zero rows
     * disable the button.
     */
    private void updateUiOnInspectionTypesCount( @NonNull Cursor data ) {
        mNewInspectionButton.setEnabled( data.getCount() > 0 );
    }

    private void updateActionTableRows(Cursor data) {

        // The first two counters split every row by completion state. The last two split again
        // only the rows already uploaded, so they can be subtracted later.
        int totalOutstandingActionsInOutstandingTable = 0;
        int totalCompletedActionsInOutstandingTable = 0;
        int totalOutstandingActionsUploadedToTheServer = 0;
        int totalCompletedActionsUploadedToTheServer = 0;

        // moveToFirst returns false on an empty cursor; the loop is then skipped and both labels
        // show zero counts.
        boolean hasItems = data.moveToFirst();
        if (hasItems) {

            do {
                OutstandingActionsTable item = new OutstandingActionsTable(data);

                if (item.getIsCompleted()) {
                    totalCompletedActionsInOutstandingTable++;
                } else {
                    totalOutstandingActionsInOutstandingTable++;
                }

                // A row with pendingUpload false counts as already uploaded and is added to the
                // uploaded counter for its completion state.
                if (item.getPendingUpload() == false) {
                    // When action is already uploaded to the server.
                    if (item.getIsCompleted()) {
                        totalCompletedActionsUploadedToTheServer++;
                    } else {
                        totalOutstandingActionsUploadedToTheServer++;
                    }
                }

                // The do-while ends once moveToNext passes the last row, so each row is read
                // exactly once.
                data.moveToNext();

            } while (data.isAfterLast() == false);
        }

        initCompletedActions( totalCompletedActionsInOutstandingTable );
        // The second figure counts only rows still pending upload. For example, 4 rows (1
        // completed, 3 outstanding), with pendingUpload false on 1 completed and 1 outstanding,
        // give 4 - 1 - 1 = 2. The text then reads "... - 3 (of 2 on VelviVo)", and the completed
        // label shows 1.
        initOutstandingActionsCount( totalOutstandingActionsInOutstandingTable,
                totalCompletedActionsInOutstandingTable + totalOutstandingActionsInOutstandingTable
                - totalCompletedActionsUploadedToTheServer - totalOutstandingActionsUploadedToTheServer
        );
    }

    private void initCompletedActions( int totalCompletedActions ) {
        setTextViewView(mCompletedActionsTextView,
                getString(R.string.label_property_details_completed_actions)
                        + " - "
                        + String.valueOf(totalCompletedActions));
    }

    /**
     * The second argument receives the count of rows still pending upload from
     * updateActionTableRows, shown inside the parentheses.
     */
    private void initOutstandingActionsCount( int totalOutstandingActionsInOutstandingTable,
                                              int totalOutstandingPlusCompletedActions) {
        setTextViewView(mOutstandingActionsTextView,
                getString(R.string.label_property_details_outstanding_actions)
                        + " - "
                        + String.valueOf(totalOutstandingActionsInOutstandingTable)
                        +" (of "
                        + String.valueOf(totalOutstandingPlusCompletedActions)
                        + " on VelviVo)"
        );
    }

    /**
     * General utility function to handle common view operations such as setting the text of a TextView.
     *
     * @param  v     The View object upon which to apply the methods.
     * @param  value The String value to be added to the View object.
     */
    private void setTextViewView( TextView v, String value ) {

        // The fields are null until onCreateView has run, or when the layout lacks the id, so a
        // load result arriving then is dropped without error.
        if (v == null) { return; }
        v.setText(value);
    }

    @Override
    public void onClick(View v) {

        // The table-row cases can only fire after initPropertyDetails has attached their
        // listeners.
        switch (v.getId()) {

            case R.id.btn_log_new_inspection:
                onNewInspection();
                break;

            case R.id.table_row_completed_actions:
                // The completed-actions and completed-inspections rows test mPropertiesTable
                // first, so they never toast and never pass null. The in-progress and scheduled
                // rows go through getPropertiesTable and may pass null.
                if (mOnPropertyInspectionsInteraction != null && mPropertiesTable != null)
                    mOnPropertyInspectionsInteraction.onShowCompletedActions(getPropertiesTable());
                break;

            case R.id.table_row_completed_inspections:
                if (mOnPropertyInspectionsInteraction != null && mPropertiesTable != null) {
                    mOnPropertyInspectionsInteraction.onShowCompletedInspections(getPropertiesTable());
                }
                break;

            case R.id.table_row_in_progress_inspections:
                if (mOnPropertyInspectionsInteraction != null) {
                    mOnPropertyInspectionsInteraction.onShowInProgressInspections(getPropertiesTable());
                }
                break;

            case R.id.table_row_outstanding_actions:
                if (mOnPropertyInspectionsInteraction != null && mPropertiesTable != null)
                    mOnPropertyInspectionsInteraction.onShowOutstandingActions(getPropertiesTable());
                break;

            case R.id.table_row_scheduled_inspections:
                if (mOnPropertyInspectionsInteraction != null) {
                    mOnPropertyInspectionsInteraction.onShowScheduledInspections(getPropertiesTable());
                }
                break;
        }
    }

    /**
     * The host Activity implements this, as onAttach enforces. onNewInspection,
     * onShowInProgressInspections and onShowScheduledInspections may receive a null property, as
     * traced in onClick and onNewInspection.
     */
    public interface OnPropertyInspectionsInteraction {
        void onNewInspection(PropertiesTable propertiesTable);
        void onShowCompletedActions(PropertiesTable propertiesTable);
        void onShowCompletedInspections(PropertiesTable propertiesTable);
        void onShowInProgressInspections(PropertiesTable propertiesTable);
        void onShowOutstandingActions(PropertiesTable propertiesTable);
        void onShowScheduledInspections(PropertiesTable propertiesTable);
    }
}
