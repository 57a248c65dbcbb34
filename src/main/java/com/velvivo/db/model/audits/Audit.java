/*
 * Groups the questions of one audit and acts as the audit header in the flat list of
 * BaseAuditItem. Equality uses auditId and name, which lets AuditListFunction find an audit it
 * already built from an earlier cursor row. An audit whose name is null equals nothing.
 */
package com.velvivo.db.model.audits;

import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Audit implements BaseAuditItem {
  /**
   * Holds the inspection raw id passed to the constructors, and is separate from auditId.
   */
  private long mId;
  public long auditId;
  public String name;

  public List<Question> questions;
  public int type;

  public Audit() {
    questions = new ArrayList<Question>();
  }

  public Audit(long inspectionRawId, long auditId, String auditName) {
    this.mId = inspectionRawId;
    this.auditId = auditId;
    this.name = auditName;
    questions = new ArrayList<Question>();
  }

  public Audit(long inspectionRawId, int type) {
    this.mId = inspectionRawId;
    this.type = type;
    questions = new ArrayList<Question>();
  }

  @Override public boolean equals(Object o) {
    if (o != null && o instanceof Audit) {
      if (name != null) {
        Audit audit = (Audit) o;
        return auditId == audit.auditId && name.equals(audit.name);
      }
    }
    return false;
  }

  /**
   * Hashes auditId and name, the fields equals compares. The pre-KITKAT branch starts from 17 and
   * truncates auditId to int, so its values differ from the other branch.
   */
  @Override public int hashCode() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      return Arrays.hashCode(new Object[] { auditId, name });
    } else {
      int result = 17;
      result = 31 * result + (int) auditId;
      result = 31 * result + name.hashCode();
      return result;
    }
  }

  @Override public int type() {
    return type;
  }

  @Override public BaseAuditItem getItem() {
    return this;
  }
}
