/*
 * Drives the app the way a user would, from the inspections tab, and checks what the screens show
 * and what a sync uploads. Each test goes through the same path: tap a view or a shown text,
 * answer the dialog or picker that opens, settle the device, and then assert on the visible text
 * or on the stub server's data. Screens are opened from the intent the previous screen started,
 * and each one's controller is kept so that close() can later run pause, stop and destroy in
 * order. The sign-in and first sync in the @Before run before every test, so helpers such as
 * newInspection and fireDoorAction can assume the inspections tab is showing.
 */
package com.velvivo.action;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velvivo.Device;
import com.velvivo.R;
import com.velvivo.db.model.dictionaries.ActionUpdateCategoriesTable;
import com.velvivo.db.model.properties.SeverityTable;
import com.velvivo.db.model.properties.properties.actions.ProgressUpdatesTable;
import com.velvivo.ui.fragments.UploadFragment;
import com.velvivo.util.FilePath;
import com.velvivo.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logging a new action during an inspection, its progress updates, emailing its details and its
 * attachments, each from the app's start, signed in as inspector and synced with Riverside Office
 * (property 101), and the rules they rest on. What a sync uploads is read back from the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class ActionEditingTest {
    /**
     * PROPERTY is the server-side key used to read uploaded data. FIRE_DOOR is matched both in the
     * outstanding-actions list text (as "-8001" followed by a newline) and in the server's
     * "_actions" array.
     */
    private static final long PROPERTY = 101, FIRE_DOOR = 8001;

    private Device device;
    private Activity property;
    /**
     * Maps each activity built by open() to its controller, because close() needs the controller
     * to drive the lifecycle. Activities that were not opened through open(), such as the property
     * screen, have no entry, so close() on them would fail with a null controller.
     */
    private final Map<Activity, ActivityController<? extends Activity>> mScreens = new HashMap<>();

    @Before
    public void signInAndSync() throws Exception {
        // The same static accessor is later read for the uploaded property data, so the server is
        // reached before the device launches.
        Device.server();
        device = new Device();
        property = device.launch();
        device.login(property, "demo", "inspector", "secret");
        device.smartSync(property, "Riverside Office");
        // Every test starts on this tab. newInspection and fireDoorAction both tap rows that this
        // tab shows.
        tap(property, R.id.inspections_tab);
    }

    // ------------------------------------------------------------------ new action

    @Test
    public void logsANewActionDuringAnInspection() throws Exception {
        Activity inspection = newInspection("Workplace Inspection");
        Activity action = newAction(inspection);

        // Tapping with an empty form must leave the screen open with a validation dialog. The
        // hazard title's text colour switches to restrict_color to mark the missing field.
        tap(action, R.id.btn_log_action);
        assertTrue(dialogText().contains("Fill in all required fields"));
        ok();
        assertFalse(action.isFinishing());
        assertEquals(action.getResources().getColor(R.color.restrict_color),
                ((TextView) action.findViewById(R.id.actionHazardTitle)).getCurrentTextColor());

        // fill also types "Mend the handrail" as the required action, which is why that text is
        // expected when the form is reopened below.
        fill(action, "Fire Safety", "Fire doors", "High", "Frank Facilities", "Loose handrail");
        ((EditText) action.findViewById(R.id.actionAddtionalNotes)).setText("Before Friday");
        tap(action, R.id.btn_log_action);
        assertTrue(action.isFinishing());
        close(action);
        // The inspection lists the action as "category / sub-category" on one line, followed by
        // the priority.
        assertTrue(shown(inspection).contains("Fire Safety / Fire doors\nHigh\n"));

        tapText(inspection, "Fire Safety / Fire doors");
        Activity again = open(inspection);
        String form = shown(again);
        // Each value must be followed by a newline in the shown text, so it matches a whole line
        // rather than the start of a longer one.
        for (String value : new String[]{"Loose handrail", "Fire Safety", "Fire doors", "High", "Frank Facilities",
                "Mend the handrail", "Before Friday"}) {
            assertTrue(value, form.contains(value + "\n"));
        }
        // A reopened app-made action stays editable: the log button is still shown and the hazard
        // field still takes focus on touch.
        assertTrue(again.findViewById(R.id.btn_log_action).isShown());
        assertTrue(again.findViewById(R.id.actionHazard).isFocusableInTouchMode());
    }

    /** A new action travels with its inspection: after "Log inspection" and a sync the server holds it, photo included. */
    @Test
    public void anActionLoggedWithItsInspectionReachesTheServer() throws Exception {
        Activity inspection = newInspection("Continuity Plan Review");
        Activity action = newAction(inspection);
        tap(action, R.id.actionCategory);
        // Picking Training hides the sub-category field, so fill gets null for the category and
        // the sub-category and leaves that choice as it is.
        pick("Training");
        assertFalse(action.findViewById(R.id.actionSubCategory).isShown());
        // The nanoTime suffix makes the hazard unique, so the loop below finds this run's action
        // among any others the server already holds.
        String hazard = "Evacuation plan out of date " + System.nanoTime();
        fill(action, null, null, "Routine", "Ian Inspector", hazard);
        takePhoto(action);
        tap(action, R.id.btn_log_action);
        close(action);

        // The recurrence must be chosen before "Log inspection" is tapped. After that, closing the
        // inspection and syncing sends the action along with it.
        tap(inspection, R.id.table_row_inspection_will_be);
        pick("A one-off inspection");
        tap(inspection, R.id.btn_log_inspection);
        close(inspection);
        sync();

        JsonObject sent = null;
        // The loop keeps the last action whose details match, and leaves sent null if none was
        // uploaded.
        for (JsonElement a : Device.server().propertyData(PROPERTY).getAsJsonArray("_actions")) {
            if (hazard.equals(a.getAsJsonObject().get("action_details").getAsString())) sent = a.getAsJsonObject();
        }
        assertNotNull(sent);
        // The chosen category, priority and person arrive as the numeric ids held by the synced
        // dictionaries, not as their labels.
        assertEquals(2302, sent.get("category_id").getAsLong());
        assertEquals(232, sent.get("severity_id").getAsLong());
        assertEquals("Mend the handrail", sent.get("action_required").getAsString());
        assertEquals(11, sent.get("risk_owner").getAsLong());
        assertTrue(sent.getAsJsonObject("photo").get("name").getAsString().startsWith("Photo - "));
    }

    // ------------------------------------------------------------------ progress update

    @Test
    public void addsAProgressUpdateThatTheNextSyncUploads() throws Exception {
        Activity action = fireDoorAction();
        String note = "Parts ordered " + System.nanoTime();

        // Each tap on "new progress update" opens a dialog. ShadowDialog.getLatestDialog returns
        // it, and later lookups are made inside its window.
        tap(action, R.id.new_progress_update);
        Dialog update = ShadowDialog.getLatestDialog();
        tap(update.findViewById(R.id.btn_progress_category));
        pick("Contractor visit");
        ((EditText) update.findViewById(R.id.progress_note_details)).setText(note);
        // A 3-byte file in shared storage. Only its name "meter" is checked in the dialog, and
        // "meter.jpg" is checked on the server.
        File photo = picture("DCIM/meter.jpg", 3);
        tap(update.findViewById(R.id.new_upload));
        pick("Choose from gallery");
        // The gallery choice is started through a chooser, so the answer is matched by
        // ACTION_CHOOSER rather than by the gallery action.
        answer(action, Intent.ACTION_CHOOSER, new Intent().setData(Uri.fromFile(photo)));
        assertTrue(Device.visibleText(update.getWindow().getDecorView()).contains("meter"));
        tap(update.findViewById(R.id.btn_progress_update_done));
        // appNotes counts only app-made notes for this action (isFromWeb=0), so the note that came
        // from the web is not counted. One saved note gives 1.
        assertEquals(1, appNotes(FIRE_DOOR));

        // A new update cancelled is dropped.
        tap(action, R.id.new_progress_update);
        ShadowDialog.getLatestDialog().cancel();
        device.settle();
        // Still 1, because a cancelled new update leaves no row behind.
        assertEquals(1, appNotes(FIRE_DOOR));

        // The saved note opens again editable; the note from the web opens read-only.
        tapText(action, "Progress Note  " + new java.text.SimpleDateFormat("dd/MM/yyyy").format(new Date()));
        Dialog saved = ShadowDialog.getLatestDialog();
        assertEquals(note, ((EditText) saved.findViewById(R.id.progress_note_details)).getText().toString());
        assertEquals("Contractor visit", ((TextView) saved.findViewById(R.id.btn_progress_category)).getText().toString());
        assertTrue(saved.findViewById(R.id.btn_progress_update_done).isEnabled());
        saved.cancel();
        device.settle();
        ViewGroup notes = action.findViewById(R.id.progress_note_section);
        tap(notes.getChildAt(notes.getChildCount() - 3)); // the web note, above the file line and the add line
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.btn_progress_update_done).isEnabled());
        ShadowDialog.getLatestDialog().cancel();

        close(action);
        sync();
        // The newest progress entry is the last element of the "_progress" array, so last() picks
        // this run's note.
        JsonObject last = last(serverAction(FIRE_DOOR), "_progress");
        assertEquals(note, last.get("log_entry").getAsString());
        assertEquals(2, last.get("progress_categories_id").getAsLong());
        assertEquals("meter.jpg", last.getAsJsonObject("_file").get("name").getAsString());
    }

    /** A stored category id above 127 is compared by value, not by identity. */
    @Test
    public void aSavedNoteShowsItsCategoryWhateverItsId() throws Exception {
        // The category is inserted straight into the provider before the action opens, so the
        // category list offered by the dialog includes it.
        ContentValues category = new ContentValues();
        category.put(ActionUpdateCategoriesTable.COLUMN_ID, 300);
        category.put(ActionUpdateCategoriesTable.COLUMN_NAME, "Insurance claim");
        property.getContentResolver().insert(ActionUpdateCategoriesTable.CONTENT_URI, category);
        Activity action = fireDoorAction();

        tap(action, R.id.new_progress_update);
        Dialog update = ShadowDialog.getLatestDialog();
        tap(update.findViewById(R.id.btn_progress_category));
        pick("Insurance claim");
        ((EditText) update.findViewById(R.id.progress_note_details)).setText("Claim filed");
        tap(update.findViewById(R.id.btn_progress_update_done));

        tapText(action, "Progress Note  " + new java.text.SimpleDateFormat("dd/MM/yyyy").format(new Date()));
        Dialog saved = ShadowDialog.getLatestDialog();
        assertEquals("Insurance claim", ((TextView) saved.findViewById(R.id.btn_progress_category)).getText().toString());
        // Tapping done on the reopened note must close it. Together with the label check above,
        // this shows that the stored id 300 is matched back to its category.
        tap(saved.findViewById(R.id.btn_progress_update_done));
        assertFalse(saved.isShowing());
    }

    // ------------------------------------------------------------------ email

    @Test
    public void emailsTheActionDetailsWithTheNextSync() throws Exception {
        Activity action = fireDoorAction();
        String message = "Please see the fire door " + System.nanoTime();

        tap(action, R.id.btn_email_details);
        Dialog email = ShadowDialog.getLatestDialog();
        ((EditText) email.findViewById(R.id.email_address_box)).setText("bob@site.example");
        // The first press adds the typed address. The second press opens the list of users as an
        // AlertDialog, as the cast on the next line requires.
        tap(email.findViewById(R.id.email_plus_button));
        tap(email.findViewById(R.id.email_plus_button));
        AlertDialog users = (AlertDialog) ShadowDialog.getLatestDialog();
        device.tick(findRecycler(users.getWindow().getDecorView()), "Alice Auditor", "Frank Facilities");
        users.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
        RecyclerView added = email.findViewById(R.id.list_view_addresses);
        String listed = rows(added).toString();
        // One typed address plus two ticked users gives three rows.
        assertEquals(3, added.getAdapter().getItemCount());
        assertTrue(listed, listed.contains("bob@site.example") && listed.contains("alice.auditor@demo.example"));

        // Row 2 is the third row, so deleting it removes the last user added. That is why only two
        // recipients are expected on the server.
        tap(row(added, 2).findViewById(R.id.added_email_delete));
        assertFalse(rows(added).toString().contains("frank"));
        ((EditText) email.findViewById(R.id.email_content_details)).setText(message);
        tap(email.findViewById(R.id.btn_email_action_done));
        assertFalse(email.isShowing());

        close(action);
        sync();
        JsonObject last = last(serverAction(FIRE_DOOR), "_emails");
        assertEquals(message, last.get("content").getAsString());
        // The recipients are compared as a JSON array string, so both their order and their count
        // matter.
        assertEquals("[\"bob@site.example\",\"alice.auditor@demo.example\"]", last.get("recipients").toString());
    }

    /** The e-mail dialog checks typed addresses and refuses to finish without a message or a recipient. */
    @Test
    public void theEmailDialogChecksWhatIsTyped() throws Exception {
        Activity action = fireDoorAction();
        tap(action, R.id.btn_email_details);
        Dialog email = ShadowDialog.getLatestDialog();

        // The message is checked before the recipients: with both missing, only the message error
        // appears first.
        tap(email.findViewById(R.id.btn_email_action_done));
        assertTrue(dialogText().contains("Enter a message for the email."));
        ok();
        ((EditText) email.findViewById(R.id.email_content_details)).setText("Hello");
        tap(email.findViewById(R.id.btn_email_action_done));
        assertTrue(dialogText().contains("Add at least one email address."));
        ok();

        ((EditText) email.findViewById(R.id.email_address_box)).setText("bob@site");
        // An address without a dot after the @ is refused before it is added. The list stays at 0
        // rows and the e-mail dialog stays open.
        tap(email.findViewById(R.id.email_plus_button));
        assertTrue(dialogText().contains("Enter a valid email address before adding it."));
        ok();
        assertEquals(0, ((RecyclerView) email.findViewById(R.id.list_view_addresses)).getAdapter().getItemCount());
        assertTrue(email.isShowing());
    }

    // ------------------------------------------------------------------ attachments

    @Test
    public void attachesAPhotoOpensItAndDeletesIt() throws Exception {
        Activity action = newAction(newInspection("Workplace Inspection"));
        takePhoto(action);
        View uploads = action.findViewById(R.id.uploads);
        // The leading newline makes the photo's name match the start of a shown line.
        assertTrue(Device.visibleText(uploads).contains("\nPhoto - "));

        tapText(uploads, "Photo - ", 0);
        // Opening the attachment starts ACTION_VIEW on a FileProvider URI. Read permission is
        // granted through the intent's flags.
        Intent view = shadowOf(action).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        assertEquals(Utils.FILE_PROVIDER_AUTHORITY, view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // Deleting asks for confirmation first, and ok() accepts it. With no files left, the
        // uploads section shows its empty text.
        tap(uploads.findViewById(R.id.delete));
        assertTrue(dialogText().contains("Delete File"));
        ok();
        assertTrue(Device.visibleText(uploads).contains("No files uploaded"));
    }

    /** The synced restrictions (allowed extensions, 10 MB) refuse a file with the restriction dialog; the file picker adds others. */
    @Test
    public void refusedFilesShowTheRestrictionDialog() throws Exception {
        Activity inspection = newInspection("Workplace Inspection");
        View uploads = inspection.findViewById(R.id.uploads);

        tap(uploads.findViewById(R.id.new_upload));
        pick("Choose a file");
        // A 1-byte .exe is refused by its extension alone, since its size is far below the limit.
        answer(inspection, Intent.ACTION_CHOOSER, new Intent().setData(Uri.fromFile(picture("Download/setup.exe", 1))));
        assertTrue(dialogText().contains("File type not allowed"));
        ok();

        tap(uploads.findViewById(R.id.new_upload));
        pick("Choose from gallery");
        // 11 << 20 is 11,534,336 bytes, which is 11 MiB and so above the 10 MB limit. The file is
        // refused and its name never appears in the uploads.
        answer(inspection, Intent.ACTION_CHOOSER, new Intent().setData(Uri.fromFile(picture("DCIM/huge.jpg", 11 << 20))));
        assertTrue(dialogText().contains("File too large"));
        ok();
        assertFalse(Device.visibleText(uploads).contains("huge"));

        tap(uploads.findViewById(R.id.new_upload));
        pick("Choose a file");
        // A 1-byte .pdf passes both checks and is listed.
        answer(inspection, Intent.ACTION_CHOOSER, new Intent().setData(Uri.fromFile(picture("Download/report.pdf", 1))));
        assertTrue(Device.visibleText(uploads).contains("report.pdf"));
    }

    /** Files from a drive that gives no path are copied; two of the same name each keep their own content. */
    @Test
    public void twoPickedFilesOfTheSameNameKeepTheirOwnContent() throws Exception {
        // Registers Drive under the authority used by the URIs below, so queries for a display
        // name go to it.
        Robolectric.setupContentProvider(Drive.class, "com.example.drive");
        Activity inspection = newInspection("Workplace Inspection");
        View uploads = inspection.findViewById(R.id.uploads);
        for (String month : new String[]{"may", "june"}) {
            Uri file = Uri.parse("content://com.example.drive/" + month + "/report.pdf");
            // The bytes of "may" and "june" are 3 and 4 bytes long. They become the contents of
            // the two copies.
            shadowOf(inspection.getContentResolver()).registerInputStream(file, new ByteArrayInputStream(month.getBytes()));
            tap(uploads.findViewById(R.id.new_upload));
            pick("Choose a file");
            answer(inspection, Intent.ACTION_CHOOSER, new Intent().setData(file));
        }

        Set<Long> sizes = new HashSet<>();
        // Reads the upload fragment's stored paths directly, because only their on-disk sizes show
        // whether each copy kept its own content.
        for (FilePath file : ((UploadFragment) ((FragmentActivity) inspection).getSupportFragmentManager().findFragmentById(R.id.uploads)).getFilePaths()) {
            sizes.add(new File(file.getPath()).length());
        }
        // If the second copy had overwritten the first, both paths would point to one 4-byte file
        // and the set would be {4}. Here the set is {3, 4}.
        assertEquals(new HashSet<>(Arrays.asList(3L, 4L)), sizes);
    }

    /** A drive that names its files by content URI, with a display name and no file path; the test supplies the content. */
    public static class Drive extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Ignores the projection and the selection and always returns one row holding a
            // display name. Both "may/report.pdf" and "june/report.pdf" give "report.pdf", which
            // is how the two picks end up with the same name.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // No MIME type is reported, so a file can only be typed by its name.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Drive is only read from. Inserts, deletes and updates do nothing and report nothing
            // changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    // ------------------------------------------------------------------ target date

    /** The target date needs a priority, which needs a category; it lies between the inspection date and that date plus the priority's days. */
    @Test
    public void theTargetDateIsBoundedByTheInspectionDateAndThePriority() throws Exception {
        // Adds a priority with zero days, so that its earliest and latest target dates are the
        // same day.
        ContentValues immediate = new ContentValues();
        immediate.put("id", 40);
        immediate.put(SeverityTable.COLUMN_NAME, "Immediate");
        immediate.put(SeverityTable.COLUMN_MODULE_ID, 1);
        immediate.put(SeverityTable.COLUMN_ACTION_MODULE_ID, 4);
        immediate.put(SeverityTable.COLUMN_NUM_DAYS, 0);
        property.getContentResolver().insert(SeverityTable.CONTENT_URI, immediate);
        Activity inspection = newInspection("Workplace Inspection");
        String inspectionDate = ((TextView) inspection.findViewById(R.id.value_inspection_date)).getText().toString();
        Activity action = newAction(inspection);

        tap(action, R.id.actionPriority);
        // Priority cannot be picked before a category, and target date cannot be picked before a
        // priority. Each refusal shows a dialog, and ok() dismisses it.
        assertTrue(dialogText().contains("Please fill Action Category field."));
        ok();
        tap(action, R.id.actionCategory);
        pick("Housekeeping");
        tap(action, R.id.actionTargetDate);
        assertTrue(dialogText().contains("Please fill Action Priority field."));
        ok();

        tap(action, R.id.actionPriority);
        pick("High");
        tap(action, R.id.actionTargetDate);
        DatePicker picker = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        // The picker's minimum is the inspection date shown on the inspection screen, compared
        // through the same date formatting.
        assertEquals(inspectionDate, Utils.formatDate(new Date(picker.getMinDate())));
        Calendar max = Calendar.getInstance();
        max.setTimeInMillis(picker.getMinDate());
        // High allows 7 days, so the maximum is the minimum plus seven calendar days. For example,
        // a minimum on the 3rd gives a maximum on the 10th.
        max.add(Calendar.DAY_OF_YEAR, 7);
        assertEquals(max.getTimeInMillis(), picker.getMaxDate());
        ok();
        TextView target = action.findViewById(R.id.targetDateValue);
        // Accepting the picker without moving it stores the maximum date, which is the picker's
        // preset.
        assertEquals(Utils.formatDate(max.getTime()), target.getText().toString());

        tap(action, R.id.actionPriority);
        pick("Low");
        // Changing the priority clears the chosen target date.
        assertEquals("", target.getText().toString());

        tap(action, R.id.actionPriority);
        pick("Immediate");
        // With 0 days the minimum and the maximum coincide. The target is set to the inspection
        // date and the field is disabled.
        assertEquals(inspectionDate, target.getText().toString());
        assertFalse(action.findViewById(R.id.actionTargetDate).isEnabled());
    }

    // ------------------------------------------------------------------ helpers

    /** From the inspections tab: "Log new inspection", the type, and today's date. */
    private Activity newInspection(String type) throws Exception {
        // Ends with the inspection screen open, its type picked and the date accepted as preset.
        // The inspection remains unsaved until "Log inspection" is tapped.
        tap(property, R.id.btn_log_new_inspection);
        Activity inspection = open(property);
        tap(inspection, R.id.table_row_inspection_type);
        pick(type);
        tap(inspection, R.id.table_row_inspection_date);
        ok();
        return inspection;
    }

    /**
     * Returns the action form opened from the inspection. The caller must close() it so the
     * inspection sees the new action.
     */
    private Activity newAction(Activity inspection) throws Exception {
        tap(inspection, R.id.btn_new_action);
        return open(inspection);
    }

    /** Fills the new action's form; a null category and sub-category leave them as chosen before. */
    private void fill(Activity action, String category, String subCategory, String priority, String person, String hazard) {
        // A category must be picked before the priority, and the priority before the target date.
        // Otherwise the form answers with the refusal dialogs seen in the target-date test.
        if (category != null) {
            tap(action, R.id.actionCategory);
            pick(category);
        }
        if (subCategory != null) {
            tap(action, R.id.actionSubCategory);
            pick(subCategory);
        }
        tap(action, R.id.actionPriority);
        pick(priority);
        // The target date is accepted as preset, which is the priority's latest allowed day.
        tap(action, R.id.actionTargetDate);
        ok();
        tap(action, R.id.assignedTo);
        pick(person);
        ((EditText) action.findViewById(R.id.actionHazard)).setText(hazard);
        ((EditText) action.findViewById(R.id.actionRequired)).setText("Mend the handrail");
        device.settle();
    }

    /** "Add file", "Take a photo", and a camera app that writes its picture where the FileProvider URI points. */
    private void takePhoto(Activity action) throws Exception {
        // The camera feature and an activity that resolves ACTION_IMAGE_CAPTURE are both
        // registered. CATEGORY_DEFAULT is needed because implicit intents passed to startActivity
        // only match filters that include it.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(packages).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(packages).addIntentFilterForActivity(camera, filter);

        tap(action, R.id.new_upload);
        pick("Take a photo");
        ShadowActivity.IntentForResult capture = started(action, MediaStore.ACTION_IMAGE_CAPTURE);
        // The app gives the camera a FileProvider URI to write to. The test checks the authority
        // and then writes the file itself.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(Utils.FILE_PROVIDER_AUTHORITY, output.getAuthority());
        File dir = action.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Writes 3 bytes under the URI's last segment in the app's external Pictures directory,
        // where the app later looks for the photo.
        Files.write(new File(dir, output.getLastPathSegment()).toPath(), new byte[]{1, 2, 3});
        // The result carries no data intent, because the picture is already at the output
        // location.
        shadowOf(action).receiveResult(capture.intent, Activity.RESULT_OK, null);
        device.settle();
    }

    /** A file of that size in the shared storage, as a gallery or file manager would hand it over. */
    private static File picture(String path, int size) throws Exception {
        // setLength makes a file of the requested size without writing content. The parent folders
        // are created first so that opening the file succeeds.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }

    /** Answers the picker that the screen started last with that action. */
    private void answer(Activity activity, String action, Intent data) {
        // Answers RESULT_OK to the matched request. The app reads the file from the URI in data.
        shadowOf(activity).receiveResult(started(activity, action).intent, Activity.RESULT_OK, data);
        device.settle();
    }

    private static ShadowActivity.IntentForResult started(Activity activity, String action) {
        ShadowActivity.IntentForResult found = null;
        // Drains every pending request for a result and keeps the last one with that action, so
        // earlier unrelated requests are discarded. If none matches, the assertion fails with the
        // action name as its message.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (action.equals(next.intent.getAction())) found = next;
        }
        assertNotNull(action, found);
        return found;
    }

    /** Inspections tab, "Outstanding Actions", then Riverside Office's action 8001 (past the list's double-tap guard). */
    private Activity fireDoorAction() throws Exception {
        tap(property, R.id.table_row_outstanding_actions);
        Activity list = open(property);
        // Advances the paused main looper's clock by two seconds, so delayed tasks due within that
        // time run before the row is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        device.settle();
        ExpandableListView rows = list.findViewById(R.id.expandable_list_view_actions);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Only the loaded child rows are searched. A row scrolled off the list would not be
            // found, and the test fails with the shown text.
            if (Device.visibleText(rows.getChildAt(i)).contains("-" + FIRE_DOOR + "\n")) {
                rows.performItemClick(rows.getChildAt(i), i, rows.getItemIdAtPosition(i));
                device.settle();
                return open(list);
            }
        }
        throw new AssertionError("8001 not in " + Device.visibleText(rows));
    }

    /**
     * The cursor is closed by try-with-resources, so a count query leaves no open cursor behind.
     */
    private int appNotes(long actionId) {
        try (Cursor notes = property.getContentResolver().query(ProgressUpdatesTable.CONTENT_URI, null,
                "actionId=? AND isFromWeb=0", new String[]{String.valueOf(actionId)}, null)) {
            return notes.getCount();
        }
    }

    private static JsonObject serverAction(long id) throws Exception {
        // Reads the stub server's copy of the property's data after a sync. An id that is absent
        // fails with "no action" and the id.
        for (JsonElement a : Device.server().propertyData(PROPERTY).getAsJsonArray("_actions")) {
            if (a.getAsJsonObject().get("id").getAsLong() == id) return a.getAsJsonObject();
        }
        throw new AssertionError("no action " + id);
    }

    private static JsonObject last(JsonObject action, String key) {
        // The key's array must exist and hold at least one entry; otherwise this throws instead of
        // returning null.
        return action.getAsJsonArray(key).get(action.getAsJsonArray(key).size() - 1).getAsJsonObject();
    }

    /** Refresh on the property screen: uploads what is pending, then downloads. */
    private void sync() {
        // Clicks the property screen's refresh item, so a sync needs the property screen still
        // alive even after others have closed.
        shadowOf(property).clickMenuItem(R.id.action_refresh);
        device.settle();
    }

    private Activity open(Activity from) throws Exception {
        // The intent must name its component, since the class is loaded from that name. setup()
        // takes the new screen through create, start and resume before it is returned.
        Intent intent = shadowOf(from).getNextStartedActivity();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        mScreens.put(controller.get(), controller);
        device.settle();
        return controller.get();
    }

    /** Leaves a screen as the system does once it finishes: pause, stop, destroy. */
    private void close(Activity activity) {
        // Only activities built by open() can be closed here, since the controller is looked up
        // from mScreens.
        mScreens.get(activity).pause().stop().destroy();
        device.settle();
    }

    private void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    private void tap(View view) {
        // performClick returns true only when a click listener ran, so tapping a view without one
        // fails the test at that point.
        assertTrue(view.performClick());
        device.settle();
    }

    private void tapText(Activity activity, String text) {
        // With id 0, the tap goes to the nearest clickable ancestor of the matched text.
        tapText(activity.getWindow().getDecorView(), text, 0);
    }

    /** Clicks the shown row whose text starts so: the row itself, or its view with that id. */
    private void tapText(View root, String text, int id) {
        View found = find(root, text);
        assertNotNull(text, found);
        if (id != 0) {
            while (found.findViewById(id) == null) found = (View) found.getParent();
            found = found.findViewById(id);
        } else {
            while (!found.hasOnClickListeners()) found = (View) found.getParent();
        }
        tap(found);
    }

    private static View find(View view, String text) {
        // Hidden subtrees are skipped, since isShown is false under any hidden ancestor. The
        // search is depth-first in child order, and the first view whose text starts with the
        // prefix wins.
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The list's rows, each scrolled into view in turn. */
    private List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        // Each position is scrolled to first, because a RecyclerView only binds rows near the
        // visible ones.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) rows.add(Device.visibleText(row(list, i)));
        return rows;
    }

    private View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        device.settle();
        // After scrolling and settling, the holder for that position is bound. Without the scroll
        // it could be null for a far row.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView findRecycler(View view) {
        // Returns the first RecyclerView met depth-first, or null. The users dialog is expected to
        // hold just the one.
        if (view instanceof RecyclerView) return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the row with that label in the list dialog shown last. */
    private void pick(String label) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row fresh from the adapter instead of reading the list's children, so
            // rows that are not laid out can still be matched and clicked.
            View row = list.getAdapter().getView(i, null, list);
            String text = ((TextView) row.findViewById(android.R.id.text1)).getText().toString();
            // Labels must match exactly. On failure every label is listed, separated by "|", in
            // the error message.
            if (text.equals(label)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                device.settle();
                return;
            }
            rows.append(text).append('|');
        }
        throw new AssertionError(label + " not in " + rows);
    }

    /**
     * Accepts the latest AlertDialog, including a DatePickerDialog, which extends it.
     * newInspection and fill rely on this to take the preset date.
     */
    private void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
    }

    private static String dialogText() {
        // Only the latest dialog is read, so a check must come before any other dialog opens.
        return Device.visibleText(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static String shown(Activity activity) {
        // Reads the whole window of the screen, including parts outside the scrolled-to area that
        // are still shown.
        return Device.visibleText(activity.getWindow().getDecorView());
    }
}
