/*
 * Drives the inspection screen through InspectionScreens and checks two things: which fields it
 * demands before logging, and what each "will be" choice does to the next-date row and to the
 * stored row. Each test begins with a fresh session from the helper's constructor, which starts
 * the server, logs in, syncs one property and opens its inspections tab. The test then taps rows
 * and answers the dialogs they open. Its assertions cover dialog messages, label colours, row
 * visibility and rows read back through the content resolver. pick, pickDate and press act on the
 * dialog shown last, so each must come right after the tap that opens that dialog.
 */
package com.velvivo.inspection;

import android.app.Activity;
import android.content.DialogInterface;

import com.velvivo.R;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.ui.property.PropertyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What "Log inspection" requires, and how "will be" decides the next date. */
@RunWith(RobolectricTestRunner.class)
public class InspectionRulesTest {

    /** A new inspection needs type, date and "will be"; "due for review" also needs a next date, "one-off" drops it. */
    @Test
    public void newInspectionCompletesOnlyWithRequiredFields() throws Exception {
        // The one-argument constructor logs in as "inspector", so the "due for review" choice used
        // below is available to this user.
        InspectionScreens s = new InspectionScreens("Northgate Warehouse");
        s.tap(s.property, R.id.btn_log_new_inspection);
        // next reads the intent that the property screen started and builds that activity through
        // create and resume; it fails the test if the tap started nothing.
        Activity insp = s.next(s.property);
        s.tap(insp, R.id.btn_log_inspection);
        // message() returns null unless the latest dialog is still showing, so this check also
        // proves the error dialog is up.
        assertEquals("Fill in all required fields (shown in red).", InspectionScreens.message());
        // Closing the dialog first means later message() calls can only see a dialog opened after
        // this point.
        s.press(DialogInterface.BUTTON_POSITIVE);
        // red compares the label's current text colour with restrict_color, so a filled field's
        // label must lose that colour to pass the later assertFalse.
        assertTrue(InspectionScreens.red(insp, R.id.inspectionTypeTitle) && InspectionScreens.red(insp, R.id.inspectionDateTitle)
                && InspectionScreens.red(insp, R.id.inspectionWillBeTitle));

        s.tap(insp, R.id.table_row_inspection_type);
        s.pick("Incident Investigation");
        s.tap(insp, R.id.table_row_inspection_date);
        // pickDate(0) sets the picker to today and presses its positive button.
        s.pickDate(0);
        s.tap(insp, R.id.table_row_inspection_will_be);
        s.pick("Due for review");
        assertTrue(insp.findViewById(R.id.table_row_next_inspection_date).isShown());
        s.tap(insp, R.id.btn_log_inspection);
        assertEquals("Fill in all required fields (shown in red).", InspectionScreens.message());
        s.press(DialogInterface.BUTTON_POSITIVE);
        // Only the next-date label is still red, because type and date were filled in after the
        // first failed attempt.
        assertTrue(InspectionScreens.red(insp, R.id.inspectionNextDateTitle));
        assertFalse(InspectionScreens.red(insp, R.id.inspectionTypeTitle) || InspectionScreens.red(insp, R.id.inspectionDateTitle));

        s.tap(insp, R.id.table_row_next_inspection_date);
        // pickDate(20) sets a next date 20 days ahead. Switching to one-off below must then drop
        // that date, not keep it.
        s.pickDate(20);
        s.tap(insp, R.id.table_row_inspection_will_be);
        s.pick("A one-off inspection");
        assertFalse(insp.findViewById(R.id.table_row_next_inspection_date).isShown());
        s.tap(insp, R.id.btn_log_inspection);
        // A successful log starts PropertyActivity instead of showing a dialog.
        assertEquals(PropertyActivity.class.getName(), shadowOf(insp).getNextStartedActivity().getComponent().getClassName());
        // query moves the cursor to its first row before InspectionsTable reads it. The next date
        // picked 20 days ahead was discarded: periodical is 0 and the next date is null.
        InspectionsTable done = new InspectionsTable(InspectionScreens.query(InspectionsTable.CONTENT_URI, "property_id=102 AND inspection_type=3"));
        assertEquals(0, done.getPeriodical());
        assertNull(done.getNextDate());
    }

    /** A scheduled review "re-scheduled" needs a next date from the user; "end" needs none. */
    @Test
    public void scheduledWillBeDecidesNextDate() throws Exception {
        // openScheduled opens the scheduled list, finds the group whose server_category is the
        // given type and clicks its child. With -1 that is the last child.
        InspectionScreens s = new InspectionScreens("Riverside Office");
        // Fire Risk Assessment's last date: no later date follows it.
        Activity review = s.openScheduled("Fire Risk Assessment", -1);

        s.tap(review, R.id.table_row_inspection_will_be);
        s.pick("Re-scheduled after this review");
        assertTrue(review.findViewById(R.id.table_row_next_inspection_date).isShown());
        s.tap(review, R.id.btn_log_inspection);
        assertEquals("Fill in all required fields (shown in red).", InspectionScreens.message());
        // Unlike the first test, the red label is checked while the error dialog is still open.
        assertTrue(InspectionScreens.red(review, R.id.inspectionNextDateTitle));
        s.press(DialogInterface.BUTTON_POSITIVE);
        s.tap(review, R.id.table_row_next_inspection_date);
        // pickDate(400) gives a next date 400 days ahead. That fills every required field, so the
        // message that follows comes from a different check.
        s.pickDate(400);
        s.tap(review, R.id.btn_log_inspection);
        assertEquals("Complete the audit before logging this inspection.", InspectionScreens.message());
        s.press(DialogInterface.BUTTON_POSITIVE);

        s.tap(review, R.id.table_row_inspection_will_be);
        s.pick("End after this review");
        assertFalse(review.findViewById(R.id.table_row_next_inspection_date).isShown());
        // leave pauses, stops and destroys the screen opened last, without tapping log. The query
        // then expects exactly one row of property 101 with inspection_review_schedule_type 1.
        s.leave();
        assertEquals(1, InspectionScreens.query(InspectionsTable.CONTENT_URI, "property_id=101 AND inspection_review_schedule_type=1").getCount());
    }

    /** Without the ACL for "due for review" a new inspection is a one-off and its "will be" cannot be changed. */
    @Test
    public void willBeIsFixedWithoutTheAcl() throws Exception {
        // The two-argument constructor logs in as "auditor" instead of "inspector".
        InspectionScreens s = new InspectionScreens("auditor", "Northgate Warehouse");
        // newInspection taps "log new inspection", opens the inspection screen and picks the type
        // from its dialog.
        Activity insp = s.newInspection("Incident Investigation");
        assertEquals("A one-off inspection", InspectionScreens.text(insp, R.id.value_inspection_will_be));
        // Tapping the disabled row must open no dialog. The type value is unchanged, and message()
        // stays null.
        s.tap(insp, R.id.table_row_inspection_will_be);
        assertEquals("Incident Investigation", InspectionScreens.text(insp, R.id.value_inspection_type));
        assertFalse(insp.findViewById(R.id.value_inspection_will_be).isEnabled());
        assertNull(InspectionScreens.message());
    }
}
