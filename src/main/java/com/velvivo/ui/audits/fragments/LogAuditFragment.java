/*
 * Shows the list of audit topics and questions for one inspection and audit, and records the
 * user's answers and attached files. A loader reads the topics view, turns the cursor into audit
 * items and hands them to the adapter, which calls back into this fragment for answer choices,
 * uploads and deletions. The answer dialog and the host activity report back here, and each change
 * is applied to the adapter item at its current position. On completion the answers are validated,
 * written to the user answer and upload tables, and the activity is finished.
 */
package com.velvivo.ui.audits.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getbase.android.db.loaders.CursorLoaderBuilder;
import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.adapters.AuditsAdapter;
import com.velvivo.db.model.audits.AuditListFunction;
import com.velvivo.db.model.audits.AuditTopicsView;
import com.velvivo.db.model.audits.BaseAuditItem;
import com.velvivo.db.model.audits.Question;
import com.velvivo.db.model.audits.audit_topics.topic_questions.answers.AnswersTable;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.user.audit.answer.UserAnswerTable;
import com.velvivo.db.model.user.uploads.UserAuditAnswerUploadsTable;
import com.velvivo.ui.audits.LogAuditActivity;
import com.velvivo.ui.audits.dialogs.AnswersDialogFragment;
import com.velvivo.ui.audits.interfaces.LogAuditInterface;
import com.velvivo.ui.audits.interfaces.OnAuditIteraction;
import com.velvivo.ui.dialogs.ErrorDialogFragment;
import com.velvivo.ui.interfaces.ExternalIntent;
import com.velvivo.util.DateUtils;
import com.velvivo.util.FilePath;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Acts as the answer dialog's result listener, as the adapter's interaction callback and as the
 * save interface used from outside.
 */
public class LogAuditFragment extends Fragment implements
        AnswersDialogFragment.OnAnswerSelected, LogAuditInterface, OnAuditIteraction {

    private static final String TAG = "LogAuditFragment";
    private static final String DIALOG_TAG = "DIALOG_TAG";
    private static final String DIALOG_ERROR_TAG = "error_dialog";

    /**
     * Loader id for the audit item list, passed to initLoader.
     */
    private static final int ARG_AUDITS = 101;

    static final String ARG_INSPECTION_RAW_ID = "ARG_INSPECTION_RAW_ID";

    static final String ARG_AUDIT_ID = "ARG_AUDIT_ID";

    /**
     * The inspection type is stored in the arguments as the long from getType and mapped back with
     * convert in onCreateView.
     */
    private static final String ARG_INSPECTION_TYPE = "ARG_INSPECTION_TYPE";

    static final String ARG_PROPERTY_ID = "ARG_PROPERTY_ID";

    /**
     * Without arguments these ids stay at -1, while auditId stays at 0.
     */
    private long inspectionRawId = -1;
    private long auditId;
    private long propertyId = -1;

    private InspectionsTable.InspectionType inspectionType;

    private RecyclerView auditsList;

    private OnAuditInteraction onAuditInteraction;
    private ExternalIntent externalIntent;

    AuditsAdapter adapter;

    /**
     * Set after a highlighted save; saveToDatabaseWithoutHighlighting then does nothing. It is
     * never cleared.
     */
    private boolean alreadySaved;

    public LogAuditFragment() {
    }

    /**
     * inspectionType must not be null, because getType is called on it to store it as a long.
     */
    public static LogAuditFragment newInstance(long inspectionRawId, long auditId, InspectionsTable.InspectionType inspectionType,
                                               long propertyId) {
        LogAuditFragment fragment = new LogAuditFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_INSPECTION_RAW_ID, inspectionRawId);
        args.putLong(ARG_AUDIT_ID, auditId);
        args.putLong(ARG_INSPECTION_TYPE, inspectionType.getType());
        args.putLong(ARG_PROPERTY_ID, propertyId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof Activity))
            throw new ClassCastException(context.toString()
                    + " context is not an Activity");

        try {
            onAuditInteraction = (OnAuditInteraction) context;
        } catch (ClassCastException ex) {
            ClassCastException e = new ClassCastException(context.toString()
                    + " must implement OnAuditIteraction");
            e.initCause(ex);
            throw e;
        }

        try {
            externalIntent = (ExternalIntent) context;
        } catch (ClassCastException ex) {
            ClassCastException e = new ClassCastException(context.toString()
                    + " must implement ExternalIntent");
            e.initCause(ex);
            throw e;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu would not run for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_log_audit_list, container, false);
        auditsList = (RecyclerView) view.findViewById(R.id.audits_list);
        auditsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));

        // The arguments are read here so the fields are set before the adapter and loader are
        // built; with no arguments the ids keep their defaults and the type becomes NONE.
        if (getArguments() != null) {
            inspectionRawId = getArguments().getLong(ARG_INSPECTION_RAW_ID);
            auditId = getArguments().getLong(ARG_AUDIT_ID);
            inspectionType = InspectionsTable.InspectionType.convert(getArguments().getLong(ARG_INSPECTION_TYPE));
            propertyId = getArguments().getLong(ARG_PROPERTY_ID);
        } else {
            inspectionType = InspectionsTable.InspectionType.NONE;
        }

        // isCompleted is true only when the type is exactly COMPLETED, and it is passed to the
        // adapter.
        boolean isCompleted = inspectionType != null && inspectionType.equals(InspectionsTable.InspectionType.COMPLETED);
        adapter = new AuditsAdapter(getActivity(), externalIntent, this, isCompleted);

        auditsList.setAdapter(adapter);


        // A separate bundle carries only the two ids to the loader; the property id is read from
        // the fragment arguments inside onCreateLoader.
        Bundle args = new Bundle();
        args.putLong(ARG_INSPECTION_RAW_ID, inspectionRawId);
        args.putLong(ARG_AUDIT_ID, auditId);
        // If a loader with this id already exists, initLoader reuses it and ignores these args, so
        // the data survives view recreation.
        getLoaderManager().initLoader(ARG_AUDITS, args, callbacks);

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // A hidden fragment adds no menu items and leaves the action bar title alone.
        if (!isHidden()) {
            inflater.inflate(R.menu.global, menu);
            // COMPLETED gets the historical audit title; NONE and every other type get the log
            // audit title.
            switch (inspectionType) {
                case COMPLETED:
                    VelviVoApp.setupActionBar(getActivity(), getString(R.string.back), getString(R.string.title_historical_audit));
                    break;
                case NONE:
                default:
                    VelviVoApp.setupActionBar(getActivity(), getString(R.string.back), getString(R.string.title_activity_log_audit));
                    break;
            }
        }
    }

    /**
     * These fields shadow the fragment's fields of the same names and are filled in
     * onCreateLoader.
     */
    private final LoaderManager.LoaderCallbacks<List<BaseAuditItem>> callbacks = new LoaderManager
            .LoaderCallbacks<List<BaseAuditItem>>() {

        long propertyId;
        long inspectionRawId;
        long auditId;

        @Override
        public Loader<List<BaseAuditItem>> onCreateLoader(int id, Bundle args) {

            // Both ids default to -1 when the bundle lacks the key.
            auditId = args.getLong(ARG_AUDIT_ID, -1);
            inspectionRawId = args.getLong(ARG_INSPECTION_RAW_ID, -1);
            propertyId = getArguments().getLong(ARG_PROPERTY_ID);

            String select = "";
            // The cursor from the topics view is mapped to a list of audit items by
            // AuditListFunction, which is given the inspection id.
            return CursorLoaderBuilder.forUri(AuditTopicsView.CONTENT_URI)
                    .where(select, new String[]{String.valueOf(propertyId), String.valueOf(propertyId),
                            String.valueOf(inspectionRawId), String.valueOf(inspectionRawId), String.valueOf(auditId)})
                    .transform(new AuditListFunction(inspectionRawId))
                    .build(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<List<BaseAuditItem>> loader, List<BaseAuditItem> items) {
            // Each delivered list replaces the adapter's items.
            adapter.setItems(items);
        }


        @Override
        public void onLoaderReset(Loader<List<BaseAuditItem>> loader) {
            // Clearing the items stops the adapter from holding data from a loader that has been
            // reset.
            adapter.setItems(null);
        }
    };

    private void saveToDatabaseWithHighlight() {
        Log.i(TAG, "mAlreadySaved: " + alreadySaved);
        Log.i(TAG, "saveToDatabaseWithHighlight: ");
        // The true flag and the activity are passed to the adapter, which both validates and
        // saves; the flag is cleared on the non-highlighting path.
        adapter.validateAndSave(true, LogAuditActivity.activity);
        alreadySaved = true;
    }

    @Override
    public void saveToDatabaseWithoutHighlighting() {
        Log.i(TAG, "mAlreadySaved: " + alreadySaved);
        // Skipped after a highlighted save, and also when the view, and so the adapter, has not
        // been created yet.
        if (!alreadySaved) {
            Log.i(TAG, "saveToDatabaseWithoutHighlighting: ");
            if (adapter != null) {
                adapter.validateAndSave(false, LogAuditActivity.activity);
            }
        }
    }

    @Override
    public void onPause() {
        // Hides the keyboard before the fragment leaves the screen.
        hideSoftKeyboard(getActivity());
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host references ensures that the null checks in onUploadFileChoose and
        // onDeleteChoose stop forwarding after detach.
        onAuditInteraction = null;
        externalIntent = null;
    }


    /**
     * Adds the file to the question at the adapter's current position, which is expected to be the
     * question whose upload was started.
     */
    public void uploadedFile(int requestCode, FilePath filePath) {
        int position = adapter.getCurrentPosition();
        BaseAuditItem item = adapter.getItem(position);
        // 105 marks question items
        if (item != null && item.type() == AuditsAdapter.QUESTION_TYPE) {
            Question question = (Question) item;
            if (question != null) {
                question.addFile(filePath);
                // Rebinds every row so the new file shows.
                adapter.notifyDataSetChanged();
            }
        }
    }

    public void deleteFile(int requestCode, FilePath filePath) {
        int position = adapter.getCurrentPosition();
        BaseAuditItem item = adapter.getItem(position);
        if (item != null && item.type() == AuditsAdapter.QUESTION_TYPE) {
            Question question = (Question) item;
            if (question != null) {
                question.deleteFile(filePath);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void saveToDatabase() {
        List<ContentValues> answersContentValues = new ArrayList<>();
        List<ContentValues> filesImages = new ArrayList<>();
        Date date = new Date();
        // One UTC timestamp is shared by every answer saved in this pass.
        String modificationDate = DateUtils.dateFormatInUTC.format(date);
        for (BaseAuditItem item : adapter.getAllAuditItems()) {
            if (item.type() == AuditsAdapter.QUESTION_TYPE) {
                Question question = (Question) item;
                String whereClause = "auditId=? AND inspectionRawId=? AND auditQuestionId=?";
                String[] whereParameters = new String[]{String.valueOf(auditId),
                        String.valueOf(inspectionRawId), String.valueOf(question.getId())};

                // Set before toContentValues so both the update and a possible insert carry the
                // new date.
                question.userAnswer.modificationDate = modificationDate;
                int affected = getActivity().getContentResolver().update(UserAnswerTable.CONTENT_URI,
                        question.userAnswer.toContentValues(), whereClause, whereParameters);
                if (affected < 1) {
                    answersContentValues.add(question.userAnswer.toContentValues());
                }

                List<FilePath> otherFiles = question.getFilePaths();

                for (FilePath filePath : otherFiles) {
                    ContentValues other = question.userAnswer.contentValuesFromFilePath(filePath);
                    filesImages.add(other);
                }
            }
        }

        // bulkInsert is called only when at least one answer had no existing row.
        if (!answersContentValues.isEmpty()) {
            ContentValues[] cv = answersContentValues.toArray(new ContentValues[answersContentValues.size()]);
            getActivity().getContentResolver().bulkInsert(UserAnswerTable.CONTENT_URI, cv);
        }

        String location = "audit_id=? AND inspection_raw_id=?";
        String[] args = {String.valueOf(auditId),
                String.valueOf(inspectionRawId)};
        // The delete runs even when there are no files, so removing a question's last file also
        // clears its stored rows; it must come before the insert below.
        getActivity().getContentResolver().delete(UserAuditAnswerUploadsTable.CONTENT_URI, location, args);

        if (!filesImages.isEmpty()) {
            ContentValues[] other = filesImages.toArray(new ContentValues[filesImages.size()]);
            getActivity().getContentResolver().bulkInsert(UserAuditAnswerUploadsTable.CONTENT_URI, other);
        }
    }

    @Override
    public void resetFocus() {
        // Gives the list the focus, taking it away from any field being edited.
        auditsList.requestFocus();
    }

    @Override
    public void onAnswerSelected(long questionId, AnswersTable answer, int position) {
        // The answer is applied to the item at the adapter's current position, and only when that
        // item is a question.
        int selectedPosition = adapter.getCurrentPosition();
        BaseAuditItem item = adapter.getItem(selectedPosition);
        if (item != null && item.type() == AuditsAdapter.QUESTION_TYPE) {
            Question question = (Question) item;
            if (question != null) {
                question.userAnswer.selectedAnswerId = answer.getId();
                question.userAnswer.selectedAnswer = answer.getAnswer();
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onAnswerChoose(long questionId, long selectedAnswerId) {
        // Opens the answer list with the current choice; the pick comes back through
        // onAnswerSelected.
        AnswersDialogFragment answers = AnswersDialogFragment.newInstance(questionId, selectedAnswerId);
        answers.show(getFragmentManager(), DIALOG_TAG);
    }

    @Override
    public void resetGroup() {
    }

    @Override
    public void onUploadFileChoose(long questionId) {
        // The upload is forwarded to the host only while the fragment is attached; the result
        // returns through uploadedFile.
        if (onAuditInteraction != null) {
            onAuditInteraction.uploadFile(questionId);
        }
    }

    @Override
    public void onDeleteChoose(long questionId, FilePath filePath) {
        // Forwarded to the host, which then calls deleteFile to change the question.
        if (onAuditInteraction != null) {
            onAuditInteraction.onDeleteChoose(questionId, filePath);
        }
    }

    @Override
    public void checkDefaultAnswer(long questionId) {

    }

    @Override
    public long getInspectionRawId() {
        return inspectionRawId;
    }

    @Override
    public long getAuditId() {
        return auditId;
    }

    @Override
    public void hideKeyboard() {
        hideSoftKeyboard(getActivity());
    }

    @Override
    public void onCompleteClick() {
        hideKeyboard();
        resetFocus();
        boolean isValid = adapter.validateAndSave(LogAuditActivity.activity);

        // When valid, the answers are saved with highlighting, which also sets alreadySaved, and
        // the activity is closed. Otherwise an error dialog asks for all required answers and the
        // screen stays open.
        if (isValid) {
            saveToDatabaseWithHighlight();
            getActivity().finish();
        } else {
            ErrorDialogFragment error = ErrorDialogFragment.newInstance(getString(R.string.dialog_error_title),
                    getString(R.string.dialog_enter_all_required));
            error.show(getFragmentManager(), DIALOG_ERROR_TAG);
        }

    }

    @Override
    public void onDismiss(long questionId) {
        //Do nothing
    }

    /**
     * Returns early without an activity or a focused view, because the window token comes from the
     * focused view.
     */
    private static void hideSoftKeyboard(Activity activity) {
        if (activity == null || activity.getCurrentFocus() == null) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Callbacks the host activity must implement, as checked in onAttach.
     */
    public interface OnAuditInteraction {
        void chooseAudit(long inspectionRawId, long auditId);

        void uploadFile(long questionId);

        void onDeleteChoose(long questionId, FilePath filePath);
    }
}
