/*
 * Keeps per-user permission flags, a per-user timeout and a per-company logo in the app's default
 * SharedPreferences, all through static methods. setupSharedPreferences must run first, because
 * every other method uses the two static fields it fills. Each key is a fixed name with an id
 * appended: the current user id read from "EXTRA_PARAM_USER_RAW_ID", or the company id read from
 * "PREFERENCES_KEY_COMPANY_ID". Setters parse a string, put the value and call apply. Getters
 * return the stored value or a default, and return -1 (or null for the logo) when setup has not
 * run.
 */
package com.velvivo.io.model.plist.users;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayInputStream;

/**
 * Holds only static members, and the private constructor below stops anyone creating an instance.
 */
public final class ACLPList {

  /** Key prefix for the per-user time out preference */
  public static final String TIME_OUT = "timeout";

  /**
   * Set to true only by setBase64ClientLogo and never read back from preferences, so it starts
   * false in each new process even when a logo string is already stored.
   */
  public static boolean mHasClientLogo = false;

  private ACLPList() {}

  /**
   * Null until setupSharedPreferences runs; every getter checks it and falls back to -1 or null
   * instead of failing.
   */
  private static SharedPreferences mPreferences;
  /**
   * One editor is shared by all setters, and each setter calls apply right after its single put,
   * so every value is written on its own.
   */
  private static SharedPreferences.Editor mEditor;

  /**
   * Base key names for the permission flags. The stored key is the name followed by the user id,
   * so "allow_audit_mng" for user 42 becomes "allow_audit_mng42", and each user on the device
   * keeps separate flags.
   */
  public class LoginACLKeys {
    public static final String ALLOW_AUDIT_MNG = "allow_audit_mng";
    public static final String ALLOW_INSPECTION_DUE_FOR_REVIEW = "allow_inspection_due_for_review";

    public static final String VIEW_DOWNLOAD_INCIDENT_ACTIONS = "view_download_incident_actions";
    public static final String COMPLETE_OTHER_INCIDENT_ACTIONS = "complete_other_incident_actions";
    public static final String COMPLETE_PRESCRIBED_INCIDENT_ACTIONS = "complete_prescribed_incident_actions";
    public static final String EMAIL_INCIDENT_ACTION_DETAILS = "email_incident_action_details";

    public static final String UPDATE_PROGRESS_ALL_ACTIONS = "update_progress_all_actions";

    public static final String VIEW_DOWNLOAD_HEALTH_ACTIONS = "view_download_health_actions";
    public static final String COMPLETE_OTHER_HEALTH_ACTIONS = "complete_other_health_actions";
    public static final String COMPLETE_PRESCRIBED_HEALTH_ACTIONS = "complete_prescribed_health_actions";
    public static final String EMAIL_HEALTH_ACTION_DETAILS = "email_health_action_details";

    public static final String VIEW_DOWNLOAD_ENVIRONMENTAL_ACTIONS = "view_download_environmental_actions";
    public static final String COMPLETE_OTHER_ENVIRONMENTAL_ACTIONS = "complete_other_environmental_actions";
    public static final String COMPLETE_PRESCRIBED_ENVIRO_ACTIONS = "complete_prescribed_environmental_actions";
    public static final String EMAIL_ENVIRONMENTAL_ACTION_DETAILS = "email_environmental_action_details";

    public static final String VIEW_DOWNLOAD_BUSINESS_ACTIONS = "view_download_business_actions";
    public static final String COMPLETE_OTHER_BUSINESS_ACTIONS = "complete_other_business_actions";
    public static final String COMPLETE_PRESCRIBED_BUSINESS_ACTIONS = "complete_prescribed_business_actions";
    public static final String EMAIL_BUSINESS_ACTION_DETAILS = "email_business_action_details";

    private LoginACLKeys() {}
  }

  /**
   * Field names for the client photo; only FILE_CONTENT is used here, as the prefix of the logo
   * key joined with the company id.
   */
  public class ClientPhoto {

    public static final String NAME = "name";
    public static final String TYPE = "type";
    public static final String SIZE = "size";
    public static final String EXTENSION = "extension";
    public static final String DOWNLOAD_LINK = "download_link";
    public static final String FILE_CONTENT = "file_content";

    private ClientPhoto() {}
  }

  /**
   * Any Context of the app resolves to the same default preferences file. Calling this again
   * replaces both fields, and the editor always comes from the preferences fetched in the same
   * call.
   */
  public static void setupSharedPreferences(Context context) {
      mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
      mEditor = mPreferences.edit();
  }

  /**
   * Stores the flag for whichever user id is current at call time. Integer.parseInt turns "1" into
   * 1 but throws NumberFormatException for null, "" or "true". Called before
   * setupSharedPreferences, this fails on the null mPreferences.
   */
  public static void setAllowAuditMng(String pValue) {
    // With no user id stored the default -1 gives the key "allow_audit_mng-1", which every session
    // without an id shares. The other permission setters below follow the same read-id, parse,
    // put, apply steps.
    final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
    mEditor.putInt(LoginACLKeys.ALLOW_AUDIT_MNG + empId, Integer.parseInt(pValue));
    mEditor.apply();
  }

  public static void setAllowInspectionDueForReview(String pValue) {
    final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
    mEditor.putInt(LoginACLKeys.ALLOW_INSPECTION_DUE_FOR_REVIEW + empId, Integer.parseInt(pValue));
    mEditor.apply();
  }

  public static void setViewDownloadHealthActions(String pValue) {
    final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
    mEditor.putInt(LoginACLKeys.VIEW_DOWNLOAD_HEALTH_ACTIONS + empId, Integer.parseInt(pValue));
    mEditor.apply();
  }

  public static void setCompleteOtherHealthActions(String pValue) {
    final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
    mEditor.putInt(LoginACLKeys.COMPLETE_OTHER_HEALTH_ACTIONS + empId, Integer.parseInt(pValue));
    mEditor.apply();
  }

  public static void setCompletePrescribedHealthActions(String pValue) {
    final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
    mEditor.putInt(LoginACLKeys.COMPLETE_PRESCRIBED_HEALTH_ACTIONS + empId, Integer.parseInt(pValue));
    mEditor.apply();
  }

  public static void setEmailHealthActionDetails(String pValue) {
    final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
    mEditor.putInt(LoginACLKeys.EMAIL_HEALTH_ACTION_DETAILS + empId, Integer.parseInt(pValue));
    mEditor.apply();
  }

  public static void setViewDownloadEnvironmentalActions(String pValue) {
    final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
    mEditor.putInt(LoginACLKeys.VIEW_DOWNLOAD_ENVIRONMENTAL_ACTIONS + empId, Integer.parseInt(pValue));
    mEditor.apply();
  }

  public static void setCompleteOtherEnviroActions(String pValue) {
    final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
    mEditor.putInt(LoginACLKeys.COMPLETE_OTHER_ENVIRONMENTAL_ACTIONS + empId, Integer.parseInt(pValue));
    mEditor.apply();
  }

  public static void setCompletePrescribedEnviroActions(String pValue) {
    final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
    mEditor.putInt(LoginACLKeys.COMPLETE_PRESCRIBED_ENVIRO_ACTIONS + empId, Integer.parseInt(pValue));
    mEditor.apply();
  }

  public static void setEmailEnvironmentalActionDetails(String pValue) {
    final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
    mEditor.putInt(LoginACLKeys.EMAIL_ENVIRONMENTAL_ACTION_DETAILS + empId, Integer.parseInt(pValue));
    mEditor.apply();
  }

  public static void setUpdateProgressAllActions(String pValue) {
    final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
    mEditor.putInt(LoginACLKeys.UPDATE_PROGRESS_ALL_ACTIONS + empId, Integer.parseInt(pValue));
    mEditor.apply();
  }

  public static void setViewDownloadBusinessActions(String pValue) {
    final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
    mEditor.putInt(LoginACLKeys.VIEW_DOWNLOAD_BUSINESS_ACTIONS + empId, Integer.parseInt(pValue));
    mEditor.apply();
  }

  public static void setCompleteOtherBusinessActions(String pValue) {
    final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
    mEditor.putInt(LoginACLKeys.COMPLETE_OTHER_BUSINESS_ACTIONS + empId, Integer.parseInt(pValue));
    mEditor.apply();
  }

  public static void setCompletePrescribedBusinessActions(String pValue) {
    final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
    mEditor.putInt(LoginACLKeys.COMPLETE_PRESCRIBED_BUSINESS_ACTIONS + empId, Integer.parseInt(pValue));
    mEditor.apply();
  }

  public static void setEmailBusinessActionDetails(String pValue) {
    final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
    mEditor.putInt(LoginACLKeys.EMAIL_BUSINESS_ACTION_DETAILS + empId, Integer.parseInt(pValue));
    mEditor.apply();
  }

  public static void setViewDownloadIncidentActions(String pValue) {
    final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
    mEditor.putInt(LoginACLKeys.VIEW_DOWNLOAD_INCIDENT_ACTIONS + empId, Integer.parseInt(pValue));
    mEditor.apply();
  }


  /**
   * Sets the time out value for the current app user.
   * pValue = the timeout value for this user.
   * */
  public static void setTimeoutForUser(final String pValue) {

    // These explicit checks fail with a message naming this method, where the permission setters
    // would fail with a bare NullPointerException on the same missing setup.
    if(mPreferences == null)
      throw new NullPointerException("Default Shared Preferences has not been initialised in setTimeoutForUser");

    // The user id is read before the editor check, so the key matches the user that is current
    // when this runs.
    final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);

    if(mEditor == null)
      throw new NullPointerException("Editor for Shared Preferences has not been initialised in setTimeoutForUser");

    // Long.parseLong accepts "900" but throws NumberFormatException for "15.5" or an empty string,
    // and then nothing is stored.
    mEditor.putLong(TIME_OUT + empId, Long.parseLong(pValue));
    mEditor.apply();
  }

  /**
   * Stores the Base64 encoded client logo for the current company.
   */
  public static void setBase64ClientLogo(String pClientLogoBase64) {
    // Same setup checks as setTimeoutForUser, in the same order.
    if(mPreferences == null)
      throw new NullPointerException("Default Shared Preferences has not been initialised in setBase64ClientLogo");

    // With no company id stored, clientId is null and the string join below gives the key
    // "file_contentnull". getClientLogo builds the same key, so the two still match.
    final String clientId = mPreferences.getString("PREFERENCES_KEY_COMPANY_ID", null);
    if(mEditor == null)
      throw new NullPointerException("Editor for Shared Preferences has not been initialised in setBase64ClientLogo");

    // The string is stored without being checked as Base64; decoding happens only when
    // getClientLogo reads it.
    mEditor.putString(ClientPhoto.FILE_CONTENT + clientId, pClientLogoBase64);
    mEditor.apply();
    // Set after apply, and only in this process's static state.
    mHasClientLogo = true;
  }

  /**
   * Gets the client logo bitmap decoded from the stored Base64 string, or null if there is none.
   */
  public static Bitmap getClientLogo() {
    Bitmap clientLogo = null;

    if(mPreferences != null) {
      // Builds the same company-based key as setBase64ClientLogo, including the "null" suffix when
      // no company id is stored.
      final String clientId = mPreferences.getString("PREFERENCES_KEY_COMPANY_ID", null);
      final String blobString = mPreferences.getString(ClientPhoto.FILE_CONTENT + clientId, null);
      if (blobString != null) {
        // Base64.decode throws IllegalArgumentException when the stored string is not valid
        // Base64, so a corrupt value fails here rather than returning null.
        final byte[] logoByte = Base64.decode(blobString, Base64.NO_WRAP);
        // BitmapFactory.decodeStream returns null when the bytes are not a decodable image, which
        // leaves clientLogo null.
        clientLogo = BitmapFactory.decodeStream(new ByteArrayInputStream(logoByte));
      }
    }
    return clientLogo;
  }

  /**
   * Returns the stored flag for the current user, 0 when none was ever set, and -1 when setup has
   * not run, so callers can tell "not granted" from "not ready". The boxed result is never null.
   * The getters below follow the same pattern, each for its own key.
   */
  public static Integer getAllowAuditMng() {
    if(mPreferences != null) {
      final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
      return mPreferences.getInt(LoginACLKeys.ALLOW_AUDIT_MNG + empId, 0);
    } else {
      return -1;
    }
  }

  public static Integer getAllowInspectionDueForReview() {
    if(mPreferences != null) {
      final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
      return mPreferences.getInt(LoginACLKeys.ALLOW_INSPECTION_DUE_FOR_REVIEW + empId, 0);
    } else {
      return -1;
    }
  }

  public static Integer getViewDownloadHealthActions() {
    if(mPreferences != null) {
      final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
      return mPreferences.getInt(LoginACLKeys.VIEW_DOWNLOAD_HEALTH_ACTIONS + empId, 0);
    } else {
      return -1;
    }
  }

  public static Integer getCompleteOtherHealthActions() {
    if(mPreferences != null) {
      final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
      return mPreferences.getInt(LoginACLKeys.COMPLETE_OTHER_HEALTH_ACTIONS + empId, 0);
    } else {
      return -1;
    }
  }

  public static Integer getCompletePrescribedHealthActions() {
    if(mPreferences != null) {
      final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
      return mPreferences.getInt(LoginACLKeys.COMPLETE_PRESCRIBED_HEALTH_ACTIONS + empId, 0);
    } else {
      return -1;
    }
  }

  public static Integer getEmailHealthActionDetails() {
    if(mPreferences != null) {
      final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
      return mPreferences.getInt(LoginACLKeys.EMAIL_HEALTH_ACTION_DETAILS + empId, 0);
    } else {
      return -1;
    }
  }

  public static Integer getViewDownloadEnvironmentalActions() {
    if(mPreferences != null) {
      final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
      return mPreferences.getInt(LoginACLKeys.VIEW_DOWNLOAD_ENVIRONMENTAL_ACTIONS + empId, 0);
    } else {
      return -1;
    }
  }

  /**
   * Reads the key written by setCompleteOtherEnviroActions; only the method names differ.
   */
  public static Integer getCompleteOtherEnvironmentalActions() {
    if(mPreferences != null) {
      final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
      return mPreferences.getInt(LoginACLKeys.COMPLETE_OTHER_ENVIRONMENTAL_ACTIONS + empId, 0);
    } else {
      return -1;
    }
  }

  /**
   * Reads the key written by setCompletePrescribedEnviroActions.
   */
  public static Integer getCompletePrescribedEnvironmentalActions() {
    if(mPreferences != null) {
      final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
      return mPreferences.getInt(LoginACLKeys.COMPLETE_PRESCRIBED_ENVIRO_ACTIONS + empId, 0);
    } else {
      return -1;
    }
  }

  public static Integer getEmailEnvironmentalActionDetails() {
    if(mPreferences != null) {
      final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
      return mPreferences.getInt(LoginACLKeys.EMAIL_ENVIRONMENTAL_ACTION_DETAILS + empId, 0);
    } else {
      return -1;
    }
  }

  public static Integer getUpdateProgressAllActions() {
    if(mPreferences != null) {
      final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
      return mPreferences.getInt(LoginACLKeys.UPDATE_PROGRESS_ALL_ACTIONS + empId, 0);
    } else {
      return -1;
    }
  }

  public static Integer getViewDownloadBusinessActions() {
    if(mPreferences != null) {
      final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
      return mPreferences.getInt(LoginACLKeys.VIEW_DOWNLOAD_BUSINESS_ACTIONS + empId, 0);
    } else {
      return -1;
    }
  }

  public static Integer getCompleteOtherBusinessActions() {
    if(mPreferences != null) {
      final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
      return mPreferences.getInt(LoginACLKeys.COMPLETE_OTHER_BUSINESS_ACTIONS + empId, 0);
    } else {
      return -1;
    }
  }

  public static Integer getCompletePrescribedBusinessActions() {
    if(mPreferences != null) {
      final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
      return mPreferences.getInt(LoginACLKeys.COMPLETE_PRESCRIBED_BUSINESS_ACTIONS + empId, 0);
    } else {
      return -1;
    }
  }

  public static Integer getEmailBusinessActionDetails() {
    if(mPreferences != null) {
      final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
      return mPreferences.getInt(LoginACLKeys.EMAIL_BUSINESS_ACTION_DETAILS + empId, 0);
    } else {
      return -1;
    }
  }

  public static Integer getViewDownloadIncidentActions() {
    if(mPreferences != null) {
      final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
      return mPreferences.getInt(LoginACLKeys.VIEW_DOWNLOAD_INCIDENT_ACTIONS + empId, 0);
    } else {
      return -1;
    }
  }


  /**
   * Falls back to 30 * 60 = 1800 when no timeout was stored for this user, and to -1 when setup
   * has not run, so -1 means "not ready" rather than a real timeout.
   */
  public static long getTimeoutValue() {
    if (mPreferences != null) {
      final long empId = mPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
      // Must be read with getLong, because setTimeoutForUser stores the value with putLong.
      return mPreferences.getLong(TIME_OUT + empId, 30 * 60L);
    } else {
      return -1;
    }
  }
}
