/*
 * Shows a progress screen while the background service performs login, sync, dictionary, audit,
 * post-sync, EULA and image work, and removes itself when that work ends or fails. The service
 * reports each stage through local broadcasts. The receiver, registered only between onResume and
 * onPause, maps each action either to a label update or to a status handler. On failure a handler
 * removes the fragment and shows an error dialog. Removal also restores the host's options menu
 * and drawer toggle through the optional callbacks, which must be set before onCreate for the
 * toggle to be disabled at start.
 */
package com.velvivo.ui.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.io.VelviVoIntentService;
import com.velvivo.io.response.BaseResponse;
import com.velvivo.io.response.login.LoginResponse;
import com.velvivo.ui.dialogs.ErrorDialogFragment;
import com.velvivo.ui.interfaces.InconsistencyErrorsCallbacks;

public class ProgressFragment extends Fragment {

    private static final String TAG = ProgressFragment.class.getSimpleName();
    /**
     * Tag under which error dialogs are added to the fragment manager.
     */
    private final String DIALOG = "ProgressFragment";

    private View mConteiner;
    private TextView mProgressLabel;
    private TextView mCancellingLabel;

    private final IntentFilter mIntentFilter = new IntentFilter();
    /**
     * Set by the host before the menu is built; when non-null it becomes the action bar title in
     * onCreateOptionsMenu.
     */
    public String mPropertyName;

    private ProgressCallbacks mProgressCallbacks = null;
    private InconsistencyErrorsCallbacks inconsistencyErrorsCallbacks = null;

    public static ProgressFragment newInstance() {
        return new ProgressFragment();
    }

    public void setProgressCallbacks(ProgressCallbacks progressCallbacks) {
        mProgressCallbacks = progressCallbacks;
    }

    public void setInconsistencyErrorsCallbacks(InconsistencyErrorsCallbacks inconsistencyErrorsCallbacks) {
        this.inconsistencyErrorsCallbacks = inconsistencyErrorsCallbacks;
    }

    /**
     * Shared exit path for the end actions and for every failed status handler, since
     * setProgressVisibility(false) lands here. It commits the removal and asks the activity to
     * rebuild its options menu, which drops the menu this fragment forced. It then lets the host
     * show pending inconsistency errors and re-enable the drawer toggle. Both callbacks are
     * optional and are skipped when unset.
     */
    private void remove() {
        getFragmentManager().beginTransaction().remove(this).commit();
        getActivity().invalidateOptionsMenu();

        if (inconsistencyErrorsCallbacks != null) {
            inconsistencyErrorsCallbacks.showInsonsistencyErrors();
        }

        if (mProgressCallbacks != null) {
            mProgressCallbacks.enableDrawerToggle();
        }
    }

    public ProgressFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only fires if setProgressCallbacks was called before the fragment reached onCreate; a
        // later setter call leaves the drawer enabled until remove() re-enables it.
        if (mProgressCallbacks != null) {
            mProgressCallbacks.disableDrawerToggle();
        }

        setHasOptionsMenu(true);
        // Each action added here has its own case in the receiver's switch, so a new action needs
        // both an entry here and a case there, or it falls to the default log line.
        mIntentFilter.addAction("com.velvivo.service.broadcast.LOGIN_STARTED");
        mIntentFilter.addAction("com.velvivo.service.broadcast.LOGIN");
        mIntentFilter.addAction("com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED");
        mIntentFilter.addAction("com.velvivo.service.broadcast.SYNCHRONIZE_STARTED");
        mIntentFilter.addAction("com.velvivo.service.broadcast.SYNCHRONIZE");
        mIntentFilter.addAction("com.velvivo.service.broadcast.DICTIONARY_STARTED");
        mIntentFilter.addAction("com.velvivo.service.broadcast.DICTIONARY");
        mIntentFilter.addAction("com.velvivo.service.broadcast.AUDITS_STARTED");
        mIntentFilter.addAction("com.velvivo.service.broadcast.AUDITS");
        mIntentFilter.addAction("com.velvivo.service.broadcast.POST_SYNC_STARTED");
        mIntentFilter.addAction("com.velvivo.service.broadcast.POST_SYNC");
        mIntentFilter.addAction("com.velvivo.service.broadcast.EULA_SYNC_STARTED");
        mIntentFilter.addAction("com.velvivo.service.broadcast.EULA_SYNC");
        mIntentFilter.addAction("com.velvivo.service.broadcast.EULA_FINISHED");
        mIntentFilter.addAction("com.velvivo.service.broadcast.DOWNLOADING_IMAGES");
        mIntentFilter.addAction("com.velvivo.service.broadcast.PROPERTY_SYNC_STARTED");
        mIntentFilter.addAction("com.velvivo.service.broadcast.ACTION_HIDE_SMARTSYNC");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mConteiner = inflater.inflate(R.layout.fragment_progress, container, false);
        // Both labels are kept for later updates by showProgress and by the cancel handler.
        mProgressLabel = (TextView) mConteiner.findViewById(R.id.progress_label);
        mCancellingLabel = (TextView) mConteiner.findViewById(R.id.cancel);
        mCancellingLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Gives immediate feedback and disables the label so a second tap cannot send
                // another cancel request while the service winds down.
                mProgressLabel.setText(R.string.dialog_cancelled);
                mCancellingLabel.setText(R.string.dialog_cancelling);
                mCancellingLabel.setActivated(true);
                mCancellingLabel.setEnabled(false);

                // The application context is used for the cancel broadcast, so sending it does not
                // depend on this fragment's context.
                VelviVoIntentService.sendCancelSyncBroadcast(getContext().getApplicationContext());
            }
        });

        return mConteiner;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is tied to the resumed state, so broadcasts sent while the fragment is
        // paused are not seen by it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver,
                mIntentFilter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The host's items are cleared so only the login_no_help menu shows while progress is on
        // screen.
        menu.clear();
        inflater.inflate(R.menu.login_no_help, menu);

        if (mPropertyName != null) {
            VelviVoApp.setupActionBar(getActivity(), null, mPropertyName);
        }
    }

    /**
     * Implemented by the host so the navigation drawer cannot be opened while work is in progress.
     */
    public interface ProgressCallbacks {
        void enableDrawerToggle();

        void disableDrawerToggle();
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts can arrive after the fragment has been detached. Returning here avoids
            // getString, getResources and getFragmentManager calls that need an attached fragment.
            if (!isAdded()) {
                return;
            }
            String action = intent.getAction();
            BaseResponse baseResponse = null;
            // The response extra is optional; handlers receive null when it is absent, and each
            // handler decides what null means.
            if (intent.hasExtra("com.velvivo.service.extra.BASE_RESPONSE")) {
                baseResponse = (BaseResponse) intent
                        .getSerializableExtra("com.velvivo.service.extra.BASE_RESPONSE");
            }

            // Only PROPERTY_SYNC_STARTED uses this text; without the extra its label becomes the
            // empty string.
            String progressMessage = (intent
                    .hasExtra("com.velvivo.service.extra.PROGRESS_MESSAGE")) ? intent
                    .getStringExtra("com.velvivo.service.extra.PROGRESS_MESSAGE") : "";

            switch (action) {
                case "com.velvivo.service.broadcast.LOGIN_STARTED":
                    showProgress(getString(R.string.progress_login));
                    break;
                case "com.velvivo.service.broadcast.LOGIN":
                    // Login results use their own extra key rather than the shared base response
                    // extra.
                    LoginResponse loginResponse = (LoginResponse) intent
                            .getSerializableExtra("com.velvivo.service.extra.LOGIN_RESPONSE");
                    loginAction(loginResponse);
                    break;
                // These three actions share the normal end of the work and close the screen
                // without any dialog.
                case "com.velvivo.service.broadcast.SYNCHRONIZE_FINISHED":
                case "com.velvivo.service.broadcast.EULA_FINISHED":
                case "com.velvivo.service.broadcast.ACTION_HIDE_SMARTSYNC":
                    remove();
                    break;
                case "com.velvivo.service.broadcast.SYNCHRONIZE_STARTED":
                    showProgressWithCancel(getString(R.string.progress_start_syncing));
                    break;
                case "com.velvivo.service.broadcast.SYNCHRONIZE":
                    syncronizeAction(baseResponse);
                    break;
                case "com.velvivo.service.broadcast.AUDITS_STARTED":
                    showProgress(getString(R.string.progress_audits_downloading));
                    break;
                case "com.velvivo.service.broadcast.AUDITS":
                    auditAction(baseResponse);
                    break;
                case "com.velvivo.service.broadcast.DICTIONARY_STARTED":
                    showProgress(getString(R.string.progress_dictionaries_downloading));
                    break;
                case "com.velvivo.service.broadcast.DICTIONARY":
                    dictionaryStatus(baseResponse);
                    break;
                case "com.velvivo.service.broadcast.POST_SYNC_STARTED":
                    showProgressWithCancel(getString(R.string.progress_start_post_syncing));
                    break;
                case "com.velvivo.service.broadcast.POST_SYNC":
                    postSyncStatus(baseResponse);
                    break;
                case "com.velvivo.service.broadcast.EULA_SYNC":
                    postEulaSyncStatus(baseResponse);
                    break;
                case "com.velvivo.service.broadcast.EULA_SYNC_STARTED":
                    showProgress(getString(R.string.sending_eula_acceptance));
                    break;
                case "com.velvivo.service.broadcast.DOWNLOADING_IMAGES":
                    showProgressWithCancel(getString(R.string.downloading_images));
                    break;
                case "com.velvivo.service.broadcast.PROPERTY_SYNC_STARTED":
                    showProgressWithCancel(progressMessage);
                    break;
                default:
                    Log.e(TAG, "Unknown broadcast message received");
                    break;
            }
        }
    };

    /**
     * A null login response closes the screen silently. A response with a non-success status
     * closes it and shows the server message. If that message is null or empty, as in a response
     * with status message "", the dialog shows the login_error resource text instead.
     */
    private void loginAction(LoginResponse loginResponse) {
        if (loginResponse == null) {
            setProgressVisibility(false);
            return;
        }
        if (loginResponse.getStatusCode() != BaseResponse.LoginStatus.LOGIN_SUCCESS) {
            setProgressVisibility(false);

            String message = loginResponse.getStatusMessage();
            showDialog("Login error", (loginResponse == null
                    || message == null
                    || message.isEmpty()) ?
                    getResources().getString(R.string.login_error) :
                    message);
        }
    }

    /**
     * Unlike the post-sync and EULA handlers, a missing response counts as a failure here, and the
     * dialog falls back to the sync_error_audits text.
     */
    private void auditAction(BaseResponse baseResponse) {
        if (baseResponse == null || ((baseResponse != null)
                && (baseResponse.getStatusCode()
                != BaseResponse.LoginStatus.LOGIN_SUCCESS))) {
            setProgressVisibility(false);
            showDialog("Audit error",
                    baseResponse != null ? baseResponse.getStatusMessage()
                            : getResources().getString(R.string.sync_error_audits));
        }
    }

    private void syncronizeAction(BaseResponse baseResponse) {
        try {
            // While VelviVoApp reports a cancelled sync, a null result or one whose message is
            // "Socket closed" or "Canceled" is dropped. This way the cancellation the user asked
            // for does not surface as an error dialog. A null status message makes equals throw.
            // That exception is caught and the result is dropped as well.
            if (VelviVoApp.isCancelSync()) {
                if (baseResponse == null || baseResponse.getStatusMessage().equals("Socket closed") || baseResponse.getStatusMessage().equals("Canceled")) {
                    return;
                }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            return;
        }
        // Outside that cancel case, a null response or non-success status closes the screen and
        // shows the response message, or the sync_error_sync text when there is no response.
        if (baseResponse == null || (baseResponse != null
                && (baseResponse.getStatusCode() != BaseResponse.LoginStatus.LOGIN_SUCCESS))) {
            setProgressVisibility(false);
            showDialog("Inspections error",
                    baseResponse != null ? baseResponse.getStatusMessage()
                            : getResources().getString(R.string.sync_error_sync));
        }
    }

    /**
     * Same rule as the audit handler: null or non-success is a failure, with sync_error_dict as
     * the fallback message.
     */
    private void dictionaryStatus(BaseResponse baseResponse) {
        if (baseResponse == null || (baseResponse != null
                && (baseResponse.getStatusCode() != BaseResponse.LoginStatus.LOGIN_SUCCESS))) {
            setProgressVisibility(false);
            showDialog("Dictionary error",
                    baseResponse != null ? baseResponse.getStatusMessage()
                            : getResources().getString(R.string.sync_error_dict));
        }
    }

    /**
     * Here a null response or a null status code is not treated as an error and leaves the
     * progress screen up. Only an explicit non-success code closes it and shows the response's own
     * message.
     */
    private void postSyncStatus(BaseResponse baseResponse) {
        if (baseResponse != null
                && baseResponse.getStatusCode() != null
                && baseResponse.getStatusCode() != BaseResponse.LoginStatus.LOGIN_SUCCESS) {
            setProgressVisibility(false);
            showDialog("Inspection sending error",
                    baseResponse != null ? baseResponse.getStatusMessage()
                            : getResources().getString(R.string.sync_error_post_sync));
        }
    }

    /**
     * Follows the post-sync rule: only a non-null, non-success status code closes the screen and
     * shows the message.
     */
    private void postEulaSyncStatus(BaseResponse baseResponse) {
        if (baseResponse != null
                && baseResponse.getStatusCode() != null
                && baseResponse.getStatusCode() != BaseResponse.LoginStatus.LOGIN_SUCCESS) {
            setProgressVisibility(false);
            showDialog("Error sending EULA acceptance",
                    baseResponse != null ? baseResponse.getStatusMessage()
                            : getResources().getString(R.string.sync_error_eula_sync));
        }
    }

    /**
     * The dialog is shown through this fragment's fragment manager under the DIALOG tag. Callers
     * invoke it right after requesting their own removal.
     */
    private void showDialog(String errorTitle, String errorMessage) {
        ErrorDialogFragment errorDialogFragment = ErrorDialogFragment.newInstance(errorTitle, errorMessage);
        errorDialogFragment.show(getFragmentManager(), DIALOG);
    }

    /**
     * Plain stages hide the cancel control, so a cancel option left over from an earlier
     * cancellable stage disappears.
     */
    private void showProgress(String label) {
        mProgressLabel.setText(label);
        mCancellingLabel.setVisibility(View.GONE);
        setProgressVisibility(true);
    }

    /**
     * The order matters: showProgress hides the cancel control first, and only then is it made
     * visible for cancellable stages.
     */
    private void showProgressWithCancel(String label) {
        showProgress(label);
        mCancellingLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Only false has an effect, routing to remove(). Passing true leaves the fragment as it is.
     */
    private void setProgressVisibility(boolean progressVisibility) {
        if (!progressVisibility) {
            remove();
        }
    }
}
