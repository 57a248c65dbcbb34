/*
 * Shows one property's details and the people linked to it, read from a content provider by two
 * cursor loaders that onCreate starts with the property id taken from the fragment arguments. The
 * property row is wrapped in a PropertiesTable that fills the header image and the text fields.
 * The owner-user rows rebuild a table of position and name pairs, and the whole section is hidden
 * when there are none. The host activity must implement OnPropertyDetailsInteraction, and the
 * custom fields button hands it the most recently loaded PropertiesTable.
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
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.db.model.properties.PropertiesTable;
import com.velvivo.db.model.properties.properties.OwnerUsersTable;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import java.io.File;

public class PropertyDetailsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

    private static final String TAG = "PropertyDetailsFragment";

    /**
     * Loader ids tell the two queries apart in onCreateLoader and onLoadFinished; both loaders get
     * the same args bundle holding the property id.
     */
    private static final int LOADER_PROPERTY_ID = 1;
    private static final int LOADER_RELATED_PEOPLE = 2;

    /**
     * ARG_PROPERTY_ID is also the key inside the loader args bundle that onCreateLoader reads
     * back.
     */
    private static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";
    private static final String ARG_PROPERTY_NAME = "ARG_PROPERTY_NAME";

    // Interaction CallBack
    private OnPropertyDetailsInteraction mOnPropertyDetailsInteraction;
    /**
     * Null until the property cursor first delivers a row, then replaced on every load; it is what
     * the custom fields click passes to the host.
     */
    private PropertiesTable mPropertiesTable;

    /**
     * Stays null when the arguments carry no id, in which case no loader is started.
     */
    private Long mPropertyId = null;
    private String mPropertyName = "";

    // Header
    private ImageView mImageView;
    private TextView mLastSyncTextView;

    private TextView mPropertyDetailsTextView;
    private TextView mNameTextView;
    private TextView mFolioNumberTextView;
    private TextView mAddress1TextView;
    private TextView mAddress2TextView;
    private TextView mCountyTextView;
    private TextView mCityTextView;
    private TextView mPostcodeTextView;
    private TextView mCountryTextView;

    private Button mCustomFieldsButton;

    // Related People
    private View mRelatedRootView;
    private TableLayout mRelatedTableLayout;

    public PropertyDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of this fragment using the provided parameters.
     *
     * @param propertyId A propertyId.
     * @return A new instance of fragment PropertyDetailsFragment.
     */
    public static PropertyDetailsFragment newInstance(long propertyId, String itemTitle) {
        // Values go into the arguments bundle rather than fields, so they are still there when the
        // framework re-creates the fragment through the empty constructor.
        PropertyDetailsFragment fragment = new PropertyDetailsFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PROPERTY_ID, propertyId);
        args.putString(ARG_PROPERTY_NAME, itemTitle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the cached table, or shows a toast and returns null when no property row has loaded
     * yet; onClick passes the result straight to the host, so the host can receive null.
     */
    private PropertiesTable getPropertiesTable() {
        if(mPropertiesTable == null) {
            Toast.makeText(getActivity(), "PropertyTable is null", Toast.LENGTH_SHORT).show();
            return null;
        }
        return mPropertiesTable;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Non-Activity contexts are rejected before the cast, and a failed cast is rethrown with a
        // message naming the required interface.
        if(!(context instanceof Activity)) {
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }
        try {
            mOnPropertyDetailsInteraction = (OnPropertyDetailsInteraction) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        if (arguments != null && arguments.containsKey(ARG_PROPERTY_ID)) {
            mPropertyId = arguments.getLong(ARG_PROPERTY_ID);
            // Bundle.getString falls back to the label_property_details string when the name is
            // absent or mapped to null.
            mPropertyName = arguments.getString(ARG_PROPERTY_NAME,
                    getString(R.string.label_property_details));

            Bundle args = new Bundle();
            args.putLong(ARG_PROPERTY_ID, mPropertyId);

            // initLoader reuses a loader that already exists under the same id and creates one
            // through onCreateLoader otherwise.
            getLoaderManager().initLoader(LOADER_PROPERTY_ID, args, this);
            getLoaderManager().initLoader(LOADER_RELATED_PEOPLE, args, this);

        } else {
            // Without an id the fragment only shows a toast, so its views keep their layout
            // defaults.
            Toast.makeText(getActivity(), "No property data available", Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_property_details, container, false);

        // Views are looked up once and kept in fields; setTextViewView skips any that the layout
        // does not contain.
        mImageView = (ImageView) rootView.findViewById(R.id.imageView);
        mLastSyncTextView = (TextView) rootView.findViewById(R.id.last_sync);

        mPropertyDetailsTextView = (TextView) rootView.findViewById(R.id.label_property_details);
        mNameTextView = (TextView) rootView.findViewById(R.id.value_property_name);
        mFolioNumberTextView = (TextView) rootView.findViewById(R.id.value_property_folio);
        mAddress1TextView = (TextView) rootView.findViewById(R.id.value_property_address1);
        mAddress2TextView = (TextView) rootView.findViewById(R.id.value_property_address2);
        mCountyTextView = (TextView) rootView.findViewById(R.id.value_property_county);
        mCityTextView = (TextView) rootView.findViewById(R.id.value_property_city);
        mPostcodeTextView = (TextView) rootView.findViewById(R.id.value_property_postcode);
        mCountryTextView = (TextView) rootView.findViewById(R.id.value_property_country);

        mCustomFieldsButton = (Button) rootView.findViewById(R.id.custom_fields_button);

        mRelatedRootView = rootView.findViewById(R.id.related_people_root);
        mRelatedTableLayout = (TableLayout) rootView.findViewById(R.id.related_table_layout);

        initOnClickListeners();

        return rootView;
    }

    @Override
    public void onDetach() {
        // Clearing the callback keeps no reference to the detached activity.
        mOnPropertyDetailsInteraction = null;
        super.onDetach();
    }

    private void initOnClickListeners() {
        mCustomFieldsButton.setOnClickListener(this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Returns null when the id is missing from args or the fragment has no activity.
        if(args == null || !args.containsKey(ARG_PROPERTY_ID)) {
            return null;
        }

        if (getActivity() == null) {
            return null;
        }

        Long mPropertyId = args.getLong(ARG_PROPERTY_ID);

        switch(id) {

            // Selects the property whose id column equals the id passed as a string, e.g. 42
            // becomes "42"; the null projection asks for all columns.
            case LOADER_PROPERTY_ID : {
                return new CursorLoader(getActivity(),
                        PropertiesTable.CONTENT_URI,
                        null,
                        "id=?",
                        new String[]{String.valueOf(mPropertyId)},
                        null);
            }

            // Selects every owner-user row whose property_id matches, one row per related person.
            case LOADER_RELATED_PEOPLE : {
                return new CursorLoader(getActivity(),
                        OwnerUsersTable.CONTENT_URI,
                        null,
                        "property_id=?",
                        new String[]{String.valueOf(mPropertyId)},
                        null);
            }

            default : {
                Log.e(TAG, "Unknown Loader identifier used.");
                return null;
            }

        }

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // A null cursor is ignored and the views keep their current content.
        if(data == null) {
            return;
        }

        // Moves to row 0 so PropertiesTable reads the first row; on an empty cursor this returns
        // false, and each case handles that.
        data.moveToFirst();
        int id = loader.getId();
        Bundle args;

        switch(id) {

            case LOADER_PROPERTY_ID : {
                args = new Bundle();
                args.putLong(ARG_PROPERTY_ID, mPropertyId);

                // An empty property result leaves the views as they were.
                if (data.getCount() == 0) {
                    return;
                }
                initPropertyDetails(data);
                break;
            }

            case LOADER_RELATED_PEOPLE : {
                // initRelatedPeople does its own emptiness check and cursor positioning.
                initRelatedPeople(data);
                break;
            }

            default : {
                Log.e(TAG, "Unknown Loader identifier used.");
                break;
            }

        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Runs for whichever loader was reset and hands a null cursor to initPropertyDetails.
        initPropertyDetails(null);
    }

    private void initPropertyDetails(Cursor data) {

        // Rebuilds the cached table from the cursor's current row.
        mPropertiesTable = new PropertiesTable(data);

        // The image is read from a file in the app's disk cache directory, named by the md5 of the
        // image URL; the memory policy bypasses Picasso's memory cache, so the file is read from
        // disk each time, and the placeholder is shown if loading fails.
        if (mPropertiesTable.getImageURL() != null) {

            Picasso.with(getActivity())
                    .load(new File(VelviVoApp.getDiskCacheDir(getActivity()),
                            VelviVoApp.md5(mPropertiesTable.getImageURL())))
                    .memoryPolicy(MemoryPolicy.NO_STORE, MemoryPolicy.NO_CACHE)
                    .error(R.drawable.image_placeholder)
                    .into(mImageView);

        }

        // The last sync date is placed into the label_last_sync_date format string.
        setTextViewView(mLastSyncTextView, String.format(getString(R.string.label_last_sync_date), mPropertiesTable.getLastSyncDate()));
        // The heading is the label followed by a space and the property name.
        setTextViewView(mPropertyDetailsTextView, getString(R.string.label_property_details) + " " +mPropertiesTable.getName());
        setTextViewView(mNameTextView, mPropertiesTable.getName());
        setTextViewView(mFolioNumberTextView, mPropertiesTable.getFolio());
        setTextViewView(mAddress1TextView, mPropertiesTable.getAddress1());
        setTextViewView(mAddress2TextView, mPropertiesTable.getAddress2());
        setTextViewView(mCountyTextView, mPropertiesTable.getCounty());
        setTextViewView(mCityTextView, mPropertiesTable.getCity());
        setTextViewView(mPostcodeTextView, mPropertiesTable.getPostcode());
        setTextViewView(mCountryTextView, mPropertiesTable.getCountry());
        
    }

    private void initRelatedPeople(Cursor data) {

        // Existing rows are cleared first so that a reload does not add duplicates.
        mRelatedTableLayout.removeAllViews();

        // The section is hidden for a null or empty cursor; moveToFirst also resets the position
        // that onLoadFinished already moved.
        if(data == null || data.getCount() == 0 || !data.moveToFirst()) {
            mRelatedRootView.setVisibility(View.GONE);
            return;
        }

        mRelatedRootView.setVisibility(View.VISIBLE);

        // A do-while is used because the cursor already sits on the first row; each iteration adds
        // one table row.
        do {
            OwnerUsersTable ownerUsersTable
                    = new OwnerUsersTable(data);

            addToTable(mRelatedTableLayout, ownerUsersTable);

        } while(data.moveToNext());
    }

    private void addToTable(TableLayout tableLayout, OwnerUsersTable ownerUsersTable) {

        // After removeAllViews the child count is 0 only for the first person, who gets the
        // first-row layout; every later person gets the regular row layout.
        int childCount = tableLayout.getChildCount();

        TableRow view = (TableRow) LayoutInflater.from(getActivity()).inflate(childCount == 0 ?
                R.layout.table_first_row_related_people :
                R.layout.table_row_related_people, null);

        TextView titleTextView = (TextView) view.findViewById(R.id.title);
        TextView valueTextView = (TextView) view.findViewById(R.id.value);

        // The person's position goes in the title cell and the name in the value cell.
        setTextViewView(titleTextView, ownerUsersTable.getPosition());
        setTextViewView(valueTextView, ownerUsersTable.getName());

        tableLayout.addView(view);
    }

    @Override
    public void onClick(View v) {

        // Only the custom fields button is registered with this listener.
        switch (v.getId()) {
            case R.id.custom_fields_button: {
                // Notifico a l'activitat per a que gestioni l'esdeveniment
                mOnPropertyDetailsInteraction.onShowCustomFields(getPropertiesTable());
                break;
            }
            default:
                Log.e(TAG, "Unrecognized element pressed");
        }

    }

    private void setTextViewView(TextView textView, String value) {
        // Views missing from the layout are skipped instead of being dereferenced.
        if(textView == null) {
            return;
        }
        textView.setText(value);
    }

    /*
    --------------------------------------------------------------------------------------------------------------
    INTERACTIONS
    --------------------------------------------------------------------------------------------------------------
     */
    public interface OnPropertyDetailsInteraction {
        /**
         * Receives the cached table, which is null if no property row has loaded.
         */
        void onShowCustomFields(PropertiesTable propertiesTable);
    }

}
