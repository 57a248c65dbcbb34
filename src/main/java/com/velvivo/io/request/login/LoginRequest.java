/*
 * Holds login credentials and builds the password value to send. The stored password is prefixed
 * with the salt when a salt is set, and is then passed through CriptoUtils.stringToSHA1 when
 * hashing is enabled.
 */
package com.velvivo.io.request.login;

import com.velvivo.util.CriptoUtils;

public class LoginRequest {
    private static final String TAG = "LoginRequest";

    private final String mUsername;

    private final String mPassword;
    private final String mCompanyId;
    private final String mSalt;
    private final boolean mHashing;

    public LoginRequest(String username, String password, String companyId, String salt, boolean hashing) {
        mUsername = username;
        mPassword = password;
        mCompanyId = companyId;
        mSalt = salt;
        mHashing = hashing;
    }

    public String getUsername() {
        return mUsername;
    }

    /**
     * The result is rebuilt on each call and never cached. For example, salt "ab" and password
     * "pw" give "abpw", which is returned either as is or hashed. A null salt leaves the password
     * unprefixed.
     */
    public String getPassword() {
        String password = mPassword;
        if (mSalt != null) {
            password = mSalt + mPassword;
        }
        if (mHashing) {
            return CriptoUtils.stringToSHA1(password);
        } else {return password;}
    }

    public String getCompanyId() {
        return mCompanyId;
    }

    public String getSalt() {
        return mSalt;
    }

    public boolean isHashing() {
        return mHashing;
    }
}
