/*
 * Drives the outstanding and completed action screens end to end under Robolectric against a stub
 * server. openOutstanding logs in through Device, syncs and selects a property, opens its
 * outstanding list and returns that list's controller, which each test builds on. The helpers turn
 * screen steps into calls: tap opens an action from the list, back resumes the list, filter ticks
 * an option in a filter dialog, complete closes an action through its dialog, and assertListed
 * reads the whole list by scrolling. The device and property fields are set by openOutstanding and
 * read by the other helpers, so each test must call it first.
 */
package com.velvivo.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.plist.NSDictionary;
import com.velvivo.Device;
import com.velvivo.R;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.ui.action.ActionActivity;
import com.velvivo.ui.action.ActionHelper;
import com.velvivo.ui.action.CompletedActionsActivity;
import com.velvivo.ui.action.OutstandingActionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The outstanding list and its filters, viewing an outstanding action,
 * completing it, and the completed list with its sync and removal. Riverside Office (101) is only changed locally;
 * the upload test completes Harbour Retail Unit's action 8007 on the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class OutstandingAndCompletedActionsTest {
    /**
     * Set by openOutstanding; the helpers call settle on it so queued work finishes before the
     * next step.
     */
    private Device device;
    /**
     * The launched main screen: the outstanding and completed lists are started from it, and its
     * content resolver reaches the app's data.
     */
    private Activity property;

    @Test
    public void outstandingListGroupsActionsByCategoryWithPriorityAndOverdueDate() throws Exception {
        // Only the activity is kept, since this test reads the screen and never drives its
        // lifecycle.
        Activity list = openOutstanding("inspector", "Riverside Office").get();

        assertListed(list, "8001", "8002", "8003");
        // Rows are matched on visible text in this order: category header, priority letter,
        // reference, then required action.
        String text = Device.visibleText(list.findViewById(R.id.expandable_list_view_actions));
        assertTrue(text, text.contains("Fire Safety\nH\n#RI-6001-8001\nAdjust or replace the door closer."));
        assertTrue(text, text.contains("Training\nR\n#RI-6001-8003\nBook refresher training."));
        // Each row's colour block is a GradientDrawable, and its fill colour is read back from its
        // ColorStateList default.
        View block = row(list, "8001").findViewById(R.id.action_colour_block);
        assertEquals(Color.parseColor("#D32F2F"), ((GradientDrawable) block.getBackground()).getColor().getDefaultColor());
        block = row(list, "8002").findViewById(R.id.action_colour_block); // its severity sends the short #FC0
        assertEquals(Color.parseColor("#FFCC00"), ((GradientDrawable) block.getBackground()).getColor().getDefaultColor());
        // Only 8003's date is drawn in warning red, while 8001's date is not.
        int red = list.getColor(R.color.warning_red);
        assertEquals(red, ((TextView) row(list, "8003").findViewById(R.id.action_date)).getCurrentTextColor());
        assertFalse(red == ((TextView) row(list, "8001").findViewById(R.id.action_date)).getCurrentTextColor());
    }

    @Test
    public void filtersNarrowTheListTogetherAndLastWhileTheScreenLives() throws Exception {
        // The controller is kept so the screen can be destroyed later and a fresh screen checked
        // for leftover filters.
        ActivityController<OutstandingActionsActivity> screen = openOutstanding("inspector", "Riverside Office");
        Activity list = screen.get();

        // Choosing a category stores its id in the default shared preferences and enables the
        // sub-category button.
        filter(list, R.id.category_filter_button, "Fire Safety");
        assertListed(list, "8001");
        assertEquals(Collections.singleton("401"), PreferenceManager.getDefaultSharedPreferences(list)
                .getStringSet("action_filter_selected_category", null));
        assertTrue(list.findViewById(R.id.sub_category_filter_button).isEnabled());
        filter(list, R.id.sub_category_filter_button, "Fire Safety / Fire doors");
        assertListed(list, "8001");
        // Filters combine: the overdue filter together with Fire Safety leaves no rows, so the
        // empty-list view shows.
        filter(list, R.id.update_filter_button, "View Overdue - All");
        assertListed(list);
        assertTrue(list.findViewById(R.id.no_content_view_actions_list).isShown());
        // With all categories again, the overdue filter alone keeps 8003, and the sub-category
        // button is disabled once more.
        filter(list, R.id.category_filter_button, "All Categories");
        assertListed(list, "8003");
        assertFalse(list.findViewById(R.id.sub_category_filter_button).isEnabled());
        filter(list, R.id.update_filter_button, "View Outstanding - Not Updated");
        assertListed(list, "8002");
        filter(list, R.id.update_filter_button, "View All - Updated");
        assertListed(list, "8001");
        // The update filter is reset first, so the severity result is not narrowed by it.
        filter(list, R.id.update_filter_button, "View All");
        filter(list, R.id.severity_filter_button, "Environmental / Minor");
        assertListed(list, "8002");
        // The button shows the part of the chosen label after the slash.
        assertEquals("Minor", ((TextView) list.findViewById(R.id.severity_filter_button)).getText().toString().trim());

        // A new screen starts unfiltered.
        screen.pause().stop().destroy();
        // Clicking the property row starts a new list activity, whose filters begin empty and
        // whose stored severity selection has been cleared.
        property.findViewById(R.id.table_row_outstanding_actions).performClick();
        Activity again = open(property, OutstandingActionsActivity.class).get();
        assertListed(again, "8001", "8002", "8003");
        assertNull(PreferenceManager.getDefaultSharedPreferences(again).getStringSet("action_filter_selected_severity", null));
    }

    /** The id sets behind the combined update filters are refilled on each load. */
    @Test
    public void filteredListFollowsDatesPassingAndActionsCompletedMeanwhile() throws Exception {
        ActivityController<OutstandingActionsActivity> screen = openOutstanding("inspector", "Riverside Office");
        filter(screen.get(), R.id.update_filter_button, "View Outstanding - Updated");
        assertListed(screen.get(), "8001");
        // 8001's target date passes while the user is away (the app reads the real clock, so the date moves instead).
        screen.pause().stop();
        UserActionTable action = storedAction(8001);
        // One day (86400000 ms) before now, so the action is overdue whenever the test runs.
        action.setTargetDate(new Date(System.currentTimeMillis() - 86400000L));
        // The whole stored row is written back through the content resolver, with only the target
        // date changed.
        property.getContentResolver().update(UserActionTable.CONTENT_URI, action.toContentValues(), "outstandingActionId=8001", null);
        back(screen);
        // Under the updated-outstanding filter, 8001 drops out once it is overdue.
        assertListed(screen.get());
        filter(screen.get(), R.id.update_filter_button, "View Overdue - Updated");
        assertListed(screen.get(), "8001");

        filter(screen.get(), R.id.update_filter_button, "View All");
        // complete() opens the completion dialog itself, picks the prescribed reason because
        // details is null, and destroys the action screen.
        complete(tap(screen, "8001"), null);
        back(screen);
        // 8001 was the only action with progress notes: all the others now count as not updated.
        filter(screen.get(), R.id.update_filter_button, "View Outstanding - Not Updated");
        assertListed(screen.get(), "8002");

        // 8003 is overdue, so it never counted under this filter; once 8002 is completed the list
        // is empty.
        complete(tap(screen, "8002"), null);
        back(screen);
        assertListed(screen.get());
    }

    @Test
    public void outstandingActionOpensReadOnlyWithItsDetailsAndProgressNote() throws Exception {
        ActivityController<OutstandingActionsActivity> list = openOutstanding("inspector", "Riverside Office");
        // tap pauses and stops the list before opening the action screen over it.
        ActivityController<ActionActivity> screen = tap(list, "8001");
        FragmentActivity action = screen.get();

        String text = Device.visibleText(action.getWindow().getDecorView());
        for (String shown : new String[]{"#RI-6001-8001", "Fire door to stairwell B does not close fully.", "Fire Safety",
                "Fire doors", "High", "Adjust or replace the door closer.", "Door is propped open at lunchtime.",
                "Frank Facilities", "fire_door_8001", "Progress Note", "Email details", "Complete action"}) {
            assertTrue(shown + " in\n" + text, text.contains(shown));
        }
        // The hazard field refuses touch focus and the log button is gone, which is how the
        // read-only screen shows.
        assertFalse(action.findViewById(R.id.actionHazard).isFocusableInTouchMode());
        assertEquals(View.GONE, action.findViewById(R.id.btn_log_action).getVisibility());

        // Left again at once, while the database is still busy and the action has not loaded.
        screen.pause().stop().destroy();
        back(list);
        SQLiteDatabase database = database();
        // Holding a write transaction on the provider's database makes the new screen's loads
        // wait, so the screen is torn down before its action arrives.
        database.beginTransaction();
        try {
            tap(list, "8001").pause().stop().destroy();
        } finally {
            database.setTransactionSuccessful();
            database.endTransaction();
        }
        // The released queries run only after the screen is gone; the test passes as long as
        // settling raises nothing.
        device.settle();
    }

    @Test
    public void userWithoutProgressAndOtherCompletionRightsSeesNeither() throws Exception {
        FragmentActivity action = tap(openOutstanding("auditor", "Riverside Office"), "8002").get();

        assertFalse(action.findViewById(R.id.progress_note_section).isShown());
        assertFalse(action.findViewById(R.id.new_progress_update).isShown());
        assertFalse(action.findViewById(R.id.btn_email_details).isShown());
        // The completion dialog still opens for this user.
        DialogFragment dialog = completeDialog(action);
        assertFalse(dialog.getDialog().findViewById(R.id.toggle_other).isShown());
        assertTrue(dialog.getDialog().findViewById(R.id.toggle_prescribed).isShown());
    }

    @Test
    public void completingAsOtherNeedsAReasonAndDetailsThenLeavesTheOutstandingList() throws Exception {
        ActivityController<OutstandingActionsActivity> screen = openOutstanding("inspector", "Riverside Office");
        ActivityController<ActionActivity> action = tap(screen, "8003");
        DialogFragment dialog = completeDialog(action.get());

        // Pressing complete with no reason chosen raises an alert instead of closing the dialog.
        dialog.getDialog().findViewById(R.id.complete_action_in_dialog).performClick();
        assertEquals("Please select a completion reason.", dismissAlert());
        // 8003 is a business action: the business ACLs offer "other" too.
        assertTrue(dialog.getDialog().findViewById(R.id.toggle_other).isShown());
        dialog.getDialog().findViewById(R.id.toggle_other).performClick();
        // Choosing other while leaving its details empty raises a second alert.
        dialog.getDialog().findViewById(R.id.complete_action_in_dialog).performClick();
        assertEquals("Please enter the alternative action you took.", dismissAlert());
        // complete() finds the open dialog by its tag and reuses it, then types the details and
        // confirms.
        complete(action, "Wardens trained by the fire officer.");
        back(screen);

        // 8003 leaves the list once the list is resumed and reloads.
        assertListed(screen.get(), "8001", "8002");
        // The stored row is read back, not the screen, so these checks see what was saved.
        NSDictionary sent = storedAction(8003).toPlist();
        assertEquals("other", sent.objectForKey("close_type").toJavaObject());
        assertEquals("Wardens trained by the fire officer.", sent.objectForKey("completionDetails").toJavaObject());
        assertEquals(1L, ((Number) sent.objectForKey("actioned").toJavaObject()).longValue());
        assertEquals(8003L, ((Number) sent.objectForKey("id").toJavaObject()).longValue());
    }

    /** Changes the stub server: Harbour Retail Unit's action 8007 ends completed. */
    @Test
    public void completedActionIsListedSyncedRemovedAndNotSentBackByTheServer() throws Exception {
        ActivityController<OutstandingActionsActivity> outstanding = openOutstanding("inspector", "Harbour Retail Unit");
        // The action is completed before the completed list opens, so it waits there as not
        // synced.
        complete(tap(outstanding, "8007"), null);
        // Destroyed outright, because this list is not returned to.
        outstanding.destroy();
        property.findViewById(R.id.table_row_completed_actions).performClick();
        FragmentActivity completed = open(property, CompletedActionsActivity.class).get();
        ListView notSynced = completed.findViewById(R.id.list_view_not_synced_completed_actions);
        assertTrue(Device.visibleText(notSynced).contains("#RI-0-8007"));
        assertTrue(completed.findViewById(R.id.button_sync).isShown());

        // Removing with nothing ticked is refused with an alert.
        completed.findViewById(R.id.button_remove_actions).performClick();
        device.settle();
        assertEquals("Select at least one action to remove.", dismissAlert());
        // The main looper is advanced two seconds, as tap does, before the first row is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        notSynced.performItemClick(notSynced.getChildAt(0), 0, notSynced.getItemIdAtPosition(0));
        // The completed action opens read-only: its details show but the complete button does not.
        FragmentActivity readOnly = open(completed, ActionActivity.class).get();
        assertTrue(Device.visibleText(readOnly.getWindow().getDecorView()).contains("Restack below shoulder height."));
        assertFalse(readOnly.findViewById(R.id.btn_complete_action).isShown());

        // After syncing, the action moves from the not-synced list to the synced one and the sync
        // button hides.
        completed.findViewById(R.id.button_sync).performClick();
        device.settle();
        ListView synced = completed.findViewById(R.id.list_view_synced_completed_actions);
        assertTrue(Device.visibleText(synced).contains("#RI-0-8007"));
        assertFalse(notSynced.isShown());
        assertFalse(completed.findViewById(R.id.button_sync).isShown());

        // Ticking the row's checkbox and confirming the removal dialog empties the list; removing
        // again is then refused as before.
        synced.getChildAt(0).findViewById(R.id.action_checkbox_first).performClick();
        completed.findViewById(R.id.button_remove_actions).performClick();
        device.settle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        assertTrue(completed.findViewById(R.id.no_content_completed_actions_list).isShown());
        completed.findViewById(R.id.button_remove_actions).performClick();
        device.settle();
        assertEquals("Select at least one action to remove.", dismissAlert());

        // The server applied the completion: the next download does not bring 8007 back.
        shadowOf(completed).clickMenuItem(R.id.action_refresh);
        device.settle();
        property.findViewById(R.id.table_row_outstanding_actions).performClick();
        Activity list = open(property, OutstandingActionsActivity.class).get();
        assertFalse(Device.visibleText(list.getWindow().getDecorView()).contains("8007"));
        assertTrue(list.findViewById(R.id.no_content_view_actions_list).isShown());
    }

    /** Completing an action (and logging one) rests on these checks. */
    // ---- helpers

    /** Logs in, syncs the property, selects it and opens its outstanding actions from the inspections tab. */
    private ActivityController<OutstandingActionsActivity> openOutstanding(String user, String name) throws Exception {
        // Each call builds a new Device, so every test launches and logs in from scratch.
        Device.server();
        device = new Device();
        property = device.launch();
        device.login(property, "demo", user, "secret");
        RecyclerView properties = property.findViewById(R.id.prop_name_list);
        // The property list is scrolled to its last entry and settled before smartSync looks the
        // property up by name.
        properties.scrollToPosition(properties.getAdapter().getItemCount() - 1);
        device.settle();
        device.smartSync(property, name);
        property.findViewById(R.id.property_selection_tab).performClick();
        device.settle();
        ListView selection = property.findViewById(R.id.list);
        // Every row whose text contains the name is clicked, not just the first; a name matching
        // no row leaves nothing selected.
        for (int i = 0; i < selection.getChildCount(); i++) {
            if (Device.visibleText(selection.getChildAt(i)).contains(name)) {
                selection.performItemClick(selection.getChildAt(i), i, selection.getItemIdAtPosition(i));
            }
        }
        // Each tab click is settled before the next one, so the row it reveals exists when
        // clicked.
        device.settle();
        property.findViewById(R.id.inspections_tab).performClick();
        device.settle();
        property.findViewById(R.id.table_row_outstanding_actions).performClick();
        return open(property, OutstandingActionsActivity.class);
    }

    /**
     * Builds the activity from the intent that the last click on from started, so it must follow
     * that click; setup() drives it through create, start and resume.
     */
    private <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, shadowOf(from).getNextStartedActivity()).setup();
        device.settle();
        return controller;
    }

    /** The action's row, scrolled into view. */
    private View row(Activity list, String actionId) {
        // The selection moves one position at a time because only the rows in view exist as
        // children.
        ExpandableListView rows = list.findViewById(R.id.expandable_list_view_actions);
        for (int first = 0; first < rows.getCount(); first++) {
            rows.setSelection(first);
            device.settle();
            for (int i = 0; i < rows.getChildCount(); i++) {
                // A row matches when its text holds a dash, the id and a line break, so 8001
                // cannot match an id such as 80011.
                if (Device.visibleText(rows.getChildAt(i)).contains("-" + actionId + "\n")) return rows.getChildAt(i);
            }
        }
        // On failure, the whole window's text is reported to show what was on screen.
        throw new AssertionError("no row for " + actionId + " among " + rows.getCount() + ":\n" + Device.visibleText(list.getWindow().getDecorView()));
    }

    /** Taps the action's row (past the list's double-tap guard) and opens the action screen over the list. */
    private ActivityController<ActionActivity> tap(ActivityController<OutstandingActionsActivity> screen, String actionId) {
        // Advancing the main looper two seconds first lets an earlier tap's guard expire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ExpandableListView rows = screen.get().findViewById(R.id.expandable_list_view_actions);
        View row = row(screen.get(), actionId);
        // The click needs the found view's flat list position, not its child index.
        int position = rows.getPositionForView(row);
        rows.performItemClick(row, position, rows.getItemIdAtPosition(position));
        // Paused and stopped, not destroyed, so back() can restart this same instance.
        screen.pause().stop();
        return open(screen.get(), ActionActivity.class);
    }

    private void back(ActivityController<OutstandingActionsActivity> screen) {
        // Restart then resume is the return path of a stopped activity; settling lets its reload
        // finish before any assertion.
        screen.restart().resume();
        device.settle();
    }

    private DialogFragment completeDialog(FragmentActivity action) {
        action.findViewById(R.id.btn_complete_action).performClick();
        device.settle();
        // The tag lookup returns null if no fragment was added under that tag.
        return (DialogFragment) action.getSupportFragmentManager().findFragmentByTag("complete_action_dialog_tag");
    }

    /** Completes through the dialog: as prescribed when details is null, otherwise as "other" with the details. */
    private void complete(ActivityController<ActionActivity> action, String details) {
        // An already open dialog is reused, so a test can check it before completing.
        DialogFragment dialog = (DialogFragment) action.get().getSupportFragmentManager().findFragmentByTag("complete_action_dialog_tag");
        if (dialog == null) dialog = completeDialog(action.get());
        // The reason toggle is picked before any text is entered; the details box is filled only
        // for other.
        dialog.getDialog().findViewById(details == null ? R.id.toggle_prescribed : R.id.toggle_other).performClick();
        if (details != null) ((EditText) dialog.getDialog().findViewById(R.id.other_completed_details)).setText(details);
        dialog.getDialog().findViewById(R.id.complete_action_in_dialog).performClick();
        device.settle();
        // Fails if validation left an alert showing instead of finishing the action screen.
        assertTrue(action.get().isFinishing());
        // The controller is then driven to destroyed, so its lifecycle matches the finished
        // activity.
        action.pause().stop().destroy();
    }

    private void filter(Activity list, int button, String label) {
        list.findViewById(button).performClick();
        device.settle();
        // The latest dialog shown is taken as the filter dialog; its options are found by walking
        // its window's views for a RecyclerView.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView options = recycler(dialog.getWindow().getDecorView());
        for (int i = 0; i < options.getAdapter().getItemCount(); i++) {
            // Each option is scrolled to, and the view is measured and laid out at its current
            // size, so the RecyclerView creates a view for that position.
            options.scrollToPosition(i);
            options.measure(View.MeasureSpec.makeMeasureSpec(options.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(options.getHeight(), View.MeasureSpec.EXACTLY));
            options.layout(options.getLeft(), options.getTop(), options.getRight(), options.getBottom());
            View option = options.getLayoutManager().findViewByPosition(i);
            // Every option whose name equals the label exactly is ticked; a label that matches
            // nothing ticks nothing, yet the dialog is still confirmed.
            if (((TextView) option.findViewById(R.id.action_filter_name)).getText().toString().equals(label)) {
                option.findViewById(R.id.action_filter_checkbox).performClick();
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
    }

    /**
     * Depth-first search that returns the first RecyclerView met, or null if there is none.
     */
    private static RecyclerView recycler(View view) {
        if (view instanceof RecyclerView) return (RecyclerView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView found = recycler(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Exactly these of Riverside Office's actions are listed. */
    /** Checks which of 8001-8003 the list holds, scrolling through all of it. */
    private void assertListed(Activity list, String... actionIds) {
        ExpandableListView rows = list.findViewById(R.id.expandable_list_view_actions);
        StringBuilder all = new StringBuilder();
        // Math.max(1, ...) makes an empty list still be read once, so its text is captured.
        for (int first = 0; first < Math.max(1, rows.getCount()); first++) {
            rows.setSelection(first);
            device.settle();
            all.append(Device.visibleText(rows));
        }
        String text = all.toString();
        // Only 8001 to 8003 are checked; each must show exactly when it is in actionIds, and any
        // other id on screen is ignored.
        for (String id : new String[]{"8001", "8002", "8003"}) {
            assertEquals(id + " in\n" + text, Arrays.asList(actionIds).contains(id), text.contains("-" + id + "\n"));
        }
    }

    /**
     * Settles first so the alert exists, then presses its positive button so the alert does not
     * stay open for the next step.
     */
    private String dismissAlert() {
        device.settle();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = shadowOf(alert).getMessage().toString();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        return message;
    }

    /** The app's database; a transaction held on it here keeps the loaders' queries waiting. */
    private SQLiteDatabase database() throws Exception {
        // Reaches the in-process provider through a client, then reads its private mRWDatabase
        // helper by reflection.
        ContentProviderClient client = property.getContentResolver().acquireContentProviderClient(UserActionTable.CONTENT_URI);
        Field helper = VelviVoContentProvider.class.getDeclaredField("mRWDatabase");
        helper.setAccessible(true);
        SQLiteDatabase database = ((SQLiteOpenHelper) helper.get(client.getLocalContentProvider())).getWritableDatabase();
        // The client is closed once the helper is read; the database returned comes from the
        // helper.
        client.close();
        return database;
    }

    /**
     * Looks the row up by its outstanding id, fails if none is stored, and copies the row into a
     * UserActionTable before the cursor closes.
     */
    private UserActionTable storedAction(long outstandingId) {
        try (Cursor cursor = property.getContentResolver().query(UserActionTable.CONTENT_URI, null,
                "outstandingActionId=?", new String[]{String.valueOf(outstandingId)}, null)) {
            assertTrue(cursor.moveToFirst());
            return new UserActionTable(cursor);
        }
    }
}
