/*
 * Builds the reply to a synchronize post from a plist. The first constructor reads the "errors"
 * array under the root's "body" dictionary and appends each entry as an InconsistencyErrorPList. A
 * null plist, root or body leaves the error list empty, as do the constructors that hand a login
 * status or an exception to BaseResponse.
 */
package com.velvivo.io.response.synchronize;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.velvivo.io.model.plist.BasePList;
import com.velvivo.io.model.plist.errors.InconsistencyErrorPList;
import com.velvivo.io.response.BaseResponse;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class PostSynchronizeResponse extends BaseResponse {
    private static final String BODY = "body";
    private static final String ERRORS = "errors";

    /**
     * Starts as an empty list, so a response with no errors section still yields an empty list
     * rather than null.
     */
    private List<InconsistencyErrorPList> errors = new ArrayList<>();

    public PostSynchronizeResponse(PList plist) {
        super(plist);

        if (plist != null) {
            Dict root = (Dict) plist.getRootElement();
            if (root != null) {
                Dict body = (Dict) root.getConfigurationObject(BODY);
                if (body != null) {
                    errors.addAll(getPList(body, ERRORS, InconsistencyErrorPList.class));
                }
            }
        }
    }

    public PostSynchronizeResponse(LoginStatus loginStatus, String description) {
        super(loginStatus, description);
    }

    public PostSynchronizeResponse(Throwable exception) {
        super(exception);
    }

    public void setErrors(List<InconsistencyErrorPList> errors) {
        this.errors = errors;
    }

    /**
     * Helper that takes the array stored under key in target and converts its entries to type
     * through BasePList.getPLists.
     */
    private static <T extends BasePList> List<T> getPList(Dict target, String key, Class<T> type) {
        return BasePList.getPLists(target.getConfigurationArray(key), type);
    }
}
