/*
 * Lists the people linked to one property as a table, with one row per record: the record's
 * position is the title and its name is the value. onCreate starts a CursorLoader filtered by
 * property_id. Each finished load rebuilds the table from scratch through init, and the whole view
 * is hidden when there are no rows.
 */
package com.velvivo.ui.property.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velvivo.R;
import com.velvivo.db.model.properties.properties.OwnerUsersTable;

public class RelatedPeopleFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
    private static final int LOADER_RELATED_PEOPLE = 1;
    private static final String ARG_PROPERTY_ID = "property_id";
    private View mRootView;
    private TableLayout mTableLayout;
    /**
     * Stays 0 when the fragment has no arguments and becomes -1 when the id argument is missing;
     * in both cases no loader starts.
     */
    private long mPropertyId;

    public RelatedPeopleFragment() {
        // Required empty public constructor
    }

    public static RelatedPeopleFragment newInstance(long propertyId) {
        RelatedPeopleFragment fragment = new RelatedPeopleFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PROPERTY_ID, propertyId);
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mPropertyId = getArguments().getLong(ARG_PROPERTY_ID, -1);
            // A missing id only shows a toast and starts no loader.
            if (mPropertyId == -1) {
                Toast.makeText(getActivity(), "property can not be " + mPropertyId, Toast.LENGTH_SHORT).show();
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putLong(ARG_PROPERTY_ID, mPropertyId);
            // initLoader reuses an existing loader with this id instead of creating a new one, so
            // a recreated fragment reconnects to data that is already loaded.
            getLoaderManager().initLoader(LOADER_RELATED_PEOPLE, bundle, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_related_people, container, false);

        mTableLayout = (TableLayout) mRootView.findViewById(R.id.table_layout);
        return mRootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The load started by onCreate carries a bundle; null args get no loader.
        if (args == null) {
            return null;
        }
        long propertyId = args.getLong(ARG_PROPERTY_ID);
        // A null projection loads every column of the matching rows, with no sort order.
        return new CursorLoader(
                getActivity(), OwnerUsersTable.CONTENT_URI, null, "property_id=?", new String[]{String.valueOf(propertyId)}, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        init(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Passing null clears the table and hides the view.
        init(null);
    }

    /**
     * Needs onCreateView to have run, since it uses mTableLayout and mRootView. Old rows are
     * removed first so that repeated loads don't stack, and the root view is hidden both when
     * there are no rows and when moveToFirst fails.
     */
    private void init(Cursor data){
        mTableLayout.removeAllViews();
        if(data == null || data.getCount() == 0){
            mRootView.setVisibility(View.GONE);
        } else if (data.moveToFirst()){
            mRootView.setVisibility(View.VISIBLE);
            do {
                OwnerUsersTable ownerUsersTable = new OwnerUsersTable(data);
                addToTable(mTableLayout, ownerUsersTable);
            } while (data.moveToNext());
        } else {
            mRootView.setVisibility(View.GONE);
        }
    }

    private void addToTable(TableLayout tableLayout, final OwnerUsersTable ownerUsersTable) {
        int numberOfRows = tableLayout.getChildCount();
        // The first record gets its own row layout because the count is 0 just after
        // removeAllViews. For example, three records give one first-row layout followed by two
        // regular rows.
        int rowViewResource = numberOfRows == 0 ? R.layout.table_first_row_related_people : R.layout.table_row_related_people;

        TableRow rowView = (TableRow) LayoutInflater.from(getActivity()).inflate(rowViewResource, null);

        TextView titleTextView = (TextView) rowView.findViewById(R.id.title);
        TextView valueTextView = (TextView) rowView.findViewById(R.id.value);

        setTextViewView(titleTextView, ownerUsersTable.getPosition());
        setTextViewView(valueTextView, ownerUsersTable.getName());

        tableLayout.addView(rowView);
    }

    private void setTextViewView(TextView textView, String text) {
        // A row layout that lacks the title or value view is left as it is instead of failing.
        if(textView == null){
            return;
        }
        textView.setText(text);
    }
}
