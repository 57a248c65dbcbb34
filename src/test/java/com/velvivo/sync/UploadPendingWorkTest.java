/*
 * Tests that work stored on the device goes up with the next refresh and that the server's version
 * comes back. After login and a SmartSync of two properties, the helpers write rows straight into
 * the provider: a completed inspection with a file and an answered question whose comment is
 * remembered, a completed action, and a progress note and e-mail on a second action. The test then
 * refreshes and checks the synced flags, the cleared pending flags and the rows the server
 * returned. Each helper reads a row with first, changes it, and updates it or inserts a new row.
 */
package com.velvivo.sync;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

import com.velvivo.Device;
import com.velvivo.R;
import com.velvivo.db.model.audits.audit_topics.topic_questions.TopicQuestionsTable;
import com.velvivo.db.model.audits.audit_topics.topic_questions.answers.AnswersTable;
import com.velvivo.db.model.audits.audit_topics.topic_questions.comments.RememberedCommentsTable;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.properties.properties.OutstandingActionsTable;
import com.velvivo.db.model.properties.properties.actions.EmailActionsTable;
import com.velvivo.db.model.properties.properties.actions.EmailsListTable;
import com.velvivo.db.model.properties.properties.actions.ProgressUpdatesTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.db.model.user.audit.UserAuditValidationTable;
import com.velvivo.db.model.user.audit.answer.UserAnswerTable;
import com.velvivo.db.model.user.uploads.UserInspectionUploadsTable;
import com.velvivo.util.FilePath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Work done on the device (stored as the app's screens store it) goes to the server with the next sync. */
@RunWith(RobolectricTestRunner.class)
public class UploadPendingWorkTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void nextSyncUploadsCompletedWorkAndMarksItSynced() throws Exception {
        Device.server();
        Device device = new Device();
        Activity activity = device.launch();
        device.login(activity, "demo", "inspector", "secret");
        device.smartSync(activity, "Riverside Office", "Harbour Retail Unit");

        // The first scheduled inspection (inspection_type=1). The completed one is built from it.
        InspectionsTable scheduled = first(InspectionsTable.CONTENT_URI, "inspection_type=1", InspectionsTable::new);
        // Matches that schedule's own rows, so a new next date can be told apart from the old
        // ones.
        String schedule = "id=" + scheduled.getId() + " AND inspection_type=1";
        // The date ids before the upload. Any id not in this list must have come from the server.
        List<String> datesBefore = Rows.of(InspectionsTable.CONTENT_URI, "inspection_date_id", schedule);
        long inspection = completeInspection(scheduled);
        // Rows.row joins columns with "|", and split takes a regex, so the bar is escaped. The
        // three parts are the question id, its audit id and its topic id, in that order.
        String[] question = Rows.row(TopicQuestionsTable.CONTENT_URI, "comment_remember=1", "id", "audit_id", "audit_topics_id").split("\\|");
        // The first answer option of that question. The test needs at least one.
        int answer = Integer.parseInt(Rows.of(AnswersTable.CONTENT_URI, "id", "topic_question_id=" + question[0]).get(0));
        // Marks the question's audit as validated for the new inspection.
        resolver.insert(UserAuditValidationTable.CONTENT_URI, new UserAuditValidationTable(Long.parseLong(question[1]), inspection, true).toContentValues());
        // Arguments: inspection raw id, audit id, question id, topic id, comment, date, answer id.
        resolver.insert(UserAnswerTable.CONTENT_URI, new UserAnswerTable(inspection, Integer.valueOf(question[1]),
                Integer.valueOf(question[0]), Integer.valueOf(question[2]), "Sign faded, replaced.", new Date(), answer).toContentValues());
        // The test needs at least two open actions: one to complete and one to get a note and an
        // e-mail.
        List<String> open = Rows.of(OutstandingActionsTable.CONTENT_URI, "action_id", "isCompleted=0");
        completeAction(open.get(0));
        addProgressNote(open.get(1), "Parts ordered, fitting on Friday.");
        emailDetails(open.get(1), "ian@example.com");

        // One refresh has to both upload the local work and download the server's result.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        device.settle();

        // The completed inspection, found by its raw id, is now marked synced.
        assertEquals(List.of("1"), Rows.of(InspectionsTable.CONTENT_URI, "inspection_is_synced", "_id=" + inspection));
        // what the server made of it comes back with the same sync: the next date, the remembered comment,
        assertTrue(Rows.of(InspectionsTable.CONTENT_URI, "inspection_date_id", schedule).stream().anyMatch(id -> !datesBefore.contains(id)));
        assertTrue(Rows.of(RememberedCommentsTable.CONTENT_URI, "comments", "question_id=" + question[0]).contains("Sign faded, replaced."));
        // the completed action is not sent back open, and the progress note comes back as the server's
        assertEquals("0|1", Rows.row(OutstandingActionsTable.CONTENT_URI, "action_id=" + open.get(0), "pendingUpload", "isCompleted"));
        // The completion details have been sent as well.
        assertEquals(List.of("1"), Rows.of(UserActionTable.CONTENT_URI, "action_is_synced", "outstandingActionId=" + open.get(0)));
        // Both the e-mail flag and the update flag are cleared after the upload.
        assertEquals("0|0", Rows.row(UserActionTable.CONTENT_URI, "outstandingActionId=" + open.get(1), "pendingUploadEmail", "pendingUploadUpdate"));
        assertTrue(Rows.of(EmailActionsTable.CONTENT_URI, "details", "actionId=" + open.get(1)).isEmpty()); // sent, so dropped
        // The note now comes back as a server row, marked by isFromWeb 1.
        assertEquals("Parts ordered, fitting on Friday.|1", Rows.row(ProgressUpdatesTable.CONTENT_URI, "actionId=" + open.get(1),
                "log_entry", "isFromWeb"));
    }

    /** The scheduled inspection logged as done, with a next date and a file, as the inspection screen stores it. */
    private long completeInspection(InspectionsTable scheduled) throws Exception {
        // Starts as a copy of the scheduled row and keeps its id, so the upload refers to the same
        // schedule.
        InspectionsTable done = new InspectionsTable(scheduled);
        // Set to -1 so the insert makes a new row instead of using the raw id copied from the
        // scheduled row.
        done.setRawId(-1);
        done.setType(InspectionsTable.InspectionType.COMPLETED);
        done.setSynced(false);
        done.setMarkedToDelete(false);
        done.setReviewScheduleType(0);
        // 200 days in milliseconds: 200 × 86,400,000 = 17,280,000,000. That is larger than the int
        // maximum of 2,147,483,647, so the L suffix keeps the product from overflowing.
        done.setNextDate(new Date(System.currentTimeMillis() + 200L * 86400000L));
        done.setInspectionDate(scheduled.getDate());
        done.setDateCompleted(new Date());
        done.setModificationDate(new Date());
        // The raw id taken from the inserted URI links the upload row and the answer rows to this
        // inspection.
        long rawId = ContentUris.parseId(resolver.insert(InspectionsTable.CONTENT_URI, done.toContentValues()));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "meter_reading.txt");
        // A real file on disk, so the upload has content to send.
        Files.write(file.toPath(), "meter 4711".getBytes());
        resolver.insert(UserInspectionUploadsTable.CONTENT_URI,
                new UserInspectionUploadsTable(rawId, new FilePath(file.getPath(), "text/plain", true), true).toContentValues());
        return rawId;
    }

    /** What ActionActivity.saveAction stores when an outstanding action is completed. */
    private void completeAction(String actionId) {
        OutstandingActionsTable action = first(OutstandingActionsTable.CONTENT_URI, "action_id=" + actionId, OutstandingActionsTable::new);
        action.setIsCompleted(true);
        // Updates by action_id, so every row for that action gets the completed values.
        resolver.update(OutstandingActionsTable.CONTENT_URI, action.toContentValues(), "action_id=" + actionId, null);
        UserActionTable userAction = first(UserActionTable.CONTENT_URI, "outstandingActionId=" + actionId, UserActionTable::new);
        userAction.setCompletionType(UserActionTable.COMPLETED_TYPE_OTHER);
        userAction.setCompletionDetails("Closer replaced.");
        resolver.update(UserActionTable.CONTENT_URI, userAction.toContentValues(), "outstandingActionId=" + actionId, null);
    }

    /** A progress note as the action screen stores it: its id is its row id, and the action is flagged. */
    private void addProgressNote(String actionId, String note) {
        ProgressUpdatesTable progress = new ProgressUpdatesTable();
        progress.setActionId(Long.valueOf(actionId));
        // Inserted first to get a row id. The note's id must equal that row id, so the note itself
        // goes in with the update below.
        long rawId = ContentUris.parseId(resolver.insert(ProgressUpdatesTable.CONTENT_URI, progress.toContentValues()));
        progress.setId(rawId);
        progress.setNote(note);
        progress.setCategoryId(2);
        progress.setLogDate(new Date());
        resolver.update(ProgressUpdatesTable.CONTENT_URI, progress.toContentValues(), "_id=" + rawId, null);
        UserActionTable userAction = first(UserActionTable.CONTENT_URI, "outstandingActionId=" + actionId, UserActionTable::new);
        // The pending-update flag on the user action makes the note part of the next upload.
        userAction.setPendingUploadUpdate(true);
        resolver.update(UserActionTable.CONTENT_URI, userAction.toContentValues(), "outstandingActionId=" + actionId, null);
    }

    /** E-mail details of an action, as the e-mail dialog stores them. */
    private void emailDetails(String actionId, String recipient) {
        EmailActionsTable mail = new EmailActionsTable(Long.parseLong(actionId));
        mail.setDetails("Please check the door closer.");
        // The new row id links the recipient row below to these e-mail details.
        long rawId = ContentUris.parseId(resolver.insert(EmailActionsTable.CONTENT_URI, mail.toContentValues()));
        resolver.insert(EmailsListTable.CONTENT_URI, new EmailsListTable(rawId, 0, recipient, "Ian Inspector").toContentValues());
        UserActionTable userAction = first(UserActionTable.CONTENT_URI, "outstandingActionId=" + actionId, UserActionTable::new);
        // The pending-e-mail flag makes the details part of the next upload.
        userAction.setPendingUploadEmail(true);
        resolver.update(UserActionTable.CONTENT_URI, userAction.toContentValues(), "outstandingActionId=" + actionId, null);
    }

    /**
     * Builds a model from the first matching row with the given constructor. Callers must make
     * sure a match exists, since the result of moveToFirst is not checked.
     */
    private <T> T first(Uri table, String where, Function<Cursor, T> row) {
        try (Cursor c = resolver.query(table, null, where, null, null)) {
            c.moveToFirst();
            return row.apply(c);
        }
    }
}
