/*
 * Common status holder for server responses: a LoginStatus plus a message. These are filled
 * directly, from a Throwable, or from the status_code and status_message keys of a parsed plist
 * root dictionary. getStatus maps numeric codes to LoginStatus values, and codes it does not list
 * become LOGIN_NONE. Subclasses such as SaltResponse call the plist constructor first and then
 * read their own keys from the same root.
 */
package com.velvivo.io.response;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;

import java.io.Serializable;

public class BaseResponse implements Serializable {
    public static final String STATUS_CANCELED = "Canceled";
    public static final String STATUS_SOCKET_CLOSED = "Socket closed";

    private static final String STATUS_CODE = "status_code";
    private static final String STATUS_MESSAGE = "status_message";

    private LoginStatus mStatusCode;
    private String mStatusMessage;

    public BaseResponse(LoginStatus statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    /**
     * A null throwable leaves both fields null rather than LOGIN_NONE, so status checks must allow
     * for null. Otherwise the status is LOGIN_NONE, and the message falls back to "Unknown
     * exception" when the throwable has none.
     */
    public BaseResponse(Throwable throwable) {
        if (throwable == null) {
            return;
        }
        mStatusCode = LoginStatus.LOGIN_NONE;
        mStatusMessage = throwable.getMessage() != null ? throwable.getMessage() : "Unknown exception";
    }

    /**
     * Each field stays null when the plist, its root or that key is missing. The root is cast to
     * Dict, so a plist with another root type throws ClassCastException.
     */
    public BaseResponse(PList obj) {
        if (obj != null) {
            final Dict dict = (Dict) obj.getRootElement();
            if (dict != null) {
                com.longevitysoft.android.xml.plist.domain.Integer statusCode = dict.getConfigurationInteger(STATUS_CODE);
                if (statusCode != null) {
                    // For example, 401 becomes LOGIN_CREDENTIALS_INCORRECT and 999 becomes
                    // LOGIN_NONE.
                    mStatusCode = getStatus(statusCode.getValue());
                }
            }
            if (dict != null) {
                com.longevitysoft.android.xml.plist.domain.String statusMessage = dict.getConfiguration(STATUS_MESSAGE);
                if (statusMessage != null) {
                    mStatusMessage = statusMessage.getValue();
                }
            }
        }
    }

    public LoginStatus getStatusCode() {
        return mStatusCode;
    }

    public void setStatusMessage(String statusMessage) {
        mStatusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    /**
     * Switching on the boxed Integer unboxes it, so the null check has to come first to avoid a
     * NullPointerException.
     */
    private LoginStatus getStatus(Integer statusCode) {
        if (statusCode == null) {
            return LoginStatus.LOGIN_NONE;
        }
        switch (statusCode) {
            case 200:
                return LoginStatus.LOGIN_SUCCESS;

            case 1:
                return LoginStatus.LOGIN_COMPANY_FORBIDDEN;

            case 2:
                return LoginStatus.LOGIN_UNKNOWN_FAILURE;

            case 3:
                return LoginStatus.LOGIN_ACCOUNT_DISABLED;

            case 4:
                return LoginStatus.LOGIN_GATEWAY;

            case 5:
                return LoginStatus.LOGIN_TIMEOUT;

            case 6:
                return LoginStatus.LOGIN_CHANGED_IP;

            case 7:
                return LoginStatus.LOGIN_USER_FORBIDDEN;

            case 8:
                return LoginStatus.LOGIN_USER_LOCKED;

            case 401:
                return LoginStatus.LOGIN_CREDENTIALS_INCORRECT;

            default:
                return LoginStatus.LOGIN_NONE;
        }
    }

    public enum LoginStatus {

        LOGIN_NONE(-1),
        LOGIN_SUCCESS(200),
        // forbidden login for a company
        LOGIN_COMPANY_FORBIDDEN(1),
        // unknown failure
        LOGIN_UNKNOWN_FAILURE(2),
        // account disabled
        LOGIN_ACCOUNT_DISABLED(3),
        // gateway
        LOGIN_GATEWAY(4),
        // timeout
        LOGIN_TIMEOUT(5),
        // changed ip
        LOGIN_CHANGED_IP(6),
        // forbidden user
        LOGIN_USER_FORBIDDEN(7),
        // locked user
        LOGIN_USER_LOCKED(8),
        // invalid credentials
        LOGIN_CREDENTIALS_INCORRECT(401);

        private LoginStatus(int loginStatus) {
            mLoginStatus = loginStatus;
        }

        private int mLoginStatus;

        /**
         * Returns the code the constant was declared with, such as 200 for LOGIN_SUCCESS or -1 for
         * LOGIN_NONE.
         */
        public int getType() {
            return mLoginStatus;
        }
    }

}
