/*
 * Turns a cursor of joined audit rows into a flat list of each audit followed by its questions.
 * apply walks every row and finds or creates the Audit and Question that the row names. It adds
 * the row's answer, user answer, upload, remembered comment and sticky answer, then closes the
 * cursor. A second pass chooses each question's selected answer and comment, then flattens the
 * audits in first-seen order.
 */
package com.velvivo.db.model.audits;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.velvivo.util.FilePath;

import java.util.ArrayList;
import java.util.List;

public class AuditListFunction implements Function<Cursor, List<BaseAuditItem>> {

  /**
   * Copied into every user answer that is built, which ties them all to one inspection.
   */
  private final long inspectionRawId;

  public AuditListFunction(long inspectionRawId) {
    this.inspectionRawId = inspectionRawId;
  }

  /**
   * A null cursor, or one with no rows, gives an empty list; any non-null cursor is closed.
   */
  @Override public List<BaseAuditItem> apply(Cursor cursor) {
    List<Audit> audits = new ArrayList<>();
    List<BaseAuditItem> auditItems = new ArrayList<>(0);
    if (cursor != null && cursor.getCount() > 0) {
      if (cursor.moveToFirst()) {
        do {
          AuditTopicsView atView = new AuditTopicsView(cursor);

          Audit audit = new Audit(atView.auditId, atView.auditAuditId, atView.auditName);
          // The audit built from this row is replaced by a stored one with the same auditId and
          // name, so that the questions collect under one audit.
          if (audits.contains(audit)) {
            audit = audits.get(audits.indexOf(audit));
          } else {
            audits.add(audit);
          }
          Question question = new Question(atView.questionId, atView.questionName);
          question.guidance = atView.questionGuidance;

          // In the same way, a question with the same id and name as one already in this audit is
          // reused.
          if (audit.questions.contains(question)) {
            question = audit.questions.get(audit.questions.indexOf(question));
          } else {
            audit.questions.add(question);
          }
          question.auditId = atView.questionAuditId;
          question.auditTopicsId = atView.questionAuditTopicId;
          Answer answer = new Answer(atView.answerId, atView.answerName);
          answer.defined = atView.answerDef;
          // Answers are appended once per answer id, so repeated rows do not give repeated answers.
          if (question.getAnswerPosById(answer.answerId) == -1) {
            question.answers.add(answer);
          }

          question.setVisibility(atView.questionOptional, atView.questionComment, atView.questionCommentRemember, atView.questionDocument);

          UserAnswer userAnswer = new UserAnswer();
          userAnswer.mId = atView.userAnswerId;
          userAnswer.inspectionRawId = inspectionRawId;
          userAnswer.auditId = atView.auditAuditId;
          userAnswer.auditQuestionId = atView.questionId;
          userAnswer.auditTopicId = atView.auditId;
          userAnswer.comment = atView.userAnswerComment;
          userAnswer.modificationDate = atView.userAnswerAudiModificationDate;
          userAnswer.selectedAnswerId = atView.userAnswerSelectedAnswerId;

          // A user answer with the same mId and inspectionRawId as the stored one is treated as
          // the same answer. Keeping the stored one keeps the files added from earlier rows, while
          // a different id replaces it.
          if (question.getUserAnswer() != null && question.getUserAnswer().equals(userAnswer)) {
            userAnswer = question.userAnswer;
          } else {
            question.userAnswer = userAnswer;
          }

          boolean withExt = atView.userAuditAnswerUploadWithExt;
          String path = atView.userAuditAnswerUploadPath;
          String type = atView.userAuditAnswerUploadMime;
          long rawId = atView.userAuditAnswerUploadInspectionRawId;
          // Each row may carry one upload; addFileWithUniqueId drops uploads already added by
          // earlier rows.
          if (!TextUtils.isEmpty(path)) {
            FilePath filePath = new FilePath(path, type, withExt, rawId);

            question.userAnswer.addFileWithUniqueId(filePath);
          }

          question.userAnswer = userAnswer;

          if (question.isCommentRemembered()) {
            RememberedComment rememberedComment =
                new RememberedComment(atView.rememberedCommentId, atView.rememberedCommentComment,
                    atView.rememberedCommentQuestionId, atView.rememberedCommentInspectionTypeId,
                    atView.rememberedCommentPropertyId);
            // A question id of zero or below leaves any earlier remembered comment in place.
            if (rememberedComment.mQuestionId > 0) {
              question.rememberedComment = rememberedComment;
            }
          }

          StickyAnswer stickyAnswer = new StickyAnswer();
          stickyAnswer.mId = atView.stickyAnswerId;
          stickyAnswer.propertyId = atView.stickyAnswerPropertyId;
          stickyAnswer.responseId = atView.stickyAnswerResponseId;
          stickyAnswer.questionId = atView.stickyAnswerQuestionId;

          // Only a sticky answer whose property, response and question ids are all positive is
          // kept.
          if (stickyAnswer.propertyId > 0
              && stickyAnswer.propertyId > 0
              && stickyAnswer.responseId > 0
              && stickyAnswer.questionId > 0) {
            question.stickyAnswer = stickyAnswer;
          }
        } while (cursor.moveToNext());
      }
    }
    if (cursor != null) {
      cursor.close();
    }
    // Runs after the cursor is closed, on the audits in the order they first appeared.
    setDefaultAnswerAndTransformToAuditItems(audits, auditItems);
    return auditItems;
  }

  /**
   * A stored selection that names one of the question's answers wins. Otherwise the first defined
   * answer fills an empty answer text, a sticky answer whose responseId matches an answer
   * overrides it, and a remembered comment replaces the comment.
   */
  private void setDefaultAnswerAndTransformToAuditItems(List<Audit> audits,
      List<BaseAuditItem> auditItems) {
    for (Audit audit : audits) {
      // item type of an audit row
      audit.type = 104;
      auditItems.add(audit);
      for (Question question : audit.questions) {
        final UserAnswer userAnswer = question.getUserAnswer();
        StickyAnswer stickyAnswer = question.getStickyAnswer();
        // The result is a list position, not an id. userAnswer is not null here, because every row
        // that adds a question also sets it. Example: answers with ids [7, 9] and a stored
        // selection of 9 give position 1, so the name of answer 9 is copied in.
        int selectedAnswerId = question.getAnswerPosById(userAnswer.selectedAnswerId);
        if (selectedAnswerId != -1) {
          question.userAnswer.selectedAnswerId = question.answers.get(selectedAnswerId).answerId;
          question.userAnswer.selectedAnswer = question.answers.get(selectedAnswerId).name;
        } else {
          int definedAnswerPos = question.getDefinedAnswerPosition();
          if (question.answers.size() > 0
              && definedAnswerPos != -1
              && TextUtils.isEmpty(question.userAnswer.selectedAnswer)) {
            String defAnsSt = question.answers.get(definedAnswerPos).name;
            if (!TextUtils.isEmpty(defAnsSt)) {
              question.userAnswer.selectedAnswerId =
                  question.answers.get(definedAnswerPos).answerId;
              question.userAnswer.selectedAnswer = defAnsSt;
            }
          }

          // Applied after the defined answer, so a matching sticky answer wins over it.
          if (stickyAnswer != null) {
            int stickyAnswerId = question.getAnswerPosById(stickyAnswer.responseId);
            if (stickyAnswerId != -1) {
              question.userAnswer.selectedAnswerId = question.answers.get(stickyAnswerId).answerId;
              question.userAnswer.selectedAnswer = question.answers.get(stickyAnswerId).name;
            }
          }

          // Overwrites the stored comment, but only for questions that have no matching stored
          // selection.
          if (question.isCommentRemembered()) {
            RememberedComment remCom = question.getRememberedComment();

            if (remCom != null) {
              question.userAnswer.comment = remCom.mComment;
            }
          }
        }
        // item type of a question row
        question.questionType = 105;
        auditItems.add(question);
      }
    }
  }
}
