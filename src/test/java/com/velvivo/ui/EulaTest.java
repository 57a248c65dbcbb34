/*
 * Walks the licence dialog shown after logging in as newstarter through reject, back and accept,
 * all in one test, because the stub server keeps the acceptance. eulaDialog searches the
 * activity's fragments for an EulaDialog whose dialog is showing, so null means no licence is on
 * screen. After each choice the test settles and asks Device.shows which screen is up: the login
 * form after reject or back, and SmartSync after accept. A new launch and login then expects
 * SmartSync with no licence dialog.
 */
package com.velvivo.ui;

import android.app.Activity;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velvivo.Device;
import com.velvivo.R;
import com.velvivo.ui.dialogs.EulaDialog;
import com.velvivo.ui.fragments.LoginFragment;
import com.velvivo.ui.fragments.ProgressFragment;
import com.velvivo.ui.property.fragments.SmartSyncPropFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A user whose EULA is not accepted (newstarter) gets it after login, and rejects or accepts it. */
@RunWith(RobolectricTestRunner.class)
public class EulaTest {

    /**
     * One test, because the stub server remembers the acceptance: rejecting and going back have to come first.
     */
    @Test
    public void rejectOrBackReturnsToTheLoginFormAndAcceptIsSentToTheServer() throws Exception {
        Device.server();
        Device device = new Device();
        Activity activity = device.launch();

        device.login(activity, "demo", "newstarter", "secret");
        EulaDialog eula = eulaDialog(activity);
        assertNotNull(eula);
        WebView text = eula.getDialog().findViewById(R.id.eula_dialog_webview);
        // The licence text is loaded into the WebView as data, so the shadow's last
        // loadDataWithBaseURL call holds it.
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("End User Licence Agreement"));

        eula.getDialog().findViewById(R.id.eula_dialog_reject_button).performClick();
        device.settle();
        assertNull(eulaDialog(activity));
        assertTrue(Device.shows(activity, LoginFragment.class));
        // Rejecting must not let the user through to SmartSync.
        assertFalse(Device.shows(activity, SmartSyncPropFragment.class));

        device.login(activity, "demo", "newstarter", "secret");
        // Pressing back on the dialog must act like rejecting it.
        eulaDialog(activity).getDialog().onBackPressed();
        device.settle();
        assertNull(eulaDialog(activity));
        assertTrue(Device.shows(activity, LoginFragment.class));

        device.login(activity, "demo", "newstarter", "secret");
        eulaDialog(activity).getDialog().findViewById(R.id.eula_dialog_accept_button).performClick();
        device.settle();
        assertNull(eulaDialog(activity));
        // No progress screen is left behind once acceptance is done.
        assertFalse(Device.shows(activity, ProgressFragment.class));
        assertTrue(Device.shows(activity, SmartSyncPropFragment.class));

        // The server has recorded the acceptance: the next login reports it, and no EULA is shown.
        activity = device.launch();
        device.login(activity, "demo", "newstarter", "secret");
        assertTrue(Device.shows(activity, SmartSyncPropFragment.class));
        assertNull(eulaDialog(activity));
    }

    private static EulaDialog eulaDialog(Activity activity) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            // A fragment with no dialog, or with a hidden one, does not count as showing the
            // licence.
            if (f instanceof EulaDialog && ((EulaDialog) f).getDialog() != null && ((EulaDialog) f).getDialog().isShowing()) {
                return (EulaDialog) f;
            }
        }
        return null;
    }
}
