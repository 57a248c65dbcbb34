/*
 * Holds process-wide state behind static members: the Application instance captured in onCreate, a
 * volatile sync-cancel flag, and login credentials kept in the default shared preferences. getApp
 * and getHost read sApp, so they work only after onCreate has run. It also supplies the server
 * host, the platform's default TLS socket factory and hostname verifier, an image cache directory,
 * an MD5 hex digest and a custom action bar title.
 */
package com.velvivo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
 * The application: holds the process-wide state (server host, saved credentials, the sync cancel
 * flag) behind static members.
 */
public class VelviVoApp extends Application {

    /** System property that points the app at another server than R.string.url_base. */
    public static final String HOST_PROPERTY = "velvivo.host";

    private static final String KEY_LOGIN = "credentials_login";
    private static final String KEY_COMPANY = "credentials_company";
    private static final String KEY_PASSWORD = "credentials_password";

    private static VelviVoApp sApp;
    /**
     * Volatile so that a flag set on one thread is seen by a sync running on another without
     * locking.
     */
    private static volatile boolean sCancelSync;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before DataStorage.init, so code reached from init can already use getApp or
        // getHost.
        sApp = this;
        DataStorage.getInstance().init(this);
    }

    public static VelviVoApp getApp() {
        return sApp;
    }

    public static String getHost() {
        // A set system property wins; otherwise the host comes from the url_base string resource.
        return System.getProperty(HOST_PROPERTY, sApp.getString(R.string.url_base));
    }

    public static SSLSocketFactory getSocketFactory() {
        return HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    public static HostnameVerifier getHostNameVerivier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    public static boolean isCancelSync() {
        return sCancelSync;
    }

    public static void setCancelSync(boolean cancelSync) {
        sCancelSync = cancelSync;
    }

    public static File getDiskCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "images");
        // Creates the directory if it is absent; an existing one is left unchanged.
        dir.mkdirs();
        return dir;
    }

    public static String md5(String text) {
        try {
            // getBytes uses the platform default charset, so non-ASCII text hashes by that
            // encoding.
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            // The signum of 1 keeps the value positive, and %032x pads with zeros: a digest
            // starting with byte 0x0f would otherwise give 31 hex digits.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void saveCredentials(Context context, String user, String company, String password) {
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs(context).edit().putString(KEY_LOGIN, user).putString(KEY_COMPANY, company)
                .putString(KEY_PASSWORD, password).apply();
    }

    public static void removeCredentials(Context context) {
        prefs(context).edit().remove(KEY_LOGIN).remove(KEY_COMPANY).remove(KEY_PASSWORD).apply();
    }

    public static boolean isLogined(Context context) {
        // Only the login key is checked, so a saved company or password alone does not count as
        // logged in.
        return prefs(context).contains(KEY_LOGIN);
    }

    public static String getLogin(Context context) {
        return prefs(context).getString(KEY_LOGIN, "");
    }

    public static String getCompany(Context context) {
        return prefs(context).getString(KEY_COMPANY, "");
    }

    public static String getPassword(Context context) {
        return prefs(context).getString(KEY_PASSWORD, "");
    }

    /**
     * Shows the title in a custom view of the action bar; a back label turns on home-as-up, so that
     * home reaches the activity's options handler.
     */
    public static void setupActionBar(Activity activity, String backLabel, String title) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar == null) return;
        Context context = actionBar.getThemedContext();
        LinearLayout layout = new LinearLayout(context);
        TextView titleView = new TextView(context);
        titleView.setId(R.id.action_bar_title);
        titleView.setText(title);
        layout.addView(titleView);
        actionBar.setCustomView(layout);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        // Only whether backLabel is null matters; its text is never shown.
        actionBar.setDisplayHomeAsUpEnabled(backLabel != null);
    }
}
