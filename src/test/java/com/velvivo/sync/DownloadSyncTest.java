/*
 * Runs a whole sync from the login screen against the stub server and checks what the user sees
 * and what is stored. After login the property-image switch is turned on, the sync intent is held
 * back, two properties are chosen, and a watcher is put on the progress label before the held
 * intent is started by hand and the app is settled. The checks then cover the progress stages
 * shown, removal of the progress fragment, the property on screen, the rows in many tables and the
 * number of files in the disk cache.
 */
package com.velvivo.sync;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.velvivo.Device;
import com.velvivo.R;
import com.velvivo.VelviVoApp;
import com.velvivo.db.model.audits.AuditsTable;
import com.velvivo.db.model.audits.audit_topics.topic_questions.answers.StickyAnswersTable;
import com.velvivo.db.model.dictionaries.AllowedFileExtsTable;
import com.velvivo.db.model.properties.PropertiesTable;
import com.velvivo.db.model.properties.properties.CustomFieldsTable;
import com.velvivo.db.model.properties.properties.InspectionTypesTable;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.properties.properties.OutstandingActionsTable;
import com.velvivo.db.model.properties.properties.OwnerUsersTable;
import com.velvivo.db.model.properties.properties.UnitsTable;
import com.velvivo.db.model.properties.properties.inspections.InspectionDatesTable;
import com.velvivo.db.model.user.detail.UsersTable;
import com.velvivo.io.VelviVoIntentService;
import com.velvivo.ui.fragments.ProgressFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import androidx.fragment.app.FragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DownloadSyncTest {

    @Test
    public void syncStoresTheChosenPropertiesAndShowsThem() throws Exception {
        // Started before the device so the app's requests have a server to reach; the returned
        // object is not used here.
        Device.server();
        Device device = new Device();
        Activity activity = device.launch();
        device.login(activity, "demo", "inspector", "secret");
        // Turned on before the sync starts; the cache-directory count at the end depends on it.
        activity.findViewById(R.id.sw_download_prop).performClick(); // download property images
        // The sync intent is kept instead of run, so the label watcher can be in place before the
        // first stage is shown.
        device.holdNext(VelviVoIntentService.class, "com.velvivo.service.action.SYNCHRONIZE");
        // Two properties are chosen, which is why the expected stages read "2 of 2".
        device.smartSync(activity, "Riverside Office", "Harbour Retail Unit");

        List<String> stages = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.progress_label)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { stages.add(s.toString()); }
        });
        // Starts the held intent as an ordinary service start.
        RuntimeEnvironment.getApplication().startService(device.held());
        // Runs until the sync and its UI updates have finished, so all checks below see the final
        // state.
        device.settle();

        // containsAll checks only that each stage appeared, not their order or that no other stage
        // was shown.
        assertTrue(stages.toString(), stages.containsAll(List.of("Downloading inspection types...", "Downloading audits...",
                "Downloading further details...", "Synchronizing Details of Property 2 of 2",
                "Synchronizing Actions of Property 2 of 2")));
        // The progress fragment is expected to be gone once the sync completes without error.
        assertTrue(((FragmentActivity) activity).getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof ProgressFragment));
        String screen = Device.visibleText(activity.getWindow().getDecorView());
        // Both the property name and its folio code must be visible after the sync.
        assertTrue(screen, screen.contains("Harbour Retail Unit") && screen.contains("HR-003"));

        // Compared as sets so the order the rows come back in does not matter.
        assertEquals(new HashSet<>(List.of("101", "103")), new HashSet<>(Rows.of(PropertiesTable.CONTENT_URI, "id", null)));
        assertEquals(List.of("Frank Facilities"), Rows.of(OwnerUsersTable.CONTENT_URI, "name", "property_id=103"));
        assertEquals(List.of("Shop floor"), Rows.of(UnitsTable.CONTENT_URI, "name", "property_id=103"));
        assertEquals(List.of("09:00-17:30"), Rows.of(CustomFieldsTable.CONTENT_URI, "value", "property_id=103"));
        assertFalse(Rows.of(InspectionTypesTable.CONTENT_URI, "property_id", "property_id=101").isEmpty());
        assertFalse(Rows.of(InspectionsTable.CONTENT_URI, "id", "property_id=101").isEmpty());
        assertFalse(Rows.of(InspectionDatesTable.CONTENT_URI, "inspection_id", "property_id=101").isEmpty());
        assertFalse(Rows.of(OutstandingActionsTable.CONTENT_URI, "action_id", "property_id=101").isEmpty());
        assertEquals(new HashSet<>(List.of("901", "902")), new HashSet<>(Rows.of(AuditsTable.CONTENT_URI, "id", null)));
        // A sticky answer is expected for question 90111 at property 101, stored with the audit
        // download.
        assertFalse(Rows.of(StickyAnswersTable.CONTENT_URI, "response_id", "question_id=90111 AND property_id=101").isEmpty());
        assertEquals(5, Rows.of(UsersTable.CONTENT_URI, "name", null).size());
        assertTrue(Rows.of(AllowedFileExtsTable.CONTENT_URI, "ext", null).contains("pdf"));
        // Turning on the switch earlier is what makes the two chosen properties' images land here.
        assertEquals(2, VelviVoApp.getDiskCacheDir(activity).list().length); // the two property images
    }
}
