/*
 * Tests what postSync sends for one completed inspection. The test seeds a synced inspector's
 * database with three inspections and, linked to the first, an upload, an audit answer, an audit
 * validation, an answer upload and a completed action with its own upload. It then replaces
 * VelviVoApiHelper's private static sRetrofit with a copy whose OkHttp client copies each
 * post_synchronize request body into a buffer. It runs postSync and restores the original in a
 * finally block, so later code gets the unpatched client back. The captured body is parsed as a
 * property list and checked key by key. Finally the first inspection's row must read as synced.
 */
package com.velvivo.io;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.preference.PreferenceManager;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.velvivo.Device;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.db.model.user.audit.UserAuditValidationTable;
import com.velvivo.db.model.user.audit.answer.UserAnswerTable;
import com.velvivo.db.model.user.uploads.UserActionUploadsTable;
import com.velvivo.db.model.user.uploads.UserAuditAnswerUploadsTable;
import com.velvivo.db.model.user.uploads.UserInspectionUploadsTable;
import com.velvivo.util.FilePath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;

import okio.Buffer;
import retrofit2.Retrofit;

import static org.junit.Assert.assertEquals;

/** What postSync sends to the server for a completed inspection. */
@RunWith(RobolectricTestRunner.class)
public class PostSyncInspectionTest {

    @Test
    public void sendsCompletedInspectionWithActionsAuditAnswersAndFiles() throws Exception {
        Device.server();
        Device device = new Device();
        Activity activity = device.launch();
        device.login(activity, "demo", "inspector", "secret");
        device.smartSync(activity, "Harbour Retail Unit");
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver r = context.getContentResolver();

        // Only this row's id is kept. The in-progress row and the completed row marked to delete
        // exist so that the single-inspection assertion below shows both are left out.
        long rawId = inspection(r, InspectionsTable.InspectionType.COMPLETED, false);
        inspection(r, InspectionsTable.InspectionType.INPROGRESS, false);
        inspection(r, InspectionsTable.InspectionType.COMPLETED, true);
        r.insert(UserInspectionUploadsTable.CONTENT_URI, new UserInspectionUploadsTable(rawId, new FilePath(file("site.txt"), "text/plain", true), true).toContentValues());
        // Audit template 902, question 90212, answer 902122 and the comment "Dim" are the values
        // asserted later under the sent answer's question id, selectedAnswer id and comment.
        r.insert(UserAnswerTable.CONTENT_URI, new UserAnswerTable(rawId, 902, 90212, 9021, "Dim", new Date(), 902122).toContentValues());
        r.insert(UserAuditValidationTable.CONTENT_URI, new UserAuditValidationTable(902, rawId, true).toContentValues());
        r.insert(UserAuditAnswerUploadsTable.CONTENT_URI, new UserAuditAnswerUploadsTable(902, 90212, rawId, file("lamp.txt"), "text/plain", true, -1).toContentValues());
        UserActionTable action = new UserActionTable();
        action.setInspectionRawId(rawId);
        action.setIsCompleted(true);
        action.setHazardDescription("Loose cable");
        action.setCompletionType("Fixed on site");
        // parseId takes the new action's id from the returned URI; the action's upload below needs
        // that id to refer to it.
        long actionId = ContentUris.parseId(r.insert(UserActionTable.CONTENT_URI, action.toContentValues()));
        r.insert(UserActionUploadsTable.CONTENT_URI, new UserActionUploadsTable(actionId, new FilePath(file("cable.txt"), "text/plain", true), true).toContentValues());

        Buffer sent = new Buffer();
        // getDeclaredField plus setAccessible is needed because sRetrofit is a private static
        // field; get(null) and set(null, ...) address it without an instance.
        Field field = VelviVoApiHelper.class.getDeclaredField("sRetrofit");
        field.setAccessible(true);
        Retrofit original = (Retrofit) field.get(null);
        // newBuilder copies the Retrofit instance and the OkHttp client, adding one interceptor.
        // It writes the body only for paths ending in post_synchronize. It still calls proceed, so
        // every request reaches the server and postSync runs as usual.
        field.set(null, original.newBuilder().client(VelviVoApiHelper.sOkHttpClient.newBuilder().addInterceptor(chain -> {
            if (chain.request().url().encodedPath().endsWith("post_synchronize")) chain.request().body().writeTo(sent);
            return chain.proceed(chain.request());
        }).build()).build());
        try {
            // The user id is the one login stored under EXTRA_PARAM_USER_RAW_ID; -1 is only the
            // default if that key is absent.
            VelviVoApiHelper.postSync(context, PreferenceManager.getDefaultSharedPreferences(context).getLong("EXTRA_PARAM_USER_RAW_ID", -1));
        } finally {
            field.set(null, original);
        }

        // readByteArray drains the buffer the interceptor filled. The body parses as a dictionary
        // whose "inspections" array holds what was sent.
        NSArray inspections = (NSArray) ((NSDictionary) PropertyListParser.parse(sent.readByteArray())).objectForKey("inspections");
        assertEquals(1, inspections.count());
        NSDictionary sentInspection = (NSDictionary) inspections.objectAtIndex(0);
        // get walks nested keys, so this reads sentInspection["type"]["id"]. It must equal the
        // category 1002 set in inspection().
        assertEquals("1002", get(sentInspection, "type", "id"));
        assertEquals("Sent", get(sentInspection, "notes"));
        assertEquals(1, ((NSArray) sentInspection.objectForKey("attachments")).count());
        NSDictionary sentAction = (NSDictionary) ((NSArray) sentInspection.objectForKey("actions")).objectAtIndex(0);
        assertEquals("Loose cable", get(sentAction, "action_details"));
        // "attachment" on an action is a single dictionary, not an array, so this count is its
        // number of keys.
        assertEquals(1, ((NSDictionary) sentAction.objectForKey("attachment")).count());
        NSDictionary audit = (NSDictionary) sentInspection.objectForKey("audit");
        assertEquals("902", get(audit, "auditTemplateId"));
        NSDictionary answer = (NSDictionary) ((NSArray) audit.objectForKey("answers")).objectAtIndex(0);
        assertEquals("90212", get(answer, "question", "id"));
        assertEquals("902122", get(answer, "selectedAnswer", "id"));
        assertEquals("Dim", get(answer, "comment"));
        assertEquals(1, ((NSArray) answer.objectForKey("attachments")).count());
        // After postSync, the row with rawId must have inspection_is_synced set to 1.
        assertEquals(1, r.query(InspectionsTable.CONTENT_URI, null, "_id=? AND inspection_is_synced=1",
                new String[]{String.valueOf(rawId)}, null).getCount());
    }

    /**
     * Builds the row from 103 with category 1002, today's date, periodical 0 and the notes "Sent".
     * The id of the inserted row is parsed from the URI that insert returns.
     */
    private static long inspection(ContentResolver r, InspectionsTable.InspectionType type, boolean markedToDelete) {
        InspectionsTable inspection = new InspectionsTable(103);
        inspection.setType(type);
        inspection.setCategoryId(1002);
        inspection.setInspectionDate(new Date());
        inspection.setPeriodical(0);
        inspection.setNotes("Sent");
        inspection.setMarkedToDelete(markedToDelete);
        return ContentUris.parseId(r.insert(InspectionsTable.CONTENT_URI, inspection.toContentValues()));
    }

    /**
     * Each file gets its own new temp directory and the bytes of "evidence", so every upload path
     * points at an existing non-empty file.
     */
    private static String file(String name) throws Exception {
        File f = new File(Files.createTempDirectory("upload").toFile(), name);
        Files.write(f.toPath(), "evidence".getBytes());
        return f.getPath();
    }

    /**
     * A missing last key yields the text "null" through String.valueOf. A missing middle key makes
     * the next objectForKey call throw a NullPointerException.
     */
    private static String get(NSDictionary dict, String... keys) {
        Object value = dict;
        for (String key : keys) value = ((NSDictionary) value).objectForKey(key);
        return String.valueOf(value);
    }
}
