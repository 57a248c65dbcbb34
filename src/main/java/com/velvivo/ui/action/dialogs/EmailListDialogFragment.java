package com.velvivo.ui.action.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivo.R;
import com.velvivo.adapters.EmailListAdapter;
import com.velvivo.db.model.user.detail.UsersTable;
import com.velvivo.ui.dialogs.ExtendedDialogFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

// Dialog listing the stored user emails for multiple selection.

public class EmailListDialogFragment extends ExtendedDialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor>
{

    public static final String TAG = "EmailListDialogFragment";
    /**
     * The parent looks up this tag to avoid opening a second instance.
     */
    public static final String DIALOG_EMAIL_LIST = "DIALOG_EMAIL_LIST";

    //region [ INSTANCE VARIABLES ]

    // Loaders
    private static final int LOADER_EMAILS_LIST = 1;

    // Arguments
    private static final String ARG_EMAIL_ACTION_RAW_ID = "ARG_EMAIL_ACTION_RAW_ID";

    // Module instance variables
    private OnDialogSelectionMade onDialogSelectionMade;

    // EmailListAdapter
    private EmailListAdapter mAdapter;

    // Data contained in UsersTable used for adapter
    private final List<UsersTable> mUsersEmailsTableList = new ArrayList<>();

    /**
     * This is the parent's own Set instance, not a copy. It is not stored in the arguments, so a
     * fragment recreated from saved state has it null.
     */
    private Set<String> selectedEmails;

    //endregion [ INSTANCE VARIABLES ]

    //region [ INIT FUNCTIONS ]
    public static EmailListDialogFragment newInstance(long emailActionRawId, Set<String> selectedEmailIds) {
        EmailListDialogFragment fragment = new EmailListDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_EMAIL_ACTION_RAW_ID, emailActionRawId);
        fragment.setArguments(args);
        fragment.selectedEmails = selectedEmailIds;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        // Add event listener callback
        onDialogSelectionMade = (OnDialogSelectionMade)getParentFragment();

        //DialogFragment's view cannot be accessed initially so do everything else on onCreateDialog
        mAdapter = new EmailListAdapter();

        // Init Loader
        getLoaderManager().initLoader(LOADER_EMAILS_LIST, null, this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        final RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);

        // Set view
        builder.setView(recyclerView);

        // Set our title
        builder.setTitle(R.string.selection_dialog_title)
                .setPositiveButton(R.string.dialog_positive_btn,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The parent replaces its persisted entries with exactly this
                                // selection. Hand-typed addresses are kept by the parent.
                                List<EmailListAdapter.UserEmailWrapper> selectedUserEmailTables = mAdapter.getSelected();

                                // Hand the selected emails to the parent fragment.
                                onDialogSelectionMade.onSelectionMade(selectedUserEmailTables);

                                EmailListDialogFragment.this.dismiss();
                            }
                        }
                );

        return builder.create();
    }
    //endregion[ INIT FUNCTIONS ]

    //region [ GET CALL BACK FUNCTIONS ]
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // All users are loaded with no selection, so every stored user is listed.
        switch (id) {
            case LOADER_EMAILS_LIST:
                // Load all users
                return new CursorLoader(
                        getActivity(),
                        UsersTable.CONTENT_URI,
                        null,
                        null,
                        null,
                        null);
            default:
                throw new RuntimeException(
                        "Invalid ID in Cursor Loader init for EmailListDialogFragment");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Advance cursor if we're about to read from it.
        if (cursor != null) {
            cursor.moveToFirst();
        }

        if (loader.getId() == LOADER_EMAILS_LIST) {
            mUsersEmailsTableList.clear();
        }

        // The do-while needs at least one row, which the count check guarantees. An empty result
        // leaves the adapter without data.
        if (loader.getId() == LOADER_EMAILS_LIST && cursor != null && cursor.getCount() > 0) {
            do {

                UsersTable usersTable = new UsersTable(cursor);

                // Add object to list to ready for the adapter
                mUsersEmailsTableList.add(usersTable);

                // Move our pointer forward in our record set.
                cursor.moveToNext();

            } while (!cursor.isAfterLast());
        }

        if (loader.getId() == LOADER_EMAILS_LIST) {
            // The selected ids are passed so the adapter can pre-check rows already on the
            // parent's list.
            mAdapter.updateData(mUsersEmailsTableList, selectedEmails);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}
    //endregion[ GET CALL BACK FUNCTIONS ]

    public interface OnDialogSelectionMade {
        void onSelectionMade(List<EmailListAdapter.UserEmailWrapper> selectedEmails);
    }
}
