package com.velvivo;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowInstrumentation.getInstrumentation;

/**
 * The app as the tests run it (robolectric.properties names it): after each test it destroys the
 * activities still alive, so their loaders close their cursors. Cursors left open are closed later
 * by the garbage collector's finalizer thread, which can then read a cursor window already freed and
 * crash the test JVM.
 */
public class TestVelviVoApp extends VelviVoApp implements TestLifecycleApplication, Application.ActivityLifecycleCallbacks {
    private final List<Activity> mAlive = new ArrayList<>();

    @Override
    public void onCreate() {
        registerActivityLifecycleCallbacks(this);
        super.onCreate();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        for (Activity activity : new ArrayList<>(mAlive)) {
            if (!activity.isDestroyed()) {
                shadowOf(Looper.getMainLooper()).runPaused(() -> getInstrumentation().callActivityOnDestroy(activity));
            }
        }
        mAlive.clear();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        mAlive.add(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        mAlive.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
