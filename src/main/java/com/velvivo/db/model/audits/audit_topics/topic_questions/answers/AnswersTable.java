/*
 * Maps one answer option between its AnswerPList, the SQLite table AnswersTable and two
 * content-provider URIs, a plain one and a sticky variant. An object is built from a plist with
 * the audit, topic and question ids supplied by the caller, from those three ids alone, or from a
 * Cursor. toContentValues writes the stored columns. Reading from a cursor also sets a sticky flag
 * from a response_id column that belongs to StickyAnswersTable, so the flag reflects whatever
 * query produced the cursor.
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
import com.velvivo.io.model.plist.audits.audit_topics.topic_question.answers.AnswerPList;

public class AnswersTable extends BaseTable implements ProjectBaseColumns, Tablable {

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.velvivo.provider/Answers";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.velvivo.provider/Answers";

    public static final String PATH = "Answers";
    public static final String PATH_WITH_STICKY = "AnswersWithSticky";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final Uri CONTENT_URI_WITH_STICKY = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH_WITH_STICKY).build();

    public static final String TABLE_NAME = "AnswersTable";

    public static final String COLUMN_ANSWER = "answer";
    public static final String COLUMN_SCORE = "score";
    public static final String COLUMN_SORT_ORDER = "sort_order";
    public static final String COLUMN_AUDIT_ID = "audit_id";
    public static final String COLUMN_AUDIT_TOPIC_ID = "audit_topic_id";
    public static final String COLUMN_TOPIC_QUESTION_ID = "topic_question_id";
    public static final String COLUMN_DEFAULT = "def";

    /**
     * The UNIQUE key covers five columns, so an answer id repeated under a different question is
     * stored separately, while an exact repeat replaces the existing row. The def column holds the
     * value that isDefault tests.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " "
            + "(_id INTEGER PRIMARY KEY, id INTEGER, def INTEGER, answer TEXT, score INTEGER, "
            + "sort_order INTEGER, user_id INTEGER, audit_id INTEGER, audit_topic_id INTEGER, topic_question_id INTEGER,"
            + "UNIQUE (id, user_id, audit_id, audit_topic_id, topic_question_id) ON CONFLICT REPLACE);";

    public static final String[] PROJECTION = new String[]{
            "id",
            AnswersTable.COLUMN_DEFAULT,
            AnswersTable.COLUMN_ANSWER,
            AnswersTable.COLUMN_SCORE,
            "user_id",
            AnswersTable.COLUMN_SORT_ORDER,
            AnswersTable.COLUMN_AUDIT_ID,
            AnswersTable.COLUMN_AUDIT_TOPIC_ID,
            AnswersTable.COLUMN_TOPIC_QUESTION_ID
    };

    public AnswersTable(Cursor cursor) {
        fromCursor(cursor);
    }

    /**
     * Only the three parent ids are set here: id keeps its -1 default, and def, answer, score and
     * sort order stay null.
     */
    public AnswersTable(Long auditId, Long auditTopicId, Long topicQuestionId) {
        mAuditId = auditId;
        mAuditTopicId = auditTopicId;
        mTopicQuestionId = topicQuestionId;
    }

    public AnswersTable(Long auditId, Long auditTopicId, Long topicQuestionId, AnswerPList plistTopicAnswer) {
        mId = plistTopicAnswer.getId();
        mDefault = plistTopicAnswer.getDefault();
        mAnswer = plistTopicAnswer.getAnswer();
        mScore = plistTopicAnswer.getScore();
        mSortOrder = plistTopicAnswer.getSortOrder();
        mAuditId = auditId;
        mAuditTopicId = auditTopicId;
        mTopicQuestionId = topicQuestionId;
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }

    /**
     * Starts at -1, so every object built by the three-id constructor carries id -1 and, by
     * equals, compares equal to every other such object.
     */
    private Long mId = -1L;
    private Long mDefault;
    private Long mAuditId;
    private Long mAuditTopicId;
    private Long mTopicQuestionId;
    private Boolean mIsSticky;

    private String mAnswer;
    private Integer mScore;
    private Integer mSortOrder;

    public Long getId() {
        return mId;
    }

    public String getAnswer() {
        return mAnswer;
    }

    public Long getTopicQuestionId() {
        return mTopicQuestionId;
    }

    public Long getAuditTopicId() {
        return mAuditTopicId;
    }

    public Boolean isDefault() {
        // mDefault is unboxed and compared with 1, so a stored 1 gives true and 0 or any other
        // number gives false.
        return mDefault == 1;
    }

    /**
     * Only fromCursor assigns this flag, so an object built from a plist or from ids returns null.
     */
    public Boolean isSticky() {
        return mIsSticky;
    }

    @Override
    public ContentValues toContentValues() {
        // Neither user_id nor the sticky flag is written, because the flag comes from a column of
        // another table.
        ContentValues values = new ContentValues();

        values.put("id", mId);
        values.put(AnswersTable.COLUMN_DEFAULT, mDefault);
        values.put(AnswersTable.COLUMN_ANSWER, mAnswer);
        values.put(AnswersTable.COLUMN_SCORE, mScore);
        values.put(AnswersTable.COLUMN_SORT_ORDER, mSortOrder);
        values.put(AnswersTable.COLUMN_AUDIT_ID, mAuditId);
        values.put(AnswersTable.COLUMN_AUDIT_TOPIC_ID, mAuditTopicId);
        values.put(AnswersTable.COLUMN_TOPIC_QUESTION_ID, mTopicQuestionId);

        return values;
    }

    @Override
    public final void fromCursor(Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            mId = getLongVal(cursor, "id");
            mDefault = getLongVal(cursor, AnswersTable.COLUMN_DEFAULT);
            mAnswer = (String) getVal(cursor, AnswersTable.COLUMN_ANSWER);
            mScore = (Integer) getVal(cursor, AnswersTable.COLUMN_SCORE);
            mSortOrder = (Integer) getVal(cursor, AnswersTable.COLUMN_SORT_ORDER);
            mAuditId = getLongVal(cursor, AnswersTable.COLUMN_AUDIT_ID);
            mAuditTopicId = getLongVal(cursor, AnswersTable.COLUMN_AUDIT_TOPIC_ID);
            mTopicQuestionId = getLongVal(cursor, AnswersTable.COLUMN_TOPIC_QUESTION_ID);
            // True when the cursor's response_id value is non-null. That column is not in this
            // table's CREATE_SQL, so it is present only when the query behind the cursor brings it
            // in.
            mIsSticky = getVal(cursor, StickyAnswersTable.COLUMN_RESPONSE_ID) != null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AnswersTable)) return false;

        AnswersTable that = (AnswersTable) o;

        // This comparison is null-safe: two answers that both lack an id are equal, and hashCode
        // maps a null id to 0 to stay consistent with that.
        return mId != null ? mId.equals(that.mId) : that.mId == null;
    }

    @Override
    public int hashCode() {
        return mId != null ? mId.hashCode() : 0;
    }
}
