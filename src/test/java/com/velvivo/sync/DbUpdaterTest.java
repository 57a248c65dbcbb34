/*
 * Checks what a second save does to rows stored by a first one, by calling DBHelper's save methods
 * directly with single-section replies built by Replies and reading the tables back through
 * Rows.of. Each helper builds a body, parses it into a SynchronizeResponse and passes the matching
 * list to DBHelper, so every save runs the same read path as the sync service. The Before step
 * stores a signed-in user id of 1 in the default preferences before each test, and the property
 * and inspection helpers also pass 1 as their user argument.
 */
package com.velvivo.sync;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dd.plist.NSDictionary;
import com.velvivo.db.DBHelper;
import com.velvivo.db.model.audits.AuditsTable;
import com.velvivo.db.model.dictionaries.ModulesActionTable;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.properties.properties.OwnerUsersTable;
import com.velvivo.db.model.properties.properties.UnitsTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import static com.velvivo.sync.Replies.array;
import static com.velvivo.sync.Replies.dict;
import static com.velvivo.sync.Replies.entry;
import static com.velvivo.sync.Replies.reply;
import static org.junit.Assert.assertEquals;

/** How a second sync changes what the first one stored. */
@RunWith(RobolectricTestRunner.class)
public class DbUpdaterTest {
    /**
     * The Robolectric application context, used both for preference writes and for every DBHelper
     * call.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void signedInUser() {
        // commit rather than apply, so the value is written before the first save reads
        // preferences.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("EXTRA_PARAM_USER_RAW_ID", 1).commit();
    }

    @Test
    public void listRowsAreUpdatedByIdAndOnlyAuditsNoLongerSentAreRemoved() {
        // The first save stores modules 4 and 9; the second renames 4, leaves 9 out and adds 23,
        // so 9 is expected to survive.
        saveActionModules(entry(4, 1, "Health"), entry(9, 1, "Environment"));
        saveActionModules(entry(4, 1, "Health & Safety"), entry(23, 1, "Business"));
        saveAudits(901, 902);
        // Unlike action modules, audit 902 is missing from the second reply and is expected to be
        // deleted.
        saveAudits(901);

        assertEquals(List.of("Health & Safety"), Rows.of(ModulesActionTable.CONTENT_URI, "name", "id=4"));
        // Expects 9 and 23 in that order, so the module left out of the second reply keeps its
        // row.
        assertEquals(List.of("9", "23"), Rows.of(ModulesActionTable.CONTENT_URI, "id", "id<>4"));
        assertEquals(List.of("901"), Rows.of(AuditsTable.CONTENT_URI, "id", null));
    }

    @Test
    public void ownersAndUnitsAreReplacedPerProperty() {
        // Owner and unit ids are the length of their names, so Olga gets 4 and Quinn 5, a new id;
        // Yard and Dock both get 4.
        saveProperty(7, "Olga", "Yard");
        // Property 8 is saved between the two saves of 7 and must keep its owner when 7 is
        // replaced.
        saveProperty(8, "Pete", "Shop");
        saveProperty(7, "Quinn", "Dock");

        assertEquals(List.of("Quinn"), Rows.of(OwnerUsersTable.CONTENT_URI, "name", "property_id=7"));
        assertEquals(List.of("Dock"), Rows.of(UnitsTable.CONTENT_URI, "name", "property_id=7"));
        assertEquals(List.of("Pete"), Rows.of(OwnerUsersTable.CONTENT_URI, "name", "property_id=8"));
    }

    @Test
    public void scheduledInspectionsNoLongerSentAreRemovedFromTheSyncedPropertyOnly() {
        // Marks property 7 in this preference set; property 8 is left out of it, and its date 61
        // is expected to stay.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("current_prop_names1", Set.of("7")).commit();
        saveInspections(8, 51, 61);
        // Property 7 first gets dates 62 and 63 under schedule 52, then only 63, so 62 must go.
        saveInspections(7, 52, 62, 63);
        saveInspections(7, 52, 63);

        assertEquals(List.of("61"), Rows.of(InspectionsTable.CONTENT_URI, "inspection_date_id", "property_id=8"));
        assertEquals(List.of("63"), Rows.of(InspectionsTable.CONTENT_URI, "inspection_date_id", "property_id=7"));
    }

    private void saveActionModules(NSDictionary... modules) {
        // The inspection modules list is sent empty and an empty list is passed, so only the
        // action modules part is exercised.
        DBHelper.saveTypesToDb(context, reply(Replies.TYPES, dict("modules_actions", array((Object[]) modules),
                "modules_inspections", array()), null).getModulesActionPLists(), new ArrayList<>());
    }

    private void saveAudits(int... ids) {
        Object[] audits = new Object[ids.length];
        // Each audit gets the name "Audit <id>" and no topics; only the ids are checked.
        for (int i = 0; i < ids.length; i++) audits[i] = dict("id", ids[i], "name", "Audit " + ids[i], "audit_topics", array());
        DBHelper.saveAuditsToDb(context, reply(Replies.AUDITS, dict("audits", array(audits)), null).getAuditPLists());
    }

    private void saveProperty(int id, String owner, String unit) {
        // One property with a single owner and a single unit, both nested in the property
        // dictionary.
        DBHelper.savePropertyToDb(context, 1, reply(Replies.DETAILS, dict("properties", array(dict("id", id, "name", "P" + id,
                "owner_users", array(dict("id", owner.length(), "name", owner)), "units", array(dict("id", unit.length(), "name", unit))))),
                null).getPropertyPLists(), new ArrayList<>());
    }

    private void saveInspections(int property, int schedule, int... dateIds) {
        Object[] dates = new Object[dateIds.length];
        // Every date uses the current time and next_date_id -1; only the date ids are checked.
        for (int i = 0; i < dateIds.length; i++) dates[i] = dict("date_id", dateIds[i], "date_value", new Date(), "next_date_id", -1);
        // One outstanding schedule under category 1001, holding all given dates.
        DBHelper.saveInspectionsToDb(context, 1, reply(Replies.EVENTS, dict("properties", array(dict("id", property, "inspections",
                array(dict("id", schedule, "category_id", "1001", "isOutstanding", true, "dates", array(dates)))))), null)
                .getPropertyPLists());
    }
}
