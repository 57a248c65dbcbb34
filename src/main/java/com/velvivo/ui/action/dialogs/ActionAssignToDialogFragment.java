/*
 * Shows a single-choice list of the people an action can be assigned to for one property, and
 * reports the chosen row's id to the host activity. newInstance stores the property id and an
 * optional current assignee, and onCreate reads them back. onCreateDialog builds the dialog around
 * an adapter with no cursor yet, and onActivityCreated starts a loader that queries
 * AssignedToTable for that property. When the cursor arrives, the adapter takes it and the current
 * assignee's row is checked. A tap sends the row's id through OnAssignToSelected and closes the
 * dialog.
 */
package com.velvivo.ui.action.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velvivo.db.model.properties.properties.AssignedToTable;

public class ActionAssignToDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        DialogInterface.OnClickListener,
        AdapterView.OnItemSelectedListener {

    private static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";
    private static final String ARG_ACTION_ASSIGN_TO_ID = "ARG_ACTION_ASSIGN_TO_ID";

    private long mPropertyId;
    /**
     * Holds -1 when no current assignee was passed, which turns off preselection in
     * onLoadFinished.
     */
    private long mActionAssignToId;

    private SimpleCursorAdapter mSimpleCursorAdapter;
    /**
     * The host activity, set in onAttach and cleared in onDetach. While it is null, taps are
     * ignored.
     */
    private OnAssignToSelected mOnAssignToSelected;

    //
    // Public interface
    //

    public interface OnAssignToSelected {
        void onAssignToSelected(final long actionAssignToId);
    }

    public static ActionAssignToDialogFragment newInstance(
            final long propertyId,
            final Long actionAssignToId) {
        final ActionAssignToDialogFragment fragment = new ActionAssignToDialogFragment();
        final Bundle args = new Bundle();
        args.putLong(ARG_PROPERTY_ID, propertyId);

        // Leaving the key out lets onCreate's -1 default stand for no current assignee.
        if (actionAssignToId != null) {
            args.putLong(ARG_ACTION_ASSIGN_TO_ID, actionAssignToId);
        }
        fragment.setArguments(args);

        return fragment;
    }

    //
    // Fragment lifecycle callbacks
    //

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // Non-Activity contexts are rejected first. The host must then implement the callback, and
        // if it does not, the thrown exception keeps the original cast failure as its cause.
        if (!(context instanceof Activity)) {
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }

        try {
            mOnAssignToSelected = (OnAssignToSelected) context;
        } catch (final ClassCastException e) {
            throw (ClassCastException) new ClassCastException(context.toString()
                    + " must implement OnActionCategorySelected").initCause(e);
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment keeps no reference to a detached activity; the null checks in
        // onClick and onItemSelected rely on this.
        mOnAssignToSelected = null;

        super.onDetach();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mPropertyId = getArguments().getLong(ARG_PROPERTY_ID, -1);
            mActionAssignToId = getArguments().getLong(ARG_ACTION_ASSIGN_TO_ID, -1);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Starts with no cursor, so the list stays empty until the loader delivers rows. Each row
        // shows the name column in the single-choice layout.
        mSimpleCursorAdapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.select_dialog_singlechoice,
                null,
                new String[]{"name"},
                new int[]{android.R.id.text1},
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Checked position -1 means no row is checked at first, and this fragment receives the
        // taps.
        builder.setSingleChoiceItems(mSimpleCursorAdapter, -1, this);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {

        // Loader id 0 carries the property id in its own bundle. initLoader reuses an existing
        // loader with that id, for example after a rotation, and redelivers its last cursor
        // instead of querying again.
        final Bundle bundle = new Bundle();
        bundle.putLong(ARG_PROPERTY_ID, mPropertyId);
        getLoaderManager().initLoader(0, bundle, this);
        super.onActivityCreated(savedInstanceState);
    }

    //
    // LoaderManager.LoaderCallbacks methods
    //

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        final long propertyId = args.getLong(ARG_PROPERTY_ID, -1);

        // A null projection returns every column, including the name column shown and the id
        // column read on a tap. For example, property 42 selects rows where property_id equals
        // "42".
        return new CursorLoader(getActivity(),
                AssignedToTable.CONTENT_URI,
                null,
                "property_id=?",
                new String[]{String.valueOf(propertyId)},
                null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // changeCursor also closes the cursor the adapter held before.
        mSimpleCursorAdapter.changeCursor(data);
        // preselect the current assignee
        if (mActionAssignToId > -1) {
            final ListView list = ((AlertDialog) getDialog()).getListView();
            final int count = mSimpleCursorAdapter.getCount();
            // Scans for the first row whose id equals the current assignee. With ids 3, 7 and 9
            // and assignee 7, position 1 is checked and scrolled to. If nothing matches, no row is
            // checked.
            for (int i = 0; i < count; i++) {
                final Cursor item = (Cursor) mSimpleCursorAdapter.getItem(i);
                if (item.getLong(item.getColumnIndex("id")) == mActionAssignToId) {
                    list.setItemChecked(i, true);
                    list.setSelection(i);
                    break;
                }
            }
        }

    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Drops the cursor so the adapter never reads one the loader has closed.
        mSimpleCursorAdapter.changeCursor(null);
    }

    @Override
    public void onClick(final DialogInterface dialog,
                        final int which) {
        if (mOnAssignToSelected == null) {
            return;
        }
        final ListView list = ((AlertDialog) dialog).getListView();
        // which is the tapped position. The adapter's item at that position is the cursor moved to
        // that row, so its id column is the assignee reported before the dialog closes.
        final Cursor cursor = (Cursor) list.getAdapter().getItem(which);
        final long actionAssignToId = cursor.getLong(
                cursor.getColumnIndex("id"));
        mOnAssignToSelected.onAssignToSelected(actionAssignToId);
        dismiss();
    }

    @Override
    public void onItemSelected(final AdapterView<?> adapterView,
                               final View view,
                               final int position,
                               final long id) {
        if (mOnAssignToSelected == null) {
            return;
        }
        // Reads and reports the id the same way as onClick, but leaves the dialog open.
        final Cursor cursor = (Cursor) adapterView.getAdapter().getItem(position);
        final long actionAssignToId = cursor.getLong(
                cursor.getColumnIndex("id"));
        mOnAssignToSelected.onAssignToSelected(actionAssignToId);
    }

    @Override
    public void onNothingSelected(final AdapterView<?> adapterView) {
    }
}
