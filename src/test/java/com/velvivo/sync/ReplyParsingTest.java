/*
 * Feeds each get_synchronize section through the plist classes and DBHelper, then checks the
 * stored rows. One types reply is built per test instance and saved first, because the property
 * details, events and actions sections are checked against its names and ids. The Before step
 * stores a signed-in user id of 1, and the After step restores the default time zone that the test
 * changes to check that progress log dates stay in UTC.
 */
package com.velvivo.sync;

import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;

import com.velvivo.db.DBHelper;
import com.velvivo.db.model.dictionaries.modules_inspection.ModulesInspectionTopLevelEntiresTable;
import com.velvivo.db.model.properties.PropertiesTable;
import com.velvivo.db.model.properties.SeverityTable;
import com.velvivo.db.model.properties.properties.CustomFieldTabsTable;
import com.velvivo.db.model.properties.properties.InspectionTypesTable;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.properties.properties.OutstandingActionsTable;
import com.velvivo.db.model.properties.properties.actions.ProgressUpdatesTable;
import com.velvivo.db.model.properties.properties.inspections.InspectionDatesTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.io.response.synchronize.SynchronizeResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static com.velvivo.sync.Replies.array;
import static com.velvivo.sync.Replies.dict;
import static com.velvivo.sync.Replies.entry;
import static com.velvivo.sync.Replies.reply;
import static org.junit.Assert.assertEquals;

/** Each get_synchronize section, read by the plist classes and stored as the sync service stores it. */
@RunWith(RobolectricTestRunner.class)
public class ReplyParsingTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Taken when the instance is built, before the test changes the default zone, so the After
     * step can put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /**
     * Inspection module 1 holds type 1001 and category 2001 with subtype 20011; action module 4
     * holds category 401 with sub-category 4011.
     */
    private final SynchronizeResponse types = reply(Replies.TYPES, dict(
            "modules_inspections", array(entry(1, 1, "Health & Safety", entry(1001, 2, "Fire"),
                    entry(2001, 2, "Cleaning", entry(20011, 3, "Drains")))),
            "modules_actions", array(entry(4, 1, "Health", entry(401, 2, "Fire safety", entry(4011, 3, "Fire doors"))))), null);

    @Before
    public void signedInUser() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("EXTRA_PARAM_USER_RAW_ID", 1).commit();
    }

    @After
    public void deviceZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void typesAndPropertySectionsFillTheirTables() {
        // Types are stored first; the property, inspection and action saves below are checked
        // against their names and ids.
        DBHelper.saveTypesToDb(context, types.getModulesActionPLists(), types.getModuleInspectionPLists());
        // The property lists type 1001 and subtype 20011 but not their category 2001, and has a
        // tab named "default" besides Access.
        DBHelper.savePropertyToDb(context, 1, reply(Replies.DETAILS, dict("properties", array(dict("id", 7, "name", "Depot",
                "folio", "D-7", "inspection_types", array(1001), "inspection_subtypes", array(20011),
                "custom_field_tab_list", array(dict("id", 1, "name", "Access"), dict("id", 2, "name", "default"))))), null)
                .getPropertyPLists(), types.getModuleInspectionPLists());

        assertEquals(List.of("Depot"), Rows.of(PropertiesTable.CONTENT_URI, "name", "id=7"));
        // the "default" tab is shown first, under a title
        assertEquals(List.of("Additional Property Details", "Access"), Rows.of(CustomFieldTabsTable.CONTENT_URI, "name", "property_id=7"));
        // a subtype whose type the property lacks becomes a type of its own, named "type / subtype"
        assertEquals(List.of("1001", "20011"), Rows.of(InspectionTypesTable.CONTENT_URI, "inspection_type", "property_id=7"));
        // The name joins the category and subtype with " / ": "Cleaning" and "Drains" give
        // "Cleaning / Drains".
        assertEquals(List.of("Cleaning / Drains"), Rows.of(ModulesInspectionTopLevelEntiresTable.CONTENT_URI, "name", "id=20011"));

        // The first date's next date is the second, and the second has none.
        Date first = new Date(1767261600000L), second = new Date(1769940000000L);
        // Schedule 51 uses category 1001 with no subcategory and unit "0".
        DBHelper.saveInspectionsToDb(context, 1, reply(Replies.EVENTS, dict("properties", array(dict("id", 7, "inspections", array(
                dict("id", 51, "category", "Fire", "category_id", "1001", "subcategory_id", "-1", "isOutstanding", true,
                        "unit_id", "0", "unit_name", "0", "dates", array(
                                dict("date_id", 61, "date_value", first, "next_date_id", 62, "next_date_value", second),
                                dict("date_id", 62, "date_value", second, "next_date_id", -1))))))), null).getPropertyPLists());

        // Each date becomes an inspection row; the filter expects inspection_type 1, the id of the
        // module holding category 1001.
        assertEquals(List.of("61", "62"), Rows.of(InspectionsTable.CONTENT_URI, "inspection_date_id", "id=51 AND inspection_type=1"));
        // The row for date 61 keeps 62 as its next date, taken from next_date_id.
        assertEquals(List.of("62"), Rows.of(InspectionsTable.CONTENT_URI, "next_date_id", "inspection_date_id=61"));
        assertEquals(List.of("61", "62"), Rows.of(InspectionDatesTable.CONTENT_URI, "id", "inspection_id=51"));

        ContentValues high = new ContentValues();
        high.put("id", 41);
        high.put("name", "High");
        // Severity 41 is inserted directly so the action's severity_id "41" can resolve to the
        // name "High".
        context.getContentResolver().insert(SeverityTable.CONTENT_URI, high);
        // With a zone west of UTC, storing the log date in local time would show as a changed hour
        // in the check below.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York")); // the server's log dates are UTC, whatever the device's zone
        // The action's category_id 4011 is a sub-category in the types reply, and the types'
        // action modules are handed to the reply so it can be resolved.
        DBHelper.saveActionsToDb(context, 1, reply(Replies.ACTIONS, dict("properties", array(dict("id", 7, "actions", array(
                dict("id", 81, "module_id", 4, "category_id", "4011", "severity_id", "41", "action_details", "Door sticks",
                        "inspection_id", 51, "action_date", first, "days_to_go", 5, "risk_owner", 21, "progress", dict("id", 91, "status", "In progress",
                                "progress_categories_id", 2, "log_entry", "Joiner booked", "log_date", "2026-01-02T10:00:00Z")))))),
                types.getModulesActionPLists()).getPropertyPLists());

        // Action 81 is stored as an outstanding action of property 7.
        assertEquals(List.of("81"), Rows.of(OutstandingActionsTable.CONTENT_URI, "action_id", "property_id=7"));
        // a sub-category id is stored as its category with that sub-category; names come from the types and severities
        assertEquals("401|Fire safety|4011|Fire doors|High|Door sticks", Rows.row(UserActionTable.CONTENT_URI, "outstandingActionId=81",
                "action_category_id", "categoryName", "actionSubCategoryId", "actionSubCategoryName", "priorityName", "hazard_description"));
        // The progress entry sent with the action is stored as one that came from the server, with
        // isFromWeb set to 1.
        assertEquals(List.of("Joiner booked"), Rows.of(ProgressUpdatesTable.CONTENT_URI, "log_entry", "actionId=81 AND isFromWeb=1"));
        // The stored log date keeps the server's UTC time even though the default zone was
        // changed.
        assertEquals(List.of("2026-01-02 10:00:00.000 UTC"), Rows.of(ProgressUpdatesTable.CONTENT_URI, "log_date", "actionId=81"));
    }
}
