/*
 * Opens the data-usage policy from the login form's button, checks that its visible text contains
 * a known heading, then taps the close menu item and expects the policy activity to be finishing.
 */
package com.velvivo.ui.policy;

import android.app.Activity;

import com.velvivo.Device;
import com.velvivo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DataUsageTest {

    @Test
    public void dataUsageButtonOpensThePolicyAndItsCloseItemClosesIt() throws Exception {
        Device device = new Device();
        Activity login = device.launch();

        login.findViewById(R.id.usage_policy_button).performClick();
        Activity policy = device.next();

        assertTrue(policy instanceof DataUsageActivity);
        String text = Device.visibleText(policy.getWindow().getDecorView());
        // The screen text is the failure message, so a failed check prints what was actually
        // shown.
        assertTrue(text, text.contains("What information do we collect from you?"));
        device.tapMenuItem(policy, R.id.action_cancel);
        assertTrue(policy.isFinishing());
    }
}
