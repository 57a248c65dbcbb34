package com.velvivo.ui;

import android.app.Activity;
import android.preference.PreferenceManager;

import com.velvivo.Device;
import com.velvivo.R;
import com.velvivo.ui.fragments.LoginFragment;
import com.velvivo.ui.property.fragments.SmartSyncPropFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Coming back to a screen after longer than the user's timeout (inspector: 3600 s) asks for the login again. */
@RunWith(RobolectricTestRunner.class)
public class SessionTimeoutTest {

    private Device device;
    private Activity activity;

    @Before
    public void logIn() throws Exception {
        Device.server();
        device = new Device();
        activity = device.launch();
        device.login(activity, "demo", "inspector", "secret");
    }

    @Test
    public void returningAfterTheTimeoutShowsTheLoginForm() {
        leaveForSeconds(3601);

        assertTrue(Device.shows(activity, LoginFragment.class));
        assertFalse(Device.shows(activity, SmartSyncPropFragment.class));
    }

    @Test
    public void returningWithinTheUsersTimeoutKeepsTheScreen() {
        // Longer than the 1800 s default, shorter than this user's own timeout.
        leaveForSeconds(3599);

        assertTrue(Device.shows(activity, SmartSyncPropFragment.class));
        assertFalse(Device.shows(activity, LoginFragment.class));
    }

    @Test
    public void aSecondTimeoutOnAnInspectionScreenAsksForTheLoginAgain() throws Exception {
        device.smartSync(activity, "Riverside Office");
        activity.findViewById(R.id.inspections_tab).performClick();
        device.settle();
        activity.findViewById(R.id.btn_log_new_inspection).performClick();
        Activity inspection = device.next();
        for (int i = 0; i < 2; i++) { // SmartSync is shown over the inspection after each login
            leaveForSeconds(3601);
            assertTrue(Device.shows(inspection, LoginFragment.class));
            device.login(inspection, "demo", "inspector", "secret");
        }

        assertTrue(Device.shows(inspection, SmartSyncPropFragment.class));
    }

    /** The activity goes to the background and comes back; the time it left is set that far back. */
    private void leaveForSeconds(long seconds) {
        device.controller().pause().stop();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putLong("LEAVING_TIME", System.currentTimeMillis() - seconds * 1000).commit();
        device.controller().restart().resume();
        device.settle();
    }
}
