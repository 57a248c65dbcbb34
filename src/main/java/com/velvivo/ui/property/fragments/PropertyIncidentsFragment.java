/*
 * Shows the incident and action entry points for one property. onCreate starts one cursor loader
 * for the property row and reads an ACL flag from shared preferences, and that flag decides
 * whether the actions section is shown. Once the row arrives it is wrapped in a PropertiesTable,
 * and the four table rows become clickable. Each click hands that table to the host activity
 * through OnPropertyIncidentsInteraction, while the new-incident button is wired as soon as the
 * view is created. The host must implement the interface; it is cleared on detach, so every
 * forward checks it for null.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velvivo.R;
import com.velvivo.db.model.properties.PropertiesTable;
import com.velvivo.io.model.plist.users.ACLPList;

/**
 * <p/>
 * Use the {@link PropertyIncidentsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PropertyIncidentsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private static final String TAG = "PropertyIncidentsFragment";

    /**
     * The only loader id; onCreateLoader returns null for any other id.
     */
    private static final int LOADER_PROPERTY_ID = 1;

    /**
     * Used both in the fragment arguments and in the loader args bundle.
     */
    private static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";

    // Interaction CallBack
    private OnPropertyIncidentsInteraction mOnPropertyIncidentsInteraction;
    /**
     * Null until the property row loads; the row click handlers do nothing while it is null.
     */
    private PropertiesTable mPropertiesTable;

    /**
     * Stays null when the arguments carry no id, and then no loader is started.
     */
    private Long mPropertyId = null;

    private TextView mInProgressIncidentsTextView;
    private TextView mCompletedIncidentsTextView;
    private TextView mCompletedActionsTextView;

    private TextView mOutstandingActionsTextView;
    private TextView mActionsSectionLabel;
    private TableLayout mTableLayoutActions;

    /**
     * These rows get their click listeners only in initPropertyDetails, so taps before the
     * property loads have no effect.
     */
    private TableRow mTableRowInProgress;
    private TableRow mTableRowCompleted;

    private TableRow mTableRowCompletedActions;
    private TableRow mTableRowOutstandingActions;

    private Button mNewIncidentButton;
    /**
     * Set in onCreate and read in onCreateView to hide the actions section; it stays false when
     * the arguments carry no id.
     */
    private boolean mAllowManageActionsACL;

    public PropertyIncidentsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param propertyId A propertyId.
     * @return A new instance of fragment PropertyIncidentsFragment.
     */
    public static PropertyIncidentsFragment newInstance(long propertyId) {
        // The id is kept in the arguments so it is still there when the framework re-creates the
        // fragment.
        PropertyIncidentsFragment fragment = new PropertyIncidentsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PROPERTY_ID, propertyId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called from the new-incident button and also public. The toast does not stop the call, so
     * the listener receives null when nothing has loaded; the listener itself is checked because
     * onDetach clears it.
     */
    public void onNewIncident() {
        if (mPropertiesTable == null) {
            Toast.makeText(getActivity(), "PropertyTable is null", Toast.LENGTH_SHORT).show();
        }
        if (mOnPropertyIncidentsInteraction != null) {
            mOnPropertyIncidentsInteraction.onNewIncident(mPropertiesTable);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Non-Activity contexts are rejected first, and a failed cast is rethrown with a message
        // naming the required interface.
        if(!(context instanceof Activity)) {
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }
        try {
            mOnPropertyIncidentsInteraction = (OnPropertyIncidentsInteraction) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnPropertyIncidentsInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(ARG_PROPERTY_ID)) {
            mPropertyId = arguments.getLong(ARG_PROPERTY_ID);

            Bundle args = new Bundle();
            args.putLong(ARG_PROPERTY_ID, mPropertyId);

            // initLoader reuses an existing loader with this id and creates one through
            // onCreateLoader only if none exists.
            getLoaderManager().initLoader(LOADER_PROPERTY_ID, args, this);

            // ACLs
            ACLPList.setupSharedPreferences(getContext());

            // The flag is true only when the stored value equals 1; it is read after
            // setupSharedPreferences has been given the context.
            mAllowManageActionsACL =
                    ACLPList.getAllowAuditMng().intValue() == 1;

            if(mAllowManageActionsACL) {
                // TODO : Load outstanding actions here
                Log.d(TAG, "Load outstanding actions here");
            }

        } else {
            // Without an id only a toast is shown, and the ACL flag keeps its false default.
            Toast.makeText(getActivity(), "No property data available", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_incident_details, container, false);

        // Views are looked up once here; click listeners for the rows are added later, when data
        // arrives.
        mInProgressIncidentsTextView = (TextView) view.findViewById(R.id.label_in_progress_incidents);
        mCompletedIncidentsTextView = (TextView) view.findViewById(R.id.label_completed_incidents);
        mCompletedActionsTextView = (TextView) view.findViewById(R.id.label_property_incidents_completed_actions);
        mOutstandingActionsTextView = (TextView) view.findViewById(R.id.label_property_incidents_outstanding_actions);

        mTableRowInProgress = (TableRow) view.findViewById(R.id.table_row_in_progress_incidents);
        mTableRowCompleted = (TableRow) view.findViewById(R.id.table_row_completed_incidents);

        mActionsSectionLabel = (TextView) view.findViewById(R.id.label_property_incidents_actions);
        mTableLayoutActions = (TableLayout) view.findViewById(R.id.table_incidents_action_management);
        mTableRowCompletedActions = (TableRow) view.findViewById(R.id.table_row_incidents_completed_actions);
        mTableRowOutstandingActions = (TableRow) view.findViewById(R.id.table_row_incidents_outstanding_actions);

        mNewIncidentButton = (Button) view.findViewById(R.id.btn_log_new_incident);

        // The fragment lifecycle runs onCreate before onCreateView, so the ACL flag is already set
        // when the label and actions table are hidden.
        if(!mAllowManageActionsACL) {
            mActionsSectionLabel.setVisibility(View.GONE);
            mTableLayoutActions.setVisibility(View.GONE);
        }

        initOnClickListeners();

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Missing args or a missing id produce a toast and no loader.
        if (args == null || !args.containsKey(ARG_PROPERTY_ID)) {
            Toast.makeText(getActivity(), "args can not be null or without propertyId in onCreateLoader",
                    Toast.LENGTH_SHORT).show();
            return null;
        }

        Long propertyId = args.getLong(ARG_PROPERTY_ID);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }

        switch (id) {
            case LOADER_PROPERTY_ID: {
                // Selects the property whose id column equals the id as a string, e.g. 7 becomes
                // "7"; the null projection asks for all columns.
                return new CursorLoader(activity,
                        PropertiesTable.CONTENT_URI,
                        null,
                        "id=?",
                        new String[]{String.valueOf(propertyId)},
                        null);
            }
            default:
                return null;
        }

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // A null cursor produces a toast, and the rows stay without click listeners.
        if (data == null) {
            Toast.makeText(getActivity(), "Cursor can not be null - Empty Result from DB query", Toast.LENGTH_SHORT).show();
            return;
        }

        // Moves to row 0 so PropertiesTable reads the first row; an empty cursor is caught by the
        // count check below.
        data.moveToFirst();

        int id = loader.getId();

        switch (id) {

            case LOADER_PROPERTY_ID: {

                Bundle args = new Bundle();
                args.putLong(ARG_PROPERTY_ID, mPropertyId);

                // An empty result leaves the previous table and listeners unchanged.
                if (data.getCount() == 0) {
                    return;
                }

                initPropertyDetails(data);
                break;
            }

            default: {
                break;
            }

        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Hands a null cursor to initPropertyDetails for the reset loader.
        initPropertyDetails(null);
    }

    private void initPropertyDetails(Cursor data) {

        // Rebuilds the cached table on every load, then registers the four rows; registering again
        // on a later load just replaces the same listener.
        mPropertiesTable = new PropertiesTable(data);

        /*
        -------------------------------
        Inicialització de les interaccions
        -------------------------------
         */
        mTableRowInProgress.setOnClickListener(this);
        mTableRowCompleted.setOnClickListener(this);
        mTableRowCompletedActions.setOnClickListener(this);
        mTableRowOutstandingActions.setOnClickListener(this);

    }

    @Override
    public void onDetach() {
        // Drops the host reference so nothing is forwarded after the fragment leaves its activity.
        mOnPropertyIncidentsInteraction = null;
        super.onDetach();
    }

    /**
     * Only the button is wired here; the rows wait for the property data.
     */
    private void initOnClickListeners() {
        mNewIncidentButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Each row case forwards only when both the host and the loaded table are present; the
        // button case goes through onNewIncident instead.
        switch (v.getId()) {
            case R.id.btn_log_new_incident: {
                onNewIncident();
                break;
            }

            case R.id.table_row_in_progress_incidents : {
                if(mOnPropertyIncidentsInteraction != null && mPropertiesTable != null) {
                    mOnPropertyIncidentsInteraction.onShowInProgressIncidents(mPropertiesTable);
                }
                break;
            }

            case R.id.table_row_completed_incidents : {
                if(mOnPropertyIncidentsInteraction != null && mPropertiesTable != null) {
                    mOnPropertyIncidentsInteraction.onShowCompletedIncidents(mPropertiesTable);
                }
                break;
            }

            case R.id.table_row_incidents_completed_actions : {
                if(mOnPropertyIncidentsInteraction != null && mPropertiesTable != null) {
                    mOnPropertyIncidentsInteraction.onShowIncidentsCompletedActions(mPropertiesTable);
                }
                break;
            }

            case R.id.table_row_incidents_outstanding_actions : {
                if(mOnPropertyIncidentsInteraction != null && mPropertiesTable != null) {
                    mOnPropertyIncidentsInteraction.onShowIncidentsOutstandingActions(mPropertiesTable);
                }
                break;
            }
            // Clicks from any other view are ignored.
            default:
        }

    }

    /*
    --------------------------------------------------------------------------------------------------------------
    INTERACTIONS
    --------------------------------------------------------------------------------------------------------------
     */
    public interface OnPropertyIncidentsInteraction {

        /**
         * Each callback receives the loaded property table; only onNewIncident can be handed null.
         */
        void onNewIncident(PropertiesTable propertyTable);

        void onShowInProgressIncidents(PropertiesTable propertyTable);

        void onShowCompletedIncidents(PropertiesTable propertyTable);

        void onShowIncidentsCompletedActions(PropertiesTable propertyTable);

        void onShowIncidentsOutstandingActions(PropertiesTable propertyTable);

    }

}
