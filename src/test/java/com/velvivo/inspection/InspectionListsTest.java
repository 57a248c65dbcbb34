/*
 * Robolectric tests for the scheduled, in-progress and completed inspection lists of a property
 * and for removing inspections from them. Most tests log in and sync through start, seed rows
 * straight into the content providers with the helpers at the end (draft, completed, insert,
 * insertAction, completeScheduled), open a list by clicking its row on the property screen and
 * build each started activity from its intent. Expected screen text is built from the same stored
 * rows and compared with Device.visibleText, and outcomes are checked by counting rows with SQL
 * selections. The property field must be set by start or by the empty-schedule test before next is
 * called on its views.
 */
package com.velvivo.inspection;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.velvivo.Device;
import com.velvivo.R;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.properties.properties.InspectionsTable.InspectionType;
import com.velvivo.db.model.properties.properties.inspections.InspectionDatesTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.db.model.user.audit.UserAuditValidationTable;
import com.velvivo.db.model.user.audit.answer.UserAnswerTable;
import com.velvivo.ui.inspection.InspectionActivity;
import com.velvivo.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Scheduled, in-progress and completed inspection lists, and removing inspections. */
@RunWith(RobolectricTestRunner.class)
public class InspectionListsTest {
    /**
     * Provider id of Riverside Office, used in every selection and as the property of seeded
     * drafts.
     */
    private static final long RIVERSIDE = 101;

    /**
     * Shared helper used to settle the looper and, in the empty-schedule test, to launch and log
     * in.
     */
    private final Device device = new Device();
    /**
     * The application's resolver reads and writes the same provider the activities use, so seeded
     * rows show up on the screens.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /**
     * The property screen whose rows open the three lists; set by start or by the empty-schedule
     * test.
     */
    private Activity property;

    /**
     * Builds the expected list text from the stored schedule, then checks that clicking a unit
     * entry opens a review and the bottom button opens a new inspection.
     */
    @Test
    public void scheduledListGroupsDatesByTypeWithUnitAndOpensReviewOrNewInspection() throws Exception {
        Activity schedule = openList("Riverside Office", R.id.table_row_scheduled_inspections);
        ExpandableListView list = schedule.findViewById(R.id.expandable_list_view);
        // Expected from the stored rows (the stub server's schedule changes when other tests upload).
        StringBuilder want = new StringBuilder();
        InspectionsTable reviewed = null;
        String group = null;
        // scheduled sorts by server category first, matching the grouping on screen, so one pass
        // can emit each header once.
        try (Cursor c = scheduled(RIVERSIDE)) {
            while (c.moveToNext()) {
                InspectionsTable row = new InspectionsTable(c);
                // group starts null, so the first row always writes a header; e.g. rows (A, unit
                // "0") then (A, "Ground floor reception") give "A\nScheduled
                // date\n<date>\nScheduled date - Ground floor reception\n<date>\n".
                if (!row.getServerCategory().equals(group)) want.append(group = row.getServerCategory()).append('\n');
                boolean unit = !row.getUnitId().equals("0");
                want.append("Scheduled date").append(unit ? " - " + row.getUnitName() : "").append('\n')
                        .append(Utils.formatDate(row.getInspectionDate())).append('\n');
                // The last row with a unit becomes the entry to click; the contains check below
                // makes sure there is one.
                if (unit) reviewed = row;
            }
        }
        assertTrue(want.toString(), want.toString().contains("Scheduled date - Ground floor reception\n"));
        assertEquals(want + "Log new inspection\n", Device.visibleText(list));

        // Walks the visible children, turns each flat position into a packed one and clicks only
        // the child row whose adapter id is the reviewed raw id.
        for (int i = 0; i < list.getChildCount(); i++) {
            long packed = list.getExpandableListPosition(i);
            if (ExpandableListView.getPackedPositionType(packed) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
                    && list.getExpandableListAdapter().getChildId(ExpandableListView.getPackedPositionGroup(packed),
                    ExpandableListView.getPackedPositionChild(packed)) == reviewed.getRawId()) {
                list.performItemClick(list.getChildAt(i), i, reviewed.getRawId());
            }
        }
        Intent review = shadowOf(schedule).getNextStartedActivity();
        // The review is opened by raw id with the SCHEDULED type; -1 defaults make a missing extra
        // fail the assertion.
        assertEquals(reviewed.getRawId(), review.getLongExtra("EXTRA_PARAM_INSPECTION_RAW_ID", -1));
        assertEquals(InspectionType.SCHEDULED.getType(), review.getIntExtra("EXTRA_PARAM_INSPECTION_TYPE", -1));
        String shown = Device.visibleText(build(review).getWindow().getDecorView());
        assertTrue(shown, shown.contains(reviewed.getServerCategory() + "\n") && shown.contains(reviewed.getUnitName() + "\n"));

        schedule.findViewById(R.id.btn_log_new_inspection).performClick();
        assertNewInspection(shadowOf(schedule).getNextStartedActivity());
    }

    /**
     * Syncs only one module so the schedule comes back empty and only the no-data button is
     * offered.
     */
    @Test
    public void emptyScheduleOffersANewInspection() throws Exception {
        // Only the Incident module is synced: Northgate Warehouse then has an inspection type but nothing scheduled.
        Device.server();
        property = device.launch();
        device.login(property, "demo", "inspector", "secret");
        device.tick(property.findViewById(R.id.prop_name_list), "Northgate Warehouse");
        device.pickInSelectionDialog(property, R.id.module_selection, "Incident");
        // Storage permissions are granted before the sync button is pressed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        property.findViewById(R.id.sync_btn).performClick();
        device.settle();
        property.findViewById(R.id.inspections_tab).performClick();
        device.settle();
        Activity schedule = next(property.findViewById(R.id.table_row_scheduled_inspections));

        // With no data the content view is hidden and the separate no-data button stands in for
        // Log new inspection.
        assertFalse(schedule.findViewById(R.id.content_view).isShown());
        View button = schedule.findViewById(R.id.btn_log_new_inspection_no_data);
        assertTrue(button.isShown() && button.isEnabled());
        button.performClick();
        assertNewInspection(shadowOf(schedule).getNextStartedActivity());
    }

    /**
     * Seeds two drafts and two actions on the second, then checks the list, reopening, and removal
     * with and without confirmation.
     */
    @Test
    public void inProgressListReopensADraftAndRemovesTickedOnesWithTheirActions() throws Exception {
        start("Riverside Office");
        // A draft with a subtype and unit id "0"; the list shows it as "type / subtype".
        long fire = insert(draft(1001, 10011, "Fire Risk Assessment", "0", "0"));
        // Subtype -1 and a real unit give "type - unit" instead.
        long walk = insert(draft(1002, -1, "Workplace Inspection", "1011", "Ground floor reception"));
        // -1 marks an action created with this inspection; 8001 one that updates an outstanding
        // action, and only the first goes with the draft.
        insertAction(walk, -1);
        insertAction(walk, 8001);
        Activity drafts = next(property.findViewById(R.id.table_row_in_progress_inspections));
        ListView list = drafts.findViewById(R.id.list_view);
        String today = Utils.formatDate(new Date());
        assertEquals("Fire Risk Assessment / Annual review\n" + today + "\nWorkplace Inspection - Ground floor reception\n"
                + today + "\nRemove selected\n", Device.visibleText(drafts.findViewById(R.id.content_view)));

        list.performItemClick(list.getChildAt(0), 0, fire);
        Intent reopen = shadowOf(drafts).getNextStartedActivity();
        assertEquals(fire, reopen.getLongExtra("EXTRA_PARAM_INSPECTION_RAW_ID", -1));
        assertEquals(InspectionType.INPROGRESS.getType(), reopen.getIntExtra("EXTRA_PARAM_INSPECTION_TYPE", -1));
        String shown = Device.visibleText(build(reopen).getWindow().getDecorView());
        assertTrue(shown, shown.contains("Fire Risk Assessment\n") && shown.contains("Annual review\n"));

        // Removing with nothing ticked only shows the message; press returns it and the draft
        // stays.
        drafts.findViewById(R.id.button_remove_inspections).performClick();
        device.settle();
        assertEquals("Select at least one inspection to remove.", press(DialogInterface.BUTTON_POSITIVE));
        assertEquals(1, count(InspectionsTable.CONTENT_URI, "_id=" + walk + " AND marked_to_delete=0"));

        // Row 1 is ticked through its plain checkbox; row 0 uses a different id, as tick handles.
        tick(list, 1);
        drafts.findViewById(R.id.button_remove_inspections).performClick();
        device.settle();
        // Cancelling the confirmation leaves the draft unmarked.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, count(InspectionsTable.CONTENT_URI, "_id=" + walk + " AND marked_to_delete=0"));
        drafts.findViewById(R.id.button_remove_inspections).performClick();
        device.settle();
        // Confirming marks the draft deleted rather than deleting the row and drops it from the
        // list.
        assertTrue(press(DialogInterface.BUTTON_POSITIVE).startsWith("Remove the selected in-progress inspections"));
        assertEquals("Fire Risk Assessment / Annual review\n" + today + "\n", Device.visibleText(list));
        assertEquals(1, count(InspectionsTable.CONTENT_URI, "_id=" + walk + " AND marked_to_delete=1"));
        // Its own new action goes; the update of an outstanding action stays.
        assertEquals(0, count(UserActionTable.CONTENT_URI, "inspectionRawId=" + walk + " AND outstandingActionId=-1"));
        assertEquals(1, count(UserActionTable.CONTENT_URI, "inspectionRawId=" + walk + " AND outstandingActionId=8001"));
        // The ticks are cleared after removal, so a second remove finds nothing selected.
        drafts.findViewById(R.id.button_remove_inspections).performClick();
        device.settle();
        assertEquals("Select at least one inspection to remove.", press(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * A not-uploaded and an uploaded completed inspection land in separate lists; syncing moves
     * the first into the second.
     */
    @Test
    public void completedListKeepsNotUploadedApartSyncsThemAndOpensOneReadOnly() throws Exception {
        start("auditor", "Riverside Office"); // the auditor may not complete business actions
        // 2201 is a category with no unit, so the row shows only its name and today's date.
        long logged = insert(completed(draft(2201, -1, "Continuity Plan Review", "0", "0"), false));
        insertAction(logged, -1);
        insert(completed(draft(1002, -1, "Workplace Inspection", "1011", "Ground floor reception"), true));
        Activity done = next(property.findViewById(R.id.table_row_completed_inspections));
        ListView notSynced = done.findViewById(R.id.listview_not_synced);
        ListView synced = done.findViewById(R.id.listview_synced);
        assertEquals("Continuity Plan Review\n" + Utils.formatDate(new Date()) + "\n", Device.visibleText(notSynced));
        assertTrue(Device.visibleText(synced).startsWith("Workplace Inspection - Ground floor reception\n"));

        notSynced.performItemClick(notSynced.getChildAt(0), 0, logged);
        Intent open = shadowOf(done).getNextStartedActivity();
        assertEquals(InspectionType.COMPLETED.getType(), open.getIntExtra("EXTRA_PARAM_INSPECTION_TYPE", -1));
        Activity readOnly = build(open);
        // A completed inspection keeps the remove button but the new-action view is not in its
        // layout at all, so findViewById returns null.
        assertTrue(readOnly.findViewById(R.id.btn_remove_inspections).isShown());
        assertNull(readOnly.findViewById(R.id.newAction));
        assertTrue(Device.visibleText(readOnly.getWindow().getDecorView()).contains("Continuity Plan Review\n"));
        // Its action opens read-only too, without the complete button.
        ((ViewGroup) readOnly.findViewById(R.id.actionList)).getChildAt(0).performClick();
        device.settle();
        Activity action = build(shadowOf(readOnly).getNextStartedActivity());
        assertTrue(Device.visibleText(action.getWindow().getDecorView()).contains("Training\n"));
        assertEquals(View.GONE, action.findViewById(R.id.btn_complete_action).getVisibility());

        // After the sync the not-uploaded list is hidden and both rows sit in the synced list, the
        // logged one flagged synced.
        done.findViewById(R.id.button_sync).performClick();
        device.settle();
        assertFalse(notSynced.isShown());
        assertEquals(2, synced.getAdapter().getCount());
        assertEquals(1, count(InspectionsTable.CONTENT_URI, "_id=" + logged + " AND inspection_is_synced=1"));
    }

    /**
     * One not-uploaded and one uploaded scheduled review are removed together from the completed
     * list.
     */
    @Test
    public void removingScheduledReviewsFromTheCompletedListGivesTheirDatesBack() throws Exception {
        start("Riverside Office");
        InspectionsTable notUploaded = completeScheduled(0, false);
        InspectionsTable uploaded = completeScheduled(1, true);
        Activity done = next(property.findViewById(R.id.table_row_completed_inspections));
        // Both ticks hit position 0 of their own list, so both go through the first-row checkbox.
        tick(done.findViewById(R.id.listview_not_synced), 0);
        tick(done.findViewById(R.id.listview_synced), 0);
        done.findViewById(R.id.button_remove_inspections).performClick();
        device.settle();
        press(DialogInterface.BUTTON_POSITIVE);

        // With both gone the list shows its empty view.
        assertTrue(done.findViewById(R.id.no_content_view).isShown());
        // Not uploaded: back on the schedule, unanswered; uploaded: dropped. Both dates are open again.
        assertEquals(1, count(InspectionsTable.CONTENT_URI, "_id=" + notUploaded.getRawId()
                + " AND inspection_type=1 AND inspection_is_periodical=-1 AND inspection_review_schedule_type=-1"));
        // Answers and audit validation of the returned review are cleared, so it comes back
        // unanswered.
        assertEquals(0, count(UserAnswerTable.CONTENT_URI, "inspectionRawId=" + notUploaded.getRawId()));
        assertEquals(0, count(UserAuditValidationTable.CONTENT_URI, "inspection_raw_id=" + notUploaded.getRawId()));
        assertEquals(0, count(InspectionsTable.CONTENT_URI, "_id=" + uploaded.getRawId()));
        assertEquals(2, count(InspectionDatesTable.CONTENT_URI, "is_compleated=0 AND id IN ("
                + notUploaded.getDateId() + ", " + uploaded.getDateId() + ")"));
    }

    /**
     * Each pass opens the first not-uploaded row and removes it from its own screen; the first row
     * changes after each removal, so position 0 covers both and the order does not matter.
     */
    @Test
    public void removingFromItsOwnScreenSendsAReviewBackToTheScheduleAndDropsALoggedInspection() throws Exception {
        start("Riverside Office");
        InspectionsTable review = completeScheduled(0, false);
        long logged = insert(completed(draft(2201, -1, "Continuity Plan Review", "0", "0"), false));
        Activity done = next(property.findViewById(R.id.table_row_completed_inspections));
        ListView list = done.findViewById(R.id.listview_not_synced);
        for (int i = 0; i < 2; i++) {
            // getItemIdAtPosition supplies the row's real id, which the list uses to open the
            // inspection.
            list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
            Intent open = shadowOf(done).getNextStartedActivity();
            Activity screen = build(open);
            screen.findViewById(R.id.btn_remove_inspections).performClick();
            device.settle();
            assertTrue(press(DialogInterface.BUTTON_POSITIVE).startsWith("Remove this inspection from this device?"));
            assertTrue(screen.isFinishing());
            // Returning a cancelled result to the list screen and settling lets it reload before
            // the next pass.
            shadowOf(done).receiveResult(open, Activity.RESULT_CANCELED, null);
            device.settle();
        }
        assertEquals(1, count(InspectionsTable.CONTENT_URI, "_id=" + review.getRawId() + " AND inspection_type=1 AND marked_to_delete=0"));
        assertEquals(0, count(UserAnswerTable.CONTENT_URI, "inspectionRawId=" + review.getRawId()));
        assertEquals(1, count(InspectionsTable.CONTENT_URI, "_id=" + logged + " AND marked_to_delete=1"));
        assertEquals(0, list.getCount());
    }

    // --- helpers ---

    private void start(String propertyName) throws Exception {
        // Logs in as the default user, the inspector.
        start("inspector", propertyName);
    }

    /** Logs in, syncs the property and shows its inspections tab. */
    private void start(String user, String propertyName) throws Exception {
        // Only the property screen is kept; the InspectionScreens object itself is not reused
        // here.
        property = new InspectionScreens(user, propertyName).property;
    }

    private Activity openList(String propertyName, int row) throws Exception {
        start(propertyName);
        return next(property.findViewById(row));
    }

    /** Clicks the view and brings up the activity it starts. */
    private Activity next(View view) throws ClassNotFoundException {
        // The view's context must be an Activity, since its next started intent is read from
        // there.
        view.performClick();
        device.settle();
        return build(shadowOf((Activity) view.getContext()).getNextStartedActivity());
    }

    private Activity build(Intent intent) throws ClassNotFoundException {
        // The class named in the intent is loaded by name and set up through create, start and
        // resume, with the intent as its own.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        // Settles so the screen's loaders and posted work finish before tests read its views.
        device.settle();
        return activity;
    }

    /**
     * A new inspection opens InspectionActivity with type NONE and shows the type row so a type
     * can be chosen.
     */
    private void assertNewInspection(Intent intent) throws ClassNotFoundException {
        assertEquals(InspectionActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(InspectionType.NONE.getType(), intent.getIntExtra("EXTRA_PARAM_INSPECTION_TYPE", -1));
        assertTrue(build(intent).findViewById(R.id.table_row_inspection_type).isShown());
    }

    /** Presses a button of the dialog shown last and returns its message. */
    private String press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before the click, since the click can dismiss the dialog.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.getButton(button).performClick();
        device.settle();
        return message;
    }

    private void tick(ListView list, int position) {
        // getChildAt counts visible rows, so the position matches the adapter position only while
        // the list is at its top.
        View row = list.getChildAt(position);
        // Position 0 uses the first-row checkbox id and every other row the plain one.
        row.findViewById(position == 0 ? R.id.checkboxFirst : R.id.checkbox).performClick();
        device.settle();
    }

    private Cursor scheduled(long propertyId) {
        // inspection_type=1 selects scheduled rows; the order matches the grouped schedule list
        // and keeps positions stable for completeScheduled.
        return resolver.query(InspectionsTable.CONTENT_URI, null, "property_id=" + propertyId + " AND inspection_type=1",
                null, "server_category, category_id, subcategory_id, _id");
    }

    private int count(android.net.Uri uri, String where) {
        // The cursor is closed before returning its count.
        try (Cursor c = resolver.query(uri, null, where, null, null)) {
            return c.getCount();
        }
    }

    /** A draft as InspectionFragment saves it once a type and a date are chosen. */
    private InspectionsTable draft(long typeId, long subtypeId, String type, String unitId, String unitName) {
        InspectionsTable row = new InspectionsTable(RIVERSIDE);
        row.setCategoryId(typeId);
        row.setCategory(type);
        row.setSubcategoryId(subtypeId);
        row.setUnitId(unitId);
        row.setUnitName(unitName);
        // Today's date is what the list tests expect as the shown date.
        row.setInspectionDate(new Date());
        row.setModificationDate(new Date());
        row.setMarkedToDelete(false);
        return row;
    }

    /** A logged inspection as InspectionFragment.makeComplete leaves it (one-off), uploaded or not. */
    private static InspectionsTable completed(InspectionsTable row, boolean synced) {
        // Periodical 0 makes it a one-off; synced chooses which completed list it lands in.
        row.setType(InspectionType.COMPLETED);
        row.setPeriodical(0);
        row.setSynced(synced);
        return row;
    }

    private long insert(InspectionsTable row) {
        // The id at the end of the inserted row's Uri is the raw id the tests pass around.
        return ContentUris.parseId(resolver.insert(InspectionsTable.CONTENT_URI, row.toContentValues()));
    }

    private void insertAction(long inspectionRawId, long outstandingActionId) {
        ContentValues action = new ContentValues();
        action.put("inspectionRawId", inspectionRawId);
        action.put("outstandingActionId", outstandingActionId);
        // Inserted already completed and with a category name that the action screen shows.
        action.put("isCompleted", 1);
        action.put("categoryName", "Training");
        resolver.insert(UserActionTable.CONTENT_URI, action);
    }

    /**
     * The n-th scheduled inspection of Riverside Office reviewed and logged as makeComplete writes it
     * (will be "end after this review", its date row done), with a completed audit answer; uploaded or not.
     */
    private InspectionsTable completeScheduled(int n, boolean synced) {
        InspectionsTable row;
        try (Cursor c = scheduled(RIVERSIDE)) {
            // n must be below the number of scheduled rows for the cursor to land on a row.
            c.moveToPosition(n);
            row = completed(new InspectionsTable(c), synced);
        }
        // Review schedule type 1 is the "end after this review" choice named in the javadoc.
        row.setReviewScheduleType(1);
        resolver.update(InspectionsTable.CONTENT_URI, row.toContentValues(), "_id=" + row.getRawId(), null);
        ContentValues done = new ContentValues();
        done.put("is_compleated", true);
        // Exactly one date row must be marked done, or the seeded state would not match a real
        // completion.
        assertEquals(1, resolver.update(InspectionDatesTable.CONTENT_URI, done, "id=" + row.getDateId(), null));
        // An answer and a completed validation row are seeded so removal has audit data to clear.
        resolver.insert(UserAnswerTable.CONTENT_URI,
                new UserAnswerTable(row.getRawId(), 902, 90211, 9021, "", new Date(), 902111).toContentValues());
        ContentValues valid = new ContentValues();
        valid.put("audit_id", 902);
        valid.put("is_completed", 1);
        valid.put("inspection_raw_id", row.getRawId());
        resolver.insert(UserAuditValidationTable.CONTENT_URI, valid);
        return row;
    }
}
