/*
 * Adds no fields to BaseResponse: each constructor forwards to the matching superclass
 * constructor, so only the status code and message are read.
 */
package com.velvivo.io.response.eula;

import com.longevitysoft.android.xml.plist.domain.PList;
import com.velvivo.io.response.BaseResponse;

public class EulaResponse extends BaseResponse {
    public EulaResponse(BaseResponse.LoginStatus statusCode, String statusMessage) {
        super(statusCode, statusMessage);
    }

    public EulaResponse(Throwable throwable) {
        super(throwable);
    }

    public EulaResponse(PList obj) {
        super(obj);
    }

}
