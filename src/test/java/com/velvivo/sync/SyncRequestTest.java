/*
 * Checks which inspection module ids one SYNCHRONIZE run stores in ModulesInspectionTable for a
 * saved set of action module ids. inspectionModulesSyncedFor clears that table, saves the modules
 * and property 103 under user raw id 1, logs in to get a session, runs the intent service once,
 * and reads the stored ids back.
 */
package com.velvivo.sync;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.velvivo.Device;
import com.velvivo.db.model.dictionaries.ModulesInspectionTable;
import com.velvivo.io.VelviVoApiHelper;
import com.velvivo.io.VelviVoIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SyncRequestTest {

    /** SmartSync keeps action module ids; the request names the matching inspection modules, which the server filters by. */
    @Test
    public void chosenModulesAreRequestedAsInspectionModules() throws Exception {
        Device.server();
        assertEquals(Set.of("1", "22"), inspectionModulesSyncedFor("4", "23"));
        assertEquals(Set.of("3", "2"), inspectionModulesSyncedFor("9", "44"));
        assertEquals(Set.of("1"), inspectionModulesSyncedFor("4", "77")); // an unknown module is sent as 0
    }

    private Set<String> inspectionModulesSyncedFor(String... modules) {
        Context context = RuntimeEnvironment.getApplication();
        // Cleared first, so the result holds only what this run stored.
        context.getContentResolver().delete(ModulesInspectionTable.CONTENT_URI, null, null);
        // With raw id 1 the keys become "selected_module1" and "prop_names1", the user-suffixed
        // names the sync reads.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("EXTRA_PARAM_USER_RAW_ID", 1)
                .putStringSet("selected_module1", Set.of(modules)).putStringSet("prop_names1", Set.of("103")).commit();
        VelviVoApiHelper.login(context, "inspector", "secret", "demo", false); // the session the sync runs in
        // create, handleIntent and destroy run the service's intent handling on this thread, so
        // the rows exist when the next line reads them.
        Robolectric.buildIntentService(VelviVoIntentService.class, new Intent("com.velvivo.service.action.SYNCHRONIZE"))
                .create().handleIntent().destroy();
        // A set, because the order of the rows is not part of the check.
        return new HashSet<>(Rows.of(ModulesInspectionTable.CONTENT_URI, "id", null));
    }
}
