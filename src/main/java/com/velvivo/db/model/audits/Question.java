/*
 * Holds one audit question with its answer options, the user's answer, and an optional remembered
 * comment and sticky answer; it is the question item in the flat BaseAuditItem list.
 * AuditListFunction fills it row by row. It calls setVisibility to turn stored flags into
 * visibility states, then chooses the selected answer through getAnswerPosById and
 * getDefinedAnswerPosition. The comment, file and selected-answer accessors all read through
 * userAnswer, so they throw NullPointerException until it is set.
 */
package com.velvivo.db.model.audits;

import android.util.Log;

import com.velvivo.util.FilePath;

import java.util.ArrayList;
import java.util.List;

public class Question implements BaseAuditItem {
  /**
   * getValue gives the stored number for each level: 0, 1 or 2.
   */
  public enum Visibility {
    INVISIBLE(0),
    VISIBLE(1),
    REQUIRED(2);
    private final int value;

    Visibility(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  public static final String TAG = "Question";
  public long mId;
  public long auditId;
  public int auditTopicsId;
  public String name;
  public String guidance;
  private int optional;
  private int comments;
  private int commentsRemember;
  private int documents;

  public boolean expanded = false;
  public boolean guidanceExpanded;

  public int questionType;
  public List<Answer> answers;
  public UserAnswer userAnswer;
  public RememberedComment rememberedComment;
  public StickyAnswer stickyAnswer;

  private Visibility answerVisibility;
  private Visibility commentsVisibility;
  private Visibility uploadsVisibility;

  public Question() {
    answers = new ArrayList<Answer>();
    expanded = false;
  }

  public Question(long questionId, String questionName) {
    this.mId = questionId;
    this.name = questionName;
    answers = new ArrayList<Answer>();
    expanded = false;
  }

  public Question(long questionId, int type) {
    this.mId = questionId;
    this.questionType = type;
    answers = new ArrayList<Answer>();
    expanded = false;
  }

  /**
   * Questions are equal when both id and name match; a question with a null name equals nothing.
   */
  @Override public boolean equals(Object o) {
    if (o != null && o instanceof Question) {
      if (name != null) {
        Question question = (Question) o;
        return mId == question.mId && name.equals(question.name);
      }
    }
    return false;
  }

  @Override public int hashCode() {
    return 31 * (int) (mId ^ (mId >>> 32)) + (name == null ? 0 : name.hashCode());
  }

  public Answer getAnswerById(long answerId) {
    for (Answer a : answers) {
      if (a.answerId == answerId) return a;
    }
    return null;
  }

  /**
   * Counts the answers until one matches the id; if none matches, the count reaches answers.size()
   * and becomes -1. For answer ids [7, 9], id 9 gives 1 and id 4 gives -1.
   */
  public int getAnswerPosById(long answerId) {
    int result = 0;
    for (Answer a : answers) {
      if (a.answerId == answerId) break;
      result++;
    }
    if (result >= answers.size()) {
      result = -1;
    }
    return result;
  }

  public UserAnswer getUserAnswer() {
    return userAnswer;
  }

  public long getId() {
    return mId;
  }

  public long getInspectionRawId() {
    return userAnswer.inspectionRawId;
  }

  public long getAuditId() {
    return userAnswer.auditId;
  }

  public String getComment() {
    return userAnswer.comment;
  }

  public long getSelectedAnswerId() {
    return userAnswer.selectedAnswerId;
  }

  public String getSelectedAnswer() {
    return userAnswer.selectedAnswer;
  }

  public void addFile(FilePath filePath) {
    userAnswer.addFile(filePath);
  }

  public List<FilePath> getFilePaths() {
    return userAnswer.getFilePaths();
  }

  public void deleteFile(FilePath f) {
    userAnswer.delete(f);
  }

  public void setComment(String comment) {
    userAnswer.comment = comment;
  }

  /**
   * Only a flag value of exactly 1 counts as remembered.
   */
  public boolean isCommentRemembered() {
    return commentsRemember == 1;
  }

  /**
   * Finds the first answer whose defined flag is 1, counting the same way as getAnswerPosById; it
   * returns -1 when there is none or the list is empty.
   */
  public int getDefinedAnswerPosition() {
    int result = 0;
    for (Answer a : answers) {
      if (a.defined == 1) break;
      result++;
    }
    if (result >= answers.size()) {
      result = -1;
    }
    return result;
  }

  public StickyAnswer getStickyAnswer() {
    return stickyAnswer;
  }

  public RememberedComment getRememberedComment() {
    return rememberedComment;
  }

  /**
   * Answers are always required. The comments flag maps 0, 1 and 2 to invisible, visible and
   * required, and uploads are invisible only for 0. An unknown comments value only logs, so the
   * comment visibility keeps its earlier state, which is null before the first call and which
   * isCommentsVisible treats as visible.
   */
  public void setVisibility(int optionalSt, int commentsSt, int commentsRememberSt, int documentsSt) {
    optional = optionalSt;
    comments = commentsSt;
    commentsRemember = commentsRememberSt;
    documents = documentsSt;
    answerVisibility = Visibility.REQUIRED;
    switch (comments){
      case 0:
        commentsVisibility = Visibility.INVISIBLE;
        break;
      case 1:
        commentsVisibility = Visibility.VISIBLE;
        break;
      case 2:
        commentsVisibility = Visibility.REQUIRED;
        break;
      default:
        Log.e(TAG, "Comment Visibility is not known.");
        break;
    }
    uploadsVisibility = (documents == 0) ? Visibility.INVISIBLE :  Visibility.VISIBLE;
  }

  public boolean isAnswerRequired() {
    return answerVisibility == Visibility.REQUIRED;
  }

  public boolean isCommentsVisible() {
    return commentsVisibility != Visibility.INVISIBLE;
  }

  public boolean isCommentsRequired() {
    return commentsVisibility == Visibility.REQUIRED;
  }

  public boolean isUploadsVisible() {
    return !(uploadsVisibility == Visibility.INVISIBLE);
  }

  @Override public int type() {
    return questionType;
  }

  @Override public BaseAuditItem getItem() {
    return this;
  }
}
