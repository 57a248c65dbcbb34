/*
 * Every test starts from logIn, which calls Device.server(), launches the app and signs in with
 * the demo/inspector/secret credentials; Robolectric runs it on a screen 800 dp high. Each test
 * then logs out by a different route and ends in assertLoggedOutForm, the common end state: not
 * logged in, LoginFragment shown, sign-out button hidden, and company and username fields
 * editable. The property-tab test first syncs one property with syncRiversideOffice, which finds
 * list rows by their label through the recursive tick, so the tab has a property to show.
 */
package com.velvivo.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvivo.Device;
import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.ui.fragments.LoginFragment;
import com.velvivo.ui.property.PropertyActivity;
import com.velvivo.ui.property.fragments.PropertySelectionFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging out from the login form, from SmartSync and from the property selection tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class LogoutTest {

    private Device device;
    /**
     * The screen under test: logIn sets it to the logged-in activity, and the sign-out test
     * replaces it twice, with a second launch and then with the activity that sign-out starts.
     */
    private Activity activity;

    @Before
    public void logIn() throws Exception {
        Device.server();
        device = new Device();
        activity = device.launch();
        device.login(activity, "demo", "inspector", "secret");
    }

    @Test
    public void signOutButtonOnTheLoginFormStartsAfreshLoggedOut() throws Exception {
        // A second launch while logged in shows the login form in its signed-in state, with the
        // sign-out button visible and the username locked; the asserts below check this before the
        // click.
        activity = device.launch();
        View signOut = activity.findViewById(R.id.email_sign_out_button);
        assertTrue(signOut.isShown());
        assertFalse(activity.findViewById(R.id.username).isEnabled());

        signOut.performClick();

        assertFalse(VelviVoApp.isLogined(activity));
        activity = device.next();
        assertTrue(activity instanceof PropertyActivity);
        // ANDing the intent flags with FLAG_ACTIVITY_CLEAR_TOP keeps only that bit, so the check
        // passes whatever other flags are set, as long as that bit is on.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertLoggedOutForm();
    }

    @Test
    public void logoutMenuItemOnSmartSyncShowsTheLoginForm() {
        device.tapMenuItem(activity, R.id.action_logout);

        assertLoggedOutForm();
    }

    @Test
    public void logoutMenuItemOnThePropertySelectionTabShowsTheLoginForm() {
        syncRiversideOffice();
        activity.findViewById(R.id.property_selection_tab).performClick();
        device.settle();
        assertTrue(Device.shows(activity, PropertySelectionFragment.class));

        device.tapMenuItem(activity, R.id.action_logout);

        assertLoggedOutForm();
    }

    /** On SmartSync: all modules, the one property, Sync; the property tabs then show it. */
    private void syncRiversideOffice() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.module_selection).performClick();
        device.settle();
        // getLatestAlertDialog returns the most recently shown dialog, so it must come after the
        // click and settle that open the module picker.
        AlertDialog modules = ShadowAlertDialog.getLatestAlertDialog();
        tick(modules.getWindow().getDecorView(), "All Modules");
        modules.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The property row is in the activity's own view tree, not in the dialog, so the search
        // starts from the activity's decor view.
        tick(activity.getWindow().getDecorView(), "Riverside Office");
        activity.findViewById(R.id.sync_btn).performClick();
        device.settle();
    }

    /** Ticks the box of the list row labelled with this text. */
    private static boolean tick(View view, String label) {
        // A TextView whose whole text equals the label is taken to be in the row; its parent is
        // searched for the checkbox, and performClick's result is returned (true when a click
        // listener ran).
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) {
            return ((View) view.getParent()).findViewById(R.id.checkbox).performClick();
        }
        // The search is depth-first, in child order, and stops at the first match, so only one row
        // with that label is ticked.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tick(((ViewGroup) view).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    private void assertLoggedOutForm() {
        assertFalse(VelviVoApp.isLogined(activity));
        assertTrue(Device.shows(activity, LoginFragment.class));
        assertFalse(activity.findViewById(R.id.email_sign_out_button).isShown());
        assertTrue(activity.findViewById(R.id.companyId).isEnabled());
        assertTrue(activity.findViewById(R.id.username).isEnabled());
    }
}
