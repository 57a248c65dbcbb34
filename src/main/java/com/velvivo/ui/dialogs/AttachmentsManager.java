package com.velvivo.ui.dialogs;

import com.velvivo.util.FilePath;

/**
 * Helper interface to manage attachments
 */
public interface AttachmentsManager {

    /**
     * Attachments are added as a plain String but removed by FilePath.
     */
    void addAttachment(String attachment);

    void removeAttachment(FilePath attachment);


}
