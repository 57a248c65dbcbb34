/*
 * Both tests pick the help item and pass the next activity that Device starts to helpImage, which
 * checks that it is a HelpActivity with a shown image and returns that image's resource id. Only
 * the SmartSync test calls Device.server() and logs in, because the login form is shown without
 * either.
 */
package com.velvivo.ui.help;

import android.app.Activity;
import android.widget.ImageView;

import com.velvivo.Device;
import com.velvivo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The help item opens HelpActivity with the help image of the screen it was picked on. */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpOnTheLoginFormShowsTheLoginHelp() throws Exception {
        Device device = new Device();
        Activity login = device.launch();

        device.tapMenuItem(login, R.id.action_help);

        assertEquals(R.drawable.help_login, helpImage(device.next()));
    }

    @Test
    public void helpOnSmartSyncShowsTheSmartSyncHelp() throws Exception {
        Device.server();
        Device device = new Device();
        Activity activity = device.launch();
        device.login(activity, "demo", "inspector", "secret");

        device.tapMenuItem(activity, R.id.action_help);

        assertEquals(R.drawable.help_smart_sync, helpImage(device.next()));
    }

    private static int helpImage(Activity help) {
        assertTrue(help instanceof HelpActivity);
        ImageView image = help.findViewById(R.id.help_image);
        assertTrue(image.isShown());
        // getCreatedFromResId gives the resource id Robolectric recorded when the drawable was
        // loaded, so the tests compare resource ids, not pixels.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }
}
