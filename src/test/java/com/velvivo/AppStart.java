package com.velvivo;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): brings up the launcher activity under Robolectric, the app's host here,
 * and prints what its first screen shows. The server is the one that -Dvelvivo.host names.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity activity = new Device().launch();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        System.out.println(Device.visibleText(activity.getWindow().getDecorView()));
    }
}
