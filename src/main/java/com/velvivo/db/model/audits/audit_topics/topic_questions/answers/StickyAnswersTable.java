/*
 * Maps one sticky answer, which stores a property id, a response id and a question id, between a
 * StickyAnswersPList, the SQLite table StickyAnswersTable and a content-provider URI. The plist
 * supplies the response and property ids, and the caller passes the question id. toContentValues
 * writes those three values and fromCursor reads them back. Identity rests on the property and
 * question pair alone, so two entries for the same pair compare equal whatever their responses
 * are.
 */
package com.velvivo.db.model.audits.audit_topics.topic_questions.answers;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.audits.audit_topics.topic_question.answers.StickyAnswersPList;

public class StickyAnswersTable extends BaseTable implements ProjectBaseColumns, Tablable {

    public static final String PATH = "StickyAnswers";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    public static final String TABLE_NAME = "StickyAnswersTable";

    public static final String COLUMN_PROPERTY_ID = "property_id";
    public static final String COLUMN_RESPONSE_ID = "response_id";
    public static final String COLUMN_QUESTION_ID = "question_id";

    /**
     * Unlike the other tables there is no UNIQUE clause, so each insert adds a new row even when
     * the property and question repeat.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " "
            + "(_id INTEGER PRIMARY KEY, "
            + "property_id INTEGER, "
            + "response_id INTEGER, "
            + "user_id INTEGER, "
            + "question_id INTEGER);";

    /**
     * There is no server id column here; apart from the local _id, rows differ only by these
     * values.
     */
    public static final String[] PROJECTION = new String[]{
            StickyAnswersTable.COLUMN_PROPERTY_ID,
            "user_id",
            StickyAnswersTable.COLUMN_RESPONSE_ID,
            StickyAnswersTable.COLUMN_QUESTION_ID
    };

    /**
     * The -1 defaults remain when fromCursor receives a null or empty cursor.
     */
    private Long mPropertyId = -1L;
    private Long mResponseId = -1L;
    private Long mQuestionId = -1L;

    public StickyAnswersTable(Cursor cursor) {
        fromCursor(cursor);
    }

    public StickyAnswersTable(Long questionId, StickyAnswersPList plistStickyAnswer) {
        mQuestionId = questionId;
        mResponseId = plistStickyAnswer.getResponseId();
        mPropertyId = plistStickyAnswer.getPropertyId();
    }


    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }

    /**
     * user_id is not written, so it stays unset unless the caller adds it to the values.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        values.put(StickyAnswersTable.COLUMN_PROPERTY_ID, mPropertyId);
        values.put(StickyAnswersTable.COLUMN_RESPONSE_ID, mResponseId);
        values.put(StickyAnswersTable.COLUMN_QUESTION_ID, mQuestionId);

        return values;
    }

    @Override
    public final void fromCursor(Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            mPropertyId = getLongVal(cursor, StickyAnswersTable.COLUMN_PROPERTY_ID);
            mResponseId = getLongVal(cursor, StickyAnswersTable.COLUMN_RESPONSE_ID);
            mQuestionId = getLongVal(cursor, StickyAnswersTable.COLUMN_QUESTION_ID);
        }
    }

    /**
     * response_id is left out of the comparison, so an entry with a changed response still equals
     * the old one for the same property and question.
     */
    @Override
    public boolean equals(Object o) {
        boolean isEqualsContent = false;
        if (!(o instanceof StickyAnswersTable)) return isEqualsContent;
        if (o == this) return true;

        StickyAnswersTable otherTable = (StickyAnswersTable) o;

        if (!otherTable.getMPropertyId().equals(this.getMPropertyId())) return isEqualsContent;
        if (!otherTable.getMQuestionId().equals(this.getMQuestionId())) return isEqualsContent;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same two ids that equals compares. For example, property 5 and question 9
        // give 31 * 5 + 9 = 164, since a Long's hash equals its value for small non-negative
        // numbers.
        int result = mPropertyId != null ? mPropertyId.hashCode() : 0;
        result = 31 * result + (mQuestionId != null ? mQuestionId.hashCode() : 0);
        return result;
    }

    public Long getMPropertyId() {
        return mPropertyId;
    }

    public void setMPropertyId(Long mPropertyId) {
        this.mPropertyId = mPropertyId;
    }

    public Long getMQuestionId() {
        return mQuestionId;
    }

    public void setMQuestionId(Long mQuestionId) {
        this.mQuestionId = mQuestionId;
    }

    public Long getMResponseId() {
        return mResponseId;
    }

    public void setMResponseId(Long mResponseId) {
        this.mResponseId = mResponseId;
    }

    /**
     * Reads through the getters, so it prints the current ids, including -1 for any value never
     * set.
     */
    @Override
    public String toString() {
        return "StickyAnswersTable("
                + "mPropertyId=" + getMPropertyId() + ", "
                + "mResponseId=" + getMResponseId() + ", "
                + "mQuestionId=" + getMQuestionId() + ")";
    }
}
