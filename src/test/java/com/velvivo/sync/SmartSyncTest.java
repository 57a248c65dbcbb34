/*
 * Robolectric tests of the SmartSync property screen that follows login. Each test logs in through
 * loggedIn, drives the form with the Device helper, and then checks what ended up in the default
 * SharedPreferences, in the content provider or in the fragment manager. The choices are saved
 * under keys that end in the user's raw id, so every lookup appends the long stored as
 * "EXTRA_PARAM_USER_RAW_ID". The tests call device.settle after taps and inserts, before they
 * assert on the results.
 */
package com.velvivo.sync;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.velvivo.Device;
import com.velvivo.R;
import com.velvivo.db.model.properties.PropertiesNameTable;
import com.velvivo.db.model.properties.properties.OutstandingActionsTable;
import com.velvivo.db.model.user.action.UserActionTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmartSyncTest {
    /**
     * A new Device for each test. JUnit builds a fresh instance for every test method, so no
     * helper state carries from one test to the next.
     */
    private final Device device = new Device();
    /**
     * The application's default preferences, where the form's choices are expected to be stored.
     * The tests read them back to check what was saved.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Test
    public void dontSyncKeepsTheChoicesAndShowsThePropertyScreens() throws Exception {
        Activity activity = loggedIn();
        View form = smartSync(activity).getView(); // shown over the property screen: hides it, takes the taps
        // Checks both halves of covering the screen below: clickable, so taps stop at the form,
        // and an opaque background, so nothing under it shows through.
        assertTrue(form.isClickable() && form.getBackground().getOpacity() == PixelFormat.OPAQUE);
        device.tickProperties(activity, "Harbour Retail Unit");
        device.pickInSelectionDialog(activity, R.id.module_selection, "All Modules");
        activity.findViewById(R.id.sw_download_prop).performClick();
        // Leaving with the no-sync button must still store the ticked property, the module choice
        // and the image switch. The checks below read each of them.
        activity.findViewById(R.id.no_sync_btn).performClick();
        device.settle();

        // The lookup by tag returns null once the form has been removed.
        assertNull(smartSync(activity));
        long user = prefs.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
        // The ticked property is expected to be saved as its id string "103", not by its name.
        assertEquals(Set.of("103"), prefs.getStringSet("prop_names" + user, null));
        // Picking "All Modules" is expected to save exactly these four module ids.
        assertEquals(Set.of("4", "9", "23", "44"), prefs.getStringSet("selected_module" + user, null));
        assertTrue(prefs.getBoolean("download_prop_imgs" + user, false));

        shadowOf(activity).clickMenuItem(android.R.id.home); // SmartSync again, as the Home button opens it
        device.settle();
        assertNotNull(smartSync(activity));
        // The reopened form must restore the saved choices into its controls: the label, the
        // switch and the ticked row.
        assertEquals("All Modules", ((TextView) activity.findViewById(R.id.module_selection)).getText().toString());
        assertTrue(((Switch) activity.findViewById(R.id.sw_download_prop)).isChecked());
        RecyclerView list = activity.findViewById(R.id.prop_name_list);
        // The first row of the list is expected to come back ticked from the saved choice.
        assertTrue(((CheckBox) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.checkbox)).isChecked());
    }

    @Test
    public void syncNeedsAPropertyAndAModuleAndTakesAtMostFiveProperties() throws Exception {
        Activity activity = loggedIn();
        // The checks run in a fixed order: with nothing ticked, the property message comes first.
        activity.findViewById(R.id.sync_btn).performClick();
        assertEquals("Select at least one property to sync.", ShadowToast.getTextOfLatestToast());
        device.tickProperties(activity, "Harbour Retail Unit");
        activity.findViewById(R.id.sync_btn).performClick();
        assertEquals("Select at least one module to sync.", ShadowToast.getTextOfLatestToast());
        // Neither refused tap may start a service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        device.pickInSelectionDialog(activity, R.id.module_selection, "All Modules"); // saves the choices
        for (int id = 201; id <= 203; id++) { // three more properties in the login's list
            ContentValues row = new ContentValues();
            row.put("id", id);
            row.put("name", "Unit " + id);
            // Inserting into PropertiesNameTable through the provider is enough to add rows to the
            // list on screen.
            RuntimeEnvironment.getApplication().getContentResolver().insert(PropertiesNameTable.CONTENT_URI, row);
        }
        device.settle();
        // Harbour Retail Unit is already ticked, so these five taps would make six. The last tap
        // goes over the limit and is refused with the toast.
        device.tickProperties(activity, "Northgate Warehouse", "Riverside Office", "Unit 201", "Unit 202", "Unit 203");
        assertEquals("You can select up to 5 properties.", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.no_sync_btn).performClick();
        // Five are saved: the refused sixth tick never reaches the preferences.
        assertEquals(5, prefs.getStringSet("prop_names" + prefs.getLong("EXTRA_PARAM_USER_RAW_ID", -1), null).size());
    }

    @Test
    public void aPropertyAddedToTheListIsShownOnce() throws Exception {
        Activity activity = loggedIn(); // nothing ticked yet
        RecyclerView list = activity.findViewById(R.id.prop_name_list);
        // The count before the insert, so the check below does not depend on how many properties
        // the server sent.
        int shown = list.getAdapter().getItemCount();
        ContentValues row = new ContentValues();
        row.put("id", 201);
        row.put("name", "Unit 201");
        RuntimeEnvironment.getApplication().getContentResolver().insert(PropertiesNameTable.CONTENT_URI, row);
        device.settle();

        // Exactly one more row. The new property must not appear twice after the provider reports
        // the change.
        assertEquals(shown + 1, list.getAdapter().getItemCount());
    }

    @Test
    public void chosenSeveritiesLimitTheActionsSynced() throws Exception {
        Activity activity = loggedIn();
        // The sync in this test starts with both storage permissions already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.tickProperties(activity, "Riverside Office", "Harbour Retail Unit");
        device.pickInSelectionDialog(activity, R.id.module_selection, "All Modules");
        device.pickInSelectionDialog(activity, R.id.action_selection, "All Actions");
        device.pickInSelectionDialog(activity, R.id.severity_selection, "Health & Safety / Medium");
        activity.findViewById(R.id.sync_btn).performClick();
        device.settle();

        // The single picked severity is expected to be saved as the one id "42".
        assertEquals(Set.of("42"), prefs.getStringSet("selected_severity" + prefs.getLong("EXTRA_PARAM_USER_RAW_ID", -1), null));
        assertTrue(Rows.of(OutstandingActionsTable.CONTENT_URI, "action_id", "property_id=101").isEmpty()); // none of them is Medium
        // Every user action left after the sync must carry priority id 42. An empty list also
        // passes, because allMatch is true on an empty stream.
        assertTrue(Rows.of(UserActionTable.CONTENT_URI, "priorityId", null).stream().allMatch("42"::equals));
    }

    @Test
    public void severitiesFollowEachChangeOfTheChosenCategories() throws Exception {
        Activity activity = loggedIn();
        device.pickInSelectionDialog(activity, R.id.module_selection, "All Modules");
        device.pickInSelectionDialog(activity, R.id.action_selection, "All Actions");
        activity.findViewById(R.id.category_selection).performClick();
        device.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's category list is found by searching its decor view for the first
        // RecyclerView.
        RecyclerView list = Device.find(dialog.getWindow().getDecorView(), RecyclerView.class);
        device.tick(list, "Fire Safety");
        device.tick(list, "Waste"); // an environmental category joins the health and safety one
        // Confirming the dialog is the step that has to recompute the severities.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();

        // The saved severities must change as soon as the categories change. Adding a second
        // category yields these five ids rather than keeping the earlier set.
        assertEquals(Set.of("41", "42", "43", "91", "92"),
                prefs.getStringSet("selected_severity" + prefs.getLong("EXTRA_PARAM_USER_RAW_ID", -1), null));
    }

    /**
     * Starts the stub server, launches the activity and logs in as inspector of customer demo.
     * Every test here starts from this state.
     */
    private Activity loggedIn() throws Exception {
        Device.server();
        Activity activity = device.launch();
        device.login(activity, "demo", "inspector", "secret");
        return activity;
    }

    /**
     * Returns null when no fragment carries that tag, which the tests read as the form being
     * closed.
     */
    private static androidx.fragment.app.Fragment smartSync(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("SMART_SYNC_PROP_FRAGMENT_TAG");
    }
}
