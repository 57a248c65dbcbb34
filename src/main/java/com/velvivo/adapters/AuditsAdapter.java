/*
 * Drives a RecyclerView that shows a flat list of audit headers and audit questions, followed by
 * one footer row with a complete button. Items arrive through setItems. Each row's view type comes
 * from the item's own type(), and the position just past the list is the footer. Question rows
 * expand one at a time and send clicks, answer choice, uploads and deletions to an
 * OnAuditIteraction listener. Note edits return through a per-holder NoteTextWatcher that follows
 * the bound position. validateAndSave checks the required answers and comments, switches on the
 * warning colours, asks the listener to save, and records the result asynchronously in the
 * validation table through the content resolver.
 */
package com.velvivo.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvivo.R;
import com.velvivo.db.DbRequestsAsyncHandler;
import com.velvivo.db.model.audits.Answer;
import com.velvivo.db.model.audits.Audit;
import com.velvivo.db.model.audits.BaseAuditItem;
import com.velvivo.db.model.audits.Question;
import com.velvivo.db.model.audits.UserAnswer;
import com.velvivo.db.model.user.audit.UserAuditValidationTable;
import com.velvivo.ui.audits.interfaces.OnAuditIteraction;
import com.velvivo.ui.fragments.UploadFragment;
import com.velvivo.ui.interfaces.ExternalIntent;
import com.velvivo.util.FilePath;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter positions map one-to-one onto auditItems, plus one trailing position equal to the list
 * size for the footer.
 */
public class AuditsAdapter extends RecyclerView.Adapter<AuditsAdapter.AbstractAuditsViewHolder> {
    private static final String TAG = AuditsAdapter.class.getSimpleName();

    /**
     * Values returned by BaseAuditItem.type() are compared against these constants, so audit
     * headers must report 104 and questions 105; 103 is used only for the footer this adapter adds
     * itself.
     */
    public static final int AUDIT_TYPE = 104;
    private static final int FOOTER_TYPE = 103;
    public static final int QUESTION_TYPE = 105;

    private List<BaseAuditItem> auditItems;
    private final ExternalIntent externalIntent;
    final Context context;

    /**
     * Colours are resolved once here; the default colour is restored on every bind, and the wrong
     * colour is applied only while validation warnings are switched on.
     */
    private final int defaultTextColor;
    private final int wrongTextColor;
    /**
     * These drawables are templates only: each bind takes a fresh copy through
     * getConstantState().newDrawable(), so no single Drawable instance is set as the background of
     * several EditTexts at once.
     */
    private final Drawable notesWrong;
    private final Drawable notesNormal;
    /**
     * When set, the footer button and the upload button are hidden, notes are disabled, answer
     * choice is not forwarded and comment edits are ignored.
     */
    final boolean readOnlyMode;
    /**
     * Set by validateAndSave from its showErrors flag; while true, every question bind runs the
     * warning checks in highLightWithColor.
     */
    private boolean isValidateStarted;
    /**
     * Last question position touched by a row tap, Done or guidance click; it is only stored here
     * and read back through getCurrentPosition.
     */
    private int currentPos;

    final OnAuditIteraction onAuditInteraction;
    /**
     * Keys for the Bundle passed as the cookie of the async validation query, so the values reach
     * onQueryComplete.
     */
    static final String ARG_AUDIT_ID = "ARG_AUDIT_ID";
    static final String ARG_INSPECTION_ROW_ID = "ARG_INSPECTION_ROW_ID";
    static final String ARG_IS_VALID = "ARG_IS_VALID";

    /**
     * The context is used again later for strings, file rows and the content resolver in the async
     * callback, so it must stay usable for the adapter's lifetime.
     */
    public AuditsAdapter(Context context, ExternalIntent externalIntent,
                         OnAuditIteraction onAuditInteraction, boolean readOnlyMode) {
        this.context = context;
        auditItems = new ArrayList<>();
        this.readOnlyMode = readOnlyMode;
        this.onAuditInteraction = onAuditInteraction;
        this.externalIntent = externalIntent;
        defaultTextColor = context.getResources().getColor(R.color.not_restricted_color);
        wrongTextColor = context.getResources().getColor(R.color.restrict_color);
        notesWrong = context.getResources().getDrawable(R.drawable.notes_red);
        notesNormal = context.getResources().getDrawable(R.drawable.notes_normal);
        isValidateStarted = false;

    }

    /**
     * Newer platforms take setBackground; older ones fall back to the deprecated
     * setBackgroundDrawable, hence the suppressed warning.
     */
    @SuppressWarnings("deprecation")
    private static void setBackgroundDrawable(EditText editText, Drawable drawable) {
        if (Build.VERSION.SDK_INT > 16) {
            editText.setBackground(drawable);
        } else {
            editText.setBackgroundDrawable(drawable);
        }
    }


    @Override
    public AbstractAuditsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        switch (viewType) {
            case FOOTER_TYPE:
                return new FooterHolder(inflater.inflate(R.layout.footer_button, parent, false));
            case AUDIT_TYPE:
                return new AuditItemViewHolder(inflater.inflate
                        (R.layout.fragment_log_audit_item, parent, false));
            case QUESTION_TYPE:
                return new QuestionItemViewHolder(inflater.inflate
                        (R.layout.fragment_log_audit_question, parent, false), new NoteTextWatcher());
            default:
                return new UnknownItemViewHolder(inflater.inflate(R.layout.empty_header, parent, false));
        }

    }

    @Override
    public void onBindViewHolder(AbstractAuditsViewHolder genericHolder, int position) {
        switch (genericHolder.getItemViewType()) {
            // The footer position has no entry in auditItems, so this branch must never read the
            // list; the click listener is set even in read-only mode, where the button is simply
            // hidden.
            case FOOTER_TYPE:
                final FooterHolder footerHolder = (FooterHolder) genericHolder;
                if (readOnlyMode) {
                    footerHolder.completeBtn.setVisibility(View.GONE);
                }
                footerHolder.completeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (onAuditInteraction != null) {
                            onAuditInteraction.onCompleteClick();
                        }
                    }
                });
                break;
            case AUDIT_TYPE:
                final Audit audit = (Audit) auditItems.get(position);
                AuditItemViewHolder holder = (AuditItemViewHolder) genericHolder;
                holder.headerTitle.setText(audit.name);
                break;
            case QUESTION_TYPE:
                QuestionItemViewHolder questionHolder = (QuestionItemViewHolder) genericHolder;
                final Question question = (Question) auditItems.get(position);

                // The position must be updated before fillQuestion, because setting the notes text
                // fires afterTextChanged; otherwise the text would be written into the question
                // previously bound to this recycled holder.
                questionHolder.noteTextWatcher.updatePosition(position);

                fillQuestion(questionHolder, question, position);
                break;
            default:
                Log.e(TAG, "Undefined item type in audit question.");
                break;
        }
    }

    /**
     * An expanded question shows Done and the details frame and hides the collapsed answer summary
     * and the more icon; a collapsed one is the reverse. Listeners are recreated on every bind and
     * capture this position and question. For example, tapping the row at position 3 collapses
     * every question, expands the one at 3 and rebinds all rows, so after any row tap at most one
     * question is expanded.
     */
    private void fillQuestion(final QuestionItemViewHolder holder, final Question question, final int position) {
        if (question.expanded) {
            holder.btnDone.setVisibility(View.VISIBLE);
            holder.defaultAnswerName.setVisibility(View.GONE);
            holder.btnMore.setVisibility(View.INVISIBLE);
            holder.detailsFrame.setVisibility(View.VISIBLE);
        } else {
            holder.btnDone.setVisibility(View.GONE);
            holder.defaultAnswerName.setVisibility(View.VISIBLE);
            holder.btnMore.setVisibility(View.VISIBLE);
            holder.detailsFrame.setVisibility(View.GONE);
        }

        if (!question.guidanceExpanded) {
            holder.guidanceFrame.setVisibility(View.GONE);
        } else {
            holder.guidanceFrame.setVisibility(View.VISIBLE);
        }

        // The notes field appears only when the question allows comments.
        holder.notes.setVisibility(question.isCommentsVisible() ? View.VISIBLE : View.GONE);

        // In read-only mode the note cannot be edited and new uploads are not offered.
        if (readOnlyMode) {
            holder.notes.setEnabled(false);
            holder.btnUpload.setVisibility(View.GONE);
        }

        setTextToViewsFromUserInput(holder, question);
        drawAttachmentsSection(holder, question);

        // Collapsing first and then expanding this one keeps a single expanded question; a full
        // rebind is needed because other rows change too.
        holder.getContainerView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onAuditInteraction != null) {
                    setCurrentItem(position);
                    collapseAllItems();
                    question.expanded = true;
                    notifyDataSetChanged();
                }
            }
        });

        // Done collapses only this question and leaves the others as they are.
        holder.btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onAuditInteraction != null) {

                    setCurrentItem(position);
                    question.expanded = false;
                    notifyDataSetChanged();
                }
            }
        });

        // Toggles the guidance frame; setTextToViewsFromUserInput still hides it when the question
        // has no guidance text.
        holder.btnGuidanceInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onAuditInteraction != null) {
                    setCurrentItem(position);

                    if (question.guidanceExpanded) {
                        question.guidanceExpanded = false;
                    } else  { question.guidanceExpanded = true; }

                    notifyDataSetChanged();
                }
            }
        });

        // Returning false lets the touch continue to the click listener after the keyboard is
        // hidden.
        holder.getContainerView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (onAuditInteraction != null) {
                    onAuditInteraction.hideKeyboard();
                }
                return false;
            }
        });

        // The question id is narrowed to int before it goes to the listener that picks the file to
        // attach.
        holder.btnUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onAuditInteraction != null) {
                    onAuditInteraction.hideKeyboard();
                }
                if (onAuditInteraction != null) {
                    onAuditInteraction.onUploadFileChoose((int) question.getId());
                }
            }
        });
        holder.selectedAnswer.setOnClickListener(new AnswerOnClickListener(position));
    }

    /**
     * Called from NoteTextWatcher on each edit; it does nothing in read-only mode or for positions
     * that are not questions.
     */
    void setQuestionComment(String charSequence, int position) {
        if (readOnlyMode) {
            return;
        }
        BaseAuditItem item = this.getItem(position);
        if (item.type() == QUESTION_TYPE) {
            ((Question) item).setComment(charSequence);
        }
    }

    /**
     * Attachment rows are removed and rebuilt on every bind because holders are recycled; only the
     * first row is flagged (i == 0), and deletions go to the listener with the question id and
     * file.
     */
    private void drawAttachmentsSection(QuestionItemViewHolder holder, Question question) {
        boolean isUploadsVisible = question.isUploadsVisible();
        holder.uploads.setVisibility(isUploadsVisible ? View.VISIBLE : View.GONE);

        int rowCount = 0;
        holder.attachments.removeAllViews();
        if (isUploadsVisible) {
            rowCount = question.getFilePaths().size();
            for (int i = 0; i < rowCount; i++) {
                FilePath file = question.getFilePaths().get(i);
                holder.attachments.addView(UploadFragment.createFileRow(context, externalIntent,
                        i == 0, (int) question.getId(), file, holder.attachments,
                        new UploadFragment.OnFileAction() {
                            @Override
                            public void delete(int questionId, FilePath file) {
                                onAuditInteraction.onDeleteChoose(questionId, file);
                            }
                        }, readOnlyMode));
            }
        }

        // The list shows only when rows were added: with uploads visible but no file paths, the
        // uploads section stays visible while the attachments list is hidden.
        holder.attachments.setVisibility((rowCount != 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * question.guidance must not be null, since equals is called on it. An empty guidance hides
     * the button, text and frame, overriding the frame state set from guidanceExpanded; otherwise
     * the frame keeps whatever fillQuestion gave it.
     */
    private void setTextToViewsFromUserInput(QuestionItemViewHolder holder, Question question) {
        holder.questionName.setText(question.name);
        holder.guidanceNotes.setText(question.guidance.equals("") ? "" : "Guidance: " + question.guidance);

        if (question.guidance.equals("")) {
            holder.btnGuidanceInfo.setVisibility(View.GONE);
            holder.guidanceNotes.setVisibility(View.GONE);
            holder.guidanceFrame.setVisibility(View.GONE);
        } else {
            holder.btnGuidanceInfo.setVisibility(View.VISIBLE);
            holder.guidanceNotes.setVisibility(View.VISIBLE);
            holder.guidanceNotes.setText("Guidance: " + question.guidance);
        }

        // The answer name comes first from the Answer matching the user's selectedAnswerId and
        // falls back to getSelectedAnswer(). If both are empty, the selector shows the hint and
        // the collapsed summary is blank.
        UserAnswer userAnswer = question.getUserAnswer();
        Answer userAnswerFromServer = question.getAnswerById(userAnswer.selectedAnswerId);
        String selectedAnswer = userAnswerFromServer != null ? userAnswerFromServer.name : null;
        if (TextUtils.isEmpty(selectedAnswer)) {
            selectedAnswer = question.getSelectedAnswer();
        }
        if (!TextUtils.isEmpty(selectedAnswer)) {
            holder.selectedAnswer.setText(selectedAnswer);
            holder.defaultAnswerName.setText(selectedAnswer);
        } else {
            final String selectAnswerHint = context.getString(R.string.select_answer);
            holder.selectedAnswer.setText(selectAnswerHint);
            holder.defaultAnswerName.setText("");
        }

        // Setting this text fires the NoteTextWatcher, which stores the same comment back into the
        // question at the current position.
        String note = userAnswer.comment;
        final CharSequence sequence = !TextUtils.isEmpty(note) ? note : "";
        holder.notes.setText(sequence);
        highLightWithColor(holder,question);
    }

    /**
     * Warnings apply only while isValidateStarted is true. For example, a question that requires a
     * comment, has an answer and an empty comment gets a red notes background, the default answer
     * colour and a red question name.
     */
    private void highLightWithColor(final QuestionItemViewHolder holder, final Question question) {
        boolean showQuestionWarning = false;

        boolean showAnswerWarning;
        boolean showNotesWarning;

        if (isValidateStarted && question.isAnswerRequired() && question.getSelectedAnswer() == null) {
            holder.selectedAnswer.setTextColor(wrongTextColor);
            showAnswerWarning = true;
        } else {
            holder.selectedAnswer.setTextColor(defaultTextColor);
            showAnswerWarning = false;
        }

        if (isValidateStarted && question.isCommentsRequired() && TextUtils.isEmpty(question.getComment())) {
            setBackgroundDrawable(holder.notes, notesWrong.getConstantState().newDrawable());
            showNotesWarning = true;
        } else {
            setBackgroundDrawable(holder.notes, notesNormal.getConstantState().newDrawable());
            showNotesWarning = false;
        }

        // Together with the next check, this gives the question name the wrong colour when either
        // warning is on, and the default colour otherwise.
        if(!showAnswerWarning && !showNotesWarning) {
            holder.questionName.setTextColor(defaultTextColor);
        } else {
            showQuestionWarning = true;
        }
        if(showQuestionWarning) {
            holder.questionName.setTextColor(wrongTextColor);
        }
    }

    /**
     * Only question items have an expanded state; headers are skipped.
     */
    void collapseAllItems() {
        for (BaseAuditItem item : auditItems) {
            if(item.type() == QUESTION_TYPE) {
                ((Question) item).expanded = false;
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == getListItemsCount() ? FOOTER_TYPE : auditItems.get(position).type();
    }

    private int getListItemsCount() {
        return auditItems.size();
    }

    @Override
    public int getItemCount() {
        return auditItems == null ? 0 : getListItemsCount() + 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public int getCurrentPosition() {
        return currentPos;
    }

    public void setCurrentItem(int pos) {
        currentPos = pos;
    }

    /**
     * Returns null only for an empty list; otherwise the position must be inside the list, so the
     * footer position is not valid here.
     */
    public BaseAuditItem getItem(int position) {
        if (auditItems != null && !auditItems.isEmpty()) {
            return auditItems.get(position);
        }
        return null;
    }

    /**
     * The given list is kept by reference, so later changes the caller makes to it appear on the
     * next rebind; null is replaced with an empty list.
     */
    public void setItems(List<BaseAuditItem> items) {
        if (items == null) {
            auditItems = new ArrayList<>(0);
        } else {
            auditItems = items;
        }
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, not a copy.
     */
    public List<BaseAuditItem> getAllAuditItems() {
        return auditItems;
    }

    /**
     * Validates with warnings shown on the list.
     */
    public boolean validateAndSave(Activity activity) {
        return validateAndSave(true, activity);
    }

    /**
     * The scan stops at the first failing question. A question fails when an answer is required
     * and none is selected, or a comment is required and empty (&& binds tighter than ||). Saving
     * happens whether or not the check passes, and the rebind at the end shows or clears the
     * warnings.
     */
    public boolean validateAndSave(boolean showErrors, Activity activity) {
        this.isValidateStarted = showErrors;

        boolean isValid = true;
        for (BaseAuditItem item : getAllAuditItems()) {
            if (item.type() != QUESTION_TYPE) continue;
            Question question = (Question) item;
            if (question.isAnswerRequired() && question.getSelectedAnswer() == null
                    || question.isCommentsRequired() && TextUtils.isEmpty(question.getComment())) {
                isValid = false;
                break;
            }
        }
        // Without a listener nothing is saved, so the result is reported as not valid
        boolean result = false;
        if (onAuditInteraction != null) {
            onAuditInteraction.saveToDatabase();
            long inspectionRowId = onAuditInteraction.getInspectionRawId();
            updateUserAuditValidationTable(onAuditInteraction.getAuditId(),
                    inspectionRowId, isValid);
            result = isValid;
        }
        notifyDataSetChanged();
        return result;
    }

    /**
     * The validation row is looked up by audit id and inspection row id, then updated if found or
     * inserted if not. All of this happens in the async callback, after validateAndSave has
     * already returned.
     */
    private void updateUserAuditValidationTable(final long auditId, long inspectionRowId, boolean isValid) {
        final Bundle data = new Bundle();
        data.putLong(AuditsAdapter.ARG_AUDIT_ID, auditId);
        data.putLong(AuditsAdapter.ARG_INSPECTION_ROW_ID, inspectionRowId);
        data.putBoolean(ARG_IS_VALID, isValid);

        DbRequestsAsyncHandler asyncHandler = new DbRequestsAsyncHandler(context.getContentResolver(), new DbRequestsAsyncHandler.AsyncQueryListener() {
            @Override
            public void onQueryComplete(int token, Object cookie, Cursor cursor) {
                Bundle data = (Bundle) cookie;
                // An empty cookie falls back to a new Bundle, so the defaults -1, -1 and false are
                // written.
                if (data.isEmpty()) {
                    data = new Bundle();
                }
                // A null cursor is treated the same as no matching row.
                boolean hasListValidationTable = cursor != null && cursor.getCount() > 0;
                UserAuditValidationTable validationTable = new UserAuditValidationTable(
                        data.getLong(ARG_AUDIT_ID, -1),
                        data.getLong(ARG_INSPECTION_ROW_ID, -1),
                        data.getBoolean(ARG_IS_VALID, false)
                );

                if (hasListValidationTable) {
                    // Only the first matching row is updated, located by its row id.
                    cursor.moveToFirst();
                    UserAuditValidationTable exitedTable = new UserAuditValidationTable(cursor);
                    context.getContentResolver().update(
                            UserAuditValidationTable.CONTENT_URI,
                            validationTable.toContentValues(),
                            "_id=?",
                            new String[]{String.valueOf(exitedTable.getRawId())}
                    );
                } else {
                    context.getContentResolver().insert(
                            UserAuditValidationTable.CONTENT_URI,
                            validationTable.toContentValues()
                    );
                }
                // The cursor is closed here after both the update and the insert paths.
                if (cursor != null) {
                    cursor.close();
                }
            }
        });

        // Token 0 and a null projection, so all columns are returned; there is no sort order, so
        // which row counts as first depends on the provider.
        asyncHandler.startQuery(
                0,
                data,
                UserAuditValidationTable.CONTENT_URI,
                null,
                "audit_id=? AND inspection_raw_id=?",
                new String[]{String.valueOf(auditId), String.valueOf(inspectionRowId)},
                null
        );
    }

    /**
     * Common base type so the adapter can return any of its row holders from one generic
     * signature.
     */
    public static abstract class AbstractAuditsViewHolder extends RecyclerView.ViewHolder {
        public AbstractAuditsViewHolder(View itemView) {
            super(itemView);
        }
    }
    /**
     * Holds the complete button of the footer row.
     */
    private final static class FooterHolder extends AbstractAuditsViewHolder {

        public final Button completeBtn;

        FooterHolder(View root) {
            super(root);
            completeBtn = (Button) root.findViewById(R.id.btn_complete);
        }
    }

    /**
     * Header row for an audit; binding fills only headerTitle.
     */
    private static class AuditItemViewHolder extends AbstractAuditsViewHolder {

        public LinearLayout questionContainer;
        public TextView headerTitle;


        AuditItemViewHolder(View root) {
            super(root);
            headerTitle = (TextView) root.findViewById(R.id.header_title);
            questionContainer = (LinearLayout) root.findViewById(R.id.questions_container);
        }
    }

    /**
     * Blank row for any unrecognised view type; onBindViewHolder logs an error when binding it.
     */
    private static class UnknownItemViewHolder extends AbstractAuditsViewHolder {
        UnknownItemViewHolder(View root) {
            super(root);
        }
    }

    /**
     * Looks up every question view once per holder, so binds reuse the references instead of
     * searching the layout again.
     */
    private static class QuestionItemViewHolder extends AbstractAuditsViewHolder {

        public final TextView questionName;
        public final TextView defaultAnswerName;
        public final TextView btnDone;
        public final ImageView btnMore;
        public final LinearLayout detailsFrame;
        public final TextView selectedAnswer;
        public final EditText notes;
        public final Button btnUpload;
        public final ViewGroup uploads;
        public final ViewGroup attachments;
        public final LinearLayout guidanceFrame;
        public final TextView guidanceNotes;
        public final ImageView btnGuidanceInfo;
        /**
         * Kept on the holder so onBindViewHolder can point the watcher at the newly bound
         * position.
         */
        public NoteTextWatcher noteTextWatcher;
        private final View container;

        QuestionItemViewHolder(View root, NoteTextWatcher textWatcher) {
            super(root);
            container = root;
            questionName = (TextView) root.findViewById(R.id.question_name);
            defaultAnswerName = (TextView) root.findViewById(R.id.default_answer_name);
            btnDone = (TextView) root.findViewById(R.id.btn_done);
            btnMore = (ImageView) root.findViewById(R.id.btn_more);
            detailsFrame = (LinearLayout) root.findViewById(R.id.details_frame);
            selectedAnswer = (TextView) root.findViewById(R.id.selected_answer);
            notes = (EditText) root.findViewById(R.id.notes);
            noteTextWatcher = textWatcher;
            notes.addTextChangedListener(textWatcher);
            btnUpload = (Button) root.findViewById(R.id.new_upload);
            uploads = (ViewGroup) root.findViewById(R.id.uploads);
            attachments = (ViewGroup) root.findViewById(R.id.attachments);
            guidanceFrame = (LinearLayout) root.findViewById(R.id.guidance_frame);
            guidanceNotes = (TextView) root.findViewById(R.id.guidance_text_box);
            btnGuidanceInfo = (ImageView) root.findViewById(R.id.guidance_info_button);
        }

        protected View getContainerView() {
            return container;
        }
    }

    /**
     * Reads the question at its position when clicked, not when bound. A new listener is made on
     * each bind, so answerId starts at 0 and stays 0 when no selected answer is found (position
     * -1). Questions without answers forward nothing.
     */
    private class AnswerOnClickListener implements View.OnClickListener {
        private final boolean enabled;
        private int questionId;
        private int answerId;
        private final int position;

        AnswerOnClickListener(int position) {
            this.position = position;
            this.enabled = true;
        }

        @Override
        public void onClick(View view) {
            if (onAuditInteraction != null) {
                onAuditInteraction.hideKeyboard();
            }
            BaseAuditItem item = getItem(position);
            if (item.type() == QUESTION_TYPE) {
                Question question = (Question) item;
                questionId = (int) question.mId;
                int selectedAnswerPos = question.getAnswerPosById(question.getSelectedAnswerId());
                if (selectedAnswerPos != -1) {
                    answerId = (int) question.answers.get(selectedAnswerPos).answerId;
                }

                if (!readOnlyMode && onAuditInteraction != null && question.answers.size() > 0) {
                    onAuditInteraction.onAnswerChoose(questionId, answerId);
                }

            }
        }
    }

    /**
     * Only afterTextChanged acts; the other callbacks are required by TextWatcher and left empty.
     */
    private class NoteTextWatcher implements TextWatcher {

        private int position = -1;
        public void updatePosition(int position) {
            this.position = position;
        }


        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }
        @Override
        public void afterTextChanged(Editable s) {
            // Position is -1 until the holder's first bind, so any text change before then is
            // ignored.
            if (position == -1) {
                return;
            }
            setQuestionComment(s.toString(), position);
        }

    }

}
