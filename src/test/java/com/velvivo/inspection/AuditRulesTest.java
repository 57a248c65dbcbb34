/*
 * Checks two audit rules. Preselection is checked by reading AuditTopicsView through
 * AuditListFunction for a given property and inspection. The required-comment check on complete is
 * checked by driving an inspection through InspectionScreens. Each test builds InspectionScreens
 * for its property before writing rows directly through the provider, and values() turns name and
 * value pairs into those rows.
 */
package com.velvivo.inspection;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.db.model.audits.AuditListFunction;
import com.velvivo.db.model.audits.AuditTopicsView;
import com.velvivo.db.model.audits.BaseAuditItem;
import com.velvivo.db.model.audits.Question;
import com.velvivo.db.model.audits.audit_topics.topic_questions.TopicQuestionsTable;
import com.velvivo.db.model.audits.audit_topics.topic_questions.answers.StickyAnswersTable;
import com.velvivo.db.model.audits.audit_topics.topic_questions.comments.RememberedCommentsTable;
import com.velvivo.db.model.user.audit.UserAuditValidationTable;
import com.velvivo.db.model.user.audit.answer.UserAnswerTable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How an audit's answers are preselected, and what "complete" checks. */
@RunWith(RobolectricTestRunner.class)
public class AuditRulesTest {

    /** A stored answer wins; else the property's sticky answer beats the default; a remembered comment only where the question remembers. */
    @Test
    public void preselectsStoredThenStickyThenDefault() throws Exception {
        new InspectionScreens("Harbour Retail Unit");
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        // Clearing both tables first means only the rows inserted here take part.
        r.delete(StickyAnswersTable.CONTENT_URI, null, null);
        r.delete(RememberedCommentsTable.CONTENT_URI, null, null);
        // For property 103, a sticky answer on 90211 and remembered comments on both 90221 and
        // 90211; only the comment on 90221 is expected to show.
        r.insert(StickyAnswersTable.CONTENT_URI, values("property_id", 103, "question_id", 90211, "response_id", 902112));
        r.insert(RememberedCommentsTable.CONTENT_URI, values("property_id", 103, "question_id", 90221, "comments", "Remembered", "id", 1));
        r.insert(RememberedCommentsTable.CONTENT_URI, values("property_id", 103, "question_id", 90211, "comments", "Not remembered", "id", 2));
        // A stored answer and comment for inspection 500 only; inspection 400 has none.
        r.insert(UserAnswerTable.CONTENT_URI, values("inspectionRawId", 500, "auditId", 902, "auditQuestionId", 90221,
                "selectedAnswerId", 902211, "comment", "Mine"));

        // Inspection 400 has no stored answers, so the sticky and remembered rows decide what is
        // preselected.
        Map<Long, Question> fresh = questions(103, 400);
        assertEquals("No", fresh.get(90211L).getSelectedAnswer());
        assertNull(fresh.get(90211L).getComment());
        assertNull(fresh.get(90212L).getSelectedAnswer());
        assertNull(fresh.get(90221L).getSelectedAnswer());
        assertEquals("Remembered", fresh.get(90221L).getComment());

        // For inspection 500 the stored answer and comment on 90221 are used.
        Map<Long, Question> stored = questions(103, 500);
        assertEquals("Yes", stored.get(90221L).getSelectedAnswer());
        assertEquals("Mine", stored.get(90221L).getComment());

        // Property 102 has no sticky answer, so 90211 falls back to its default, and the
        // remembered comment does not carry over.
        Map<Long, Question> elsewhere = questions(102, 400);
        assertEquals("Yes", elsewhere.get(90211L).getSelectedAnswer());
        assertNull(elsewhere.get(90221L).getComment());
    }

    /** Complete refuses a missing required comment and marks the question; leaving saves the audit as not complete. */
    @Test
    public void completeChecksRequiredComments() throws Exception {
        InspectionScreens s = new InspectionScreens("Harbour Retail Unit");
        // The comments value written on question 90112 is what the complete check then enforces
        // for the exit-sign question.
        ContentValues required = values("comments", 2);
        RuntimeEnvironment.getApplication().getContentResolver().update(TopicQuestionsTable.CONTENT_URI, required, "id=90112", null);
        Activity insp = s.newInspection("Fire Risk Assessment");
        s.tap(insp, R.id.table_audit);
        Activity audit = s.next(insp);
        s.answer(audit, "Are escape routes clear of obstructions?", "Yes");
        s.answer(audit, "Are fire exit signs illuminated?", "Yes");
        s.answer(audit, "Are extinguishers within their service date?", "Yes");
        s.answer(audit, "Is the fire alarm tested weekly?", "Yes");
        // All four questions are answered but 90112 has no comment, so complete is refused.
        s.complete(audit);
        assertEquals("Fill in all required fields (shown in red).", InspectionScreens.message());
        s.press(DialogInterface.BUTTON_POSITIVE);
        // The failing question's name is drawn in the restrict colour.
        View question = s.question(audit, "Are fire exit signs illuminated?");
        assertEquals(audit.getResources().getColor(R.color.restrict_color),
                ((TextView) question.findViewById(R.id.question_name)).getCurrentTextColor());
        // Leaving still saves the audit: is_completed stays 0 while all four answers are stored.
        s.leave();
        assertEquals(0, validation());
        assertEquals(4, InspectionScreens.query(UserAnswerTable.CONTENT_URI, "auditId=901 AND selectedAnswerId<>-1").getCount());

        s.tap(insp, R.id.table_audit);
        audit = s.next(insp);
        // Tapping the question opens its notes field, where the comment is typed.
        s.question(audit, "Are fire exit signs illuminated?").performClick();
        s.device.settle();
        ((EditText) s.question(audit, "Are fire exit signs illuminated?").findViewById(R.id.notes)).setText("Lamp out by exit 2");
        // With the comment present, complete finishes the screen and is_completed becomes 1.
        s.complete(audit);
        assertTrue(audit.isFinishing());
        s.leave();
        assertEquals(1, validation());
        assertEquals(1, InspectionScreens.query(UserAnswerTable.CONTENT_URI, "auditQuestionId=90112 AND comment='Lamp out by exit 2'").getCount());
    }

    /**
     * Reads is_completed from the validation row for audit 901.
     */
    private static int validation() {
        Cursor c = InspectionScreens.query(UserAuditValidationTable.CONTENT_URI, "audit_id=901");
        return c.getInt(c.getColumnIndex("is_completed"));
    }

    private static Map<Long, Question> questions(long propertyId, long inspectionRawId) {
        String p = String.valueOf(propertyId), raw = String.valueOf(inspectionRawId);
        // The view takes the property id twice, the inspection raw id twice and audit 902 as
        // arguments.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AuditTopicsView.CONTENT_URI, null, null,
                new String[]{p, p, raw, raw, "902"}, null);
        Map<Long, Question> byId = new HashMap<>();
        // A list function built for the same inspection turns the rows into audit items, and only
        // Questions are kept, keyed by id.
        for (BaseAuditItem item : new AuditListFunction(inspectionRawId).apply(c)) {
            if (item instanceof Question) byId.put(((Question) item).getId(), (Question) item);
        }
        return byId;
    }

    private static ContentValues values(Object... pairs) {
        ContentValues v = new ContentValues();
        // Arguments are read as name and value pairs, and every value is stored as its string
        // form; an odd count fails on the last name.
        for (int i = 0; i < pairs.length; i += 2) v.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return v;
    }
}
