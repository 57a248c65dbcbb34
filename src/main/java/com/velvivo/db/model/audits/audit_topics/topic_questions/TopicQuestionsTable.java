/*
 * Maps one audit question between its TopicQuestionPList, the SQLite table TopicQuestionsTable and
 * a content-provider URI, with MIME type strings for multi-row and single-row results. The plist
 * constructor takes the audit and topic ids from the caller, because a stored question is keyed
 * under both. fromCursor reads a row back and toContentValues writes one. Schema changes take one
 * of two paths. upgradeTable drops and rebuilds the table, losing its rows, while
 * upgradeTableToRememberedComments adds a single column in place and keeps existing rows.
 */
package com.velvivo.db.model.audits.audit_topics.topic_questions;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.audits.audit_topics.topic_question.TopicQuestionPList;

public class TopicQuestionsTable extends BaseTable implements ProjectBaseColumns, Tablable {

    /**
     * Follows the Android cursor MIME convention: the dir type describes a result of many rows and
     * the item type a single row.
     */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.velvivo.provider/TopicQuestions";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.velvivo.provider/TopicQuestions";

    public static final String PATH = "TopicQuestions";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    public static final String PATH_WITH_ANSWERS = "TopicQuestionsWithAnswers";

    public static final String TABLE_NAME = "TopicQuestionsTable";

    public static final String COLUMN_SORT_ORDER = "sort_order";
    public static final String COLUMN_QUESTION = "question";
    public static final String COLUMN_GUIDANCE = "guidance";
    public static final String COLUMN_OPTIONAL = "optional";
    public static final String COLUMN_COMMENTS = "comments";
    public static final String COLUMN_COMMENT_REMEMBER = "comment_remember";
    public static final String COLUMN_DOCUMENTS = "documents";
    /**
     * Unlike the other column names this one is private, so topic_area can only be referenced from
     * inside this class.
     */
    private static final String COLUMN_TOPIC_AREA = "topic_area";
    public static final String COLUMN_AUDIT_ID = "audit_id";
    public static final String COLUMN_AUDIT_TOPICS_ID = "audit_topics_id";

    /**
     * The UNIQUE key spans id, user_id, audit_id and audit_topics_id. The same question id under
     * another topic or audit is therefore kept as a separate row, while a repeat of all four
     * replaces the old row.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " "
            + "(_id INTEGER PRIMARY KEY, id INTEGER, question TEXT, guidance TEXT, sort_order INTEGER, optional INTEGER, "
            + "comments INTEGER, comment_remember INTEGER, user_id INTEGER, documents INTEGER, topic_area INTEGER, audit_id INTEGER, audit_topics_id INTEGER,"
            + "UNIQUE (id, user_id, audit_id, audit_topics_id) ON CONFLICT REPLACE);";

    /**
     * DEFAULT 0 gives rows that existed before the column was added a value of 0 rather than NULL.
     */
    private static final String UPGRADE_TO_REMEMBER_COMMENTS = "ALTER TABLE " + TABLE_NAME
            + " ADD COLUMN " + COLUMN_COMMENT_REMEMBER + " INTEGER DEFAULT 0;";

    public static final String[] PROJECTION = new String[]{
            "id",
            TopicQuestionsTable.COLUMN_QUESTION,
            TopicQuestionsTable.COLUMN_GUIDANCE,
            TopicQuestionsTable.COLUMN_SORT_ORDER,
            TopicQuestionsTable.COLUMN_OPTIONAL,
            TopicQuestionsTable.COLUMN_COMMENTS,
            TopicQuestionsTable.COLUMN_COMMENT_REMEMBER,
            TopicQuestionsTable.COLUMN_DOCUMENTS,
            "user_id",
            TopicQuestionsTable.COLUMN_TOPIC_AREA,
            TopicQuestionsTable.COLUMN_AUDIT_ID,
            TopicQuestionsTable.COLUMN_AUDIT_TOPICS_ID
    };

    public TopicQuestionsTable(Cursor cursor) {
        fromCursor(cursor);
    }

    public TopicQuestionsTable(Long auditId, Long auditTopicId, TopicQuestionPList plistTopicQuestion) {
        mId = plistTopicQuestion.getId();
        mQuestion = plistTopicQuestion.getQuestion();
        mGuidance = plistTopicQuestion.getGuidance();
        mSortOrder = plistTopicQuestion.getSortOrder();
        mOptional = plistTopicQuestion.getOptional();
        mComments = plistTopicQuestion.getComments();
        mCommentRemember = plistTopicQuestion.getCommentRemember();
        mDocuments = plistTopicQuestion.getDocuments();
        mTopicArea = plistTopicQuestion.getTopicArea();
        mAuditId = auditId;
        mAuditTopicsId = auditTopicId;
    }

    public Long getId() {
        return mId;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public Integer getOptional() {
        return mOptional;
    }

    private Long mId;
    private String mQuestion;
    private String mGuidance;
    private Integer mSortOrder;
    private Integer mOptional;
    private Integer mComments;
    private Integer mCommentRemember;
    private Integer mDocuments;
    private Integer mTopicArea;
    private Long mAuditId;
    private Long mAuditTopicsId;

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }

    /**
     * A table created from the current CREATE_SQL already has comment_remember, so SQLite rejects
     * this ALTER with a duplicate-column error. Catching and printing the exception lets the step
     * run against both old and new schemas without stopping the caller.
     */
    public static void upgradeTableToRememberedComments(SQLiteDatabase db) {
        try {
            db.execSQL(UPGRADE_TO_REMEMBER_COMMENTS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ContentValues toContentValues() {
        // As in the other tables, user_id is not put here, so the stored row's user_id depends on
        // the caller.
        ContentValues values = new ContentValues();

        values.put("id", mId);
        values.put(TopicQuestionsTable.COLUMN_QUESTION, mQuestion);
        values.put(TopicQuestionsTable.COLUMN_GUIDANCE, mGuidance);
        values.put(TopicQuestionsTable.COLUMN_SORT_ORDER, mSortOrder);
        values.put(TopicQuestionsTable.COLUMN_OPTIONAL, mOptional);
        values.put(TopicQuestionsTable.COLUMN_COMMENTS, mComments);
        values.put(TopicQuestionsTable.COLUMN_COMMENT_REMEMBER, mCommentRemember);
        values.put(TopicQuestionsTable.COLUMN_DOCUMENTS, mDocuments);
        values.put(TopicQuestionsTable.COLUMN_TOPIC_AREA, mTopicArea);
        values.put(TopicQuestionsTable.COLUMN_AUDIT_ID, mAuditId);
        values.put(TopicQuestionsTable.COLUMN_AUDIT_TOPICS_ID, mAuditTopicsId);

        return values;
    }

    /**
     * Unlike the other tables' fromCursor, there is no null or empty-cursor check, so the cursor
     * is read exactly as passed. The caller has to supply one positioned on a row.
     */
    @Override
    public final void fromCursor(Cursor cursor) {
        mId = getLongVal(cursor, "id");
        mQuestion = (String) getVal(cursor, TopicQuestionsTable.COLUMN_QUESTION);
        mGuidance = (String) getVal(cursor, TopicQuestionsTable.COLUMN_GUIDANCE);
        mSortOrder = (Integer) getVal(cursor, TopicQuestionsTable.COLUMN_SORT_ORDER);
        mOptional = (Integer) getVal(cursor, TopicQuestionsTable.COLUMN_OPTIONAL);
        mComments = (Integer) getVal(cursor, TopicQuestionsTable.COLUMN_COMMENTS);
        mCommentRemember = (Integer) getVal(cursor, TopicQuestionsTable.COLUMN_COMMENT_REMEMBER);
        mDocuments = (Integer) getVal(cursor, TopicQuestionsTable.COLUMN_DOCUMENTS);
        mTopicArea = (Integer) getVal(cursor, TopicQuestionsTable.COLUMN_TOPIC_AREA);
        mAuditId = getLongVal(cursor, TopicQuestionsTable.COLUMN_AUDIT_ID);
        mAuditTopicsId = getLongVal(cursor, TopicQuestionsTable.COLUMN_AUDIT_TOPICS_ID);
    }

    /**
     * Both equals and hashCode use only the server id. Two questions with equal ids therefore
     * match even when they sit under different audits or topics, which the table's UNIQUE key
     * keeps apart.
     */
    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (!(o instanceof TopicQuestionsTable)) return equals;
        if (o == this) return true;
        return ((TopicQuestionsTable) o).getId().equals(getId());
    }

    @Override
    public int hashCode() {
        return mId == null ? 0 : mId.hashCode();
    }
}
