/*
 * Shows a single-choice list of the top-level action categories for one module action, and reports
 * the chosen category's id to the host activity. newInstance stores the module action id and an
 * optional current category, and onCreate reads them back. onCreateDialog builds the dialog around
 * an adapter with no cursor yet, and onActivityCreated starts a loader over
 * ModulesActionTopLevelEntriesTable filtered by that module action. When rows arrive, the current
 * category is checked, and a tap sends the row's id through OnActionCategorySelected and dismisses
 * the dialog.
 */
package com.velvivo.ui.action.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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

import com.velvivo.db.model.dictionaries.modules_actions.ModulesActionTopLevelEntriesTable;

public class ActionCategoryDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        DialogInterface.OnClickListener,
        AdapterView.OnItemSelectedListener {
    private static final String ARG_MODULE_ACTION_ID = "ARG_MODULE_ACTION_ID";
    private static final String ARG_ACTION_CATEGORY_ID = "ARG_ACTION_CATEGORY_ID";

    private long mModuleActionId;
    /**
     * Holds -1 when no current category was given, which skips preselection in onLoadFinished.
     */
    private long mActionCategoryId;

    private SimpleCursorAdapter mSimpleCursorAdapter;
    /**
     * The host activity, set in onAttach and cleared in onDetach. Taps made while it is null do
     * nothing.
     */
    private OnActionCategorySelected mOnActionCategorySelected;

    //
    // Public interface
    //

    public interface OnActionCategorySelected {
        void onActionCategorySelected(final long actionCategoryId);
    }

    public static ActionCategoryDialogFragment newInstance(
            final Long moduleActionId,
            final Long actionCategoryId) {

        final ActionCategoryDialogFragment fragment = new ActionCategoryDialogFragment();
        // moduleActionId must not be null, because getModuleActionBundle unboxes it into putLong
        // and a null would throw.
        fragment.setArguments(getModuleActionBundle(moduleActionId));

        // Omitting the key leaves onCreate's -1 default, meaning no category is preselected.
        if(actionCategoryId != null) {
            fragment.getArguments().putLong(ARG_ACTION_CATEGORY_ID, actionCategoryId);
        }
        return fragment;
    }

    /**
     * Shared by newInstance and onActivityCreated, so the fragment arguments and the loader
     * arguments use the same key.
     */
    private static Bundle getModuleActionBundle(final Long moduleActionId) {
        final Bundle args = new Bundle();
        args.putLong(ARG_MODULE_ACTION_ID, moduleActionId);
        return args;
    }

    //
    // Fragment lifecycle callbacks
    //

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        // The host must implement the callback. On failure the exception is replaced with one
        // carrying a message but no cause.
        try {
            mOnActionCategorySelected = (OnActionCategorySelected) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnActionCategorySelected");
        }
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment holds no reference to a detached activity; the click handlers
        // check for null.
        mOnActionCategorySelected = null;

        super.onDetach();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mModuleActionId = getArguments().getLong(ARG_MODULE_ACTION_ID, -1);
            mActionCategoryId = getArguments().getLong(ARG_ACTION_CATEGORY_ID, -1);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The adapter starts without a cursor and fills once the loader finishes. Each row shows
        // the name column in the single-choice layout.
        mSimpleCursorAdapter = new SimpleCursorAdapter(getActivity(),
                android.R.layout.select_dialog_singlechoice,
                null,
                new String[]{"name"},
                new int[]{android.R.id.text1},
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Checked position -1 starts with nothing checked, and this fragment handles the taps.
        builder.setSingleChoiceItems(mSimpleCursorAdapter, -1, this);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        // initLoader with id 0 reuses a loader that survived a configuration change and redelivers
        // its last cursor. Only a first start runs the query with this bundle.
        getLoaderManager().initLoader(0, getModuleActionBundle(mModuleActionId), this);
        super.onActivityCreated(savedInstanceState);
    }

    //
    // LoaderManager.LoaderCallbacks methods
    //

    @Override
    public Loader<Cursor> onCreateLoader(final int id,
                                         final Bundle args) {
        // args.getLong returns -1 if the key is absent, and the result is boxed into a Long here.
        final Long moduleActionId = args.getLong(ARG_MODULE_ACTION_ID, -1);

        // Selects every column of the rows whose modules_actions equals the id as text. For
        // example, module action 5 matches modules_actions equal to "5".
        return new CursorLoader(getActivity(),
                ModulesActionTopLevelEntriesTable.CONTENT_URI,
                null,
                "modules_actions=?",
                new String[]{String.valueOf(moduleActionId)},
                null);

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(final Loader<Cursor> loader,
                               final Cursor data) {
        // Swapping cursors closes the one the adapter held before.
        mSimpleCursorAdapter.changeCursor(data);

        // set the action category id
        if (mActionCategoryId > -1) {
            final ListView list = ((AlertDialog) getDialog()).getListView();
            final int count = mSimpleCursorAdapter.getCount();
            // Checks and scrolls to the first row whose id matches the current category. With ids
            // 2, 4 and 6 and category 6, position 2 is chosen. If nothing matches, nothing is
            // checked.
            for (int i = 0; i < count; i++) {
                final Cursor item = (Cursor) mSimpleCursorAdapter.getItem(i);
                if (item.getLong(
                        item.getColumnIndex("id")) ==
                        mActionCategoryId) {
                    list.setItemChecked(i, true);
                    list.setSelection(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Removes the cursor so the adapter never touches one the loader has closed.
        mSimpleCursorAdapter.changeCursor(null);
    }

    @Override
    public void onClick(final DialogInterface dialog,
                        final int which) {
        if (mOnActionCategorySelected == null) {
            return;
        }
        final ListView list = ((AlertDialog) dialog).getListView();
        // which is the tapped position. The item there is the cursor on that row, whose id column
        // is reported before the dialog is dismissed.
        final Cursor cursor = (Cursor) list.getAdapter().getItem(which);
        final long actionCategoryId = cursor.getLong(
                cursor.getColumnIndex("id"));
        mOnActionCategorySelected.onActionCategorySelected(actionCategoryId);
        dismiss();
    }

    @Override
    public void onItemSelected(final AdapterView<?> adapterView,
                               final View view,
                               final int position,
                               final long id) {
        if (mOnActionCategorySelected == null) {
            return;
        }
        // Same id lookup as onClick, but the dialog stays open.
        final Cursor cursor = (Cursor) adapterView.getAdapter().getItem(position);
        final long actionCategoryId = cursor.getLong(
                cursor.getColumnIndex("id"));
        mOnActionCategorySelected.onActionCategorySelected(actionCategoryId);
    }

    @Override
    public void onNothingSelected(final AdapterView<?> adapterView) {

    }
}
