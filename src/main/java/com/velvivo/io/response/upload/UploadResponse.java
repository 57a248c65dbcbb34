/*
 * Wraps an upload reply and, besides what BaseResponse keeps, reads the uploaded file id from the
 * parsed property list under the root dictionary's body entry. The error-only constructors leave
 * the id null.
 */
package com.velvivo.io.response.upload;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.velvivo.io.model.plist.BasePList;
import com.velvivo.io.response.BaseResponse;

public class UploadResponse extends BaseResponse {
    private static final String BODY = "body";
    private static final String UPLOADED_FILE_ID = "uploaded_file_id";
    private Integer mUploadedFileId;

    public UploadResponse(Throwable exception) {
        super(exception);
    }

    public UploadResponse(PList pList) {
        super(pList);

        if (pList != null) {
            Dict rootDict = (Dict) pList.getRootElement();
            if (rootDict != null) {
                Dict bodyDict = (Dict) rootDict.getConfigurationObject(BODY);
                if (bodyDict != null) {
                    // A null list, root or body leaves mUploadedFileId null. This cast, like the
                    // Dict casts above, throws ClassCastException if the stored value has another
                    // type.
                    mUploadedFileId = (Integer) BasePList.getObject(bodyDict.getConfigurationObject(UPLOADED_FILE_ID));
                }
            }
        }
    }

    public UploadResponse(LoginStatus errorCode, String customResponse) {
        super(errorCode, customResponse);
    }

    public Integer getUploadedFileId() {
        return mUploadedFileId;
    }
}
