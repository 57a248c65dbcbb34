/*
 * Launches the app without logging in and checks that PropertyActivity opens with every login
 * field and button shown, the sign-out button gone, and the text 1.89.1 visible somewhere on
 * screen.
 */
package com.velvivo.ui;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.view.View;

import com.velvivo.Device;
import com.velvivo.R;
import com.velvivo.ui.property.PropertyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherActivityShowsTheLoginForm() throws Exception {
        Activity activity = new Device().launch();

        assertTrue(activity instanceof PropertyActivity);
        // isShown is true only when the view and every ancestor are visible, so this also shows
        // that the form itself is not hidden.
        for (int id : new int[]{R.id.companyId, R.id.username, R.id.password, R.id.email_sign_in_button,
                R.id.usage_policy_button, R.id.build}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        // GONE rather than INVISIBLE: when nobody is signed in, the button takes no space in the
        // form.
        assertEquals(View.GONE, activity.findViewById(R.id.email_sign_out_button).getVisibility());
        // The form is shown over the property screen: it hides it and takes the taps.
        View form = (View) activity.findViewById(R.id.email_login_form).getParent();
        assertTrue(form.isClickable() && form.getBackground().getOpacity() == PixelFormat.OPAQUE);
        assertTrue(Device.visibleText(activity.getWindow().getDecorView()).contains("1.89.1"));
    }
}
