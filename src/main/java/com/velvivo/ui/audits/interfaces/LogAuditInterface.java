/*
 * Declares the callbacks an audit screen's host implements: audit and inspection raw id getters,
 * keyboard and focus control, answer choice and default-answer checks, save and reset calls, and
 * per-question file upload or deletion.
 */
package com.velvivo.ui.audits.interfaces;

import com.velvivo.util.FilePath;

public interface LogAuditInterface {

    public long getAuditId();

    public long getInspectionRawId();

    public void hideKeyboard();

    public void onCompleteClick();

    public void onAnswerChoose(long questionId, long answerId);

    public void checkDefaultAnswer(long questionId);

    public void saveToDatabase();

    public void saveToDatabaseWithoutHighlighting();

    public void resetGroup();

    public void resetFocus();

    public void onUploadFileChoose(long questionId);

    public void onDeleteChoose(long questionId, FilePath file);
}
