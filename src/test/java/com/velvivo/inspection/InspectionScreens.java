package com.velvivo.inspection;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velvivo.Device;
import com.velvivo.R;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Drives the inspection and audit screens as a user would, for the tests of this package. */
final class InspectionScreens {
    final Device device = new Device();
    Activity property;
    ActivityController<? extends Activity> last;

    /** Logged in as inspector, the property synced, its inspections tab shown. */
    InspectionScreens(String propertyName) throws Exception {
        this("inspector", propertyName);
    }

    InspectionScreens(String user, String propertyName) throws Exception {
        Device.server();
        property = device.launch();
        device.login(property, "demo", user, "secret");
        device.smartSync(property, propertyName);
        tap(property, R.id.inspections_tab);
    }

    void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        device.settle();
    }

    /** The activity that the given one started last, created and resumed. */
    Activity next(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        last = Robolectric.buildActivity(cls, intent).setup();
        device.settle();
        return last.get();
    }

    /** From the property: a new inspection's screen with its type picked. */
    Activity newInspection(String type) throws ClassNotFoundException {
        tap(property, R.id.btn_log_new_inspection);
        Activity inspection = next(property);
        tap(inspection, R.id.table_row_inspection_type);
        pick(type);
        return inspection;
    }

    /** From the scheduled list of the property: the review of that type's n-th date (-1: its last). */
    Activity openScheduled(String type, int n) throws Exception {
        tap(property, R.id.table_row_scheduled_inspections);
        Activity list = next(property);
        ExpandableListView groups = list.findViewById(R.id.expandable_list_view);
        for (int g = 0; g < groups.getExpandableListAdapter().getGroupCount(); g++) {
            Cursor group = (Cursor) groups.getExpandableListAdapter().getGroup(g);
            if (type.equals(group.getString(group.getColumnIndex("server_category")))) {
                if (n < 0) n = groups.getExpandableListAdapter().getChildrenCount(g) - 1;
                groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, n)), 0);
                return next(list);
            }
        }
        throw new AssertionError("nothing scheduled of " + type);
    }

    /** The user leaves the screen opened last (back): it pauses and goes. */
    void leave() {
        last.pause().stop().destroy();
        device.settle();
    }

    /** Ticks the row with this text in the list dialog shown last. */
    void pick(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView row = adapter.getView(i, null, list).findViewById(android.R.id.text1);
            if (label.equals(row.getText().toString())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                device.settle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Sets the date picker shown last to today plus the days and presses Ok. */
    void pickDate(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        DatePicker picker = ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        device.settle();
    }

    /** The row of this question on the audit screen, scrolled into view. */
    View question(Activity audit, String name) {
        RecyclerView list = audit.findViewById(R.id.audits_list);
        for (int pos = 0; pos < list.getAdapter().getItemCount(); pos++) {
            list.scrollToPosition(pos);
            device.settle();
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView q = list.getChildAt(i).findViewById(R.id.question_name);
                if (q != null && q.getText().toString().equals(name)) return list.getChildAt(i);
            }
        }
        throw new AssertionError("no question " + name);
    }

    /** Opens the question and picks the answer in its answers dialog. */
    void answer(Activity audit, String question, String answer) {
        question(audit, question).performClick();
        device.settle();
        question(audit, question).findViewById(R.id.selected_answer).performClick();
        device.settle();
        pick(answer);
    }

    /** The audit's complete button, at the foot of its list. */
    void complete(Activity audit) {
        RecyclerView list = audit.findViewById(R.id.audits_list);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        device.settle();
        audit.findViewById(R.id.btn_complete).performClick();
        device.settle();
    }

    static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    /** Whether the label is shown in the colour of a missing required field. */
    static boolean red(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor() == activity.getResources().getColor(R.color.restrict_color);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Cursor query(android.net.Uri uri, String selection, String... args) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, args, null);
        c.moveToFirst();
        return c;
    }
}
