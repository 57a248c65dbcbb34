/*
 * Shows a single-choice list of the answers to one question and reports the pick to the host.
 * newInstance stores the question id and the previously chosen answer id; onCreate starts a
 * CursorLoader for AnswersTable rows whose topic_question_id matches, and onLoadFinished feeds the
 * cursor into the adapter built in onCreateDialog, then checks the row whose id equals the stored
 * answer id. A click builds an AnswersTable from the clicked row, passes it with the row count to
 * the host and dismisses. Each dismissal also notifies the host with the question id, and onAttach
 * requires the host to be an Activity implementing OnAnswerSelected.
 */
package com.velvivo.ui.audits.dialogs;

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

import com.velvivo.db.model.audits.audit_topics.topic_questions.answers.AnswersTable;

public class AnswersDialogFragment
        extends DialogFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
                   DialogInterface.OnClickListener,
                   AdapterView.OnItemSelectedListener {

    private static final String ARG_QUESTION_ID = "ARG_QUESTION_ID";
    private static final String ARG_ANSWER_ID = "ARG_ANSWER_ID";

    /**
     * Loader id; onCreateLoader returns null for any other id.
     */
    private static final int LOADER_QUESTION = 1;

    /**
     * Read from arguments with -1 as the default; an answer id of -1 means no row is pre-checked.
     */
    private long mQuestionId;
    private long mAnswerId;

    /**
     * Set in onAttach and cleared in onDetach; the click and selection handlers return early while
     * it is null.
     */
    private OnAnswerSelected mOnAnswerSelected = null;
    private SimpleCursorAdapter mSimpleCursorAdapter;

    /**
     * Fragment interaction interface
     * Activity that use this class should implement interface in other case ClassCastException
     * will be thrown during fragment attaching.
     */
    public interface OnAnswerSelected {
        /**
         * totalCount is the row count of the answer cursor, the number of answers for the
         * question, not the clicked position.
         */
        void onAnswerSelected(final long questionId, final AnswersTable answer, final int totalCount);

        void onDismiss(long questionId);
    }

    public static AnswersDialogFragment newInstance(final long questionId, final long answerId) {
        AnswersDialogFragment fragment = new AnswersDialogFragment();

        Bundle args = new Bundle();
        args.putLong(ARG_QUESTION_ID, questionId);
        args.putLong(ARG_ANSWER_ID, answerId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // check if inherited activity was fired
        if (!(context instanceof Activity)) {
            // Rejects a non-Activity context before the interface check.
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }
        // if interface is not implemented
        try {
            mOnAnswerSelected = (OnAnswerSelected) context;
        } catch (final ClassCastException e) {
            // Rethrown with a clearer message, keeping the original exception as its cause.
            final ClassCastException error = new ClassCastException(context.toString() + " must implement OnAnswerSelected");
            error.initCause(e);
            throw error;
        }
    }

    @Override
    public void onDetach() {
        mOnAnswerSelected = null;
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments no loader starts and both ids keep the field default 0.
        if (getArguments() != null) {
            mQuestionId = getArguments().getLong(ARG_QUESTION_ID, -1);
            mAnswerId = getArguments().getLong(ARG_ANSWER_ID, -1);

            Bundle bundle = new Bundle();
            bundle.putLong(ARG_QUESTION_ID, mQuestionId);
            // The bundle carries the question id into onCreateLoader.
            getLoaderManager().initLoader(LOADER_QUESTION, bundle, this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Starts with no cursor and maps the "answer" column to text1; the flag registers a
        // content observer on whichever cursor it later holds.
        mSimpleCursorAdapter = new SimpleCursorAdapter(
                getActivity()
                , android.R.layout.select_dialog_singlechoice
                , null
                , new String[]{"answer"}
                , new int[]{android.R.id.text1}
                , CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        );

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // -1 leaves every row unchecked until onLoadFinished marks the stored answer.
        builder.setSingleChoiceItems(mSimpleCursorAdapter
                , -1
                , this);

        final AlertDialog alertDialog = builder.create();
        // Touching outside cancels, which still ends in onDismiss and notifies the host.
        alertDialog.setCanceledOnTouchOutside(true);
        return alertDialog;
    }

    /**
     * NOT USED.
     *
     * @param parent   AdapterView
     * @param view     View
     * @param position Selected Position
     * @param id       Selected Id
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // initialized in fragment but something went wrong
        if (mOnAnswerSelected == null) {
            return;
        }
        // Reports the selected row like onClick but without dismissing.
        final Cursor cursor = (Cursor) parent.getAdapter().getItem(position);
        AnswersTable answer = new AnswersTable(cursor);
        mOnAnswerSelected.onAnswerSelected(mQuestionId, answer, cursor.getCount());
    }


    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * When dialog is dismissed
     *
     * @param dialog the dismissed dialog
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs on every dismissal, including right after a click, so the host sees
        // onAnswerSelected followed by onDismiss.
        mOnAnswerSelected.onDismiss(mQuestionId);
        super.onDismiss(dialog);
    }

    /**
     * When an item of the list is clicked
     *
     * @param dialog the dialog that was clicked
     * @param which  position of the clicked item
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // initialized in fragment but something went wrong
        if (mOnAnswerSelected == null) {
            return;
        }
        // The adapter returns its cursor moved to the clicked row; with four answers, clicking the
        // third gives which 2 and totalCount 4.
        final Cursor cursor = (Cursor) ((AlertDialog) dialog).getListView().getAdapter().getItem(which);
        AnswersTable answer = new AnswersTable(cursor);
        mOnAnswerSelected.onAnswerSelected(mQuestionId, answer, cursor.getCount());

        // dismiss dialog
        dismiss();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case LOADER_QUESTION: {
                long questionId = args.getLong(ARG_QUESTION_ID, -1);
                // The question id is bound as a selection argument rather than written into the
                // selection string.
                return new CursorLoader(
                        getActivity()
                        , AnswersTable.CONTENT_URI
                        , null // projection
                        , "topic_question_id=?" // selection
                        , new String[]{String.valueOf(questionId)} // selection args
                        , null // sort order
                );
            }
            default: {
                return null;
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // changeCursor closes the previous cursor. The adapter exists because onCreateDialog runs
        // before results are delivered.
        mSimpleCursorAdapter.changeCursor(data);

        // With answers whose ids are 7, 9 and 12 and a stored id of 9, the loop checks and scrolls
        // to position 1; if no id matches, nothing is checked.
        if (mAnswerId != -1) {
            // get the ListView from dialog
            ListView alertDialogListView = ((AlertDialog) getDialog()).getListView();
            // check the item of the previously chosen answer
            int count = mSimpleCursorAdapter.getCount();
            for (int i = 0; i < count; i++) {
                // getItem returns the adapter's cursor moved to position i, so the id is read from
                // that row.
                Cursor cursor = (Cursor) mSimpleCursorAdapter.getItem(i);
                if (cursor.getLong(cursor.getColumnIndex("id")) == mAnswerId) {
                    alertDialogListView.setItemChecked(i, true);
                    alertDialogListView.setSelection(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops and closes the cursor when the loader's data goes away.
        mSimpleCursorAdapter.changeCursor(null);
    }
}
