package com.velvivo.ui;

import android.app.Activity;
import android.widget.EditText;

import com.velvivo.Device;
import com.velvivo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void logsIn() throws Exception {
        Device.server();
        Device device = new Device();
        Activity activity = device.launch();
        ((EditText) activity.findViewById(R.id.companyId)).setText("demo");
        ((EditText) activity.findViewById(R.id.username)).setText("inspector");
        ((EditText) activity.findViewById(R.id.password)).setText("secret");
        activity.findViewById(R.id.email_sign_in_button).performClick();
        device.settle();
        System.out.println("SCREEN\n" + Device.visibleText(activity.getWindow().getDecorView()));
    }
}
