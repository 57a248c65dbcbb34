/*
 * Checks provider and screen rules using rows written straight through the ContentResolver instead
 * of coming from a sync. The current user is whatever EXTRA_PARAM_USER_RAW_ID holds in the default
 * shared preferences, and user() overwrites it. As the first test checks, queries then return only
 * that user's rows. property(), inspection() and action() each insert a minimal row.
 * loggedInWith() launches the app and logs in, then adds properties with ids from 700, and
 * skipSync() presses the no-sync button so the tabs can be tapped and read as visible text.
 */
package com.velvivo.property;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

import com.velvivo.Device;
import com.velvivo.R;
import com.velvivo.db.model.properties.PropertiesTable;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.properties.properties.OutstandingActionsTable;
import com.velvivo.io.model.plist.users.ACLPList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules under the property screens: per-user rows, the not-uploaded flag, the summary counts, the search. */
@RunWith(RobolectricTestRunner.class)
public class PropertyRulesTest {
    /**
     * Values written to inspection_type: 1 scheduled, 2 in progress, 3 completed.
     */
    private static final int SCHEDULED = 1, IN_PROGRESS = 2, COMPLETED = 3;
    private final Device device = new Device();
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private Activity activity;

    @Test
    public void providerKeepsEachUsersRowsApart() {
        // Both users get a property with the same id 500, so only per-user scoping can tell the
        // two rows apart.
        user(1);
        property(500, "Mine");
        user(2);
        property(500, "Theirs");
        // Both the plain URI and the URI with id 500 appended return only the row of user 2, who
        // was set last.
        assertEquals(Arrays.asList("Theirs"), names(resolver.query(PropertiesTable.CONTENT_URI, null, null, null, null)));
        assertEquals(Arrays.asList("Theirs"), names(resolver.query(ContentUris.withAppendedId(PropertiesTable.CONTENT_URI, 500), null, null, null, null)));
        user(1);
        assertEquals(Arrays.asList("Mine"), names(resolver.query(PropertiesTable.CONTENT_URI, null, "id=?", new String[]{"500"}, null)));
    }

    @Test
    public void syncedQueryFlagsPropertiesWithInspectionsNotUploaded() {
        user(1);
        property(1, "Some not uploaded");
        // Arguments are property id, type, then the 0/1 flags for synced, marked to delete and
        // outstanding.
        inspection(1, COMPLETED, 0, 0, 0);
        inspection(1, COMPLETED, 1, 0, 0);
        property(2, "All uploaded");
        inspection(2, COMPLETED, 1, 0, 0);
        inspection(2, IN_PROGRESS, 1, 0, 0);
        property(3, "Only scheduled");
        inspection(3, SCHEDULED, 0, 0, 1);
        property(4, "Only deleted");
        inspection(4, COMPLETED, 0, 1, 0);
        user(2);
        inspection(2, COMPLETED, 0, 0, 0);  // another user's inspection leaves user 1's flag alone
        user(1);
        Map<String, String> flags = new HashMap<>();
        try (Cursor c = resolver.query(PropertiesTable.URI_WITH_SYNCED_QUERY, new String[]{"name", "inspection_is_synced"},
                "user_id=?", new String[]{"1"}, "name COLLATE NOCASE ASC")) {
            while (c.moveToNext()) flags.put(c.getString(0), c.getString(1));
        }
        // Worked through: property 1 has a completed row not synced, so it gives "0". Property 2
        // has only synced rows, so it gives "1". Properties 3 and 4 give null: a scheduled row or
        // a row marked to delete does not count. The unsynced row that user 2 added for property 2
        // leaves it at "1".
        Map<String, String> expected = new HashMap<>();
        expected.put("Some not uploaded", "0");
        expected.put("All uploaded", "1");
        expected.put("Only scheduled", null);
        expected.put("Only deleted", null);
        assertEquals(expected, flags);
    }

    @Test
    public void summaryCountsInspectionsByType() {
        // "Counting House" gets id 700, so the rows below with 700 belong to it.
        loggedInWith("Counting House");
        // Worked through for the counts asserted below: "In-Progress - 2" is the two type-2 rows
        // not marked to delete. "Completed - 1" is the single type-3 row of 700; the row of 701 is
        // not counted.
        inspection(700, IN_PROGRESS, 0, 0, 0);
        inspection(700, IN_PROGRESS, 0, 0, 1);  // also counts as scheduled: it is outstanding
        inspection(700, IN_PROGRESS, 0, 1, 0);  // deleted
        inspection(700, COMPLETED, 0, 0, 1);
        inspection(700, SCHEDULED, 0, 0, 1);
        inspection(700, SCHEDULED, 0, 0, 0);
        inspection(701, COMPLETED, 0, 0, 0);    // another property
        // Arguments are completed, then pendingUpload. Two rows are not completed, giving
        // "Outstanding Actions - 2", and one is completed, giving "Completed Actions - 1".
        action(false, true);
        action(false, false);
        action(true, false);
        skipSync();
        tab(R.id.inspections_tab);
        assertEquals("Inspections\nIn-Progress Inspections - 2\nScheduled Inspections - 2\nCompleted Inspections - 1\n"
                + "Actions\nOutstanding Actions - 2 (of 1 on VelviVo)\nCompleted Actions - 1\nLog new inspection\n", screen());
        assertFalse(activity.findViewById(R.id.btn_log_new_inspection).isEnabled());  // the property has no inspection types

        // ACLPList.setAllowAuditMng changes the ACL value; switching away and back redraws the
        // inspections tab, after which no "Actions" section is shown.
        ACLPList.setAllowAuditMng("0");
        tab(R.id.property_details_tab);
        tab(R.id.inspections_tab);
        assertFalse(screen().contains("Actions"));
    }

    @Test
    public void searchFiltersByNameAndKeepsTheCurrentPropertyChecked() {
        // The three properties get ids 700, 701 and 702 in this order.
        loggedInWith("Alpha Court", "Beta House", "alphabet Yard");
        skipSync();
        tab(R.id.property_selection_tab);
        ListView list = activity.findViewById(R.id.list);
        EditText search = activity.findViewById(R.id.search);
        // The filter ignores case: "beta" matches "Beta House", and "ALPHA" below matches both
        // "Alpha Court" and "alphabet Yard".
        search.setText("beta");
        PropertyScreensTest.settle(device);
        assertEquals("Beta House\n", Device.visibleText(list));
        search.setText("ALPHA");
        PropertyScreensTest.settle(device);
        assertEquals("Alpha Court\nalphabet Yard\n", Device.visibleText(list));
        assertEquals(0, list.getCheckedItemPosition());  // Alpha Court, the current property
        // Cancel clears the filter. The full list comes back as Alpha Court, alphabet Yard, Beta
        // House, so its order ignores case; a byte-wise order would put Beta before alphabet.
        activity.findViewById(R.id.cancel).performClick();
        PropertyScreensTest.settle(device);
        assertEquals("Alpha Court\nalphabet Yard\nBeta House\n", Device.visibleText(list));
    }

    /**
     * Checked exceptions from server start and launch are rethrown unchecked so the tests need no
     * throws clause.
     */
    private void loggedInWith(String... propertyNames) {
        try {
            Device.server();
            activity = device.launch();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        device.login(activity, "demo", "inspector", "secret");
        PropertyScreensTest.settle(device);
        for (int i = 0; i < propertyNames.length; i++) property(700 + i, propertyNames[i]);
    }

    private void skipSync() {
        activity.findViewById(R.id.no_sync_btn).performClick();
        PropertyScreensTest.settle(device);
    }

    private void tab(int id) {
        activity.findViewById(id).performClick();
        PropertyScreensTest.settle(device);
    }

    private String screen() {
        return Device.visibleText(activity.findViewById(R.id.propertyDetails));
    }

    /**
     * commit writes synchronously, so the very next provider call already sees the new user id.
     */
    private static void user(long id) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("EXTRA_PARAM_USER_RAW_ID", id).commit();
    }

    private void property(long id, String name) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("name", name);
        resolver.insert(PropertiesTable.CONTENT_URI, v);
    }

    private void inspection(long propertyId, int type, int synced, int deleted, int outstanding) {
        ContentValues v = new ContentValues();
        v.put("property_id", propertyId);
        v.put("inspection_type", type);
        v.put("inspection_is_synced", synced);
        v.put("marked_to_delete", deleted);
        v.put("isOutstanding", outstanding);
        resolver.insert(InspectionsTable.CONTENT_URI, v);
    }

    private void action(boolean completed, boolean pendingUpload) {
        ContentValues v = new ContentValues();
        v.put("property_id", 700);
        v.put("isCompleted", completed);
        v.put("pendingUpload", pendingUpload);
        resolver.insert(OutstandingActionsTable.CONTENT_URI, v);
    }

    /**
     * Reads the "name" column of every row and closes the cursor before returning.
     */
    private static List<String> names(Cursor c) {
        List<String> names = new ArrayList<>();
        while (c.moveToNext()) names.add(c.getString(c.getColumnIndex("name")));
        c.close();
        return names;
    }
}
