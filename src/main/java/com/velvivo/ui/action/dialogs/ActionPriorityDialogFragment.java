/*
 * Lets the user pick one severity row, filtered by a module inspection id and a module action id,
 * from a single-choice dialog, and hands the picked row's "id" to the host activity. newInstance
 * stores the ids in the fragment arguments, and onCreate reads them back and starts a
 * CursorLoader. onLoadFinished puts the loaded cursor into the adapter that onCreateDialog built
 * empty, and checks the earlier choice if one was passed in. A tap reaches onClick, which reports
 * the id to the host and closes the dialog; onAttach requires the host to implement
 * OnActionPrioritySelected.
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
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velvivo.db.model.properties.SeverityTable;

public class ActionPriorityDialogFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        DialogInterface.OnClickListener,
        AdapterView.OnItemSelectedListener {

    private SimpleCursorAdapter mSimpleCursorAdapter;
    private ActionPriorityDialogFragment.OnActionPrioritySelected mOnActionPrioritySelected;
    private static final String ARG_MODULE_INSPECTION_ID = "ARG_MODULE_INSPECTION_ID";
    private static final String ARG_MODULE_ACTION_ID = "ARG_MODULE_ACTION_ID";
    private static final String ARG_ACTION_PRIORITY_ID = "ARG_ACTION_PRIORITY_ID";
    /**
     * Row id to pre-check once rows arrive. It is -1 when no earlier choice was passed, which
     * skips the pre-check.
     */
    private long mActionPriorityId;

    /**
     * The priority id is boxed so a caller can pass null for "nothing chosen yet". It is then left
     * out of the arguments, and onCreate falls back to -1.
     */
    public static ActionPriorityDialogFragment newInstance(long moduleInspectionId,
                                                           long moduleActionId,
                                                           Long actionPriorityId) {

        ActionPriorityDialogFragment actionPriorityDialogFragment = new ActionPriorityDialogFragment();
        Bundle bundle = new Bundle();

        bundle.putLong(ARG_MODULE_INSPECTION_ID, moduleInspectionId);
        bundle.putLong(ARG_MODULE_ACTION_ID, moduleActionId);

        if (actionPriorityId != null) {
            bundle.putLong(ARG_ACTION_PRIORITY_ID, actionPriorityId);
        }

        actionPriorityDialogFragment.setArguments(bundle);
        return actionPriorityDialogFragment;
    }

    /**
     * Holds only the two filter ids, under the keys that onCreateLoader reads back.
     */
    private static Bundle getBundle(long moduleInspectionId, long moduleActionId) {
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_MODULE_INSPECTION_ID, moduleInspectionId);
        bundle.putLong(ARG_MODULE_ACTION_ID, moduleActionId);
        return bundle;
    }

    /**
     * A host that is not an Activity, or does not implement OnActionPrioritySelected, fails here
     * at attach time with the original cast failure chained as the cause, instead of failing at
     * the first tap.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        /**
         * To make sure activity od fragment implements an interface
         */

        if (!(context instanceof Activity)){
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }

        try {
            mOnActionPrioritySelected = (ActionPriorityDialogFragment.OnActionPrioritySelected) context;
        } catch (ClassCastException cce) {
            throw (ClassCastException) new ClassCastException(context.toString()
                    + " must implement OnActionCategorySelected")
                    .initCause(cce);
        }
    }

    @Override
    public void onDetach() {
        // Once the host reference is null, onClick and onItemSelected return without doing
        // anything.
        mOnActionPrioritySelected = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getArguments() != null) {
            // A missing key reads as -1, and that value is then sent to the query as the text
            // "-1".
            final long moduleInspectionId = getArguments().getLong(ARG_MODULE_INSPECTION_ID, -1);
            final long moduleActionId = getArguments().getLong(ARG_MODULE_ACTION_ID, -1);
            mActionPriorityId = getArguments().getLong(ARG_ACTION_PRIORITY_ID, -1);

            // Loader id 0 is the only loader here. initLoader reuses an existing loader with that
            // id instead of querying again.
            getLoaderManager().initLoader(0, getBundle(moduleInspectionId, moduleActionId), this);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // The adapter starts without a cursor and shows the "name" column of each row.
        // onLoadFinished supplies the cursor later.
        mSimpleCursorAdapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.select_dialog_singlechoice,
                null,
                new String[] { "name" },
                new int[] { android.R.id.text1 },
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // -1 means no row starts checked. Taps on rows come back to this fragment's onClick.
        builder.setSingleChoiceItems(mSimpleCursorAdapter, -1, this);

        final AlertDialog alertDialog = builder.create();

        // Tapping outside cancels the dialog without calling onClick, so the host is not told.
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {

        final long _moduleInspectionId = args.getLong(ARG_MODULE_INSPECTION_ID, -1);
        final long _moduleActionId = args.getLong(ARG_MODULE_ACTION_ID, -1);

        // Both ids are passed as selection arguments, so ids 12 and 4 select rows where moduleId
        // is "12" and actionModuleId is "4". No sort order is given.
        return new CursorLoader(getActivity(),
                SeverityTable.CONTENT_URI, null,
                "moduleId=? AND actionModuleId=?",
                new String[] {String.valueOf(_moduleInspectionId), String.valueOf(_moduleActionId)},
                null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // changeCursor also closes any cursor the adapter held before.
        mSimpleCursorAdapter.changeCursor(data);

        // Example: with a saved id of 7 and rows whose ids are 3, 7 and 9, the loop checks
        // position 1, scrolls to it and stops.
        if (mActionPriorityId > -1) {

            final AlertDialog alertDialog = (AlertDialog) getDialog();
            final ListView listView = alertDialog.getListView();
            final int count =  mSimpleCursorAdapter.getCount();

            for (int i = 0; i < count; i++) {
                final Cursor cursor = (Cursor) mSimpleCursorAdapter.getItem(i);
                if (cursor.getLong(cursor.getColumnIndex("id")) == mActionPriorityId) {
                    listView.setItemChecked(i, true);
                    listView.setSelection(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The loader is about to close its cursor, so the adapter drops it here and stops reading
        // it.
        mSimpleCursorAdapter.changeCursor(null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (mOnActionPrioritySelected == null) {
            return;
        }

        AlertDialog alertDialog = (AlertDialog) dialog;
        // which is the tapped position. getItem moves the adapter's cursor to that row before its
        // "id" column is read.
        Cursor cursor = (Cursor) alertDialog.getListView().getAdapter().getItem(which);
        long id = cursor.getLong(cursor.getColumnIndex("id"));

        mOnActionPrioritySelected.onActionPrioritySelected(id);
        // The dialog closes only after the host has been told.
        dismiss();
    }

    /**
     * Reports the row at the given position the same way onClick does, but leaves the dialog open.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (mOnActionPrioritySelected == null) {
            return;
        }

        Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
        long cursorId = cursor.getLong(cursor.getColumnIndex("id"));

        mOnActionPrioritySelected.onActionPrioritySelected(cursorId);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Callback that the host activity must implement to receive the id of the chosen severity row.
     */
    public interface OnActionPrioritySelected {
        void onActionPrioritySelected(long id);
    }
}
