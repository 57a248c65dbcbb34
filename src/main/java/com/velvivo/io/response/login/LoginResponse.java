/*
 * Parses a login reply property list into access-control flag strings, a timeout, client logo data
 * and lists of properties, categories and severities, then copies them into shared static stores
 * when asked. The parsing constructor reads status_code and body from the root dict, and it fills
 * fields only when body exists and the code is 200. EULA state and the three lists are read only
 * when firstTimeLogin is false. setACLsFromResponse and setClientLogoData copy the parsed values
 * into ACLPList, and each first gives ACLPList the context. The other two constructors pass a
 * status and message, or a throwable, to BaseResponse and leave every field null and every list
 * empty.
 */
package com.velvivo.io.response.login;

import android.content.Context;
import android.util.Log;

import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.velvivo.io.model.plist.BasePList;
import com.velvivo.io.model.plist.smartsync.CategoryPList;
import com.velvivo.io.model.plist.smartsync.PropertyNamePList;
import com.velvivo.io.model.plist.smartsync.SeverityPList;
import com.velvivo.io.model.plist.users.ACLPList;
import com.velvivo.io.model.plist.users.EulaPList;
import com.velvivo.io.response.BaseResponse;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Lombok supplies the getMX accessors that equals and hashCode call, while methods written by hand
 * below take the place of the ones it would otherwise generate.
 */
@Data
public class LoginResponse extends BaseResponse {
    /**
     * Log tag used for the EULA message written during parsing.
     */
    private static final String TAG = "LoginResponse";

    /**
     * Keys of the two root-dict entries read by the parsing constructor.
     */
    private static final String STATUS_CODE = "status_code";
    private static final String BODY = "body";

    // ACL Objects
    private String mAllowAuditMNG;
    private String mAllowInspectionDueForReview;
    private String mViewDownloadHealthActions;
    private String mCompleteOtherHealthActions;
    private String mCompletePrescribedHealthActions;
    private String mEmailHealthActionDetails;
    private String mViewDownloadEnviroActions;
    private String mCompleteOtherEnviroActions;
    private String mCompletePrescribedEnviroActions;
    private String mEmailEnvironmentalActionDetails;
    private String mUpdateProgressAllActions;
    /**
     * Kept as the raw string from the "timeout" key and passed unchanged to
     * ACLPList.setTimeoutForUser.
     */
    private String mTimeout;
    private String mViewDownloadBusinessActions;
    private String mCompleteOtherBusinessActions;
    private String mCompletePrescribedBusinessActions;
    private String mEmailBusinessActionDetails;
    /**
     * Every ACL field stays null unless the reply has a body and status 200, so callers can
     * receive nulls here.
     */
    private String mViewDownloadIncidentActions;

    // Company logo data
    private String mBase64ClientLogoData;
    /**
     * Read from the body's download_link entry, not from inside the company_logo dict, yet only
     * set when company_logo is present.
     */
    private String mClientLogoDownloadUrl;

    // Get the list of possible properties
    private static final String PROPERTIES = "properties";
    /**
     * The lists are final and never replaced, only appended to, and the getters hand out these
     * same live instances.
     */
    private final List<PropertyNamePList> mPropertyNamePLists = new ArrayList<PropertyNamePList>();

    // Get the categories for CPI Findings
    private static final String CATEGORIES = "categories";
    private final List<CategoryPList> mCategoryPLists = new ArrayList<CategoryPList>();

    // Get the severities for CPI Findings
    private static final String SEVERITIES = "severities";
    private final List<SeverityPList> mSeverityPLists = new ArrayList<SeverityPList>();

    /**
     * Builds the response from a parsed plist, and firstTimeLogin decides whether EULA state and
     * the property, category and severity lists are read; the context parameter is not used here.
     */
    public LoginResponse(final PList onlineInspectionPList, final boolean firstTimeLogin, final Context context) {
        super(onlineInspectionPList);

        // A null plist leaves all fields null and all lists empty, with only BaseResponse having
        // seen it.
        if (onlineInspectionPList != null) {
            Dict rootDict = (Dict) onlineInspectionPList.getRootElement();
            Dict body = null;
            // Starts at 0 so that a missing root dict fails the 200 check below.
            int status_code = 0;
            if (rootDict != null) {
                body = (Dict) rootDict.getConfigurationObject(BODY);
                // The plist library's own Integer type is written in full because
                // java.lang.Integer is also needed on the next line, where the unwrapped value is
                // cast and unboxed.
                com.longevitysoft.android.xml.plist.domain.Integer statusCode = rootDict.getConfigurationInteger(STATUS_CODE);

                status_code = (Integer) BasePList.getObject(statusCode);
            }

            // Any other status, e.g. 401, or a missing body skips all parsing, so the response
            // keeps only what BaseResponse took from the plist.
            if (body != null && status_code == 200) {
                // Each entry is unwrapped by BasePList.getObject and cast to String, so a key
                // whose value is not a string would throw ClassCastException here.
                mTimeout = (String) BasePList.getObject(body.getConfigurationObject("timeout"));
                mAllowAuditMNG = (String) BasePList.getObject(body.getConfigurationObject("allow_audit_mng"));
                mAllowInspectionDueForReview = (String) BasePList.getObject(body.getConfigurationObject("allow_inspection_due_for_review"));
                mViewDownloadHealthActions = (String) BasePList.getObject(body.getConfigurationObject("view_download_health_actions"));
                mCompleteOtherHealthActions = (String) BasePList.getObject(body.getConfigurationObject("complete_other_health_actions"));
                mCompletePrescribedHealthActions = (String) BasePList.getObject(body.getConfigurationObject("complete_prescribed_health_actions"));
                mEmailHealthActionDetails = (String) BasePList.getObject(body.getConfigurationObject("email_health_action_details"));
                mViewDownloadEnviroActions = (String) BasePList.getObject(body.getConfigurationObject("view_download_environmental_actions"));
                mCompleteOtherEnviroActions = (String) BasePList.getObject(body.getConfigurationObject("complete_other_environmental_actions"));
                mCompletePrescribedEnviroActions = (String) BasePList.getObject(body.getConfigurationObject("complete_prescribed_environmental_actions"));
                mEmailEnvironmentalActionDetails = (String) BasePList.getObject(body.getConfigurationObject("email_environmental_action_details"));
                mUpdateProgressAllActions = (String) BasePList.getObject(body.getConfigurationObject("update_progress_all_actions"));
                mViewDownloadBusinessActions = (String) BasePList.getObject(body.getConfigurationObject("view_download_business_actions"));
                mCompleteOtherBusinessActions = (String) BasePList.getObject(body.getConfigurationObject("complete_other_business_actions"));
                mCompletePrescribedBusinessActions = (String) BasePList.getObject(body.getConfigurationObject("complete_prescribed_business_actions"));
                mEmailBusinessActionDetails = (String) BasePList.getObject(body.getConfigurationObject("email_business_action_details"));
                mViewDownloadIncidentActions = (String) BasePList.getObject(body.getConfigurationObject("view_download_incident_actions"));

                // On a first-time login the EULA state and the three lists are not touched, and
                // the lists stay empty.
                if (!firstTimeLogin) {
                    // Stored in EulaPList's static state before the check, so the accepted value
                    // is kept globally whether or not a message follows.
                    Integer eulaAccepted = (Integer) BasePList.getObject(body.getConfigurationObject("eula_accepted"));
                    EulaPList.setEulaAccepted(eulaAccepted);
                    Log.i(TAG, "eulaAccepted = " + EulaPList.getEulaAccepted());
                    // The Integer is unboxed for the comparison; for example 0 stores the reply's
                    // eula_message, while 1 leaves any earlier message in EulaPList as it was.
                    if (eulaAccepted != 1) {
                        EulaPList.setEulaMessage((String) BasePList.getObject(body.getConfigurationObject("eula_message")));
                    }

                    // add the properties to list of property objects
                    mPropertyNamePLists.addAll(BasePList.getPLists(body.getConfigurationArray(PROPERTIES), PropertyNamePList.class));

                    // add the categories to list of category objects
                    mCategoryPLists.addAll(BasePList.getPLists(body.getConfigurationArray(CATEGORIES), CategoryPList.class));

                    // add the severities to list of severity objects
                    mSeverityPLists.addAll(BasePList.getPLists(body.getConfigurationArray(SEVERITIES), SeverityPList.class));
                }

                // get company logo and download url
                if (body.getConfigMap().containsKey("company_logo")) {
                    // Checking the config map key first means a reply without a logo leaves both
                    // logo fields null, which setClientLogoData treats as no logo.
                    Dict body_company_logo = (Dict) body.getConfigurationObject("company_logo");
                    mBase64ClientLogoData = (String) BasePList.getObject(body_company_logo.getConfigurationObject("file_content"));
                    mClientLogoDownloadUrl = (String) BasePList.getObject(body.getConfigurationObject("download_link"));
                }
            }
        }
    }

    /**
     * Failure-style constructor; BaseResponse keeps the status and message, and nothing is parsed.
     */
    public LoginResponse(final LoginStatus status, final String message) {
        super(status, message);
    }

    /**
     * Constructor for a failed request; the throwable goes to BaseResponse and all fields keep
     * their defaults.
     */
    public LoginResponse(final Throwable throwable) {
        super(throwable);
    }

    /**
     * Lets a subclass that overrides this refuse equality with a plain LoginResponse, which keeps
     * equals symmetric.
     */
    public boolean canEqual(final Object other) {
        return other instanceof LoginResponse;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof LoginResponse)) {
            return false;
        }
        final LoginResponse other = (LoginResponse) o;
        // Asks the other object, not this one, so a subclass instance on either side can reject
        // the comparison.
        if (!other.canEqual(this)) {
            return false;
        }
        // Compares only the fields declared in this class, not any state held by BaseResponse, and
        // the lists are compared element by element in order through List.equals.
        return same(getMAllowAuditMNG(), other.getMAllowAuditMNG())
                && same(getMAllowInspectionDueForReview(), other.getMAllowInspectionDueForReview())
                && same(getMViewDownloadHealthActions(), other.getMViewDownloadHealthActions())
                && same(getMCompleteOtherHealthActions(), other.getMCompleteOtherHealthActions())
                && same(getMCompletePrescribedHealthActions(), other.getMCompletePrescribedHealthActions())
                && same(getMEmailHealthActionDetails(), other.getMEmailHealthActionDetails())
                && same(getMViewDownloadEnviroActions(), other.getMViewDownloadEnviroActions())
                && same(getMCompleteOtherEnviroActions(), other.getMCompleteOtherEnviroActions())
                && same(getMCompletePrescribedEnviroActions(), other.getMCompletePrescribedEnviroActions())
                && same(getMEmailEnvironmentalActionDetails(), other.getMEmailEnvironmentalActionDetails())
                && same(getMUpdateProgressAllActions(), other.getMUpdateProgressAllActions())
                && same(getMTimeout(), other.getMTimeout())
                && same(getMViewDownloadBusinessActions(), other.getMViewDownloadBusinessActions())
                && same(getMCompleteOtherBusinessActions(), other.getMCompleteOtherBusinessActions())
                && same(getMCompletePrescribedBusinessActions(), other.getMCompletePrescribedBusinessActions())
                && same(getMEmailBusinessActionDetails(), other.getMEmailBusinessActionDetails())
                && same(getMViewDownloadIncidentActions(), other.getMViewDownloadIncidentActions())
                && same(getMBase64ClientLogoData(), other.getMBase64ClientLogoData())
                && same(getMClientLogoDownloadUrl(), other.getMClientLogoDownloadUrl())
                && same(getMPropertyNamePLists(), other.getMPropertyNamePLists())
                && same(getMCategoryPLists(), other.getMCategoryPLists())
                && same(getMSeverityPLists(), other.getMSeverityPLists());
    }

    @Override
    public int hashCode() {
        // Folds each field in the same order that equals compares them, so equal objects hash
        // equally; after the first field the result is 59 + hash(mAllowAuditMNG), and int overflow
        // simply wraps.
        final int prime = 59;
        int result = 1;
        result = result * prime + hash(getMAllowAuditMNG());
        result = result * prime + hash(getMAllowInspectionDueForReview());
        result = result * prime + hash(getMViewDownloadHealthActions());
        result = result * prime + hash(getMCompleteOtherHealthActions());
        result = result * prime + hash(getMCompletePrescribedHealthActions());
        result = result * prime + hash(getMEmailHealthActionDetails());
        result = result * prime + hash(getMViewDownloadEnviroActions());
        result = result * prime + hash(getMCompleteOtherEnviroActions());
        result = result * prime + hash(getMCompletePrescribedEnviroActions());
        result = result * prime + hash(getMEmailEnvironmentalActionDetails());
        result = result * prime + hash(getMUpdateProgressAllActions());
        result = result * prime + hash(getMTimeout());
        result = result * prime + hash(getMViewDownloadBusinessActions());
        result = result * prime + hash(getMCompleteOtherBusinessActions());
        result = result * prime + hash(getMCompletePrescribedBusinessActions());
        result = result * prime + hash(getMEmailBusinessActionDetails());
        result = result * prime + hash(getMViewDownloadIncidentActions());
        result = result * prime + hash(getMBase64ClientLogoData());
        result = result * prime + hash(getMClientLogoDownloadUrl());
        result = result * prime + hash(getMPropertyNamePLists());
        result = result * prime + hash(getMCategoryPLists());
        result = result * prime + hash(getMSeverityPLists());
        return result;
    }

    // Null-safe equality used by equals()
    private static boolean same(final Object a, final Object b) {
        return a == null ? b == null : a.equals(b);
    }

    // Null-safe hash, 0 for null
    private static int hash(final Object o) {
        return o == null ? 0 : o.hashCode();
    }

    /**
     * Hand-written accessor returning the live list, the same object getPropertyNamePLists
     * returns, so callers' changes affect this response.
     */
    public List<PropertyNamePList> getMPropertyNamePLists() {
        return mPropertyNamePLists;
    }

    public List<CategoryPList> getMCategoryPLists() {
        return mCategoryPLists;
    }

    public List<SeverityPList> getMSeverityPLists() {
        return mSeverityPLists;
    }

    /**
     * Gives ACLPList the context before any setter runs, then copies every ACL string, including
     * nulls from an unparsed response, with the timeout last.
     */
    public void setACLsFromResponse(final Context context) {
        ACLPList.setupSharedPreferences(context);
        ACLPList.setAllowAuditMng(mAllowAuditMNG);
        ACLPList.setAllowInspectionDueForReview(mAllowInspectionDueForReview);
        ACLPList.setViewDownloadHealthActions(mViewDownloadHealthActions);
        ACLPList.setCompleteOtherHealthActions(mCompleteOtherHealthActions);
        ACLPList.setCompletePrescribedHealthActions(mCompletePrescribedHealthActions);
        ACLPList.setEmailHealthActionDetails(mEmailHealthActionDetails);
        ACLPList.setViewDownloadEnvironmentalActions(mViewDownloadEnviroActions);
        ACLPList.setCompleteOtherEnviroActions(mCompleteOtherEnviroActions);
        ACLPList.setCompletePrescribedEnviroActions(mCompletePrescribedEnviroActions);
        ACLPList.setEmailEnvironmentalActionDetails(mEmailEnvironmentalActionDetails);
        ACLPList.setUpdateProgressAllActions(mUpdateProgressAllActions);
        ACLPList.setViewDownloadBusinessActions(mViewDownloadBusinessActions);
        ACLPList.setCompleteOtherBusinessActions(mCompleteOtherBusinessActions);
        ACLPList.setCompletePrescribedBusinessActions(mCompletePrescribedBusinessActions);
        ACLPList.setEmailBusinessActionDetails(mEmailBusinessActionDetails);
        ACLPList.setViewDownloadIncidentActions(mViewDownloadIncidentActions);
        ACLPList.setTimeoutForUser(mTimeout);
    }

    /**
     * When logo data was parsed it is stored after ACLPList gets the context; otherwise only the
     * static mHasClientLogo flag is cleared, without setting up shared preferences.
     */
    public void setClientLogoData(final Context context) {
        if (mBase64ClientLogoData != null) {
            ACLPList.setupSharedPreferences(context);
            ACLPList.setBase64ClientLogo(mBase64ClientLogoData);
        } else {
            ACLPList.mHasClientLogo = false;
        }
    }

    /**
     * Copies ids in list order, so index i matches mPropertyNamePLists.get(i); an empty list, as
     * after a first-time login, gives a zero-length array.
     */
    public long[] getPropertyIds() {
        long[] propertyIds = new long[mPropertyNamePLists.size()];
        for (int i = 0; i < propertyIds.length; i++) {
            propertyIds[i] = mPropertyNamePLists.get(i).getId();
        }

        return propertyIds;
    }

    /**
     * Returns the same live list as getMCategoryPLists.
     */
    public List<CategoryPList> getCategoryPLists() {
        return mCategoryPLists;
    }

    public List<PropertyNamePList> getPropertyNamePLists() {
        return mPropertyNamePLists;
    }

    /**
     * Returns the same live list as getMSeverityPLists.
     */
    public List<SeverityPList> getSeverityPLists() {
        return mSeverityPLists;
    }
}
