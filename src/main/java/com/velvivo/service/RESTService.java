/*
 * Runs the login flow and its follow-up sync steps as a started service, forwarding each request
 * to VelviVoIntentService and reacting to the local broadcasts it sends back. The static start
 * methods build intents that arrive in onStartCommand, where handleIntent dispatches on the
 * action. The receiver registered in onCreate then picks the next step from each broadcast's
 * action and extras. Credentials from the last LOGIN intent stay in fields so the receiver can
 * save them once login succeeds. The receiver lives only between onCreate and onDestroy, so
 * broadcasts arriving outside that span are not chained.
 */
package com.velvivo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.VelviVoApp;
import com.velvivo.io.VelviVoIntentService;
import com.velvivo.io.model.plist.users.EulaPList;
import com.velvivo.io.response.BaseResponse;
import com.velvivo.io.response.login.LoginResponse;

/**
 * Started-only service. Each action goes to VelviVoIntentService, and local broadcasts chain the
 * next step: a successful login leads to EULA sync or post sync, POST_SYNC to synchronize, and
 * SYNCHRONIZE to the login-finished broadcast.
 */
public class RESTService extends Service {
    /**
     * Reads the optional base response once up front. LOGIN uses its own response extra, while
     * POST_SYNC and EULA_SYNC check this one.
     */
    private final BroadcastReceiver mLoginBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BaseResponse baseResponse = null;
            if (intent.hasExtra("com.velvivo.service.extra.BASE_RESPONSE")) {
                baseResponse = (BaseResponse) intent.getSerializableExtra("com.velvivo.service.extra.BASE_RESPONSE");
            }

            // Only actions added to mIntentFilter reach here. DICTIONARY, SYNCHRONIZE_FINISHED and
            // AUDITS are received but do nothing.
            switch (action) {
                case "com.velvivo.service.broadcast.LOGIN":
                    if (intent.hasExtra("com.velvivo.service.extra.LOGIN_RESPONSE")) {
                        // A LOGIN broadcast without a login response, or with any status other
                        // than LOGIN_SUCCESS, ends the chain with nothing sent.
                        LoginResponse loginResponse = (LoginResponse) intent.getSerializableExtra("com.velvivo.service.extra.LOGIN_RESPONSE");
                        BaseResponse.LoginStatus statusCode = loginResponse.getStatusCode();
                        if (statusCode == BaseResponse.LoginStatus.LOGIN_SUCCESS) {
                            // These flags are read from the broadcast, not from the start intent,
                            // so they are false unless the broadcast itself carries them.
                            final boolean isSmartSyncStarted = intent.getBooleanExtra("com.velvivo.service.extra.PARAM_IS_SMART_SYNC_STARTED", false);
                            final boolean isShowSmartSync = intent.getBooleanExtra("com.velvivo.service.extra.PARAM_SHOW_SMART_SYNC", false);

                            final boolean isEulaAccepted = intent.getBooleanExtra("com.velvivo.service.extra.PARAM_EULA_ACCEPTED", false);

                            // The PARAM_EULA_ACCEPTED flag wins and runs only EULA sync. Otherwise
                            // a stored acceptance of 1 leads to either a smart-sync finish or post
                            // sync, and any other value ends the flow at once. Example: flag
                            // false, stored value 1 and smart sync not started leads to
                            // startPostSync.
                            if (isEulaAccepted) {
                                startEulaSync(context);
                            } else if (EulaPList.getEulaAccepted() == 1) {
                                if (isSmartSyncStarted) {
                                    // Credentials are saved only on this path. They come from the
                                    // fields set by the last LOGIN start intent, so they are null
                                    // if the service instance was recreated since then.
                                    VelviVoApp.saveCredentials(context, mUserName, mCustomer, mPassword);
                                    if (isShowSmartSync) {
                                        VelviVoIntentService.sendShowSmartSyncBroadcast(context);
                                    } else {
                                        VelviVoIntentService.sendLoginBroadcastFinished(context);
                                    }
                                } else {
                                    startPostSync(context);
                                }
                            } else if (isShowSmartSync) {
                                VelviVoIntentService.sendShowSmartSyncBroadcast(context);
                            } else {
                                VelviVoIntentService.sendLoginBroadcastFinished(context);
                            }
                        }
                    }
                    break;

                case "com.velvivo.service.broadcast.DICTIONARY":
                    break;

                // This is the last step of the chain: once synchronize reports back, login counts
                // as finished.
                case "com.velvivo.service.broadcast.SYNCHRONIZE":
                    VelviVoIntentService.sendLoginBroadcastFinished(context);
                    break;

                case "com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED":
                    break;

                case "com.velvivo.service.broadcast.AUDITS":
                    break;

                case "com.velvivo.service.broadcast.POST_SYNC":
                    // only a response with a known non-success status stops the chain
                    if (baseResponse != null && baseResponse.getStatusCode() != null
                            && baseResponse.getStatusCode() != BaseResponse.LoginStatus.LOGIN_SUCCESS) {
                        return;
                    }
                    // A missing response or a null status also continues, so a POST_SYNC broadcast
                    // without BASE_RESPONSE still starts synchronize.
                    startSynchronize(context);
                    break;

                case "com.velvivo.service.broadcast.EULA_SYNC":
                    // Uses the same stop rule as POST_SYNC. On success only the EULA-finished
                    // broadcast goes out, and neither post sync nor synchronize follows.
                    if (baseResponse != null && baseResponse.getStatusCode() != null
                            && baseResponse.getStatusCode() != BaseResponse.LoginStatus.LOGIN_SUCCESS) {
                        return;
                    }
                    VelviVoIntentService.sendEulaBroadcastFinished(context);
                    break;
            }
        }
    };
    /**
     * The filter is created with LOGIN already; onCreate adds LOGIN again along with the other
     * actions, and matching is unaffected by the repeat.
     */
    private final IntentFilter mIntentFilter = new IntentFilter("com.velvivo.service.broadcast.LOGIN");
    /**
     * Set from each LOGIN start intent and read by the receiver when saving credentials; a later
     * LOGIN overwrites them.
     */
    private String mUserName;
    private String mPassword;
    private String mCustomer;

    /**
     * Starts this service to log in with the given credentials and options.
     */
    public static void startLogin(Context context, String userName, String password, String customerId
            , boolean isSmartSyncStarted, boolean showSmartSync, boolean isEulaListOnly) {
        Intent intent = new Intent(context, RESTService.class);
        intent.setAction("com.velvivo.service.action.LOGIN");

        Bundle bundle = new Bundle();
        bundle.putString("com.velvivo.service.extra.PARAM_USERNAME", userName);
        bundle.putString("com.velvivo.service.extra.PARAM_PASSWORD", password);
        bundle.putString("com.velvivo.service.extra.PARAM_COMPANY_ID", customerId);
        bundle.putBoolean("com.velvivo.service.extra.PARAM_IS_SMART_SYNC_STARTED", isSmartSyncStarted);
        bundle.putBoolean("com.velvivo.service.extra.PARAM_SHOW_SMART_SYNC", showSmartSync);
        // isEulaListOnly travels under the PARAM_EULA_ACCEPTED key, which handleIntent reads back
        // as isEulaAccepted.
        bundle.putBoolean("com.velvivo.service.extra.PARAM_EULA_ACCEPTED", isEulaListOnly);
        intent.putExtras(bundle);

        context.startService(intent);
    }

    public static void startEulaSync(Context context) {
        Intent intent = new Intent(context, RESTService.class);
        intent.setAction("com.velvivo.service.action.ACTION_EULA_SYNC");
        context.startService(intent);
    }

    public static void startPostSync(Context context) {
        Intent intent = new Intent(context, RESTService.class);
        intent.setAction("com.velvivo.service.action.ACTION_POST_SYNC");
        // The raw user id comes from default shared preferences, or -1 when none is stored.
        intent.putExtra("EXTRA_PARAM_USER_RAW_ID", PreferenceManager
                .getDefaultSharedPreferences(context)
                .getLong("EXTRA_PARAM_USER_RAW_ID", -1L));
        context.startService(intent);
    }

    public static void startSynchronize(Context context) {
        Intent intent = new Intent(context, RESTService.class);
        intent.setAction("com.velvivo.service.action.SYNCHRONIZE");
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mIntentFilter.addAction("com.velvivo.service.broadcast.LOGIN");
        mIntentFilter.addAction("com.velvivo.service.broadcast.DICTIONARY");
        mIntentFilter.addAction("com.velvivo.service.broadcast.SYNCHRONIZE");
        mIntentFilter.addAction("com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED");
        mIntentFilter.addAction("com.velvivo.service.broadcast.AUDITS");
        mIntentFilter.addAction("com.velvivo.service.broadcast.POST_SYNC");
        mIntentFilter.addAction("com.velvivo.service.broadcast.EULA_SYNC");
        // Registered once per service instance; later start commands reuse this receiver without
        // registering again.
        LocalBroadcastManager.getInstance(RESTService.this)
                .registerReceiver(mLoginBroadcastReceiver, mIntentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate; without it the manager would keep a reference to
        // the receiver of a destroyed service.
        LocalBroadcastManager.getInstance(RESTService.this)
                .unregisterReceiver(mLoginBroadcastReceiver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // The default return is START_STICKY outside compatibility mode, so the system may restart
        // the service with a null intent, which handleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started use is supported; any bind attempt throws UnsupportedOperationException.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        // Unlisted actions are ignored. A null action makes the String switch throw
        // NullPointerException.
        switch (action) {
            case "com.velvivo.service.action.LOGIN":
                // Kept in fields before forwarding so the receiver can later save these
                // credentials.
                mUserName = intent.getStringExtra("com.velvivo.service.extra.PARAM_USERNAME");
                mPassword = intent.getStringExtra("com.velvivo.service.extra.PARAM_PASSWORD");
                mCustomer = intent.getStringExtra("com.velvivo.service.extra.PARAM_COMPANY_ID");

                boolean isSmartSyncStarted = intent.getBooleanExtra("com.velvivo.service.extra.PARAM_IS_SMART_SYNC_STARTED", false);
                boolean isShowSmartSync = intent.getBooleanExtra("com.velvivo.service.extra.PARAM_SHOW_SMART_SYNC", false);

                boolean isEulaAccepted = intent.getBooleanExtra("com.velvivo.service.extra.PARAM_EULA_ACCEPTED", false);

                login(mUserName, mPassword, mCustomer, isSmartSyncStarted, isShowSmartSync, isEulaAccepted);
                break;

            // No static starter in this class sets DICTIONARIES or AUDITS.
            case "com.velvivo.service.action.DICTIONARIES":
                dictionaries();
                break;

            case "com.velvivo.service.action.SYNCHRONIZE":
                synchronize();
                break;

            case "com.velvivo.service.action.AUDITS":
                audit();
                break;

            case "com.velvivo.service.action.ACTION_POST_SYNC":
                // Falls back to -1 when the extra is missing, the same default startPostSync uses
                // for preferences.
                long userRawId = intent.getLongExtra("EXTRA_PARAM_USER_RAW_ID", -1L);
                postSync(userRawId);
                break;

            case "com.velvivo.service.action.ACTION_EULA_SYNC":
                eulaSync();
                break;
        }
    }

    private void postSync(long userRawId) {
        // Each private helper only forwards to VelviVoIntentService, whose replies come back
        // through the broadcasts handled by the receiver.
        VelviVoIntentService.startActionPostSync(this, userRawId);
    }

    private void eulaSync() {
        VelviVoIntentService.startActionEulaSync(this);
    }

    private void login(String userName, String password, String customerId
            , boolean isSmartSyncStarted, boolean isShowSmartSync, boolean isEulaListOnly) {
        VelviVoIntentService.startActionLogin(this, userName, password, customerId
                , isSmartSyncStarted, isShowSmartSync, isEulaListOnly);
    }

    private void dictionaries() {
        VelviVoIntentService.startActionDictionaries(this);
    }

    private void synchronize() {
        VelviVoIntentService.startActionSynchronize(this);
    }

    private void audit() {
        VelviVoIntentService.startActionAudits(this);
    }
}
