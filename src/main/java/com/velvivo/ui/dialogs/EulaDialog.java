/*
 * Shows the end user license agreement as HTML in a WebView inside a dialog and records the user's
 * answer. The host activity must implement both EulaDialogResult and LoginFragment.LoginInterface,
 * and onCreate refuses to build the dialog once EulaPList already reports acceptance. Accept
 * stores acceptance, asks the host to sync, clears the dialogShown flags kept by five other
 * fragments and by this class, then dismisses. Reject and cancel clear the fragments' flags and
 * call onEulaDialogClosed without dismissing here, and cancel does so only while acceptance is not
 * stored.
 */
package com.velvivo.ui.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.velvivo.R;
import com.velvivo.io.model.plist.users.EulaPList;
import com.velvivo.ui.action.fragment.CompletedActionsFragment;
import com.velvivo.ui.action.fragment.OutstandingActionsFragment;
import com.velvivo.ui.fragments.LoginFragment;
import com.velvivo.ui.inspection.fragments.CompletedInspectionsFragment;
import com.velvivo.ui.property.fragments.NavigationDrawerFragment;
import com.velvivo.ui.property.fragments.SmartSyncPropFragment;
import com.velvivo.util.Utils;

@SuppressWarnings("deprecation")
public class EulaDialog extends DialogFragment {

    private static final String TAG = "EulaDialog";

    public interface EulaDialogResult {
        void onEulaDialogClosed();
    }

    private EulaDialogResult mEulaDialogResult;
    private LoginFragment.LoginInterface mListener;
    private RelativeLayout mRelativeLayout;
    private WebView mEulaWebView;
    private Button mButtonAccept;
    private Button mButtonReject;
    private String mEulaHTMLText;
    private Integer mEulaAccepted;
    /**
     * Shared by every instance and readable from other classes: set true in onCreate when the EULA
     * still needs accepting, and set false by the accept and reject buttons.
     */
    public static boolean dialogShown;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // The host must be an Activity implementing both interfaces; a failed cast for either one
        // is rethrown as a ClassCastException whose cause is the original.
        if (context instanceof Activity) {
            try {
                mEulaDialogResult = (EulaDialogResult) context;
                mListener = (LoginFragment.LoginInterface) context;
            } catch (ClassCastException e) {
                throw (ClassCastException) new ClassCastException(context.toString()
                        + " must implement EulaDialogResult").initCause(e);
            }

        } else {
            throw new ClassCastException(context.toString() + " context is not an Activity");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once at creation, where a stored value of 1 means accepted; onCancel reads storage
        // again instead of this field because the accept button changes storage afterwards.
        this.mEulaAccepted = EulaPList.getEulaAccepted();
        if ( this.mEulaAccepted == 1) {
            Log.i(TAG, "The Eula has already been accepted");
            // Throwing here aborts the fragment, so callers must check acceptance before showing
            // the dialog.
            throw new IllegalStateException("The Eula has already been accepted");
        } else {
            this.mEulaHTMLText = EulaPList.getEulaMessage();
            dialogShown = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_eula_dialog, container, false);

        getDialog().setTitle("End User License Agreement");
        // Only touches outside are ignored; the back key still cancels the dialog, which lands in
        // onCancel.
        getDialog().setCanceledOnTouchOutside(false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.mEulaWebView = (WebView) view.findViewById(R.id.eula_dialog_webview);
        this.mButtonAccept = (Button) view.findViewById(R.id.eula_dialog_accept_button);
        this.mButtonReject = (Button) view.findViewById(R.id.eula_dialog_reject_button);

        //aesthetics
        this.mButtonAccept.getBackground().setColorFilter(ContextCompat.getColor(getContext(),R.color.accepted_button_blue), PorterDuff.Mode.MULTIPLY);
        this.mButtonReject.getBackground().setColorFilter(ContextCompat.getColor(getContext(),R.color.grey), PorterDuff.Mode.MULTIPLY);

        // The HTML string from EulaPList is loaded with a null base URL and UTF-8 encoding.
        this.mEulaWebView.loadDataWithBaseURL(null, this.mEulaHTMLText, "text/html", "utf-8", null);

        // A fixed height is set only on Android 9 (API 28) and later; earlier versions keep the
        // layout's own height.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            this.setupEulaWebViewHeight();
        }

        this.mEulaWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Starts each loaded page at the top.
                mEulaWebView.scrollTo(0, 0);
            }

            // String-URL callback used before API 24: mailto links go to ACTION_SENDTO and all
            // others to ACTION_VIEW in another app; returning true stops the WebView itself from
            // navigating, and a missing handler is only logged.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "deprecated version shouldOverrideUrlLoading");
                Intent intent;
                try {
                    if (url.startsWith("mailto:")) {
                        intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        view.scrollTo(0, 0);
                        startActivity(intent);
                    } else {
                        view.scrollTo(0, 0);
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No activity found to handle the link", e);
                }
                return true;
            }

            // API 24+ variant taking a WebResourceRequest; it routes links the same way as the
            // callback above.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Intent intent;
                Log.i(TAG, "N version shouldOverrideUrlLoading");
                Uri uri = request.getUrl();
                try {
                    if (uri.toString().startsWith("mailto:")) {
                        intent = new Intent(Intent.ACTION_SENDTO, uri);
                        view.scrollTo(0, 0);
                        startActivity(intent);
                    } else {
                        view.scrollTo(0, 0);
                        String url = request.getUrl().toString();
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No activity found to handle the link", e);
                }
                return true;
            }
        });

        this.mButtonAccept.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Acceptance is stored first, so every later EulaPList read, including the check
                // in onCreate, sees 1.
                EulaPList.setEulaAccepted(1);
                // trigger a sync
                mListener.sync(false, false, true);
                // Each of these fragments keeps its own dialogShown flag; the accept, reject and
                // cancel paths all reset these five.
                NavigationDrawerFragment.setDialogShownToFalse();
                SmartSyncPropFragment.setDialogShownToFalse();
                OutstandingActionsFragment.setDialogShownToFalse();
                CompletedActionsFragment.setDialogShownToFalse();
                CompletedInspectionsFragment.setDialogShownToFalse();
                dialogShown = false;
                dismiss();
                Log.i(TAG, "dismissing the EULA dialog");
            }
        });

        this.mButtonReject.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                NavigationDrawerFragment.setDialogShownToFalse();
                SmartSyncPropFragment.setDialogShownToFalse();
                OutstandingActionsFragment.setDialogShownToFalse();
                CompletedActionsFragment.setDialogShownToFalse();
                CompletedInspectionsFragment.setDialogShownToFalse();
                dialogShown = false;
                // Reject leaves acceptance unset and does not dismiss here; the host's
                // onEulaDialogClosed decides what follows.
                mEulaDialogResult.onEulaDialogClosed();
            }
        });

        this.mEulaWebView.scrollTo(0, 0);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.i(TAG, "EulaDialog.onCancel");
        NavigationDrawerFragment.setDialogShownToFalse();
        SmartSyncPropFragment.setDialogShownToFalse();
        OutstandingActionsFragment.setDialogShownToFalse();
        CompletedActionsFragment.setDialogShownToFalse();
        CompletedInspectionsFragment.setDialogShownToFalse();

        this.mEulaWebView.scrollTo(0, 0);
        // Storage is reread rather than mEulaAccepted, so the host hears of a close only while the
        // EULA stays unaccepted.
        if (EulaPList.getEulaAccepted() != 1)
            this.mEulaDialogResult.onEulaDialogClosed();
    }

    /**
     * We need to set the webview height on Android 9 (P)
     */
    private void setupEulaWebViewHeight() {

        int height;

        ViewGroup.LayoutParams layoutParams = this.mEulaWebView.getLayoutParams();

        // Phones use half the screen height and tablets three quarters, by integer division, and
        // portrait then subtracts 200 pixels; for a 2000-pixel screen a phone gets 1000 in
        // landscape or 800 in portrait, a tablet 2000 - 500 = 1500 or 1300.
        if (Utils.isDevicePhone())
            height = Utils.getScreenHeight() / 2;
        else
            height = Utils.getScreenHeight() - ( Utils.getScreenHeight() / 4);

        if (Utils.isLandscape()) {
            layoutParams.height = height;
        } else {
            height = height - 200;
            layoutParams.height = height;
        }

        this.mEulaWebView.setLayoutParams(layoutParams);
    }
}
