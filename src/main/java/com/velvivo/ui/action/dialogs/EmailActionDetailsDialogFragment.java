package com.velvivo.ui.action.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivo.R;
import com.velvivo.adapters.AddedEmailsAdapter;
import com.velvivo.adapters.EmailListAdapter;
import com.velvivo.db.model.properties.properties.actions.EmailActionsTable;
import com.velvivo.db.model.properties.properties.actions.EmailsListTable;
import com.velvivo.ui.dialogs.NotificationDialogFragment;
import com.velvivo.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Details: Displays an editable view that allows the user to enter the email addresses
 *          and the text of an email action.
 *
 */

public class EmailActionDetailsDialogFragment extends DialogFragment
        implements
        LoaderManager.LoaderCallbacks<Cursor>,
        EmailListDialogFragment.OnDialogSelectionMade,
        AddedEmailsAdapter.IOnRowDeleted {

    //region [ MEMBER FIELDS ]
    public static final String TAG = "EmailActionDetailsDialogFragment";
    public static final String DIALOG_TAG = "dialog_tag";

    private OnEmailActionComplete mOnEmailActionComplete;

    // Argument Keys
    private static final String ARG_OUTSTANDING_ACTION_ID = "ARG_OUTSTANDING_ACTION_ID";
    private static final String ARG_EMAIL_ACTION_RAW_ID = "ARG_EMAIL_ACTION_RAW_ID";
    private static final String ARG_IS_NEW_EMAIL_ACTION = "ARG_IS_NEW_EMAIL_ACTION";

    // Loader Constants
    private static final int LOADER_EMAIL_ACTIONS = 1;
    private static final int LOADER_EMAILS_LIST = 2;

    private long mActionId;
    /**
     * Keeps -1 only when no arguments were supplied. It is used as the key for the stored address
     * query, for the delete of an unsaved record, and for the list dialog.
     */
    private long mEmailActionRawId = -1;

    // Data values used when initializing outstanding actions.
    private boolean mIsNewEmailAction = true;

    //region [ ENUMS ]
    public enum CirclePlusButtonState {
        START_EMAIL_LIST_DIALOG,
        DISABLED,
        ADD_NEW_EMAIL
    }
    //endregion[ ENUMS ]

    private EmailActionsTable mEmailActionsTable;

    // Input Fields
    private EditText mEmailAddressBox;
    private EditText mEmailContents;

    // Buttons
    private Button mAddEmailButton;
    private Button mEmailDoneButton;

    // RecyclerView and Adapter
    private AddedEmailsAdapter mAdapter;
    /**
     * An entry with id -1 was typed by hand and has not been persisted. Other ids come from stored
     * rows or from the list dialog. The whole list is replaced by onSelectionMade and by
     * initAddedEmails.
     */
    private List<EmailListAdapter.UserEmailWrapper> mAddedEmailAddresses = new ArrayList<>();

    /**
     * Ids are kept as strings. This same Set instance is handed to EmailListDialogFragment, so
     * later clears and adds here are visible to that dialog.
     */
    private final Set<String> selectedIds = new HashSet<>();

    /**
     * Set to true before dismiss(). Dismissing leads to onPause, which must not delete a record
     * the activity is about to save.
     */
    private boolean mIsDonePressed = false;

    //endregion[ MEMBER FIELDS ]

    //region [ INIT FUNCTIONS ]
    /**
     * Creates the dialog for the given outstanding action and email action record.
     *
     * @return A new instance of fragment EmailActionDetailsDialogFragment.
     */
    public static EmailActionDetailsDialogFragment newInstance(
            long outstandingActionId,
            long newRawId,
            boolean isNewUnsavedRecord
    ) {
        EmailActionDetailsDialogFragment fragment = new EmailActionDetailsDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_OUTSTANDING_ACTION_ID, outstandingActionId);
        args.putLong(ARG_EMAIL_ACTION_RAW_ID, newRawId);
        args.putBoolean(ARG_IS_NEW_EMAIL_ACTION, isNewUnsavedRecord);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets up the needed callback to the parent activity so that it can execute the actions after the
     * dialog is dismissed (not the dialog itself actually performing the action's requests).
     *
     * @param context The context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Only an Activity host is accepted, and a non-Activity context throws. An Activity that
        // does not implement OnEmailActionComplete leaves mOnEmailActionComplete null, because the
        // cast failure is only printed.
        if (context instanceof Activity) {
            try {
                mOnEmailActionComplete = (OnEmailActionComplete) context;
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        } else {
            throw new ClassCastException(context.toString()
                    + " context is not an Activity");
        }
    }

    /**
     *  Reads the DialogFragment's arguments, creates the adapter
     *  and starts loading the email action from the database
     *
     * @param savedInstanceState Saved state from previous instance of the fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            mActionId = args.getLong(ARG_OUTSTANDING_ACTION_ID);
            mEmailActionRawId = args.getLong(ARG_EMAIL_ACTION_RAW_ID);
            mIsNewEmailAction = args.getBoolean(ARG_IS_NEW_EMAIL_ACTION);
        }

        mAdapter = new AddedEmailsAdapter();
        mAdapter.setOnRowDeleted(this);

        // Init Loader
        getLoaderManager().initLoader(LOADER_EMAIL_ACTIONS, null, this);
    }

    /**
     * Performs the creation of the fragment's view and sets the title.
     *
     * @param inflater           The layout inflater.
     * @param container          The parent layout.
     * @param savedInstanceState If set, the last non configuration change instance.
     * @return The created XML view for this dialog fragment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_email_action_dialog, container, false);

        // Set up the title and disable cancelling on outside touches.
        getDialog().setTitle(R.string.email_action_title);
        getDialog().setCanceledOnTouchOutside(false);

        // This is null when the dialog window has no title view, so centering is skipped.
        TextView textView = getDialog().findViewById(android.R.id.title);

        // Center the title.
        if (textView != null) {
            textView.setGravity(Gravity.CENTER);
        }

        return rootView;
    }

    /**
     * Extracts all view references from the rootView and
     * initializes all onClickListeners
     *
     * @param view The root view.
     * @param savedInstanceState If set, the last non configuration change instance.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        // Get main text box
        mEmailAddressBox = (EditText) view.findViewById(R.id.email_address_box);

        mAddEmailButton = view.findViewById(R.id.email_plus_button);

        RecyclerView recyclerView = view.findViewById(R.id.list_view_addresses);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        mEmailContents = (EditText) view.findViewById(R.id.email_content_details);
        mEmailContents.setFocusableInTouchMode(true);

        mEmailDoneButton = view.findViewById(R.id.btn_email_action_done);

        recyclerView.setAdapter(mAdapter);

        // Set special size for small screens
        if (Utils.isSmallScreenSize()) {
            // Change height for contents box
            ViewGroup.LayoutParams contentsParams = mEmailContents.getLayoutParams();
            // LayoutParams height is in pixels. The 175 matches the reduction applied to the
            // window height in onResume.
            contentsParams.height = contentsParams.height - 175;
            mEmailContents.setLayoutParams(contentsParams);
        }

        initListeners();
        initEmailEditTextListener();
    }

    /**
     * Sets up the done button, which validates the contents and the address list
     * before handing the email action to the activity, and the initial
     * listener of the circle plus button.
     */
    private void initListeners() {
        // Contents are checked before the address list, so at most one error dialog is shown per
        // press. Only an exactly empty string is rejected; whitespace passes.
        mEmailDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String contents = mEmailContents.getText().toString();
                if(contents.equals("")) {
                    String title = getResources().getText(R.string.error_label).toString();
                    String message = getResources().getText(R.string.invalid_email_contents).toString();

                    NotificationDialogFragment.newInstance(
                        0, title, message, NotificationDialogFragment.DialogType.ONLY_POSITIVE
                    ).show(getFragmentManager(), DIALOG_TAG);
                }
                else if (mAddedEmailAddresses.isEmpty()) {
                    String title = getResources().getText(R.string.error_label).toString();
                    String message = getResources().getText(R.string.invalid_email_list).toString();

                    NotificationDialogFragment.newInstance(
                        0, title, message, NotificationDialogFragment.DialogType.ONLY_POSITIVE
                    ).show(getFragmentManager(), DIALOG_TAG);

                }
                else {
                    // The typed contents are copied into the record only at this point. The
                    // activity receives the record and the list and performs the saving.
                    mEmailActionsTable.setDetails(mEmailContents.getText().toString());
                    mOnEmailActionComplete.onEmailDonePressed(
                        mEmailActionsTable, mAddedEmailAddresses
                    );
                    mIsDonePressed = true;
                    EmailActionDetailsDialogFragment.this.dismiss();
                }

            }
        });

        // The empty field starts with the email list dialog listener
        setCirclePlusInitListener(CirclePlusButtonState.START_EMAIL_LIST_DIALOG, null);
    }

    /**
     * Sets up a text watcher that performs regex to determine what
     * state the circle plus next to the email address box will be in
     */
    private void initEmailEditTextListener() {
        mEmailAddressBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            /**
             * Check for updates to the text and update the UI state of the Circle Plus button
             * depending upon if the text matches the regular expression
             *
             * @param currentText The current text as a character sequence.
             * @param i Parameter not used.
             * @param i1 Parameter not used.
             * @param i2 Parameter not used.
             */
            @Override
            public void onTextChanged(CharSequence currentText, int i, int i1, int i2) {
                String sequence = currentText.toString();

                // An empty box means "pick from stored users". Text means "add typed address",
                // shown green only when the pattern matches. Every keystroke replaces the click
                // listener.
                if (sequence != null && !sequence.equals("")) {
                    if (validateEmailAddress(currentText.toString())) {
                        // If matching call setUp to display with green plus
                        setUpCirclePlusButton(CirclePlusButtonState.ADD_NEW_EMAIL, sequence);
                    } else {
                        // Set state to DISABLED
                        setUpCirclePlusButton(CirclePlusButtonState.DISABLED, sequence);
                    }
                } else {
                    // Set state to START_EMAIL_LIST_DIALOG
                    setUpCirclePlusButton(CirclePlusButtonState.START_EMAIL_LIST_DIALOG, sequence);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });
    }

    /**
     * Initializes the circle plus button's background image and calls
     * setCirclePlusInitListener to set the button's listener
     *
     * @param state An enum that is used with a switch statement to set the image.
     * @param enteredText The text entered in the email address box.
     */
    private void setUpCirclePlusButton(CirclePlusButtonState state, String enteredText) {
        switch (state) {
            case START_EMAIL_LIST_DIALOG:
                mAddEmailButton.setBackgroundResource(R.drawable.circle_plus);
                break;
            case DISABLED:
                mAddEmailButton.setBackgroundResource(R.drawable.circle_plus_red);
                break;
            case ADD_NEW_EMAIL:
                mAddEmailButton.setBackgroundResource(R.drawable.circle_plus_green);
                break;
            default:
                throw new RuntimeException("Unknown state for Circle Plus Button");
        }
        // The listener is swapped on each call so the click action always matches the drawable
        // just set.
        setCirclePlusInitListener(state, enteredText);
    }


    /**
     * Sets up the actions performed upon clicks to the circle plus button.
     *
     * if the email box is empty -> Launch a dialog that lists the stored user emails
     * if the email box is invalid, show a dialog that informs the user to
     * enter the email properly
     * if the text input is valid, add to the recycler view!
     *
     * @param state Enum value used by a switch statement to choose the
     *              custom action.
     * @param enteredText The text entered in the email address box.
     */
    private void setCirclePlusInitListener(CirclePlusButtonState state, String enteredText) {
        switch (state) {
            case START_EMAIL_LIST_DIALOG:
                mAddEmailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Uses the child manager so the list dialog's getParentFragment() is this
                        // fragment. That dialog casts it to OnDialogSelectionMade.
                        FragmentManager manager = getChildFragmentManager();
                        Fragment frag = manager.findFragmentByTag(
                            EmailListDialogFragment.DIALOG_EMAIL_LIST
                        );
                        // The tag lookup stops a second list dialog from stacking on top when the
                        // button is tapped twice.
                        if (frag == null ) {
                            EmailListDialogFragment.newInstance(
                                mEmailActionRawId, selectedIds
                            ).show(manager, EmailListDialogFragment.DIALOG_EMAIL_LIST);
                        }
                    }
                });
                break;
            case DISABLED:
                mAddEmailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String title = getResources().getText(R.string.error_label).toString();
                        String message = getResources().getText(
                            R.string.invalid_email_message
                        ).toString();

                        NotificationDialogFragment.newInstance(
                            0, title, message, NotificationDialogFragment.DialogType.ONLY_POSITIVE
                        ).show(getFragmentManager(), DIALOG_TAG);
                    }
                });
                break;
            case ADD_NEW_EMAIL:
                mAddEmailButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // enteredText is the text captured when the listener was set. This state
                        // is only reached after the pattern matched, so an '@' is present and
                        // indexOf never returns -1. The name is the part before the first '@'.
                        String name = enteredText.substring(0, enteredText.indexOf("@"));
                        String email = enteredText;
                        EmailListAdapter.UserEmailWrapper userEmailTable =
                            new EmailListAdapter.UserEmailWrapper(-1, name, email);

                        // There is no duplicate check, so the same address can be added more than
                        // once.
                        mAddedEmailAddresses.add(userEmailTable);
                        mAdapter.updateData(mAddedEmailAddresses);

                        // Clearing the box fires onTextChanged. That switches the button back to
                        // the START_EMAIL_LIST_DIALOG state.
                        mEmailAddressBox.setText("");
                    }
                });

                break;
            default:
                throw new RuntimeException("Unknown state for Circle Plus Button");
        }
    }
    //endregion[ INIT FUNCTIONS ]

    //region [ WRITE A NEW DETAIL ]
    /**
     * Checks an email addresses to verify that its is in a valid
     * regex format (does not actually check the server)
     *
     * @param emailAddress The email address entered into the email address box.
     * @return True if matches, false if not.
     */
    private boolean validateEmailAddress(String emailAddress) {

        // Compile and use regular expression
        Pattern pattern = Pattern.compile(
                "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,}$",
                Pattern.CASE_INSENSITIVE
        );

        // Both ends are anchored, so find() must cover the whole text. The pattern requires a
        // top-level part of at least two letters and ignores case.
        Matcher matcher = pattern.matcher(emailAddress);
        return matcher.find();
    }

    //endregion[ WRITE A NEW DETAIL ]

    // Loader callback methods and Cursor/Emails table initializers
    //region [ LOADER CALLBACK METHODS ]
    /**
     * Initializes the email action or email list loader from the loader constant
     *
     * @param id LOADER_EMAIL_ACTIONS or LOADER_EMAILS_LIST.
     * @param args Not used.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_EMAIL_ACTIONS:
                // Load the email action of this Action
                return new CursorLoader(
                    getActivity(),
                    EmailActionsTable.CONTENT_URI,
                    null,
                    "actionId=?",
                    new String[] { String.valueOf(mActionId) },
                    null
                );
            case LOADER_EMAILS_LIST:
                return new CursorLoader (
                    getActivity(),
                    EmailsListTable.CONTENT_URI,
                    null,
                    "rawEmailActionId=?",
                    new String[] { String.valueOf(mEmailActionRawId) },
                    null
                );
            default:
                throw new RuntimeException(
                        "Invalid ID in Cursor Loader init for EmailActionDetailsDialogFragment");
        }
    }

    /**
     * Cursor loader must extend the LoaderCallbacks methods, this method is used
     * to set the controls in the layout to initially display the data from the table.
     *
     * @param loader The finished loader.
     * @param cursor The queried cursor from the table.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // Both handlers below move to the first row again themselves.
        if (cursor != null && cursor.isBeforeFirst()) {
            cursor.moveToFirst();
        }

        switch (loader.getId()) {
            case LOADER_EMAIL_ACTIONS:
                // Retrieve the email record
                initEmailActionRecord(cursor);
                break;
            case LOADER_EMAILS_LIST:
                // Retrieve updated email list
                initAddedEmails(cursor);
                break;
            default:
                throw new RuntimeException(
                        "Invalid ID in Cursor Loader finished for EmailActionDetailsDialogFragment");
        }
    }

    /**
     * Merges the list dialog's choice with addresses typed by hand. Persisted entries not chosen
     * are dropped. Unsaved (-1) entries go back at their old index while the new list is long
     * enough, otherwise at the end. Example: old [A(5), X(-1), B(7), Y(-1)] with choice [A, C]
     * gives [A, X, C, Y]. X is inserted at 1 because 1 < 2; Y is appended because 3 is not < 3.
     */
    public void onSelectionMade(List<EmailListAdapter.UserEmailWrapper> userEmails) {
        List<EmailListAdapter.UserEmailWrapper> userEmailTables = new ArrayList<>();

        // selectedIds becomes exactly the dialog's choice. Unsaved entries never have an id in the
        // set.
        selectedIds.clear();

        for (EmailListAdapter.UserEmailWrapper userEmail : userEmails) {
            userEmailTables.add(userEmail);

            selectedIds.add(String.valueOf(userEmail.getId()));
        }

        int counter = 0;
        // Add new emails that haven't been persisted to the list and increment counter
        for (EmailListAdapter.UserEmailWrapper userEmail : mAddedEmailAddresses) {
            if (userEmail.getId() == -1) {
                // this record hasn't been persisted yet and needs to be added to
                // the list

                if (counter < userEmailTables.size()) {
                    userEmailTables.add(counter, userEmail);
                } else {
                    userEmailTables.add(userEmail);
                }
            }
            // The counter advances for every old entry, persisted or not, so it tracks the old
            // index.
            counter++;
        }

        // The reference is replaced rather than mutated. The adapter is handed the new list.
        mAddedEmailAddresses = userEmailTables;

        mAdapter.updateData(mAddedEmailAddresses);
    }

    @Override
    public void onRowDeleted(EmailListAdapter.UserEmailWrapper row) {
        // Every entry equal to row, as judged by its equals, is removed, not only the first.
        Iterator iter = mAddedEmailAddresses.listIterator();

        while(iter.hasNext()) {
            if (((EmailListAdapter.UserEmailWrapper)iter.next()).equals(row)) {
                iter.remove();
            }
        }

        // The id is dropped so the list dialog no longer pre-checks it. For a hand-typed row, "-1"
        // is not in the set and nothing changes.
        if (selectedIds.contains(String.valueOf(row.getId()))) {
            selectedIds.remove(String.valueOf(row.getId()));
        }

        mAdapter.updateData(mAddedEmailAddresses);
        Log.i(TAG, "row deleted callback fired");
    }


    /**
     * Cursor loader must extend the LoaderCallbacks methods, this method is used
     * to reset the loader.
     *
     * @param loader Reset of Custom Loader whose cursor should be destroyed.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {}

    //endregion[ LOADER CALLBACK METHODS ]

    // Destroyable and Activity/Dialog Life Cycles
    //region [ DESTROYABLE AND ACTIVITY LIFECYCLES ]
    /**
     * Removes the record with the rawId passed to the fragment
     * when the following conditions are met:
     * 1. It is a new record
     * 2. The user hasn't pressed the done button
     */
    public void deleteNewEmailAction() {
        // If this record was never saved, delete the created email action record from the DB.
        if (mIsNewEmailAction && !mIsDonePressed) {
            // Deletes the email action row created for this dialog, keyed by the raw id and not by
            // the action id.
            int rowsDeleted =  getActivity().getContentResolver().delete(
                EmailActionsTable.CONTENT_URI,
                "_id=?",
                new String[] { String.valueOf(mEmailActionRawId) }
            );

            if (rowsDeleted < 1) {
                Log.i(TAG, "New Progress Update could not be deleted!");
            }
        }
    }

    /**
     * When the fragment pauses, an unsaved new record is deleted and the dialog is dismissed.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Runs on every pause, so leaving the screen discards both the dialog and a new unsaved
        // record. It is skipped once Done has been pressed.
        deleteNewEmailAction();

        dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {}

    /**
     * Sizes the dialog window for the device type.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Standard dimensions for dialogs.
        int dialogWidth;
        int dialogHeight;

        // Select appropriate size for Phone devices.
        if (Utils.isDevicePhone()) {
            dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_width_phone);
            dialogHeight = getResources().getDimensionPixelSize(R.dimen.dialog_height_phone);
        } else {
            dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_width);
            dialogHeight = getResources().getDimensionPixelSize(R.dimen.progress_dialog_height);
        }

        // Set the special height for small screens
        if (Utils.isSmallScreenSize()) {
            // The same 175 pixels are subtracted from the contents box in onViewCreated.
            dialogHeight = dialogHeight - 175;
        }

        Window window = getDialog().getWindow();

        if (window != null) {
            window.setLayout(dialogWidth, dialogHeight);
        }
    }
    //endregion[ DESTROYABLE AND ACTIVITY LIFECYCLES ]

    private void initEmailActionRecord(Cursor cursor) {
        // The email action row for mActionId must already exist, even for a new record. A missing
        // row ends the dialog with an exception.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();

            // When several rows match the action id, only the first is used.
            mEmailActionsTable = new EmailActionsTable(cursor);

            // Set the EmailActionsTable's actionId to the fragment's mActionId
            mEmailActionsTable.setActionId(mActionId);

            // Set up controls to match found database field values.
            mEmailContents.setText(mEmailActionsTable.getDetails());

            // Restart the Loader using the persisted value of mEmailActionRawId to fetch the saved
            // list of emails.
            getLoaderManager().restartLoader(LOADER_EMAILS_LIST, null, this);
        } else {
            // The email action record could not be found. This is fatal to this dialog's purpose!
            throw new RuntimeException("Couldn't find the EmailAction for this Action in the DB Table");
        }
    }

    private void initAddedEmails(Cursor cursor) {
        // An empty result leaves the current list and selectedIds untouched. A non-empty delivery
        // replaces both outright, including any addresses typed by hand since.
        if (cursor != null && cursor.getCount() > 0){
            cursor.moveToFirst();

            // The ids are rebuilt from the stored rows so the list dialog pre-checks them.
            selectedIds.clear();

            List<EmailListAdapter.UserEmailWrapper> userEmailTables = new ArrayList<EmailListAdapter.UserEmailWrapper>();
            // The do-while is only reached with at least one row, because the count was checked
            // above.
            do {
                EmailsListTable emailTable = new EmailsListTable(cursor);

                EmailListAdapter.UserEmailWrapper userEmailTable =
                        new EmailListAdapter.UserEmailWrapper(
                                emailTable.getId(),
                                emailTable.getName(),
                                emailTable.getEmail()
                        );
                userEmailTables.add(userEmailTable);
                selectedIds.add(String.valueOf(emailTable.getId()));
                cursor.moveToNext();

            } while(!cursor.isAfterLast());

            mAddedEmailAddresses = userEmailTables;
            mAdapter.updateData(mAddedEmailAddresses);
        }
    }

    public interface OnEmailActionComplete {
        void onEmailDonePressed(
            EmailActionsTable emailActionsTable,
            List<EmailListAdapter.UserEmailWrapper> listEmails
        );
    }

}
