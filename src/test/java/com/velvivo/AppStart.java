package com.velvivo;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): brings up the launcher activity under Robolectric, the app's host here,
 * against the server that -Dvelvivo.host names, and prints what its screen shows. With
 * -Dvelvivo.login=company,user,password it then signs in through the form, and with
 * -Dvelvivo.sync=property,property it syncs those properties from SmartSync, printing each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Device device = new Device();
        Activity activity = device.launch();
        print(activity);
        String login = System.getProperty("velvivo.login");
        if (login == null) return;
        String[] credentials = login.split(",", -1);
        device.login(activity, credentials[0], credentials[1], credentials[2]);
        print(activity);
        String sync = System.getProperty("velvivo.sync");
        if (sync == null) return;
        device.smartSync(activity, sync.split(","));
        print(activity);
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        System.out.println(Device.visibleText(activity.getWindow().getDecorView()));
    }
}
