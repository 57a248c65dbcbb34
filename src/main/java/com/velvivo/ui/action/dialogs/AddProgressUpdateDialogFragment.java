/*
 * A dialog that creates, edits or shows one progress update record of an outstanding action,
 * reading and writing it through the content resolver. onCreate reads the arguments and starts the
 * record loader. Once the record arrives, it fills the note and starts the category and upload
 * loaders: categories fill the picker and the button label, and uploads lead to a child
 * UploadFragment that is added through a posted transaction. The Done button checks the category
 * and note, then compares them with the loaded values to decide whether to stamp a new log date.
 * It then rewrites the attachment rows and hands the record to the host activity. Cancelling a new
 * update deletes its record row.
 */
package com.velvivo.ui.action.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.velvivo.R;
import com.velvivo.db.model.dictionaries.ActionUpdateCategoriesTable;
import com.velvivo.db.model.properties.properties.actions.ProgressUpdatesTable;
import com.velvivo.db.model.user.uploads.UserProgressUpdateUploadsTable;
import com.velvivo.ui.dialogs.NotificationDialogFragment;
import com.velvivo.ui.fragments.UploadFragment;
import com.velvivo.util.FilePath;
import com.velvivo.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

/**
 * Acts as its own loader callback, so the three loader ids below are handled in one switch in each
 * callback.
 */
public class AddProgressUpdateDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = "AddProgressUpdateDialogFragment";

    /**
     * Keys of the argument bundle built by newInstance.
     */
    private static final String ARG_OUTSTANDING_ACTION_ID = "ARG_OUTSTANDING_ACTION_ID";
    private static final String ARG_PROGRESS_RAW_ID = "ARG_PROGRESS_RAW_ID";
    private static final String ARG_IS_READ_ONLY = "ARG_IS_READ_ONLY";
    private static final String ARG_IS_NEW_UPDATE = "ARG_IS_NEW_UPDATE";
    /**
     * Tag under which the validation error dialogs are shown.
     */
    public static final String DIALOG_TAG = "dialog_tag";

    /**
     * Tag given to the child upload fragment; lookups find it by its container id instead.
     */
    private static final String UPLOAD_DIALOG_FRAGMENT = "UPLOAD_DIALOG_FRAGMENT";

    /**
     * Loader ids within this fragment's LoaderManager; onCreateLoader and onLoadFinished throw for
     * any id other than these three.
     */
    private static final int LOADER_UPDATE_PROGRESS = 6;
    private static final int LOADER_PROGRESS_CATEGORIES = 7;
    private static final int LOADER_USER_PROGRESS_UPLOADS = 8;

    /**
     * Stays -1 until onCreate reads the arguments; used as the record's _id and as progress_id of
     * its upload rows.
     */
    private long mProgressRawId = -1;
    private boolean mIsReadOnly;
    /**
     * Hides the last-update label, and makes a cancel delete the record.
     */
    private boolean mIsNewUpdate = true;

    /**
     * Runs the child fragment transaction after the loader callback has returned.
     */
    private final Handler mHandler = new Handler();

    /**
     * Set when the posted runnable runs; from then on onLoadFinished ignores every loader except
     * the categories loader.
     */
    private UploadFragment mUploadFragment;
    private Button mProgressCategoryButton;
    private Button mProgressDoneButton;
    private EditText mProgressNote;
    /**
     * Category name to id; the picker lists the keys in HashMap order, not cursor order, and a
     * repeated name keeps the id of its last row.
     */
    private final Map<String, Long> mCategoryOptionsMap = new HashMap<>();
    /**
     * Built from the loaded cursor, edited in place and passed to the host; null until the record
     * loads.
     */
    private ProgressUpdatesTable mProgressUpdateTable;
    private OnUpdateComplete mOnUpdateComplete;
    /**
     * Values as loaded, compared on Done to detect edits; the category is set only when a loaded
     * category matches the record.
     */
    private String mPreviousCategory;
    private String mPreviousDetails;
    /**
     * Set on Done when attachment presence, note or category differs from what was loaded; this
     * causes a new log date.
     */
    private boolean mProgressHasChanged = false;
    private TextView mProgressLastUpdateLabel;
    private boolean mRemoveAttachments = false;


    /**
     * static constructor
     *
     * @param actionId    - long outstanding action id
     * @param rawId       - long progress update id
     * @param isReadOnly  - boolean isReadOnly
     * @param isNewUpdate - boolean isNewUpdate
     * @return new AddProgressUpdateDialogFragment
     */
    public static AddProgressUpdateDialogFragment newInstance(long actionId, long rawId, boolean isReadOnly, boolean isNewUpdate) {
        // The arguments survive fragment recreation, so onCreate restores the fields from them and
        // not from constructor state.
        Bundle args = new Bundle();
        AddProgressUpdateDialogFragment fragment = new AddProgressUpdateDialogFragment();
        args.putLong(ARG_OUTSTANDING_ACTION_ID, actionId);
        args.putLong(ARG_PROGRESS_RAW_ID, rawId);
        args.putBoolean(ARG_IS_READ_ONLY, isReadOnly);
        args.putBoolean(ARG_IS_NEW_UPDATE, isNewUpdate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity host is rejected outright.
        if (!(context instanceof Activity)) {
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }
        // A host that does not implement OnUpdateComplete only gets a printed stack trace, and
        // mOnUpdateComplete stays null.
        try {
            mOnUpdateComplete = (OnUpdateComplete) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle args = getArguments();
        if (args != null) {
            // Missing keys fall back to the same defaults as the fields: -1, not read-only, new
            // update.
            mProgressRawId = args.getLong(ARG_PROGRESS_RAW_ID, -1);
            mIsReadOnly = args.getBoolean(ARG_IS_READ_ONLY, false);
            mIsNewUpdate = args.getBoolean(ARG_IS_NEW_UPDATE, true);
        }
        // Only the record loader starts here; the other two are started from
        // initUpdateProgressRecord, so mProgressUpdateTable is built before categories are matched
        // against it.
        getLoaderManager().initLoader(LOADER_UPDATE_PROGRESS, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View updateProgressView = inflater.inflate(R.layout.fragment_add_action_update_dialog, container, false);

        getDialog().setTitle(R.string.update_progress_title);
        // Taps outside the dialog do not close it, so edits are not thrown away by accident.
        getDialog().setCanceledOnTouchOutside(false);

        // The platform title view may be absent, hence the null check.
        TextView titleView = (TextView) getDialog().findViewById(android.R.id.title);
        if (titleView != null) {
            titleView.setGravity(Gravity.CENTER);
        }

        return updateProgressView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mProgressCategoryButton = (Button) view.findViewById(R.id.btn_progress_category);
        mProgressNote = (EditText) view.findViewById(R.id.progress_note_details);
        mProgressNote.setFocusableInTouchMode(true);
        mProgressDoneButton = (Button) view.findViewById(R.id.btn_progress_update_done);
        mProgressLastUpdateLabel = (TextView) view.findViewById(R.id.last_update_label);

        if (mIsNewUpdate) mProgressLastUpdateLabel.setVisibility(View.GONE);

        // On small screens the note loses 200 px of height, and onResume takes the same 200 px off
        // the dialog. For example, a 600 px dialog becomes 400 px.
        if (Utils.isSmallScreenSize()) {
            ViewGroup.LayoutParams params = mProgressNote.getLayoutParams();
            params.height -= 200;
            mProgressNote.setLayoutParams(params);
        }
        initListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // In landscape, whatever the child upload fragment holds is written to the provider on
        // every resume.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i(TAG, "orientation = landscape");
            saveUpdateProgressFiles();
            mRemoveAttachments = true;
        }

        int dialogWidth;
        int dialogHeight;

        // Size is chosen by device type, then replaced by the shorter read-only height when
        // editing is off.
        if (Utils.isDevicePhone()) {
            dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_width_phone);
            dialogHeight = getResources().getDimensionPixelSize(R.dimen.progress_dialog_height_phone);
            if (mIsReadOnly) {
                dialogHeight = getResources().getDimensionPixelSize(R.dimen.progress_dialog_height_read_only_phone);
            }
        } else {
            dialogWidth = getResources().getDimensionPixelSize(R.dimen.dialog_width);
            dialogHeight = getResources().getDimensionPixelSize(R.dimen.progress_dialog_height);
            if (mIsReadOnly) {
                dialogHeight = getResources().getDimensionPixelSize(R.dimen.progress_dialog_height_read_only);
            }
        }

        if (Utils.isSmallScreenSize()) dialogHeight -= 200;

        Window window = getDialog().getWindow();

        if (window != null) {
            // The window exists by onResume, so the layout size can be applied here.
            window.setLayout(dialogWidth, dialogHeight);
        }
    }

    private void initListeners() {
        mProgressDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // If validation fails, an error dialog is shown and nothing is saved or reported.
                if (checkForCompletion()) {

                    // Dismissing first does not stop the rest of this handler, which still uses
                    // the fragment's fields.
                    dismiss();

                    if (!mIsReadOnly) {

                        mProgressUpdateTable.setNote(mProgressNote.getText().toString());


                        // Attachment presence comes from the child fragment's file count. For
                        // example, a record flagged as attached whose fragment now holds 0 files
                        // counts as changed.
                        boolean areFragmentFiles = ((UploadFragment) getChildFragmentManager().findFragmentById(R.id.uploads_dialog)).getNumberOfFiles() > 0;

                        if (areFragmentFiles && !mProgressUpdateTable.isFileAttached()) {
                            mProgressHasChanged = true;
                        } else if (!areFragmentFiles && mProgressUpdateTable.isFileAttached()) {
                            mProgressHasChanged = true;
                        }
                        mProgressUpdateTable.setIsFileAttached(areFragmentFiles);

                        // Only an edited note or category, or a change in attachment presence,
                        // stamps a new log date; pressing Done with no edits keeps the old date.
                        if (!mPreviousDetails.equals(mProgressNote.getText().toString()) || !mPreviousCategory.equals(mProgressCategoryButton.getText().toString())) {
                            mProgressHasChanged = true;
                        }
                        if (mProgressHasChanged) {
                            final Calendar calendar = Calendar.getInstance();
                            final Date date = calendar.getTime();
                            mProgressUpdateTable.setLogDate(date);
                        }
                        // Attachment rows are rewritten on every editable Done, even when
                        // unchanged.
                        saveUpdateProgressFiles();
                    }

                    // Called for every valid Done, with or without edits.
                    mOnUpdateComplete.onUpdateDonePressed(mProgressUpdateTable);
                }
            }
        });

        mProgressCategoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A snapshot of the map keys taken at click time; the index passed to the item
                // callback refers to this array.
                final CharSequence[] options = mCategoryOptionsMap.keySet().toArray(new CharSequence[mCategoryOptionsMap.size()]);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle("Select the type of update");
                builder.setItems(options, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressCategoryButton.setText(options[which]);
                        // The chosen label is looked up in the map to get the category id stored
                        // on the record.
                        mProgressUpdateTable.setCategoryId(mCategoryOptionsMap.get(options[which]));

                        Log.i(TAG, "test");
                        dialog.dismiss();
                    }
                }).show();
            }
        });
    }

    /**
     * Returns false and shows one error dialog for the first failed check, the category before the
     * note.
     */
    private boolean checkForCompletion() {
        final String updateProgressDetails = mProgressNote.getText().toString();

        // A category counts as unselected while the button still shows the placeholder string.
        if (mProgressCategoryButton.getText().equals(getResources().getString(R.string.category_button_label))) {
            NotificationDialogFragment.newInstance(0, "Error", "Please select a progress category in order to complete the update.",
                    NotificationDialogFragment.DialogType.ONLY_POSITIVE).show(getFragmentManager(), DIALOG_TAG);
            return false;
        } else if (updateProgressDetails == null || updateProgressDetails.equals("")) {
            NotificationDialogFragment.newInstance(0, "Error", "Please enter details in order to complete the update.",
                    NotificationDialogFragment.DialogType.ONLY_POSITIVE).show(getFragmentManager(), DIALOG_TAG);
            return false;
        }

        return true;
    }

    /**
     * Replaces the record's upload rows with the child fragment's current file set: delete all,
     * then bulk insert. An empty set leaves no rows.
     */
    private void saveUpdateProgressFiles() {
        final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.uploads_dialog);

        // Before the posted transaction has added the child fragment there is nothing to save.
        if (fragment == null) return;

        UploadFragment uploadFragment = (UploadFragment) fragment;
        Set<FilePath> filePaths = uploadFragment.getFilePaths();

        final String[] selectionArgs = {String.valueOf(mProgressRawId)};
        getActivity().getContentResolver().delete(UserProgressUpdateUploadsTable.CONTENT_URI, "progress_id=?", selectionArgs);

        List<ContentValues> list = new ArrayList<>();
        for (FilePath filePath : filePaths) {
            UserProgressUpdateUploadsTable update = new UserProgressUpdateUploadsTable(mProgressRawId, filePath, filePath.isWithExtension());
            list.add(update.toContentValues());
        }

        getActivity().getContentResolver().bulkInsert(UserProgressUpdateUploadsTable.CONTENT_URI, list.toArray(new ContentValues[list.size()]));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        final String selection;
        final String[] selectionArgs;

        switch (id) {
            case LOADER_UPDATE_PROGRESS:
                selection = "_id=?";
                selectionArgs = new String[]{String.valueOf(mProgressRawId)};
                return new CursorLoader(getActivity(), ProgressUpdatesTable.CONTENT_URI, null, selection, selectionArgs, null);

            case LOADER_PROGRESS_CATEGORIES:
                return new CursorLoader(getActivity(), ActionUpdateCategoriesTable.CONTENT_URI, null, null, null, null);

            case LOADER_USER_PROGRESS_UPLOADS:
                selection = "progress_id=?";
                selectionArgs = new String[]{String.valueOf(mProgressRawId)};
                return new CursorLoader(getActivity(), UserProgressUpdateUploadsTable.CONTENT_URI, null, selection, selectionArgs, null);

            default:
                throw new RuntimeException("Invalid ID in Cursor Loader init for AddProgressUpdateDialogFragment");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // Once the upload fragment exists, later cursor deliveries are ignored, so a reload caused
        // by saving attachments or by other content changes cannot overwrite what the user is
        // editing. The categories load alongside the uploads and may arrive after them.
        if (mUploadFragment != null && loader.getId() != LOADER_PROGRESS_CATEGORIES) return;

        // A fresh cursor sits before its first row; moving it there lets the record reader use it
        // directly.
        if (data != null && data.isBeforeFirst()) {
            data.moveToFirst();
        }

        switch (loader.getId()) {
            case LOADER_UPDATE_PROGRESS:
                initUpdateProgressRecord(data);
                break;

            case LOADER_PROGRESS_CATEGORIES:
                // The do-while is entered only when the cursor has rows, so the first read always
                // has a row.
                if (data != null && data.getCount() > 0) {
                    data.moveToFirst();
                    do {
                        ActionUpdateCategoriesTable progressCategories = new ActionUpdateCategoriesTable(data);
                        // Objects.equals compares the boxed ids by value and handles a null
                        // category id. For example, rows (1, A) and (2, B) with record category 2
                        // leave the button showing B and the map as {A=1, B=2}.
                        if (Objects.equals(mProgressUpdateTable.getProgressCategoryId(), progressCategories.getId())) {
                            mProgressCategoryButton.setText(progressCategories.getName());
                            mPreviousCategory = mProgressCategoryButton.getText().toString();
                        }
                        mCategoryOptionsMap.put(progressCategories.getName(), progressCategories.getId());
                        data.moveToNext();
                    }
                    while (!data.isAfterLast());
                }
                break;

            case LOADER_USER_PROGRESS_UPLOADS:
                initUserProgressUploads(data);
                break;

            default:
                throw new RuntimeException("Invalid ID in Cursor Loader Finished for AddProgressUpdateDialogFragment");
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    /**
     * Cancel removes a new update's record row; existing updates are left as stored. Done uses
     * dismiss(), which does not call onCancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        if (mIsNewUpdate) {
            String[] actionId = {String.valueOf(mProgressRawId)};
            int rowsAffected = getActivity().getContentResolver().delete(ProgressUpdatesTable.CONTENT_URI, "_id=?", actionId);
            if (rowsAffected < 1) {
                Log.i(TAG, "New Progress Update could not be deleted!");
            }
        }
    }

    /**
     * An empty cursor leaves mProgressUpdateTable null, but the other two loaders are still
     * started.
     */
    private void initUpdateProgressRecord(Cursor updateProgressData) {
        if (updateProgressData != null && updateProgressData.getCount() > 0) {
            updateProgressData.moveToFirst();

            mProgressUpdateTable = new ProgressUpdatesTable(updateProgressData);
            mProgressNote.setText(mProgressUpdateTable.getNote());
            mPreviousDetails = mProgressNote.getText().toString();

            if (mIsReadOnly) {
                mProgressNote.setEnabled(false);
                mProgressCategoryButton.setEnabled(false);
                mProgressCategoryButton.setTextColor(getResources().getColor(R.color.dark_grey));
                mProgressDoneButton.setEnabled(false);
            } else {
                // Only editable records get the raw id set, so the record handed back on Done
                // carries it.
                mProgressUpdateTable.setId(mProgressRawId);
            }

            if (!mIsNewUpdate) {
                // Shows day/month/year, two spaces, then 24-hour time.
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy  HH:mm:ss", Locale.UK);
                TimeZone tz = TimeZone.getDefault();

                // The formatter applies the default zone, including any daylight saving in
                // effect on the logged date.
                final Date updatedDate = mProgressUpdateTable.getLogDate();

                df.setTimeZone(tz);
                final String formattedDate = df.format(updatedDate);
                mProgressLastUpdateLabel.setText("Last update: " + formattedDate);

            }
        }

        // initLoader reuses an existing loader of the same id, so calling this again does not
        // start duplicate queries.
        getLoaderManager().initLoader(LOADER_PROGRESS_CATEGORIES, null, this);
        getLoaderManager().initLoader(LOADER_USER_PROGRESS_UPLOADS, null, this);
    }

    private void initUserProgressUploads(Cursor data) {
        ArrayList<FilePath> filePaths = new ArrayList<>();
        final int count = data.getCount();

        if (count > 0) {
            for (int i = 0; i < count; i++) {
                data.moveToPosition(i);
                UserProgressUpdateUploadsTable uploadsTable = new UserProgressUpdateUploadsTable(data);
                filePaths.add(new FilePath(uploadsTable));
            }
        }

        // Posting runs the child fragment transaction after onLoadFinished has returned, not
        // inside the loader callback.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A dialog detached since the post has no child fragments to change.
                if (!isAdded()) {
                    return;
                }
                FragmentTransaction uploadsTransaction = getChildFragmentManager().beginTransaction();

                final Fragment fragment = getChildFragmentManager().findFragmentById(R.id.uploads_dialog);

                // Any earlier upload fragment is removed in the same transaction, so the container
                // holds one at a time.
                if (fragment != null) {
                    uploadsTransaction.remove(fragment);
                }

                // Records from the web use the record's own id and a fixed true, where local
                // records use the raw id and mIsReadOnly.
                if (mProgressUpdateTable.isFromWeb()) {
                    mUploadFragment = UploadFragment.newInstance(1, true, UploadFragment.UploadsType.ACTION_PROGRESS, mProgressUpdateTable.getId(), true, false);
                } else {
                    mUploadFragment = UploadFragment.newInstance(1, true, UploadFragment.UploadsType.ACTION_PROGRESS, mProgressRawId, mIsReadOnly, false);
                }
                uploadsTransaction.add(R.id.uploads_dialog, mUploadFragment, UPLOAD_DIALOG_FRAGMENT);
                uploadsTransaction.commit();
            }
        });
    }

    /**
     * Implemented by the host Activity; called on each valid Done press with the record as edited.
     */
    public interface OnUpdateComplete {
        void onUpdateDonePressed(ProgressUpdatesTable progressUpdateTable);
    }
}
