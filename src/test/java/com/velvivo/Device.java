package com.velvivo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.Map;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the device that Robolectric leaves out: starts the app from its launcher intent,
 * runs each started service as Android would (a Service stays alive and takes each start command, an
 * IntentService handles its intent) and lets the loopers run until the app has settled.
 */
public final class Device {
    private static StubServer sServer;

    private final Map<Class<?>, ServiceController<?>> mServices = new HashMap<>();
    private int mStartId;
    private ActivityController<? extends Activity> mController;
    private Class<?> mHoldClass;
    private String mHoldAction;
    private Intent mHeld;

    public Device() {
        // LocalBroadcastManager keeps one static instance; a test must not see an earlier test's receivers.
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            // FileProvider caches each authority's roots, which lie in the previous test's directories.
            Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stub server of this run, started once, in-process on a free port; the app is pointed at it. */
    public static StubServer server() throws IOException {
        if (sServer == null) {
            sServer = StubServer.start(0);
            System.setProperty(VelviVoApp.HOST_PROPERTY, "http://127.0.0.1:" + sServer.getPort() + "/");
        }
        return sServer;
    }

    /** Builds the activity that the manifest's launcher intent names, and lets it settle. */
    public Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return start(cls, intent);
    }

    /** Builds the activity that the app last asked to start (null if none), and lets it settle. */
    public Activity next() throws ClassNotFoundException {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) return null;
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    /** The controller of the activity last built by launch() or next(), to pause, stop or resume it. */
    public ActivityController<? extends Activity> controller() {
        return mController;
    }

    private Activity start(Class<? extends Activity> cls, Intent intent) {
        mController = Robolectric.buildActivity(cls, intent).setup();
        settle();
        return mController.get();
    }

    /** Signs in through the login form that the activity shows. */
    public void login(Activity activity, String company, String user, String password) {
        ((EditText) activity.findViewById(R.id.companyId)).setText(company);
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        settle();
    }

    /**
     * On the SmartSync screen: ticks the named properties, picks every module and action in their
     * selection dialogs, and syncs, granting the storage permissions that sync asks for.
     */
    public void smartSync(Activity activity, String... propertyNames) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tickProperties(activity, propertyNames);
        pickInSelectionDialog(activity, R.id.module_selection, "All Modules");
        pickInSelectionDialog(activity, R.id.action_selection, "All Actions");
        activity.findViewById(R.id.sync_btn).performClick();
        settle();
    }

    /** On the SmartSync screen: ticks the rows of the named properties. */
    public void tickProperties(Activity activity, String... propertyNames) {
        tick((RecyclerView) activity.findViewById(R.id.prop_name_list), propertyNames);
    }

    /** Opens the selection dialog of a SmartSync selector, ticks the row with that label and confirms. */
    public void pickInSelectionDialog(Activity activity, int selectorId, String label) {
        activity.findViewById(selectorId).performClick();
        settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        tick(find(dialog.getWindow().getDecorView(), RecyclerView.class), label);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Scrolls to each row of a SmartSync or selection list and clicks the box of the rows with those names. */
    public void tick(RecyclerView list, String... names) {
        List<String> wanted = Arrays.asList(names);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            settle();
            View row = list.findViewHolderForAdapterPosition(position).itemView;
            if (wanted.contains(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                row.findViewById(R.id.checkbox).performClick();
            }
        }
    }

    /**
     * Makes settle() keep back the next started intent of this service with this action instead of
     * running it, so that a test can act at that point; {@link #held()} then returns it. A null
     * service holds nothing.
     */
    public void holdNext(Class<? extends Service> service, String action) {
        mHoldClass = service;
        mHoldAction = action;
        mHeld = null;
    }

    /** The intent kept back after {@link #holdNext}, or null if settle() has not reached it. */
    public Intent held() {
        return mHeld;
    }

    /** Runs the main and background loopers and the started services until nothing is left to do. */
    public void settle() {
        // Loaders and other AsyncTasks run on this pool and post their results to the main looper.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = -1;
        int quiet = 0;
        for (int i = 0; i < 3000 && quiet < 5; i++) {
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || pool.getCompletedTaskCount() != done;
            done = pool.getCompletedTaskCount();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                boolean main = looper == Looper.getMainLooper();
                if (!shadowOf(looper).isIdle()) {
                    busy = true;
                    shadowOf(looper).idle();
                } else if (!main && looper.getThread().isAlive()) {
                    // A background looper is idle also while it handles its last message: wait for it.
                    try {
                        shadowOf(looper).idle();
                    } catch (IllegalStateException quitting) {
                        // the looper quit meanwhile
                    }
                }
            }
            busy |= runStartedServices();
            if (busy) {
                quiet = 0;
            } else {
                quiet++;
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Picks the item with this id from the menu the action bar shows (on the bar or in its overflow), as a
     * user's tap would; fails if the item is not there or hidden.
     */
    public void tapMenuItem(Activity activity, int itemId) {
        ActionMenuView bar = find(activity.getWindow().getDecorView(), ActionMenuView.class);
        MenuItem item = bar == null ? null : bar.getMenu().findItem(itemId);
        if (item == null || !item.isVisible()) {
            throw new AssertionError("The action bar shows no menu item " + activity.getResources().getResourceEntryName(itemId));
        }
        bar.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean ran = false;
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            ran = true;
            if (mHoldClass != null && mHoldClass.getName().equals(intent.getComponent().getClassName())
                    && mHoldAction.equals(intent.getAction())) {
                mHeld = intent;
                mHoldClass = null;
                continue;
            }
            Class<? extends Service> cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService((Class) cls, intent).create().handleIntent().destroy();
            } else {
                ServiceController controller = mServices.get(cls);
                if (controller == null) {
                    controller = Robolectric.buildService(cls).create();
                    mServices.put(cls, controller);
                }
                controller.withIntent(intent).startCommand(0, ++mStartId);
            }
        }
        return ran;
    }

    /** Whether a fragment of this type is added to the activity and its view is shown. */
    public static boolean shows(Activity activity, Class<? extends Fragment> type) {
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null && f.getView().isShown()) return true;
        }
        return false;
    }

    /** The texts (and hints of empty fields) of the views that are shown, one a line. */
    public static String visibleText(View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.length() > 0) text.append(shown).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), text);
        }
    }
}
