/*
 * Robolectric tests of how a sync step behaves after the server stops accepting the session. The
 * tests catch a VelviVoIntentService start with device.holdNext and take the intent with
 * device.held. runWithoutSession then breaks the session with a failed login and runs the held
 * step, so each stage meets the refusal. The outcome is read from the latest AlertDialog and from
 * provider rows through Rows.
 */
package com.velvivo.sync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

import com.velvivo.Device;
import com.velvivo.R;
import com.velvivo.db.model.properties.PropertiesTable;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.properties.properties.OutstandingActionsTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.io.VelviVoApiHelper;
import com.velvivo.io.VelviVoIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SyncErrorTest {
    /**
     * The intent action of the download step, used to hold it before it runs.
     */
    private static final String SYNCHRONIZE = "com.velvivo.service.action.SYNCHRONIZE";
    /**
     * The message that both the download stage and the upload stage are expected to show.
     */
    private static final String TIMED_OUT = "Your session has timed out. Please log in again.";
    private final Device device = new Device();
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void serverErrorWhileDownloadingShowsTheStageError() throws Exception {
        Activity activity = loggedIn();
        // Holds the download started by SmartSync, so it can be run after the session is gone.
        device.holdNext(VelviVoIntentService.class, SYNCHRONIZE);
        device.smartSync(activity, "Harbour Retail Unit");
        runWithoutSession(device.held());

        // The dialog title names the stage that failed, and the message is the session timeout.
        assertDialog("Inspections error", TIMED_OUT);
        // No property rows exist, so the failed download stored nothing.
        assertTrue(Rows.of(PropertiesTable.CONTENT_URI, "id", null).isEmpty());
    }

    @Test
    public void uploadErrorsStopTheSyncAndServerErrorsAreShownAsInconsistencies() throws Exception {
        Activity activity = loggedIn();
        device.smartSync(activity, "Riverside Office", "Harbour Retail Unit");
        completeAction8004(); // action 8004 was closed on the server by someone else
        InspectionsTable foreign = new InspectionsTable(999); // a property that is not the user's
        foreign.setType(InspectionsTable.InspectionType.COMPLETED);
        foreign.setMarkedToDelete(false);
        foreign.setCategoryId(1001);
        foreign.setDateCompleted(new Date());
        // The inserted URI ends in the new row's raw id, which is used later to find this
        // inspection again.
        String foreignRawId = resolver.insert(InspectionsTable.CONTENT_URI, foreign.toContentValues()).getLastPathSegment();

        // Holds the upload step that the refresh menu item starts.
        device.holdNext(VelviVoIntentService.class, "com.velvivo.service.action.ACTION_POST_SYNC");
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        device.settle();
        Intent postSync = device.held();
        // Also holds a download start. If the failed upload went on to download, held() would
        // return that intent.
        device.holdNext(VelviVoIntentService.class, SYNCHRONIZE);
        runWithoutSession(postSync);
        assertDialog("Inspection sending error", TIMED_OUT);
        assertNull(device.held()); // no download after a failed upload
        device.holdNext(null, null);
        // The completed action 8004 stays flagged for upload, since its upload failed.
        assertEquals(List.of("1"), Rows.of(OutstandingActionsTable.CONTENT_URI, "pendingUpload", "action_id=8004"));

        // A second refresh with nothing held. This time the server's refusals come back as one
        // combined dialog.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        device.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Data Inconsistency", shadowOf(dialog).getTitle().toString());
        String message = shadowOf(dialog).getMessage().toString();
        // Both refusals must be in the one message. Passing the message as the assertion text
        // shows it if the check fails.
        assertTrue(message, message.contains("Property 999 is not assigned to you any more")
                && message.contains("Action ACT-8004 was already completed on"));
        // The action the server had already completed is removed locally, together with its user
        // action row.
        assertTrue(Rows.of(OutstandingActionsTable.CONTENT_URI, "action_id", "action_id=8004").isEmpty());
        assertTrue(Rows.of(UserActionTable.CONTENT_URI, "outstandingActionId", "outstandingActionId=8004").isEmpty());
        // The inspection for the property the user no longer has stays unsynced ("0").
        assertEquals(List.of("0"), Rows.of(InspectionsTable.CONTENT_URI, "inspection_is_synced", "_id=" + foreignRawId));
    }

    private Activity loggedIn() throws Exception {
        Device.server();
        Activity activity = device.launch();
        device.login(activity, "demo", "inspector", "secret");
        return activity;
    }

    /** Runs a held step of the sync after the server stopped knowing the session (a failed login drops the cookie). */
    private void runWithoutSession(Intent step) {
        VelviVoApiHelper.login(RuntimeEnvironment.getApplication(), "inspector", "wrong", "demo", false);
        // Starts the held intent itself. settle then lets it run and show its error.
        RuntimeEnvironment.getApplication().startService(step);
        device.settle();
    }

    private static void assertDialog(String title, String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Compares both the title and the message exactly.
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    /** A completed copy of an open action of Riverside Office under the id 8004, stored as completing an action stores it. */
    private void completeAction8004() {
        // Property 101 is the Riverside Office of the doc comment. The test needs at least one
        // open action there.
        try (Cursor c = resolver.query(OutstandingActionsTable.CONTENT_URI, null, "property_id=101", null, null)) {
            c.moveToFirst();
            OutstandingActionsTable action = new OutstandingActionsTable(c);
            // Copies that action's user action under id 8004, with completion details, as
            // completing an action stores them.
            try (Cursor u = resolver.query(UserActionTable.CONTENT_URI, null, "outstandingActionId=" + action.getActionId(), null, null)) {
                u.moveToFirst();
                UserActionTable userAction = new UserActionTable(u);
                userAction.setOutstandingActionId(8004);
                userAction.setCompletionType(UserActionTable.COMPLETED_TYPE_PRESCRIBED);
                userAction.setCompletionDetails("Door closer adjusted.");
                resolver.insert(UserActionTable.CONTENT_URI, userAction.toContentValues());
            }
            // The copy keeps the other fields of the row it was read from. Only the raw id, the
            // action id and the completed flag change.
            action.setRawId(-1);
            action.setActionId(8004);
            action.setIsCompleted(true);
            resolver.insert(OutstandingActionsTable.CONTENT_URI, action.toContentValues());
        }
    }
}
