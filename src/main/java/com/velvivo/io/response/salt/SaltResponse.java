/*
 * Reads a salt string from a server response in addition to the common status fields. The plist
 * constructor first lets BaseResponse parse the status keys and then looks up body.salt in the
 * same root dictionary, where any missing level leaves the salt null. The status-only constructor
 * never sets a salt.
 */
package com.velvivo.io.response.salt;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.velvivo.io.response.BaseResponse;

public class SaltResponse extends BaseResponse {
    private static final String BODY = "body";
    private static final String SALT = "salt";

    private String mSalt;

    public SaltResponse(LoginStatus statusCode, String statusMessage) {
        super(statusCode, statusMessage);
    }

    public SaltResponse(PList obj) {
        super(obj);
        if (obj != null) {
            Dict dict = (Dict) obj.getRootElement();
            if (dict != null) {
                // The body value is cast to Dict, so a body of another plist type throws
                // ClassCastException.
                Dict body = (Dict) dict.getConfigurationObject(BODY);
                if (body != null) {
                    com.longevitysoft.android.xml.plist.domain.String saltValue = body.getConfiguration(SALT);
                    if (saltValue != null) {
                        mSalt = saltValue.getValue();
                    }
                }
            }
        }
    }

    public String getSalt() {
        return mSalt;
    }
}
