/*
 * An item type number and the item, implemented by Audit and Question.
 */
package com.velvivo.db.model.audits;

public interface BaseAuditItem {
  int type();

  BaseAuditItem getItem();
}
