/*
 * Holds one answer option of a question. Equality and hashing use only answerId and name, and an
 * answer whose name is null equals nothing.
 */
package com.velvivo.db.model.audits;

public class Answer {
  private int auditId;
  private int auditTopicId;
  public long answerId = -1;
  public String name;
  /**
   * A value of 1 marks the answer that Question.getDefinedAnswerPosition finds as the default.
   */
  public int defined;
  private int score;
  private int sortOrder;
  private int topicQuestionId;

  public Answer(long answerId, String name) {
    this.answerId = answerId;
    this.name = name;
  }

  @Override public boolean equals(Object o) {
    if (o != null && o instanceof Answer) {
      if (name != null) {
        Answer answer = (Answer) o;
        return answerId == answer.answerId && name.equals(answer.name);
      }
    }
    return false;
  }

  @Override public int hashCode() {
    return 31 * (int) (answerId ^ (answerId >>> 32)) + (name == null ? 0 : name.hashCode());
  }
}
