/*
 * Links a property and question to the id of a response.
 */
package com.velvivo.db.model.audits;

public class StickyAnswer {
  public long mId;
  public int propertyId;
  public int responseId;
  public int questionId;
}
