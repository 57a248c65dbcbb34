/*
 * Robolectric tests that walk an inspector through creating, reviewing, auditing and logging
 * inspections on the real screens, then read back what the screens stored through the content
 * providers. Each test builds its own InspectionScreens for one property and drives it by tapping
 * table rows, picking from dialogs and leaving screens. The screens are then checked against the
 * provider rows they wrote: drafts, upload rows, actions, audit answers and inspection date rows.
 * The last two tests also press Log inspection and check what that writes: one checks the refresh
 * sync, the other reopens the logged inspection's audit from the completed list.
 */
package com.velvivo.inspection;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velvivo.R;
import com.velvivo.db.model.audits.audit_topics.topic_questions.answers.StickyAnswersTable;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.properties.properties.inspections.InspectionDatesTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.db.model.user.audit.UserAuditValidationTable;
import com.velvivo.db.model.user.audit.answer.UserAnswerTable;
import com.velvivo.db.model.user.uploads.UserAuditAnswerUploadsTable;
import com.velvivo.db.model.user.uploads.UserInspectionUploadsTable;
import com.velvivo.ui.action.ActionActivity;
import com.velvivo.ui.property.PropertyActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Robolectric runner runs activities, dialogs, content providers and the main looper on the
 * JVM, so the provider queries below see what the screens wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class InspectionJobsTest {

    /** A new inspection filled in on its screen stays as an in-progress draft after leaving. */
    @Test
    public void logNewInspectionKeepsDraft() throws Exception {
        // Later queries filter on property_id=103, the id the test expects this property to have
        // in the synced data.
        InspectionScreens s = new InspectionScreens("Harbour Retail Unit");
        Activity insp = s.newInspection("Workplace Inspection");
        s.tap(insp, R.id.table_row_unit_selection);
        s.pick("Shop floor");
        s.tap(insp, R.id.table_row_inspection_date);
        s.pickDate(0);
        s.tap(insp, R.id.table_row_inspection_will_be);
        // This choice is what the test expects to be stored as periodical 1, asserted below.
        s.pick("Due for review");
        s.tap(insp, R.id.table_row_next_inspection_date);
        s.pickDate(30);
        ((EditText) insp.findViewById(R.id.value_inspection_notes)).setText("Job 4 draft");
        // The upload goes through the app's chooser and then a started-for-result activity; the
        // test writes a real file into the cache dir and answers that request with RESULT_OK and a
        // file Uri.
        s.tap(insp, R.id.new_upload);
        s.pick("Choose a file");
        File file = new File(insp.getCacheDir(), "meter.pdf");
        Files.write(file.toPath(), "reading".getBytes());
        // receiveResult hands the result back for the exact intent the screen started, so the
        // activity matches it to its own request.
        shadowOf(insp).receiveResult(shadowOf(insp).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        // Lets the work posted by the result run before the next tap.
        s.device.settle();
        s.tap(insp, R.id.btn_new_action);
        // Only the start of the action screen is checked; it is never built, so no action row is
        // written.
        assertEquals(ActionActivity.class.getName(), shadowOf(insp).getNextStartedActivity().getComponent().getClassName());
        // Leaving is what must leave the draft behind; the queries below run only after it.
        s.leave();

        // marked_to_delete=0 keeps a deleted draft from counting, so exactly one live type-2 row
        // for this property is expected.
        Cursor c = InspectionScreens.query(InspectionsTable.CONTENT_URI, "property_id=103 AND inspection_type=2 AND marked_to_delete=0");
        assertEquals(1, c.getCount());
        InspectionsTable draft = new InspectionsTable(c);
        assertEquals(1002, draft.getCategoryId());
        assertEquals("Shop floor", draft.getUnitName());
        assertEquals(1, draft.getPeriodical());
        assertEquals("Job 4 draft", draft.getNotes());
        assertTrue(draft.getInspectionDate() != null && draft.getNextDate() != null);
        // The upload row links back through the draft's raw id, so the file picked above must
        // belong to this draft.
        assertEquals(1, InspectionScreens.query(UserInspectionUploadsTable.CONTENT_URI, "inspection_raw_id=?", String.valueOf(draft.getRawId())).getCount());
    }

    /** Changing the date with an action outside it, or the type with audit answers, asks first. */
    @Test
    public void changesThatLoseWorkAskFirst() throws Exception {
        InspectionScreens s = new InspectionScreens("Harbour Retail Unit");
        Activity insp = s.newInspection("Fire Risk Assessment");
        s.tap(insp, R.id.table_row_inspection_date);
        s.pickDate(0);
        // The audit is opened and left without answering; the next assertion expects answers to be
        // recorded anyway, which the type change later must warn about.
        s.tap(insp, R.id.table_audit);
        s.next(insp);
        s.leave();
        assertNotEquals("0 answers", InspectionScreens.text(insp, R.id.value_audits_count));
        // The raw id ties the action inserted below and the answers to this draft.
        long rawId = new InspectionsTable(InspectionScreens.query(InspectionsTable.CONTENT_URI, "property_id=103 AND inspection_type=2")).getRawId();
        // The action is written straight through the resolver, behind the screen, completed and
        // dated today, so a later inspection date leaves it outside the new date.
        UserActionTable action = new UserActionTable();
        action.setInspectionRawId(rawId);
        action.setIsCompleted(true);
        action.setTargetDate(new Date());
        action.setPriorityNumDays(7);
        insp.getContentResolver().insert(UserActionTable.CONTENT_URI, action.toContentValues());
        // Lets the screen observe the new action row before the date is changed.
        s.device.settle();

        s.tap(insp, R.id.table_row_inspection_date);
        // A date other than the one picked first; with the action dated today this must raise the
        // warning.
        s.pickDate(10);
        assertEquals("Existing actions will be deleted after selecting this inspection date.", InspectionScreens.message());
        // Confirming deletes the completed actions of this inspection, which the count of zero
        // checks.
        s.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, InspectionScreens.query(UserActionTable.CONTENT_URI, "inspectionRawId=? AND isCompleted=1", String.valueOf(rawId)).getCount());
        s.tap(insp, R.id.table_row_inspection_type);
        s.pick("Workplace Inspection");
        // Switching type while answers exist raises a second warning; confirming must apply the
        // type and drop every answer of the inspection.
        assertEquals(insp.getString(R.string.warning_audit_will_be_deleted), InspectionScreens.message());
        s.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Workplace Inspection", InspectionScreens.text(insp, R.id.value_inspection_type));
        assertEquals(0, InspectionScreens.query(UserAnswerTable.CONTENT_URI, "inspectionRawId=?", String.valueOf(rawId)).getCount());
    }

    /** A scheduled inspection opens with its type and unit fixed and the scheduled "will be" choices. */
    @Test
    public void reviewScheduledInspection() throws Exception {
        InspectionScreens s = new InspectionScreens("Riverside Office");
        // Opens the first scheduled entry of this type; its unit comes from the schedule, not from
        // a pick.
        Activity review = s.openScheduled("Workplace Inspection", 0);
        assertEquals("Workplace Inspection", InspectionScreens.text(review, R.id.value_inspection_type));
        assertEquals("Ground floor reception", InspectionScreens.text(review, R.id.inspection_unit_value));
        s.tap(review, R.id.table_row_inspection_type);
        // A fixed type means the tap opens no dialog, so no message is found.
        assertNull(InspectionScreens.message());
        s.tap(review, R.id.table_row_inspection_will_be);
        s.pick("Continue on this schedule");
        // Continuing on the schedule takes the next date from the schedule, so its row is hidden.
        assertFalse(review.findViewById(R.id.table_row_next_inspection_date).isShown());
        s.leave();

        Cursor c = InspectionScreens.query(InspectionsTable.CONTENT_URI, "property_id=101 AND inspection_review_schedule_type=0");
        InspectionsTable row = new InspectionsTable(c);
        Cursor d = InspectionScreens.query(InspectionDatesTable.CONTENT_URI, "id=?", String.valueOf(row.getDateId()));
        // The stored next date must be copied from the schedule's date row the inspection points
        // at through its date id.
        assertEquals(new InspectionDatesTable(d).getNextDateValue(), row.getNextDate());
    }

    /** Log inspection refuses what is missing, then completes; the next sync uploads it to the server. */
    @Test
    public void completeInspectionAndUpload() throws Exception {
        InspectionScreens s = new InspectionScreens("Northgate Warehouse");
        Activity review = s.openScheduled("Workplace Inspection", 0);
        // The first log attempt is refused because "will be" is still empty.
        s.tap(review, R.id.btn_log_inspection);
        assertEquals("Fill in all required fields (shown in red).", InspectionScreens.message());
        s.press(DialogInterface.BUTTON_POSITIVE);
        s.tap(review, R.id.table_row_inspection_will_be);
        s.pick("Re-scheduled after this review");
        s.tap(review, R.id.table_row_next_inspection_date);
        s.pickDate(60);
        // With the required fields filled, logging is refused again until the audit is complete.
        s.tap(review, R.id.btn_log_inspection);
        assertEquals("Complete the audit before logging this inspection.", InspectionScreens.message());
        s.press(DialogInterface.BUTTON_POSITIVE);
        s.tap(review, R.id.table_audit);
        Activity audit = s.next(review);
        // Answering this one question is enough for complete to succeed in this test's data.
        s.answer(audit, "Is lighting adequate in all areas?", "No");
        s.complete(audit);
        s.leave();
        s.tap(review, R.id.btn_log_inspection);
        // A successful log returns to the property screen; the stored date row must then be
        // flagged done.
        assertEquals(PropertyActivity.class.getName(), shadowOf(review).getNextStartedActivity().getComponent().getClassName());
        Cursor done = InspectionScreens.query(InspectionsTable.CONTENT_URI, "property_id=102 AND inspection_type=3");
        Cursor date = InspectionScreens.query(InspectionDatesTable.CONTENT_URI, "id=?", String.valueOf(new InspectionsTable(done).getDateId()));
        // is_compleated is spelled as the column is named in the schema.
        assertEquals(1, date.getInt(date.getColumnIndex("is_compleated")));

        // The refresh menu item on the property screen runs the sync that uploads the logged
        // inspection.
        shadowOf(s.property).clickMenuItem(R.id.action_refresh);
        s.device.settle();
        // The server took it: the schedule now shows its completion and the new date, the audit answer is remembered.
        assertEquals(1, InspectionScreens.query(InspectionsTable.CONTENT_URI, "property_id=102 AND inspection_type=3 AND inspection_is_synced=1").getCount());
        // After sync the schedule row of the same category (type 1) carries a completion date and
        // the answer is stored as a sticky answer for the property.
        Cursor schedule = InspectionScreens.query(InspectionsTable.CONTENT_URI, "property_id=102 AND inspection_type=1 AND category_id=1002");
        assertEquals(1, schedule.getCount());
        assertTrue(new InspectionsTable(schedule).getDateCompleted() != null);
        assertEquals(1, InspectionScreens.query(StickyAnswersTable.CONTENT_URI, "property_id=102 AND question_id=90212 AND response_id=902122").getCount());
    }

    /** The audit's questions with their preselected answers, a file per question; complete checks every question. */
    @Test
    public void logAudit() throws Exception {
        InspectionScreens s = new InspectionScreens("Riverside Office");
        Activity insp = s.newInspection("Fire Risk Assessment");
        s.tap(insp, R.id.table_row_inspection_subtype);
        s.pick("Annual review");
        assertEquals("Annual review", InspectionScreens.text(insp, R.id.value_inspection_subtype));
        s.tap(insp, R.id.table_audit);
        Activity audit = s.next(insp);
        // Preselected answers and their notes come from the synced data; the rows are only read
        // here.
        View escape = s.question(audit, "Are escape routes clear of obstructions?");
        assertEquals("Yes", ((TextView) escape.findViewById(R.id.default_answer_name)).getText().toString());
        assertEquals("Rear stairwell kept clear since last visit.", ((TextView) escape.findViewById(R.id.notes)).getText().toString());
        View extinguishers = s.question(audit, "Are extinguishers within their service date?");
        assertEquals("No", ((TextView) extinguishers.findViewById(R.id.default_answer_name)).getText().toString());
        // Clicking the row changes its layout, so the row is looked up again after settle rather
        // than reusing the old view.
        extinguishers.performClick();
        s.device.settle();
        s.question(audit, "Are extinguishers within their service date?").findViewById(R.id.new_upload).performClick();
        s.device.settle();
        // As in the draft test, the picked file is returned to the audit screen as an activity
        // result.
        s.pick("Choose a file");
        File file = new File(audit.getCacheDir(), "tag.pdf");
        Files.write(file.toPath(), "serviced".getBytes());
        shadowOf(audit).receiveResult(shadowOf(audit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        s.device.settle();
        s.answer(audit, "Are fire exit signs illuminated?", "Yes");
        // Completing with the fire alarm question unanswered is refused with the required-fields
        // message.
        s.complete(audit);
        assertEquals("Fill in all required fields (shown in red).", InspectionScreens.message());
        s.press(DialogInterface.BUTTON_POSITIVE);
        s.answer(audit, "Is the fire alarm tested weekly?", "No");
        s.complete(audit);
        // Once every question is answered, complete finishes the audit screen.
        assertTrue(audit.isFinishing());
        s.leave();
        // All four questions count as answered, including the two preselected ones that were never
        // touched.
        assertEquals("4 answers", InspectionScreens.text(insp, R.id.value_audits_count));
        Cursor v = InspectionScreens.query(UserAuditValidationTable.CONTENT_URI, "audit_id=901");
        assertEquals(1, v.getInt(v.getColumnIndex("is_completed")));
        // The file attached to the extinguisher question is stored as an upload against that
        // question.
        assertEquals(1, InspectionScreens.query(UserAuditAnswerUploadsTable.CONTENT_URI, "audit_question_id=90121").getCount());
    }

    /** The audit of a completed inspection opens read-only from the completed list. */
    @Test
    public void viewHistoricalAudit() throws Exception {
        InspectionScreens s = new InspectionScreens("Harbour Retail Unit");
        Activity insp = s.newInspection("Fire Risk Assessment");
        s.tap(insp, R.id.table_row_inspection_date);
        s.pickDate(0);
        s.tap(insp, R.id.table_row_inspection_will_be);
        // A one-off inspection needs no next date, so it can be logged once the audit is complete.
        s.pick("A one-off inspection");
        s.tap(insp, R.id.table_audit);
        Activity audit = s.next(insp);
        s.answer(audit, "Are escape routes clear of obstructions?", "Yes");
        s.answer(audit, "Are fire exit signs illuminated?", "No");
        s.answer(audit, "Are extinguishers within their service date?", "Yes");
        s.answer(audit, "Is the fire alarm tested weekly?", "Yes");
        s.complete(audit);
        s.leave();
        s.tap(insp, R.id.btn_log_inspection);

        // The completed list is reached from the property screen; the new inspection is the first
        // row of the not-synced list.
        s.tap(s.property, R.id.table_row_completed_inspections);
        Activity list = s.next(s.property);
        ((ListView) list.findViewById(R.id.listview_not_synced)).performItemClick(null, 0, 0);
        Activity completed = s.next(list);
        s.tap(completed, R.id.table_audit);
        Activity history = s.next(completed);
        View question = s.question(history, "Are fire exit signs illuminated?");
        // After the click the row is fetched again, since the list may rebind it.
        question.performClick();
        s.device.settle();
        question = s.question(history, "Are fire exit signs illuminated?");
        assertEquals("No", ((TextView) question.findViewById(R.id.selected_answer)).getText().toString());
        // The historical audit is read-only: the notes field is disabled and tapping the answer
        // opens no dialog.
        assertFalse(question.findViewById(R.id.notes).isEnabled());
        question.findViewById(R.id.selected_answer).performClick();
        s.device.settle();
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        RecyclerView items = history.findViewById(R.id.audits_list);
        // Scrolling to the last item makes the list bind its final row, so the complete button
        // check sees it laid out.
        items.scrollToPosition(items.getAdapter().getItemCount() - 1);
        s.device.settle();
        assertFalse(history.findViewById(R.id.btn_complete).isShown());
    }
}
