/*
 * Tests login from the form, online against the stub server and offline against the stored
 * password hash. Before each test, launch starts the server and the activity. The offline tests
 * remove the active network and sign in through signInWithoutServices, which only idles the main
 * looper. A started service therefore stays queued, and peekNextStartedService shows whether the
 * form asked the server. rows reads raw column values from provider tables, and errorDialogMessage
 * returns the text of a showing login error.
 */
package com.velvivo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.velvivo.Constants;
import com.velvivo.Device;
import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.db.model.properties.PropertiesCategoryTable;
import com.velvivo.db.model.properties.PropertiesNameTable;
import com.velvivo.db.model.properties.SeverityTable;
import com.velvivo.db.model.user.login.UserLoginTable;
import com.velvivo.io.model.plist.users.ACLPList;
import com.velvivo.ui.fragments.LoginFragment;
import com.velvivo.ui.fragments.ProgressFragment;
import com.velvivo.ui.property.fragments.SmartSyncPropFragment;
import com.velvivo.util.CriptoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in from the login form: online against the stub server, and again from the stored hash. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class LoginTest {

    /**
     * The refusal text expected for both an empty password and a wrong one.
     */
    private static final String REFUSAL = "Unable to log in. Please check your details and try again.";

    private Device device;
    private Activity activity;

    @Before
    public void launch() throws Exception {
        Device.server();
        device = new Device();
        activity = device.launch();
    }

    @Test
    public void logsInOnlineAndStoresTheUsersData() {
        device.login(activity, "demo", "inspector", "secret");

        assertTrue(Device.shows(activity, SmartSyncPropFragment.class));
        assertFalse(Device.shows(activity, LoginFragment.class));
        String screen = Device.visibleText(activity.getWindow().getDecorView());
        // Passing the screen text as the assertion message shows what was visible if the check
        // fails.
        assertTrue(screen, screen.contains("Sync\n") && screen.contains("Riverside Office")
                && screen.contains("Northgate Warehouse") && screen.contains("Harbour Retail Unit"));

        List<String> user = rows(UserLoginTable.CONTENT_URI, "user", "customer", "password");
        // The password is stored as the SHA-1 of the salt followed by the password, so the
        // expected value is built with the same util. List.toString gives the "[a, b, c]" form.
        assertEquals("[inspector, demo, " + CriptoUtils.stringToSHA1(Constants.SALT_FOR_PASSWORDS + "secret") + "]", user.toString());
        assertEquals(3600, ACLPList.getTimeoutValue());
        assertEquals(1, (int) ACLPList.getAllowAuditMng());
        // One name row for each of the three properties shown on screen.
        assertEquals(3, rows(PropertiesNameTable.CONTENT_URI, "name").size());
        assertFalse(rows(PropertiesCategoryTable.CONTENT_URI, "id").isEmpty());
        assertFalse(rows(SeverityTable.CONTENT_URI, "id").isEmpty());
        assertEquals("inspector", VelviVoApp.getLogin(activity));
        assertEquals("secret", VelviVoApp.getPassword(activity));
    }

    @Test
    public void emptyPasswordEnteredWithTheEnterKeyIsSentAndRefused() {
        ((EditText) activity.findViewById(R.id.companyId)).setText("demo");
        ((EditText) activity.findViewById(R.id.username)).setText("inspector");
        // Enter on the password field submits the form even though the password is empty. The
        // server then refuses it.
        activity.findViewById(R.id.password).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        device.settle();

        assertEquals(REFUSAL, errorDialogMessage());
        assertTrue(Device.shows(activity, LoginFragment.class));
        assertFalse(Device.shows(activity, SmartSyncPropFragment.class));
        assertFalse(VelviVoApp.isLogined(activity));
        // A refused login stores no user row.
        assertTrue(rows(UserLoginTable.CONTENT_URI, "user").isEmpty());
    }

    @Test
    public void cachedLoginOfflineGoesStraightToSmartSync() {
        device.login(activity, "demo", "inspector", "secret");
        device.tapMenuItem(activity, R.id.action_logout);
        // With no active network, only the stored hash can let the user in without a server call.
        goOffline();

        signInWithoutServices("inspector", "secret");

        // No server call was started: the stored hash let the user in at once.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertTrue(Device.shows(activity, SmartSyncPropFragment.class));
        assertFalse(Device.shows(activity, LoginFragment.class));
        assertEquals("secret", VelviVoApp.getPassword(activity));
    }

    @Test
    public void wrongPasswordDoesNotMatchTheStoredHashAndIsRefused() {
        device.login(activity, "demo", "inspector", "secret");
        device.tapMenuItem(activity, R.id.action_logout);
        goOffline();

        // "Secret" differs from "secret" only in the capital S, which is enough for its hash not
        // to match the stored one.
        signInWithoutServices("inspector", "Secret");

        // Not matched locally, so the form asks the server, which refuses it.
        assertTrue(Device.shows(activity, ProgressFragment.class));
        device.settle();
        assertEquals(REFUSAL, errorDialogMessage());
        assertTrue(Device.shows(activity, LoginFragment.class));
        assertFalse(Device.shows(activity, SmartSyncPropFragment.class));
        assertFalse(VelviVoApp.isLogined(activity));
    }

    /** Types into the form and taps sign-in, running only the main looper (no started service runs). */
    private void signInWithoutServices(String user, String password) {
        ((EditText) activity.findViewById(R.id.companyId)).setText("demo");
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        // Only the main looper runs, so a service started by the tap stays queued and can be
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
    }


    /** The message of the login error dialog that is shown, or null. */
    private static String errorDialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no dialog exists or the latest one is hidden.
        if (dialog == null || !dialog.isShowing()) return null;
        // Checks the title, so an error from another dialog fails here rather than passing on its
        // message.
        assertEquals("Login error", shadowOf(dialog).getTitle().toString());
        return shadowOf(dialog).getMessage().toString();
    }

    private List<String> rows(android.net.Uri uri, String... columns) {
        List<String> values = new ArrayList<>();
        // The projection is the requested columns, so index i reads columns[i]. Values go into one
        // flat list, row after row: one user row of three columns gives three entries.
        try (Cursor c = activity.getContentResolver().query(uri, columns, null, null, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < columns.length; i++) values.add(c.getString(i));
            }
        }
        return values;
    }
}
