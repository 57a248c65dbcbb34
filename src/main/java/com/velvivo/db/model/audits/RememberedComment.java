/*
 * Holds one stored comment with its question, inspection type and property ids; the
 * package-private constructor limits creation to this package.
 */
package com.velvivo.db.model.audits;

public class RememberedComment {
  public long mId;
  public String mComment;
  public long mQuestionId;
  public long mInspectionTypeId;
  public long mPropertyId;

  RememberedComment(long id, String comment, long questionId, long inspectionTypeId,
      long propertyId) {
    mId = id;
    mComment = comment;
    mQuestionId = questionId;
    mInspectionTypeId = inspectionTypeId;
    mPropertyId = propertyId;
  }
}
