/*
 * Holds one user's stored answer to an audit question, with its comment, selected answer and
 * attached upload files. It turns itself and each file into ContentValues. Two instances are equal
 * when mId and inspectionRawId match, which lets AuditListFunction keep one instance, and its
 * files, across cursor rows.
 */
package com.velvivo.db.model.audits;

import android.content.ContentValues;

import com.velvivo.util.FilePath;

import java.util.ArrayList;
import java.util.List;

public class UserAnswer {
  public long mId;
  public long inspectionRawId;
  public long auditId;
  public long auditQuestionId;
  public long auditTopicId;
  public String comment;
  public String selectedAnswer;
  public long selectedAnswerId;
  /**
   * getFilePaths returns this same list, so changes a caller makes to it show here.
   */
  private final List<FilePath> filePaths = new ArrayList<>();
  public String modificationDate;

  public UserAnswer() {
  }

  public UserAnswer(
      long id,
      String comment) {
    this.mId = id;
    this.comment = comment;
  }

  @Override public boolean equals(Object o) {
    if (o != null && o instanceof UserAnswer) {
      UserAnswer answer = (UserAnswer) o;
      return mId == answer.mId && inspectionRawId == answer.inspectionRawId;
    }
    return false;
  }

  @Override public int hashCode() {
    return 31 * (int) (mId ^ (mId >>> 32)) + (int) (inspectionRawId ^ (inspectionRawId >>> 32));
  }

  public void addFile(FilePath filePath) {
    filePaths.add(filePath);
  }

  /**
   * Adds the file only if no stored file has the same mime, path, file name and raw id.
   */
  public void addFileWithUniqueId(FilePath filePath) {
    if (!alreadyAdded(filePath)) {
      filePaths.add(filePath);
    }
  }

  private boolean alreadyAdded(FilePath filePath) {
    for (FilePath filePa : filePaths) {
      if (filePath.getMime().equals(filePa.getMime())) {
        if (filePath.getPath().equals(filePa.getPath())) {
          if (filePath.getFileName().equals(filePa.getFileName())) {
            if (filePa.getRawId() == filePath.getRawId()) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  public void clearFiles() {
    filePaths.clear();
  }

  public List<FilePath> getFilePaths() {
    return filePaths;
  }

  /**
   * Removes only the first file whose path matches, ignoring case; mime and raw id are not
   * compared, and nothing changes when no path matches.
   */
  public void delete(FilePath filePath) {
    int index = -1;
    int size = filePaths.size();
    for (int i = 0; i < size; i++) {
      FilePath path = filePaths.get(i);
      if (path.getPath().equalsIgnoreCase(filePath.getPath())) {
        index = i;
        break;
      }
    }
    if (index >= 0) {
      filePaths.remove(index);
    }
  }

  /**
   * Values for the answer row; mId and the selected answer text are not included.
   */
  public ContentValues toContentValues() {
    ContentValues result = new ContentValues();
    result.put("inspectionRawId", inspectionRawId);
    result.put("auditId", auditId);
    result.put("auditQuestionId", auditQuestionId);
    result.put("auditTopicId", auditTopicId);
    result.put("comment", comment);
    result.put("modificationDate", modificationDate);
    result.put("selectedAnswerId", selectedAnswerId);
    return result;
  }

  /**
   * Values for one upload row tied to this answer's audit, question and inspection; a null file
   * gives empty values.
   */
  public ContentValues contentValuesFromFilePath(FilePath filePath) {
    ContentValues result = new ContentValues();
    if (filePath != null) {
      result.put("upload_id", filePath.getRawId());
      result.put("audit_id", auditId);
      result.put("audit_question_id", auditQuestionId);
      result.put("inspection_raw_id", inspectionRawId);
      result.put("upload_path", filePath.getPath());
      result.put("upload_mime", filePath.getMime());
      result.put("with_ext", filePath.isWithExtension());
    }
    return result;
  }
}
