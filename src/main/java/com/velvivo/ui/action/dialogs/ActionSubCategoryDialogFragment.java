/*
 * Lets the user pick one sub-level entry, filtered by a module action id and a category id, from a
 * single-choice dialog, and hands the picked row's "id" to the host activity. newInstance stores
 * the ids in the fragment arguments, onCreate copies them into fields, and onActivityCreated
 * starts a CursorLoader with the two filter ids. onLoadFinished puts the cursor into the adapter
 * built by onCreateDialog and checks the earlier choice if one was passed. onClick reports the
 * tapped row's id to the host and dismisses; onAttach requires the host to implement
 * OnActionSubCategorySelected.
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

import com.velvivo.db.model.dictionaries.modules_actions.actionTopLevelEntries.ModulesActionSubLevelEntriesTable;

public class ActionSubCategoryDialogFragment extends DialogFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        DialogInterface.OnClickListener,
        AdapterView.OnItemSelectedListener {

    private SimpleCursorAdapter mSimpleCursorAdapter;
    private ActionSubCategoryDialogFragment.OnActionSubCategorySelected mOnActionSubCategorySelected;

    private static final String ARG_MODULE_ACTION_ID = "ARG_MODULE_ACTION_ID";
    private static final String ARG_ACTION_CATEGORY_ID = "ARG_ACTION_CATEGORY_ID";
    private static final String ARG_ACTION_SUB_CATEGORY_ID = "ARG_ACTION_SUB_CATEGORY_ID";

    /**
     * These fields are filled from the arguments in onCreate. The first two feed the loader query,
     * and mActionSubCategory is the row to pre-check; a value of -1 turns the pre-check off.
     */
    private long mModuleActionId, mActionCategoryId, mActionSubCategory;

    /**
     * The sub-category id is boxed so a caller can pass null when nothing was chosen yet. It is
     * then left out of the arguments, and onCreate reads -1.
     */
    public static ActionSubCategoryDialogFragment newInstance(long moduleActionId,
                                                              long actionCategoryId,
                                                              Long actionSubCategoryId
    ) {

        ActionSubCategoryDialogFragment actionModuleDialogFragment = new ActionSubCategoryDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_MODULE_ACTION_ID, moduleActionId);
        bundle.putLong(ARG_ACTION_CATEGORY_ID, actionCategoryId);

        if (actionSubCategoryId != null) {
            bundle.putLong(ARG_ACTION_SUB_CATEGORY_ID, actionSubCategoryId);
        }

        actionModuleDialogFragment.setArguments(bundle);
        return actionModuleDialogFragment;
    }

    /**
     * Only the two filter ids go in. The sub-category id stays in its field for onLoadFinished.
     */
    private static Bundle getBundle(Long moduleActionId, Long actionCategoryId) {
        Bundle bundle = new Bundle();
        bundle.putLong(ARG_MODULE_ACTION_ID, moduleActionId);
        bundle.putLong(ARG_ACTION_CATEGORY_ID, actionCategoryId);
        return bundle;
    }

    /**
     * A host that is not an Activity, or does not implement OnActionSubCategorySelected, fails
     * here at attach time with the original cast failure chained as the cause.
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
            mOnActionSubCategorySelected = (ActionSubCategoryDialogFragment.OnActionSubCategorySelected) context;
        } catch (ClassCastException cce) {
            throw (ClassCastException) new ClassCastException(context.toString()
                    + " must implement OnActionCategorySelected")
                    .initCause(cce);
        }
    }

    @Override
    public void onDetach() {
        // Once the host reference is null, onClick and onItemSelected return early.
        mOnActionSubCategorySelected = null;
        super.onDetach();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their default 0 rather than -1. The query then filters
        // on "0", and onLoadFinished looks for a row whose id is 0.
        if(getArguments() != null) {
            mModuleActionId = getArguments().getLong(ARG_MODULE_ACTION_ID, -1);
            mActionCategoryId = getArguments().getLong(ARG_ACTION_CATEGORY_ID, -1);
            mActionSubCategory = getArguments().getLong(ARG_ACTION_SUB_CATEGORY_ID, -1);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // The adapter starts with no cursor and binds each row's "name" column to the list item
        // text. The cursor arrives in onLoadFinished.
        mSimpleCursorAdapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.select_dialog_singlechoice,
                null,
                new String[] { "name" },
                new int[] { android.R.id.text1 },
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // -1 leaves every row unchecked at first. Taps are delivered to this fragment's onClick.
        builder.setSingleChoiceItems(mSimpleCursorAdapter, -1, this);

        final AlertDialog alertDialog = builder.create();

        // Tapping outside cancels the dialog without calling onClick, so the host receives no id.
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    /**
     * The fragment lifecycle runs this after onCreateDialog, so mSimpleCursorAdapter and the
     * dialog already exist when onLoadFinished is called. initLoader with id 0 reuses an existing
     * loader rather than starting a second one.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        getLoaderManager().initLoader(0, getBundle(mModuleActionId, mActionCategoryId), this);
        super.onActivityCreated(savedInstanceState);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // A missing key reads as -1 and would be queried as the text "-1".
        final Long _moduleActionId = args.getLong(ARG_MODULE_ACTION_ID, -1);
        final Long _actionCategoryId = args.getLong(ARG_ACTION_CATEGORY_ID, -1);

        // Example: action id 5 and category id 2 select rows where modules_inspections is "5" and
        // top_level_entries is "2", in no set order.
        return new CursorLoader(getActivity(),
                ModulesActionSubLevelEntriesTable.CONTENT_URI, null,
                "modules_inspections=? AND top_level_entries=?",
                new String[] {String.valueOf(_moduleActionId), String.valueOf(_actionCategoryId)},
                null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the cursor the adapter held before, if there was one.
        mSimpleCursorAdapter.changeCursor(data);

        // Example: with a saved id of 7 and rows whose ids are 3, 7 and 9, position 1 is checked
        // and scrolled into view, and the loop stops.
        if (mActionSubCategory > -1) {
            final AlertDialog alertDialog = (AlertDialog) getDialog();
            final ListView listView = alertDialog.getListView();
            final int count =  mSimpleCursorAdapter.getCount();

            for (int i = 0; i < count; i++) {
                final Cursor cursor = (Cursor) mSimpleCursorAdapter.getItem(i);
                if (cursor.getLong(cursor.getColumnIndex("id")) == mActionSubCategory) {
                    listView.setItemChecked(i, true);
                    listView.setSelection(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        // The loader is about to close its cursor, so the adapter lets go of it here.
        mSimpleCursorAdapter.changeCursor(null);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (mOnActionSubCategorySelected == null) {
            return;
        }

        AlertDialog alertDialog = (AlertDialog) dialog;
        // which is the tapped position. getItem moves the adapter's cursor to that row so that its
        // "id" column can be read.
        Cursor cursor = (Cursor) alertDialog.getListView().getAdapter().getItem(which);
        long id = cursor.getLong(cursor.getColumnIndex("id"));

        mOnActionSubCategorySelected.onActionSubCategorySelected(id);
        // The dialog is dismissed only after the host has received the id.
        dismiss();
    }

    /**
     * Sends the id of the row at position to the host like onClick, but does not dismiss the
     * dialog.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        if (mOnActionSubCategorySelected == null) {
            return;
        }

        Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
        long cursorId = cursor.getLong(cursor.getColumnIndex("id"));

        mOnActionSubCategorySelected.onActionSubCategorySelected(cursorId);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Callback that the host activity must implement to receive the id of the chosen sub-level
     * entry.
     */
    public interface OnActionSubCategorySelected {
        void onActionSubCategorySelected(long id);
    }
}
