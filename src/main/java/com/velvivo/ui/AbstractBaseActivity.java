/*
 * Base activity that puts a login gate over its subclasses' screens and drives syncing after
 * login. On pause it records the activity class and the leaving time in default shared
 * preferences; on post-resume it compares them to the ACL timeout and may call addLogin, which
 * hides content and overlays a LoginFragment. login checks cached hashed credentials before
 * falling back to a server login through RESTService. A successful login swaps the login fragment
 * for a SmartSyncPropFragment, whose callbacks start a sync or restore the content. Subclasses
 * supply hideContent, showContent and setLogin.
 */
package com.velvivo.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velvivo.R;
import com.velvivo.Constants;
import com.velvivo.VelviVoApp;
import com.velvivo.db.DBHelper;
import com.velvivo.db.model.user.login.UserLoginTable;
import com.velvivo.io.model.plist.users.ACLPList;
import com.velvivo.model.InconsistencyError;
import com.velvivo.service.RESTService;
import com.velvivo.ui.dialogs.ErrorDialogFragment;
import com.velvivo.ui.dialogs.EulaDialog;
import com.velvivo.ui.fragments.LoginFragment;
import com.velvivo.ui.fragments.ProgressFragment;
import com.velvivo.ui.help.HelpActivity;
import com.velvivo.ui.interfaces.ExternalIntent;
import com.velvivo.ui.policy.DataUsageActivity;
import com.velvivo.ui.property.PropertyActivity;
import com.velvivo.ui.property.fragments.SmartSyncPropFragment;
import com.velvivo.util.CriptoUtils;
import com.splunk.mint.Mint;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public abstract class AbstractBaseActivity extends FragmentActivity implements
        LoginFragment.LoginInterface, LoginFragment.LogoutInterface, ExternalIntent,
        SmartSyncPropFragment.OnSmartSyncPropInteraction, EulaDialog.EulaDialogResult {

    private static final String MINT_API_KEY = "YOUR_MINT_API_KEY";
    private static final String PASSWORD_SALT = "YOUR_PASSWORD_SALT";
    public static final int PERMISSIONS_EXTERNAL_STORAGE = 1;
    private static final String LEAVING_TIME = "LEAVING_TIME";
    private static final String KEY_CLASS_NAME = "KEY_CLASS_NAME";
    private static final String KEY_EXTERNAL = "KEY_EXTERNAL";
    private static final String LOGIN_TIME = "LOGIN_TIME";

    private static final String DIALOG_TAG = "DIALOG_TAG";
    private static final String LOGIN_TAG = "LOGIN_TAG";

    /**
     * Receives the permission results that onRequestPermissionsResult forwards; while it is null,
     * those results are not forwarded anywhere.
     */
    private ActivityCompat.OnRequestPermissionsResultCallback requestPermissionCallback;

    public ActivityCompat.OnRequestPermissionsResultCallback getRequestPermissionCallback() {
        return requestPermissionCallback;
    }

    public void setRequestPermissionCallback(ActivityCompat.OnRequestPermissionsResultCallback requestPermissionCallback) {
        this.requestPermissionCallback = requestPermissionCallback;
    }

    protected abstract void setLogin();

    /**
     * Epoch-millisecond value set by delayLogin and carried across recreation through the
     * LOGIN_TIME bundle entry.
     */
    private long showLoginIfNotStaleTime = 0;

    protected abstract void hideContent();

    protected abstract void showContent();

    /**
     * Subclass hooks run first, so content is hidden before the login fragment is added; the menu
     * is then invalidated to reflect the login state.
     */
    @Override
    public void addLogin() {
        hideContent();
        setLogin();
        addLoginFragment();
        invalidateOptionsMenu();
    }

    /**
     * Sets the time to two minutes from now, minus the given seconds; for example, delayLogin(10)
     * gives now + 120000 - 10000 = now + 110000 ms.
     */
    public void delayLogin(int seconds) {
        showLoginIfNotStaleTime = System.currentTimeMillis()
                + TimeUnit.MINUTES.toMillis(2)
                - TimeUnit.SECONDS.toMillis(seconds);
    }

    /**
     * onActivityResult runs before onResume, so clearing the stored class name makes onPostResume
     * return early and skip the timeout login after returning from a launched activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().remove(KEY_CLASS_NAME).apply();
    }

    /**
     * The back press is handled first; if a LoginFragment is still attached, PropertyActivity is
     * started with NEW_TASK and CLEAR_TOP flags.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Fragment login = getSupportFragmentManager().findFragmentByTag(LOGIN_TAG);
        if (login instanceof LoginFragment) {
            Intent intent = PropertyActivity.getWithFinishIntent(this);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
    }

    /**
     * A fresh start clears the stored class name, so a new instance never matches a previous pause
     * record; after recreation only the delay timestamp is restored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Mint.initAndStartSession(this, MINT_API_KEY);
        if (savedInstanceState == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            preferences.edit().remove(KEY_CLASS_NAME).apply();
        } else {
            showLoginIfNotStaleTime = savedInstanceState.getLong(LOGIN_TIME, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(LOGIN_TIME, showLoginIfNotStaleTime);
    }

    /**
     * A finishing activity removes its class name so that no later resume matches it; otherwise
     * the name is stored. The leaving time is written in both cases.
     */
    @Override
    protected void onPause() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        Date now = Calendar.getInstance().getTime();
        if (this.isFinishing()) {
            editor.remove(KEY_CLASS_NAME);
        } else {
            editor.putString(KEY_CLASS_NAME, getCurrentActivity());
        }
        editor.putLong(LEAVING_TIME, now.getTime());
        editor.apply();
        super.onPause();
    }

    /**
     * The timeout login applies only when the same activity class that paused is resuming,
     * compared ignoring case, and never to DataUsageActivity. The timeout is in seconds: with a
     * value of 300 and a gap of 360000 ms, 360000 > 300000 and addLogin runs.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        String currentActivity = getCurrentActivity();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String previousClassName = preferences.getString(KEY_CLASS_NAME, null);
        if (currentActivity.equalsIgnoreCase(DataUsageActivity.class.getName())) {
            return;
        }
        if (previousClassName == null
                || !currentActivity.equalsIgnoreCase(previousClassName)) {
            return;
        }
        long leavingTime = preferences.getLong(LEAVING_TIME, 0);
        long currentTime = Calendar.getInstance().getTime().getTime();
        long difftime = currentTime - leavingTime;
        long timeoutValue = ACLPList.getTimeoutValue();

        // If the leaving time was never stored it defaults to 0, so the gap is the full current
        // epoch time.
        if (difftime > timeoutValue * 1000) {
            addLogin();
        }
        // Reached only past both early returns, whether or not the timeout fired.
        preferences.edit().putBoolean("PREFERENCES_KEY_PREVIEW", false).apply();
    }

    /**
     * Adds the fragment only when none is tagged LOGIN_TAG, so repeated addLogin calls do not
     * stack login screens.
     */
    private void addLoginFragment() {
        Fragment login = getSupportFragmentManager().findFragmentByTag(LOGIN_TAG);
        if (login == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(android.R.id.content, LoginFragment.newInstance(), LOGIN_TAG);
            transaction.commit();
        }
    }

    private String getCurrentActivity() {
        ComponentName componentName = this.getComponentName();
        return componentName.getClassName();
    }

    /**
     * Shows a progress overlay, then starts a server login for all data, with the manual and
     * current-account flags false.
     */
    private void realLogin(String customer, String user, String password) {
        addProgressFragment();
        RESTService.startLogin(this, user, password, customer, true, false, false);
    }

    /**
     * A device with no active network yields null network info and counts as offline.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * The salted hash of the typed password is compared with the stored hash for the matching
     * customer and user row. On a match the row id is saved for sync, credentials are stored, and
     * either a sync (online) or the post-login fragment (offline) follows. The finally block
     * closes the cursor even on that early return; no row or a wrong password falls through to the
     * server.
     */
    @Override
    public void login(String customer, String user, String password) {
        String passwordHash = CriptoUtils.stringToSHA1(Constants.SALT_FOR_PASSWORDS + password);
        Cursor cursor = getContentResolver().query(UserLoginTable.CONTENT_URI, null,
                "customer=? AND user=?",
                new String[]{customer, user}, null);
        try {
            if (cursor != null
                    && cursor.getCount() > 0
                    && cursor.moveToFirst()) {
                UserLoginTable userLoginTable = new UserLoginTable(cursor);
                if (userLoginTable.getPassword().equals(passwordHash)) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                    preferences.edit().putLong("EXTRA_PARAM_USER_RAW_ID", userLoginTable.getRawId()).apply();
                    VelviVoApp.saveCredentials(this, user, customer, password);
                    if (isOnline()) {
                        sync(true, false, false);
                    } else {
                        logined();
                    }
                    return;
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // No matching cached credentials: authenticate against the server
        realLogin(customer, user, password);
    }

    /**
     * The listener is attached before showing, so its confirm runs when the user accepts the
     * dialog.
     */
    private void showSyncError(ErrorDialogFragment.IErrorPositiveListener listener) {
        ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(getResources().getString(R.string.dialog_sync_error_title),
                getString(R.string.sync_error));
        fragment.setListener(listener);
        fragment.show(getSupportFragmentManager(), DIALOG_TAG);
    }

    /**
     * Non-null messages are joined with newlines; errors [A, null, B] give "A\nB". A non-null
     * array with no usable entries still shows a dialog with an empty message. The stored errors
     * are cleared once the dialog is shown.
     */
    protected void showInconsistencyErrorsDialog() {
        InconsistencyError[] errors = DBHelper.loadInconsistencyErrors(this);
        if (errors == null) {
            return;
        }
        String message = "";
        for (InconsistencyError inconsistencyError : errors) {
            if (inconsistencyError != null) {
                message += (message.isEmpty() ? "" : "\n") + inconsistencyError.getMessage();
            }
        }
        ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(getResources().
                getString(R.string.inconsistency_error_title), message);
        fragment.show(getSupportFragmentManager(), DIALOG_TAG);
        DBHelper.clearInconsistencyErrors(this);
    }

    /**
     * Returns an uncommitted transaction that removes the tagged fragment if present; the caller
     * must add its own changes and commit.
     */
    private FragmentTransaction baseRemoveLoginFragment(String tag) {
        FragmentManager manager = getSupportFragmentManager();
        Fragment f = manager.findFragmentByTag(tag);
        FragmentTransaction ft = manager.beginTransaction();
        if (f != null) {
            ft.remove(f);
        }
        return ft;
    }

    /**
     * Login removal and the SmartSyncPropFragment add share one transaction, so both apply in one
     * commit. An existing fragment with that tag is reused and marked as coming from login, and is
     * only added if not already attached.
     */
    @Override
    public void logined() {
        FragmentTransaction ft = baseRemoveLoginFragment(LOGIN_TAG);
        FragmentManager manager = getSupportFragmentManager();
        Fragment f = manager.findFragmentByTag("SMART_SYNC_PROP_FRAGMENT_TAG");
        if (f == null) {
            f = new SmartSyncPropFragment();
        }
        ((SmartSyncPropFragment) f).setIsFromLogin(true);
        if (!f.isAdded()) {
            ft.add(android.R.id.content, f, "SMART_SYNC_PROP_FRAGMENT_TAG");
        }
        ft.commit();
        invalidateOptionsMenu();
    }

    /**
     * Below API 23 storage permissions are granted at install, so the check passes.
     */
    public boolean isAllPermissionsGranted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * After requesting, the login delay is set 10 seconds short of two minutes.
     */
    public void requestAllPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSIONS_EXTERNAL_STORAGE);
            delayLogin(10);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestPermissionCallback != null) {
            requestPermissionCallback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onSyncChose() {
        sync(false, false, false);
    }

    @Override
    public void onCloseSmartSyncFragment() {
        FragmentTransaction ft = baseRemoveLoginFragment("SMART_SYNC_PROP_FRAGMENT_TAG");
        ft.commit();
        showContent();
        invalidateOptionsMenu();
    }

    /**
     * When offline, an error dialog is shown whose confirm restores the content. Otherwise the
     * user row is looked up by the raw id saved in login (default -1); only if it is found is a
     * progress overlay shown and a server login started with the stored password. If no row is
     * found, nothing is shown.
     */
    @Override
    public void sync(boolean allData, boolean isManualSync, boolean isCurrentAccountSync) {
        if (!isOnline()) {
            showSyncError(new ErrorDialogFragment.IErrorPositiveListener() {
                @Override
                public void confirm() {
                    showContent();
                }
            });
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        long rawId = preferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
        String password = VelviVoApp.getPassword(this);
        Cursor cursor = getContentResolver().query(UserLoginTable.CONTENT_URI, null,
                "_id=?", new String[]{String.valueOf(rawId)}, null);
        if (cursor != null) {
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                UserLoginTable userLoginTable = new UserLoginTable(cursor);
                addProgressFragment();
                RESTService.startLogin(this, userLoginTable.getUser(),
                        password, userLoginTable.getCustomer(), allData, isManualSync, isCurrentAccountSync);
            }
            cursor.close();
        }
    }

    /**
     * The fragment is added without a tag, so each call adds another ProgressFragment instance.
     */
    protected void addProgressFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(android.R.id.content, ProgressFragment.newInstance());
        transaction.commit();
    }

    /**
     * Records in preferences that an external activity was launched, after starting it for a
     * result.
     */
    @Override
    public void startExternalActivity(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(KEY_EXTERNAL, true).apply();
    }

    @Override
    public void startExternalActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        startActivityFromFragment(fragment, intent, requestCode);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(KEY_EXTERNAL, true).apply();
    }

    /**
     * The help resource id is passed to HelpActivity as an intent extra.
     */
    public void showHelp(int resouceHelpId) {
        Bundle bundle = new Bundle();
        bundle.putInt("EXTRA_PARAM_HELP_RESOURCE_ID", resouceHelpId);
        Intent intent = new Intent(this, HelpActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * DataUsageActivity is exempt from the timeout login in onPostResume.
     */
    public void showDataUsagePolicy() {
        Intent intent = new Intent(this, DataUsageActivity.class);
        startActivity(intent);
    }

    /**
     * Closing the EULA dialog always leads to the login screen.
     */
    @Override
    public void onEulaDialogClosed() {
        addLogin();
    }
}
