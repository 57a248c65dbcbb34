/*
 * Runs the property screens against the test server as an inspector who logs in and, in most
 * tests, smart-syncs named properties, with image download switched on only when asked. Tests tap
 * tabs and rows, then check visible text, started intents, shared preferences and provider rows.
 * The static settle() keeps calling Device.settle until AsyncTask's thread pool has nothing
 * running, queued or newly finished; PropertyRulesTest uses it too. Every step that starts a
 * loader is followed by settle() before its results are read. open() turns the intent the main
 * activity started last into a set-up activity, and help() uses it to read which drawable the help
 * screen shows.
 */
package com.velvivo.property;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.velvivo.Device;
import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.db.model.properties.PropertiesTable;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.properties.properties.OutstandingActionsTable;
import com.velvivo.db.model.properties.properties.OwnerUsersTable;
import com.velvivo.ui.action.CompletedActionsActivity;
import com.velvivo.ui.action.OutstandingActionsActivity;
import com.velvivo.ui.help.HelpActivity;
import com.velvivo.ui.inspection.CompletedInspectionsActivity;
import com.velvivo.ui.inspection.InProgressInspectionsActivity;
import com.velvivo.ui.inspection.InspectionActivity;
import com.velvivo.ui.inspection.ScheduledInspectionsActivity;
import com.velvivo.ui.property.PropertyCustomFieldsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The property screens (selection, details, related people, custom fields, inspections, help), used as a synced inspector. */
@RunWith(RobolectricTestRunner.class)
public class PropertyScreensTest {
    private static final String HARBOUR = "Harbour Retail Unit", NORTHGATE = "Northgate Warehouse";
    private final Device device = new Device();
    private Activity activity;

    @Test
    public void picksPropertyFromTheSearchableList() {
        // synced(false, ...) leaves the image download switch untouched and syncs both properties.
        synced(false, HARBOUR, NORTHGATE);
        // an inspection completed on the device and not uploaded yet marks its property
        ContentValues inspection = new ContentValues();
        inspection.put("property_id", 102);
        inspection.put("inspection_type", 3);
        inspection.put("inspection_is_synced", 0);
        inspection.put("marked_to_delete", 0);
        activity.getContentResolver().insert(InspectionsTable.CONTENT_URI, inspection);
        tab(R.id.property_selection_tab);
        ListView list = activity.findViewById(R.id.list);
        // Each property row shows its name, then a line of two digits, a colon, two digits and a
        // date of digits and slashes.
        assertTrue(Device.visibleText(list).matches(HARBOUR + "\n\\d\\d:\\d\\d \\d\\d/\\d\\d/\\d{4}\n" + NORTHGATE + "\n\\d\\d:\\d\\d \\d\\d/\\d\\d/\\d{4}\n"));
        assertFalse(list.getChildAt(0).findViewById(R.id.sync_warning).isShown());
        // Only the second row shows the warning: the unsynced completed inspection inserted above
        // belongs to property 102.
        assertTrue(list.getChildAt(1).findViewById(R.id.sync_warning).isShown());

        ((EditText) activity.findViewById(R.id.search)).setText("north");
        settle(device);
        assertEquals(1, list.getCount());
        // Clicking the only filtered row selects that property. settle then lets the choice reach
        // the preferences checked below.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        settle(device);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        long user = prefs.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
        // The selection is stored per user: each key is the user id followed by STATE_PROPERTY_ID
        // or STATE_PROPERY_NAME.
        assertEquals(102, prefs.getLong(user + "STATE_PROPERTY_ID", -1));
        assertEquals(NORTHGATE, prefs.getString(user + "STATE_PROPERY_NAME", null));
        tab(R.id.property_details_tab);
        assertTrue(screen().contains("Property Details " + NORTHGATE));
    }

    @Test
    public void showsNoDataWithoutSyncedProperty() throws Exception {
        loggedIn();
        activity.findViewById(R.id.no_sync_btn).performClick();
        settle(device);
        // After the no-sync button there is no synced property, so no_data shows and the details
        // view does not.
        assertTrue(activity.findViewById(R.id.no_data).isShown());
        assertFalse(activity.findViewById(R.id.propertyDetails).isShown());
    }

    @Test
    public void showsDetailsWithTheDownloadedImage() throws Exception {
        // synced(true, ...) clicks sw_download_prop before the sync, so the property's image is
        // downloaded too.
        synced(true, HARBOUR);
        // (?s) lets the final .* match across line breaks, so anything after Country is ignored.
        // The empty "Address 2" label is followed directly by "City".
        assertTrue(screen().matches("(?s)Last synced: \\d\\d:\\d\\d \\d\\d/\\d\\d/\\d{4}\nProperty Details " + HARBOUR
                + "\nName\n" + HARBOUR + "\nFolio\nHR-003\nAddress 1\n3 Quayside\nAddress 2\nCity\nHull\n"
                + "County\nEast Riding of Yorkshire\nPostcode\nHU1 1AA\nCountry\nUnited Kingdom\n.*"));
        Cursor property = activity.getContentResolver().query(PropertiesTable.CONTENT_URI, new String[]{"imageURL"}, "id=103", null, null);
        property.moveToFirst();
        // The cached image is named by the md5 of the property's imageURL inside the disk cache
        // directory; a non-empty file shows the sync downloaded it.
        File image = new File(VelviVoApp.getDiskCacheDir(activity), VelviVoApp.md5(property.getString(0)));
        property.close();
        assertTrue(image.length() > 0);
        ImageView view = activity.findViewById(R.id.imageView);
        // Picasso decodes on its own threads and hands over on the main looper after its batch delay
        for (int i = 0; i < 50 && !String.valueOf(view.getDrawable()).contains("PicassoDrawable"); i++) {
            // Each round advances the main looper by 250 ms of simulated time, so the wait is
            // capped at 50 rounds, 12.5 seconds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            settle(device);
        }
        assertEquals("PicassoDrawable", view.getDrawable().getClass().getSimpleName());
    }

    @Test
    public void showsRelatedPeopleUnderTheDetails() {
        synced(false, NORTHGATE);
        assertEquals("Related people\nFacilities Manager\nFrank Facilities\nSite Contractor\nCarla Contractor\n",
                Device.visibleText(activity.findViewById(R.id.related_people_root)));
        // no image was downloaded: the placeholder shows
        ImageView image = activity.findViewById(R.id.imageView);
        // getCreatedFromResId gives the resource the drawable was loaded from, which identifies
        // the placeholder.
        assertEquals(R.drawable.image_placeholder, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Deleting property 102's owner users and reopening the details tab must hide the
        // related-people section, not leave it empty.
        activity.getContentResolver().delete(OwnerUsersTable.CONTENT_URI, "property_id=?", new String[]{"102"});
        tab(R.id.property_details_tab);
        assertFalse(activity.findViewById(R.id.related_people_root).isShown());
    }

    @Test
    public void showsCustomFieldsByTab() throws Exception {
        synced(false, "Riverside Office");
        activity.findViewById(R.id.custom_fields_button).performClick();
        Activity fields = open(PropertyCustomFieldsActivity.class);
        assertEquals("Riverside Office\nAdditional Property Details\nFloor area\n1,250 m2\nOccupancy\n85\nBuilding services\nBoiler\nGas, serviced every March\n",
                Device.visibleText(fields.findViewById(R.id.containerCustomFields)));
        // Pressing home in the action bar finishes the custom fields screen.
        shadowOf(fields).clickMenuItem(android.R.id.home);
        assertTrue(fields.isFinishing());

        // Property 999 was never synced, so the screen built with its extras shows the no-content
        // view.
        Intent nowhere = new Intent(activity, PropertyCustomFieldsActivity.class)
                .putExtra("com.velvivo.extra.PROPERTY_ID", 999L).putExtra("com.velvivo.extra.PROPERTY_NAME", "Nowhere");
        Activity empty = Robolectric.buildActivity(PropertyCustomFieldsActivity.class, nowhere).setup().get();
        settle(device);
        assertTrue(empty.findViewById(R.id.no_content_view_custom_fields).isShown());
    }

    @Test
    public void summarisesInspectionsAndActions() {
        synced(false, HARBOUR);
        tab(R.id.inspections_tab);
        // other tests may change the server's data: expect what this sync stored
        int scheduled = count(InspectionsTable.CONTENT_URI), actions = count(OutstandingActionsTable.CONTENT_URI);
        assertTrue(scheduled > 0);
        // All synced inspections of 103 are expected as scheduled, with none in progress or
        // completed. Outstanding actions must equal the count shown as "on VelviVo".
        assertTrue(screen().contains("In-Progress Inspections - 0\nScheduled Inspections - " + scheduled + "\nCompleted Inspections - 0\n"
                + "Actions\nOutstanding Actions - " + actions + " (of " + actions + " on VelviVo)\nCompleted Actions - 0\n"));
        int[] rows = {R.id.table_row_in_progress_inspections, R.id.table_row_scheduled_inspections, R.id.table_row_completed_inspections,
                R.id.table_row_outstanding_actions, R.id.table_row_completed_actions};
        Class<?>[] lists = {InProgressInspectionsActivity.class, ScheduledInspectionsActivity.class, CompletedInspectionsActivity.class,
                OutstandingActionsActivity.class, CompletedActionsActivity.class};
        // Each summary row must start its own list screen, passing property id 103 and the
        // property name under the com.velvivo.extra keys.
        for (int i = 0; i < rows.length; i++) {
            activity.findViewById(rows[i]).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(lists[i].getName(), started.getComponent().getClassName());
            assertEquals(103L, started.getLongExtra("com.velvivo.extra.PROPERTY_ID", -1));
            assertEquals(HARBOUR, started.getStringExtra("com.velvivo.extra.PROPERTY_NAME"));
        }
        assertTrue(activity.findViewById(R.id.btn_log_new_inspection).isEnabled());
        activity.findViewById(R.id.btn_log_new_inspection).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InspectionActivity.class.getName(), started.getComponent().getClassName());
        // Logging a new inspection passes the property id under EXTRA_PARAM_PROPERTY_ID, not under
        // the com.velvivo.extra key the list screens use.
        assertEquals(103L, started.getLongExtra("EXTRA_PARAM_PROPERTY_ID", -1));
    }

    @Test
    public void showsTheHelpOfTheScreenShown() throws Exception {
        loggedIn();
        // Before any sync the screen shown is smart sync, so help shows that screen's image.
        assertEquals(R.drawable.help_smart_sync, help());
        device.smartSync(activity, HARBOUR);
        settle(device);
        assertEquals(R.drawable.help_property_details, help());
        tab(R.id.property_selection_tab);
        assertEquals(R.drawable.help_property_selection, help());
        tab(R.id.inspections_tab);
        assertEquals(R.drawable.help_property_inspections, help());
    }

    private void loggedIn() {
        try {
            Device.server();
            activity = device.launch();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        device.login(activity, "demo", "inspector", "secret");
        settle(device);
    }

    private void synced(boolean images, String... properties) {
        loggedIn();
        if (images) activity.findViewById(R.id.sw_download_prop).performClick();
        device.smartSync(activity, properties);
        settle(device);
    }

    /** Settles, and waits for the loaders' background queries too (Device.settle may stop before a slow one ends). */
    static void settle(Device device) {
        // AsyncTask.THREAD_POOL_EXECUTOR is declared as an Executor; the cast gives access to the
        // active, queued and completed counts.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done;
        do {
            // The completed count is read before each settle. A pass in which any task finished,
            // or after which a task is still active or queued, triggers another pass, since
            // finished work may have posted more. The loop ends only after a pass where nothing
            // changed.
            done = pool.getCompletedTaskCount();
            device.settle();
        } while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || pool.getCompletedTaskCount() != done);
    }

    private void tab(int id) {
        activity.findViewById(id).performClick();
        settle(device);
    }

    private String screen() {
        return Device.visibleText(activity.findViewById(R.id.propertyDetails));
    }

    private int count(android.net.Uri uri) {
        // Only rows of property 103 are counted, and the cursor closes when the block ends.
        try (Cursor c = activity.getContentResolver().query(uri, null, "property_id=103", null, null)) {
            return c.getCount();
        }
    }

    private Activity open(Class<? extends Activity> expected) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), started.getComponent().getClassName());
        // setup takes the activity through create, start and resume; settle then lets its loaders
        // finish before the test reads views.
        Activity opened = Robolectric.buildActivity(expected, started).setup().get();
        settle(device);
        return opened;
    }

    /** Opens help from the action bar and gives the image the help screen shows. */
    private int help() {
        shadowOf(activity).clickMenuItem(R.id.action_help);
        Activity help = open(HelpActivity.class);
        // help_image's drawable is mapped back to the resource id it was created from, which the
        // test compares with the expected help drawable.
        return shadowOf(((ImageView) help.findViewById(R.id.help_image)).getDrawable()).getCreatedFromResId();
    }
}
