/*
 * Declares eight of the twelve LogAuditInterface methods with the same signatures, as a separate
 * interface; neither interface extends the other.
 */
package com.velvivo.ui.audits.interfaces;

import com.velvivo.util.FilePath;

public interface OnAuditIteraction {

    public long getAuditId();

    public long getInspectionRawId();

    public void hideKeyboard();

    public void onCompleteClick();

    public void onAnswerChoose(long questionId, long answerId);

    public void saveToDatabase();

    public void onUploadFileChoose(long questionId);

    public void onDeleteChoose(long questionId, FilePath file);
}
