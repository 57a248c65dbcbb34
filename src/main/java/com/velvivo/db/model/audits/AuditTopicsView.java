/*
 * Maps one row of a multi-table SQLite join over audit topics into a flat Java object, and defines
 * the SQL and the aliased column names that produce that row. QUERY starts from AuditTopicsTable
 * and left-joins topic questions, their answers, sticky answers, remembered comments, user answers
 * and uploads, each limited to the same user_id as the topic. Every selected column is renamed to
 * a table-specific prefix plus the column name, so columns that share a name, such as _id, id and
 * user_id, stay distinct in one cursor. The constructor passes a cursor positioned on such a row
 * to fromCursor, which reads each field by those aliases, and toContentValues writes a subset of
 * the fields back under the same aliases. CONTENT_URI appends PATH to the provider's base URI, and
 * the query's six ? placeholders must be bound in the order they appear.
 */
package com.velvivo.db.model.audits;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;

/**
 * Audit topics view joining the audit topics, topic questions, answers, sticky answers,
 * remembered comments, user answers and user uploads tables into one row set.
 */

public class AuditTopicsView extends BaseTable implements ProjectBaseColumns, Tablable {

    //region Constants

    public static final String PATH = "AuditTopicsView";

    // Audit Topics table.
    public static final String VIEW_AUDIT_TABLE_NAME = "AuditTopicsView_AuditTopicsTable_";

    /**
     * Each alias is the table prefix followed by the column name, and the prefix already ends in
     * an underscore, so _id yields a double underscore (AuditTopicsView_AuditTopicsTable__id)
     * while id yields AuditTopicsView_AuditTopicsTable_id; the two differ by one character, so
     * take care not to mix them up when reading a cursor.
     */
    public static final String COLUMN_AUDIT_TABLE__ID = VIEW_AUDIT_TABLE_NAME + "_id";
    /**
     * The topic's user_id alias anchors every join: each joined table must have an equal user_id,
     * and the final WHERE compares this alias with the sixth and last bound argument.
     */
    public static final String COLUMN_AUDIT_TABLE_USER_ID = VIEW_AUDIT_TABLE_NAME + "user_id";
    /**
     * Topic questions join where their audit_topics_id equals this id alias. The ON and WHERE
     * clauses refer to the aliases rather than to table-qualified columns, so renaming one of
     * these constants changes both the select list and the join conditions at once.
     */
    public static final String COLUMN_AUDIT_TABLE_ID = VIEW_AUDIT_TABLE_NAME + "id";
    public static final String COLUMN_AUDIT_TABLE_NAME = VIEW_AUDIT_TABLE_NAME + "name";
    /**
     * This is the first ORDER BY key: rows are sorted by topic sort order, then by question sort
     * order, and no order is defined among the several answer or upload rows that belong to one
     * question.
     */
    public static final String COLUMN_AUDIT_TABLE_SORT_ORDER = VIEW_AUDIT_TABLE_NAME + "sort_order";
    /**
     * The topic's own audit_id; fromCursor stores it in auditAuditId, which is separate from
     * questionAuditId, the column the WHERE filters on.
     */
    public static final String COLUMN_AUDIT_TABLE_AUDIT_ID = VIEW_AUDIT_TABLE_NAME + "audit_id";

    // TopicQuestionsTable table.
    public static final String VIEW_TOPICQUESTION_TABLE_NAME = "AuditTopicsView_TopicQuestionsTable_";

    public static final String COLUMN_TOPICQUESTION_TABLE__ID = VIEW_TOPICQUESTION_TABLE_NAME + "_id";
    public static final String COLUMN_TOPICQUESTION_TABLE_USER_ID = VIEW_TOPICQUESTION_TABLE_NAME + "user_id";
    public static final String COLUMN_TOPICQUESTION_TABLE_ID = VIEW_TOPICQUESTION_TABLE_NAME + "id";

    /**
     * The alias ends in question, matching the underlying column; fromCursor stores the value in
     * questionName.
     */
    public static final String COLUMN_TOPICQUESTION_TABLE_QUESTION = VIEW_TOPICQUESTION_TABLE_NAME + "question";
    public static final String COLUMN_TOPICQUESTION_TABLE_GUIDANCE = VIEW_TOPICQUESTION_TABLE_NAME + "guidance";
    public static final String COLUMN_TOPICQUESTION_TABLE_SORT_ORDER = VIEW_TOPICQUESTION_TABLE_NAME + "sort_order";
    /**
     * optional, comments, comment_remember and documents are all read with getIntVal into int
     * fields, and the comments and documents aliases are plural even though the constant names are
     * singular.
     */
    public static final String COLUMN_TOPICQUESTION_TABLE_OPTIONAL = VIEW_TOPICQUESTION_TABLE_NAME + "optional";
    public static final String COLUMN_TOPICQUESTION_TABLE_COMMENT = VIEW_TOPICQUESTION_TABLE_NAME + "comments";
    public static final String COLUMN_TOPICQUESTION_TABLE_DOCUMENT = VIEW_TOPICQUESTION_TABLE_NAME + "documents";

    /**
     * The WHERE clause compares this alias with the fifth bound argument. A topic for which the
     * question join found no row has NULL here, which never equals a bound value, so such topics
     * are dropped from the result even though the join is a LEFT JOIN.
     */
    public static final String COLUMN_TOPICQUESTION_TABLE_AUDIT_ID = VIEW_TOPICQUESTION_TABLE_NAME + "audit_id";
    public static final String COLUMN_TOPICQUESTION_TABLE_COMMENT_REMEMBER = VIEW_TOPICQUESTION_TABLE_NAME + "comment_remember";
    /**
     * Join key back to the topic's id alias; fromCursor reads it into questionAuditTopicId as an
     * int.
     */
    public static final String COLUMN_TOPICQUESTION_TABLE_AUDIT_TOPICS_ID = VIEW_TOPICQUESTION_TABLE_NAME + "audit_topics_id";

    // Answers table.
    public static final String VIEW_ANSWERS_TABLE_NAME = "AuditTopicsView_AnswersTable_";

    public static final String COLUMN_ANSWERS_TABLE__ID = VIEW_ANSWERS_TABLE_NAME + "_id";
    /**
     * Sticky answers link to an individual answer by matching their response_id against this id
     * alias.
     */
    public static final String COLUMN_ANSWERS_TABLE_ID = VIEW_ANSWERS_TABLE_NAME + "id";
    public static final String COLUMN_ANSWERS_TABLE_USER_ID = VIEW_ANSWERS_TABLE_NAME + "user_id";
    /**
     * The database column is named def; the constant uses DEFAULT and the field answerDef.
     */
    public static final String COLUMN_ANSWERS_TABLE_DEFAULT = VIEW_ANSWERS_TABLE_NAME + "def";
    public static final String COLUMN_ANSWERS_TABLE_ANSWER = VIEW_ANSWERS_TABLE_NAME + "answer";
    public static final String COLUMN_ANSWERS_TABLE_SCORE = VIEW_ANSWERS_TABLE_NAME + "score";
    public static final String COLUMN_ANSWERS_TABLE_SORT_ORDER = VIEW_ANSWERS_TABLE_NAME + "sort_order";
    public static final String COLUMN_ANSWERS_TABLE_AUDIT_ID = VIEW_ANSWERS_TABLE_NAME + "audit_id";
    public static final String COLUMN_ANSWERS_TABLE_AUDIT_TOPIC_ID = VIEW_ANSWERS_TABLE_NAME + "audit_topic_id";
    /**
     * Answers join where this equals the question id alias, so a question with three answers
     * yields three rows, one per answer, before any further multiplication by the later joins.
     */
    public static final String COLUMN_ANSWERS_TABLE_TOPIC_QUESTION_ID = VIEW_ANSWERS_TABLE_NAME + "topic_question_id";

    // Sticky answers table.
    public static final String VIEW_STICKYANSWERS_TABLE_NAME = "AuditTopicsView_StickyAnswersTable_";

    public static final String COLUMN_STICKYANSWERS_TABLE__ID = VIEW_STICKYANSWERS_TABLE_NAME + "_id";
    public static final String COLUMN_STICKYANSWERS_TABLE_USER_ID = VIEW_STICKYANSWERS_TABLE_NAME + "user_id";
    /**
     * Compared with the first bound argument in the sticky answers join, so only sticky rows for
     * that one value can match.
     */
    public static final String COLUMN_STICKYANSWERS_TABLE_PROPERTY_ID = VIEW_STICKYANSWERS_TABLE_NAME + "property_id";
    public static final String COLUMN_STICKYANSWERS_TABLE_QUESTION_ID = VIEW_STICKYANSWERS_TABLE_NAME + "question_id";
    /**
     * Sticky answers match a single answer through this column. For a question with three answers
     * and one matching sticky row, only the row for that answer carries sticky values, and the
     * other two rows have NULLs in every sticky column.
     */
    public static final String COLUMN_STICKYANSWERS_TABLE_RESPONSE_ID = VIEW_STICKYANSWERS_TABLE_NAME + "response_id";

    // Remembered comments table.
    private static final String VIEW_REMEM_COMMENTS_TABLE_NAME = "AuditTopicsView_RememberedCommentsTable_";

    /**
     * This table has no _id alias in the select list; id is the only identifier read for
     * remembered comments.
     */
    private static final String COLUMN_REMEM_COMMENTS_TABLE_ID = VIEW_REMEM_COMMENTS_TABLE_NAME + "id";
    private static final String COLUMN_REMEM_COMMENTS_TABLE_USER_ID = VIEW_REMEM_COMMENTS_TABLE_NAME + "user_id";
    private static final String COLUMN_REMEM_COMMENTS_TABLE_INSPECTION_TYPE_ID = VIEW_REMEM_COMMENTS_TABLE_NAME + "inspection_type_id";
    /**
     * Remembered comments join on the question id alias rather than on an answer, so one matching
     * comment repeats on every answer row of that question, three times for a question with three
     * answers.
     */
    private static final String COLUMN_REMEM_COMMENTS_TABLE_QUESTION_ID = VIEW_REMEM_COMMENTS_TABLE_NAME + "question_id";
    private static final String COLUMN_REMEM_COMMENTS_TABLE_COMMENT = VIEW_REMEM_COMMENTS_TABLE_NAME + "comments";
    /**
     * Compared with the second bound argument in the remembered comments join.
     */
    private static final String COLUMN_REMEM_COMMENTS_TABLE_PROPERTY_ID = VIEW_REMEM_COMMENTS_TABLE_NAME + "property_id";

    // User's answer table.
    public static final String VIEW_USERANSWER_TABLE_NAME = "AuditTopicsView_UserAnswerTable_";

    public static final String COLUMN_USERANSWER_TABLE__ID = VIEW_USERANSWER_TABLE_NAME + "_id";
    /**
     * Compared with the third bound argument in the user answer join, so only user answers for
     * that one value appear.
     */
    public static final String COLUMN_USERANSWER_TABLE_INSPECTION_RAW_ID = VIEW_USERANSWER_TABLE_NAME + "inspectionRawId";
    public static final String COLUMN_USERANSWER_TABLE_USER_ID = VIEW_USERANSWER_TABLE_NAME + "user_id";
    public static final String COLUMN_USERANSWER_TABLE_AUDIT_ID = VIEW_USERANSWER_TABLE_NAME + "auditId";
    /**
     * User answers join where this equals the question id alias, which also repeats a matching
     * user answer on each answer row of its question.
     */
    public static final String COLUMN_USERANSWER_TABLE_AUDIT_QUESTION_ID = VIEW_USERANSWER_TABLE_NAME + "auditQuestionId";
    public static final String COLUMN_USERANSWER_TABLE_AUDIT_TOPIC_ID = VIEW_USERANSWER_TABLE_NAME + "auditTopicId";
    public static final String COLUMN_USERANSWER_TABLE_COMMENT = VIEW_USERANSWER_TABLE_NAME + "comment";
    public static final String COLUMN_USERANSWER_TABLE_MODIFICATION_DATE = VIEW_USERANSWER_TABLE_NAME + "modificationDate";
    public static final String COLUMN_USERANSWER_TABLE_SELECTED_ANSWER_ID = VIEW_USERANSWER_TABLE_NAME + "selectedAnswerId";

    // User's uploads table.
    public static final String VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME = "AuditTopicsView_UserAuditAnswerUploadsTable_";

    /**
     * fromCursor fills userAuditAnswerUploadId from the upload_id alias below, not from this _id
     * alias.
     */
    public static final String COLUMN_USERAUDITANSWERUPLOADS__ID = VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + "_id";
    public static final String COLUMN_USERAUDITANSWERUPLOADS_TABLE_UPLOAD_ID = VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + "upload_id";
    public static final String COLUMN_USERAUDITANSWERUPLOADS_TABLE_USER_ID = VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + "user_id";
    public static final String COLUMN_USERAUDITANSWERUPLOADS_TABLE_AUDIT_ID = VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + "audit_id";
    /**
     * Uploads join where this equals the question id alias. Two uploads on a question with three
     * answers give 3 × 2 = 6 rows, with each answer paired with each upload.
     */
    public static final String COLUMN_USERAUDITANSWERUPLOADS_TABLE_AUDIT_QUESTION_ID = VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + "audit_question_id";
    /**
     * Compared with the fourth bound argument in the uploads join.
     */
    public static final String COLUMN_USERAUDITANSWERUPLOADS_TABLE_UPLOAD_INSPECTION_RAW_ID = VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + "inspection_raw_id";
    public static final String COLUMN_USERAUDITANSWERUPLOADS_TABLE_UPLOAD_PATH = VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + "upload_path";
    public static final String COLUMN_USERAUDITANSWERUPLOADS_TABLE_UPLOAD_MIME = VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + "upload_mime";
    /**
     * Read back as an int in fromCursor and treated as true only when it equals 1.
     */
    public static final String COLUMN_USERAUDITANSWERUPLOADS_TABLE_WITH_EXTENSION = VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + "with_ext";

    //endregion

    /**
     * Constant table name used in the database.
     */
    public static final String TABLE_NAME = PATH;

    /**
     * Constant column prefix.
     */
    public static final String COLUMN_PREFIX = PATH + "_";

    /**
     * Content URI of the audit topics view.
     */
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    /**
     * Column projection of the view.
     */
    private static final String VIEW_AUDIT_TABLE_PROJECTION = "AuditTopicsView_AuditTopicsTable_._id AS AuditTopicsView_AuditTopicsTable__id, AuditTopicsView_AuditTopicsTable_.id AS AuditTopicsView_AuditTopicsTable_id, AuditTopicsView_AuditTopicsTable_.user_id AS AuditTopicsView_AuditTopicsTable_user_id, AuditTopicsView_AuditTopicsTable_.name AS AuditTopicsView_AuditTopicsTable_name, AuditTopicsView_AuditTopicsTable_.sort_order AS AuditTopicsView_AuditTopicsTable_sort_order, AuditTopicsView_AuditTopicsTable_.audit_id AS AuditTopicsView_AuditTopicsTable_audit_id, AuditTopicsView_TopicQuestionsTable_._id AS AuditTopicsView_TopicQuestionsTable__id, AuditTopicsView_TopicQuestionsTable_.id AS AuditTopicsView_TopicQuestionsTable_id, AuditTopicsView_TopicQuestionsTable_.user_id AS AuditTopicsView_TopicQuestionsTable_user_id, AuditTopicsView_TopicQuestionsTable_.question AS AuditTopicsView_TopicQuestionsTable_question, AuditTopicsView_TopicQuestionsTable_.guidance AS AuditTopicsView_TopicQuestionsTable_guidance, AuditTopicsView_TopicQuestionsTable_.sort_order AS AuditTopicsView_TopicQuestionsTable_sort_order, AuditTopicsView_TopicQuestionsTable_.optional AS AuditTopicsView_TopicQuestionsTable_optional, AuditTopicsView_TopicQuestionsTable_.comments AS AuditTopicsView_TopicQuestionsTable_comments, AuditTopicsView_TopicQuestionsTable_.comment_remember AS AuditTopicsView_TopicQuestionsTable_comment_remember, AuditTopicsView_TopicQuestionsTable_.documents AS AuditTopicsView_TopicQuestionsTable_documents, AuditTopicsView_TopicQuestionsTable_.audit_id AS AuditTopicsView_TopicQuestionsTable_audit_id, AuditTopicsView_TopicQuestionsTable_.audit_topics_id AS AuditTopicsView_TopicQuestionsTable_audit_topics_id, AuditTopicsView_AnswersTable_._id AS AuditTopicsView_AnswersTable__id, AuditTopicsView_AnswersTable_.id AS AuditTopicsView_AnswersTable_id, AuditTopicsView_AnswersTable_.user_id AS AuditTopicsView_AnswersTable_user_id, AuditTopicsView_AnswersTable_.def AS AuditTopicsView_AnswersTable_def, AuditTopicsView_AnswersTable_.answer AS AuditTopicsView_AnswersTable_answer, AuditTopicsView_AnswersTable_.score AS AuditTopicsView_AnswersTable_score, AuditTopicsView_AnswersTable_.sort_order AS AuditTopicsView_AnswersTable_sort_order, AuditTopicsView_AnswersTable_.audit_id AS AuditTopicsView_AnswersTable_audit_id, AuditTopicsView_AnswersTable_.audit_topic_id AS AuditTopicsView_AnswersTable_audit_topic_id, AuditTopicsView_AnswersTable_.topic_question_id AS AuditTopicsView_AnswersTable_topic_question_id, AuditTopicsView_StickyAnswersTable_._id AS AuditTopicsView_StickyAnswersTable__id, AuditTopicsView_StickyAnswersTable_.user_id AS AuditTopicsView_StickyAnswersTable_user_id, AuditTopicsView_StickyAnswersTable_.property_id AS AuditTopicsView_StickyAnswersTable_property_id, AuditTopicsView_StickyAnswersTable_.response_id AS AuditTopicsView_StickyAnswersTable_response_id, AuditTopicsView_StickyAnswersTable_.question_id AS AuditTopicsView_StickyAnswersTable_question_id, AuditTopicsView_RememberedCommentsTable_.id AS AuditTopicsView_RememberedCommentsTable_id, AuditTopicsView_RememberedCommentsTable_.comments AS AuditTopicsView_RememberedCommentsTable_comments, AuditTopicsView_RememberedCommentsTable_.user_id AS AuditTopicsView_RememberedCommentsTable_user_id, AuditTopicsView_RememberedCommentsTable_.question_id AS AuditTopicsView_RememberedCommentsTable_question_id, AuditTopicsView_RememberedCommentsTable_.inspection_type_id AS AuditTopicsView_RememberedCommentsTable_inspection_type_id, AuditTopicsView_RememberedCommentsTable_.property_id AS AuditTopicsView_RememberedCommentsTable_property_id, AuditTopicsView_UserAnswerTable_._id AS AuditTopicsView_UserAnswerTable__id, AuditTopicsView_UserAnswerTable_.inspectionRawId AS AuditTopicsView_UserAnswerTable_inspectionRawId, AuditTopicsView_UserAnswerTable_.user_id AS AuditTopicsView_UserAnswerTable_user_id, AuditTopicsView_UserAnswerTable_.auditId AS AuditTopicsView_UserAnswerTable_auditId, AuditTopicsView_UserAnswerTable_.auditQuestionId AS AuditTopicsView_UserAnswerTable_auditQuestionId, AuditTopicsView_UserAnswerTable_.auditTopicId AS AuditTopicsView_UserAnswerTable_auditTopicId, AuditTopicsView_UserAnswerTable_.comment AS AuditTopicsView_UserAnswerTable_comment, AuditTopicsView_UserAnswerTable_.modificationDate AS AuditTopicsView_UserAnswerTable_modificationDate, AuditTopicsView_UserAnswerTable_.selectedAnswerId AS AuditTopicsView_UserAnswerTable_selectedAnswerId, AuditTopicsView_UserAuditAnswerUploadsTable_._id AS AuditTopicsView_UserAuditAnswerUploadsTable__id, AuditTopicsView_UserAuditAnswerUploadsTable_.user_id AS AuditTopicsView_UserAuditAnswerUploadsTable_user_id, AuditTopicsView_UserAuditAnswerUploadsTable_.upload_id AS AuditTopicsView_UserAuditAnswerUploadsTable_upload_id, AuditTopicsView_UserAuditAnswerUploadsTable_.audit_id AS AuditTopicsView_UserAuditAnswerUploadsTable_audit_id, AuditTopicsView_UserAuditAnswerUploadsTable_.audit_question_id AS AuditTopicsView_UserAuditAnswerUploadsTable_audit_question_id, AuditTopicsView_UserAuditAnswerUploadsTable_.inspection_raw_id AS AuditTopicsView_UserAuditAnswerUploadsTable_inspection_raw_id, AuditTopicsView_UserAuditAnswerUploadsTable_.upload_path AS AuditTopicsView_UserAuditAnswerUploadsTable_upload_path, AuditTopicsView_UserAuditAnswerUploadsTable_.upload_mime AS AuditTopicsView_UserAuditAnswerUploadsTable_upload_mime, AuditTopicsView_UserAuditAnswerUploadsTable_.with_ext AS AuditTopicsView_UserAuditAnswerUploadsTable_with_ext";

    /**
     * SQL join query.
     */
    public static final String QUERY = "SELECT " +
            // AuditTopicsTable columns.
            VIEW_AUDIT_TABLE_NAME + "._id AS " + COLUMN_AUDIT_TABLE__ID + ", " +
            VIEW_AUDIT_TABLE_NAME + ".id AS " + COLUMN_AUDIT_TABLE_ID + ", " +
            VIEW_AUDIT_TABLE_NAME + ".user_id AS " + COLUMN_AUDIT_TABLE_USER_ID + ", " +
            VIEW_AUDIT_TABLE_NAME + ".name AS " + COLUMN_AUDIT_TABLE_NAME + ", " +
            VIEW_AUDIT_TABLE_NAME + ".sort_order AS " + COLUMN_AUDIT_TABLE_SORT_ORDER + ", " +
            VIEW_AUDIT_TABLE_NAME + ".audit_id AS " + COLUMN_AUDIT_TABLE_AUDIT_ID + ", " +
            // TopicQuestionsTable table.
            VIEW_TOPICQUESTION_TABLE_NAME + "._id AS " + COLUMN_TOPICQUESTION_TABLE__ID + ", " +
            VIEW_TOPICQUESTION_TABLE_NAME + ".id AS " + COLUMN_TOPICQUESTION_TABLE_ID + ", " +
            VIEW_TOPICQUESTION_TABLE_NAME + ".user_id AS " + COLUMN_TOPICQUESTION_TABLE_USER_ID + ", " +
            VIEW_TOPICQUESTION_TABLE_NAME + ".question AS " + COLUMN_TOPICQUESTION_TABLE_QUESTION + ", " +
            VIEW_TOPICQUESTION_TABLE_NAME + ".guidance AS " + COLUMN_TOPICQUESTION_TABLE_GUIDANCE + ", " +
            VIEW_TOPICQUESTION_TABLE_NAME + ".sort_order AS " + COLUMN_TOPICQUESTION_TABLE_SORT_ORDER + ", " +
            VIEW_TOPICQUESTION_TABLE_NAME + ".optional AS " + COLUMN_TOPICQUESTION_TABLE_OPTIONAL + ", " +
            VIEW_TOPICQUESTION_TABLE_NAME + ".comments AS " + COLUMN_TOPICQUESTION_TABLE_COMMENT + ", " +
            VIEW_TOPICQUESTION_TABLE_NAME + ".comment_remember AS " + COLUMN_TOPICQUESTION_TABLE_COMMENT_REMEMBER + ", " +
            VIEW_TOPICQUESTION_TABLE_NAME + ".documents AS " + COLUMN_TOPICQUESTION_TABLE_DOCUMENT + ", " +
            VIEW_TOPICQUESTION_TABLE_NAME + ".audit_id AS " + COLUMN_TOPICQUESTION_TABLE_AUDIT_ID + ", " +
            VIEW_TOPICQUESTION_TABLE_NAME + ".audit_topics_id AS " + COLUMN_TOPICQUESTION_TABLE_AUDIT_TOPICS_ID + ", " +
            // AnswersTable table.
            VIEW_ANSWERS_TABLE_NAME + "._id AS " + COLUMN_ANSWERS_TABLE__ID + ", " +
            VIEW_ANSWERS_TABLE_NAME + ".id AS " + COLUMN_ANSWERS_TABLE_ID + ", " +
            VIEW_ANSWERS_TABLE_NAME + ".user_id AS " + COLUMN_ANSWERS_TABLE_USER_ID + ", " +
            VIEW_ANSWERS_TABLE_NAME + ".def AS " + COLUMN_ANSWERS_TABLE_DEFAULT + ", " +
            VIEW_ANSWERS_TABLE_NAME + ".answer AS " + COLUMN_ANSWERS_TABLE_ANSWER + ", " +
            VIEW_ANSWERS_TABLE_NAME + ".score AS " + COLUMN_ANSWERS_TABLE_SCORE + ", " +
            VIEW_ANSWERS_TABLE_NAME + ".sort_order AS " + COLUMN_ANSWERS_TABLE_SORT_ORDER + ", " +
            VIEW_ANSWERS_TABLE_NAME + ".audit_id AS " + COLUMN_ANSWERS_TABLE_AUDIT_ID + ", " +
            VIEW_ANSWERS_TABLE_NAME + ".audit_topic_id AS " + COLUMN_ANSWERS_TABLE_AUDIT_TOPIC_ID + ", " +
            VIEW_ANSWERS_TABLE_NAME + ".topic_question_id AS " + COLUMN_ANSWERS_TABLE_TOPIC_QUESTION_ID + ", " +
            // StickyAnswersTable table.
            VIEW_STICKYANSWERS_TABLE_NAME + "._id AS " + COLUMN_STICKYANSWERS_TABLE__ID + ", " +
            VIEW_STICKYANSWERS_TABLE_NAME + ".user_id AS " + COLUMN_STICKYANSWERS_TABLE_USER_ID + ", " +
            VIEW_STICKYANSWERS_TABLE_NAME + ".property_id AS " + COLUMN_STICKYANSWERS_TABLE_PROPERTY_ID + ", " +
            VIEW_STICKYANSWERS_TABLE_NAME + ".response_id AS " + COLUMN_STICKYANSWERS_TABLE_RESPONSE_ID + ", " +
            VIEW_STICKYANSWERS_TABLE_NAME + ".question_id AS " + COLUMN_STICKYANSWERS_TABLE_QUESTION_ID + ", " +
            // Remembered comments table.
            VIEW_REMEM_COMMENTS_TABLE_NAME + ".id AS " + COLUMN_REMEM_COMMENTS_TABLE_ID + ", " +
            VIEW_REMEM_COMMENTS_TABLE_NAME + ".comments AS " + COLUMN_REMEM_COMMENTS_TABLE_COMMENT + ", " +
            VIEW_REMEM_COMMENTS_TABLE_NAME + ".user_id AS " + COLUMN_REMEM_COMMENTS_TABLE_USER_ID + ", " +
            VIEW_REMEM_COMMENTS_TABLE_NAME + ".question_id AS " + COLUMN_REMEM_COMMENTS_TABLE_QUESTION_ID + ", " +
            VIEW_REMEM_COMMENTS_TABLE_NAME + ".inspection_type_id AS " + COLUMN_REMEM_COMMENTS_TABLE_INSPECTION_TYPE_ID + ", " +
            VIEW_REMEM_COMMENTS_TABLE_NAME + ".property_id AS " + COLUMN_REMEM_COMMENTS_TABLE_PROPERTY_ID + ", " +
            // UserAnswerTable table.
            VIEW_USERANSWER_TABLE_NAME + "._id AS " + COLUMN_USERANSWER_TABLE__ID + ", " +
            VIEW_USERANSWER_TABLE_NAME + ".inspectionRawId AS " + COLUMN_USERANSWER_TABLE_INSPECTION_RAW_ID + ", " +
            VIEW_USERANSWER_TABLE_NAME + ".user_id AS " + COLUMN_USERANSWER_TABLE_USER_ID + ", " +
            VIEW_USERANSWER_TABLE_NAME + ".auditId AS " + COLUMN_USERANSWER_TABLE_AUDIT_ID + ", " +
            VIEW_USERANSWER_TABLE_NAME + ".auditQuestionId AS " + COLUMN_USERANSWER_TABLE_AUDIT_QUESTION_ID + ", " +
            VIEW_USERANSWER_TABLE_NAME + ".auditTopicId AS " + COLUMN_USERANSWER_TABLE_AUDIT_TOPIC_ID + ", " +
            VIEW_USERANSWER_TABLE_NAME + ".comment AS " + COLUMN_USERANSWER_TABLE_COMMENT + ", " +
            VIEW_USERANSWER_TABLE_NAME + ".modificationDate AS " + COLUMN_USERANSWER_TABLE_MODIFICATION_DATE + ", " +
            VIEW_USERANSWER_TABLE_NAME + ".selectedAnswerId AS " + COLUMN_USERANSWER_TABLE_SELECTED_ANSWER_ID + ", " +
            // UserAuditAnswerUploadsTable table.
            VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + "._id AS " + COLUMN_USERAUDITANSWERUPLOADS__ID + ", " +
            VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + ".user_id AS " + COLUMN_USERAUDITANSWERUPLOADS_TABLE_USER_ID + ", " +
            VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + ".upload_id AS " + COLUMN_USERAUDITANSWERUPLOADS_TABLE_UPLOAD_ID + ", " +
            VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + ".audit_id AS " + COLUMN_USERAUDITANSWERUPLOADS_TABLE_AUDIT_ID + ", " +
            VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + ".audit_question_id AS " + COLUMN_USERAUDITANSWERUPLOADS_TABLE_AUDIT_QUESTION_ID + ", " +
            VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + ".inspection_raw_id AS " + COLUMN_USERAUDITANSWERUPLOADS_TABLE_UPLOAD_INSPECTION_RAW_ID + ", " +
            VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + ".upload_path AS " + COLUMN_USERAUDITANSWERUPLOADS_TABLE_UPLOAD_PATH + ", " +
            VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + ".upload_mime AS " + COLUMN_USERAUDITANSWERUPLOADS_TABLE_UPLOAD_MIME + ", " +
            VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME + ".with_ext AS " + COLUMN_USERAUDITANSWERUPLOADS_TABLE_WITH_EXTENSION + " " +

            "FROM AuditTopicsTable " + VIEW_AUDIT_TABLE_NAME +
            // Get all questions in this audit topic.
            " LEFT JOIN TopicQuestionsTable " + VIEW_TOPICQUESTION_TABLE_NAME +
            " ON " +
            COLUMN_AUDIT_TABLE_ID + "=" + COLUMN_TOPICQUESTION_TABLE_AUDIT_TOPICS_ID + " AND " +
            COLUMN_TOPICQUESTION_TABLE_USER_ID + "=" + COLUMN_AUDIT_TABLE_USER_ID +
            // Get the answers for each question and next to it in each row.
            " LEFT JOIN AnswersTable " + VIEW_ANSWERS_TABLE_NAME +
            " ON " +
            COLUMN_ANSWERS_TABLE_TOPIC_QUESTION_ID + "=" + COLUMN_TOPICQUESTION_TABLE_ID + " AND " +
            COLUMN_ANSWERS_TABLE_USER_ID + "=" + COLUMN_AUDIT_TABLE_USER_ID +
            // Get sticky answers for each response in another column.
            " LEFT JOIN StickyAnswersTable " + VIEW_STICKYANSWERS_TABLE_NAME +
            " ON " +
            COLUMN_STICKYANSWERS_TABLE_RESPONSE_ID + "=" + COLUMN_ANSWERS_TABLE_ID + " AND " +
            COLUMN_STICKYANSWERS_TABLE_USER_ID + "=" + COLUMN_AUDIT_TABLE_USER_ID + " AND " +
            COLUMN_STICKYANSWERS_TABLE_PROPERTY_ID + "=?" +
            // Get remembered comments for each question.
            " LEFT JOIN RememberedCommentsTable " + VIEW_REMEM_COMMENTS_TABLE_NAME +
            " ON " +
            COLUMN_REMEM_COMMENTS_TABLE_QUESTION_ID + "=" + COLUMN_TOPICQUESTION_TABLE_ID + " AND " +
            COLUMN_REMEM_COMMENTS_TABLE_USER_ID + "=" + COLUMN_AUDIT_TABLE_USER_ID + " AND " +
            COLUMN_REMEM_COMMENTS_TABLE_PROPERTY_ID + "=?" +
            // Get the user's answers in the user answers table.
            " LEFT JOIN UserAnswerTable " + VIEW_USERANSWER_TABLE_NAME +
            " ON " +
            COLUMN_USERANSWER_TABLE_AUDIT_QUESTION_ID + "=" + COLUMN_TOPICQUESTION_TABLE_ID + " AND " +
            COLUMN_USERANSWER_TABLE_USER_ID + "=" + COLUMN_AUDIT_TABLE_USER_ID + " AND " +
            // Only for the given inspection raw id.
            COLUMN_USERANSWER_TABLE_INSPECTION_RAW_ID + "=?" +
            // Get the user's uploads in the uploads table.
            " LEFT JOIN UserAuditAnswerUploadsTable " + VIEW_USERAUDITANSWERUPLOADS_TABLE_NAME +
            " ON " +
            COLUMN_USERAUDITANSWERUPLOADS_TABLE_AUDIT_QUESTION_ID + "=" + COLUMN_TOPICQUESTION_TABLE_ID + " AND " +
            COLUMN_USERAUDITANSWERUPLOADS_TABLE_USER_ID + "=" + COLUMN_AUDIT_TABLE_USER_ID + " AND " +
            // Only for the given inspection raw id.
            COLUMN_USERAUDITANSWERUPLOADS_TABLE_UPLOAD_INSPECTION_RAW_ID + "=?" +
            // Only for the specific audit (id = ?).
            " WHERE " +
            COLUMN_TOPICQUESTION_TABLE_AUDIT_ID + "=? AND " +
            // And for the given user.
            COLUMN_AUDIT_TABLE_USER_ID + "=?" +
            " ORDER BY " + COLUMN_AUDIT_TABLE_SORT_ORDER + ", " + COLUMN_TOPICQUESTION_TABLE_SORT_ORDER;

    // Audit topics view table fields.
    private long auditBaseId;
    /**
     * auditId holds the topic's id alias, while auditBaseId above holds the _id alias; only
     * auditId is written by toContentValues.
     */
    public long auditId;
    public String auditName;
    public int auditSortOrder;
    public long auditAuditId;
    // Topic question fields.
    public long questionId;
    public String questionName;
    public String questionGuidance;
    public int questionSortOrder;
    /**
     * These question flags are kept as the raw ints read from the cursor, with no conversion to
     * boolean, unlike the upload with_ext flag.
     */
    public int questionOptional;
    public int questionComment;
    public int questionCommentRemember;
    public int questionDocument;
    public long questionAuditId;
    /**
     * Read from the audit_topics_id alias; toContentValues does not write it back.
     */
    public int questionAuditTopicId;
    // Answer field.
    public int answerId;
    /**
     * answerDef holds the def column; answerName holds the answer text column.
     */
    public int answerDef;
    public String answerName;
    public int answerScore;
    public int answerAuditId;
    public int answerTopicId;
    public int answerQuestionId;

    // Sticky answer columns.
    public int stickyAnswerId;
    /**
     * Field initializers run before the constructor body, and the only constructor calls
     * fromCursor, which assigns all three of these. The -1 starting values are therefore always
     * replaced by whatever getIntVal returns for the column.
     */
    public int stickyAnswerPropertyId = -1;
    public int stickyAnswerResponseId = -1;
    public int stickyAnswerQuestionId = -1;
    // Remembered comment columns.
    int rememberedCommentId = -1;
    /**
     * These remembered comment fields have package access, so only code in
     * com.velvivo.db.model.audits can read them; their -1 starting values are likewise overwritten
     * when fromCursor runs in the constructor.
     */
    String rememberedCommentComment;
    int rememberedCommentInspectionTypeId = -1;
    int rememberedCommentQuestionId = -1;
    int rememberedCommentPropertyId = -1;

    // User's answer fields.
    public long userAnswerId;
    /**
     * userAnswerId and userAnswerInspectionRawId are read as longs, while the other user answer
     * ids are read as ints.
     */
    public long userAnswerInspectionRawId;
    public int userAnswerAuditId;
    public int userAnswerAuditQuestionId;
    public int userAnswerAuditTopicId;
    public String userAnswerComment;
    /**
     * Holds modificationDate exactly as the string read by getStringVal and is written back
     * unchanged by toContentValues.
     */
    public String userAnswerAudiModificationDate;
    public int userAnswerSelectedAnswerId;

    // User's uploads fields.
    public int userAuditAnswerUploadId;
    public int userAuditAnswerUploadAuditId;
    public int userAuditAnswerUploadQuestionId;
    public int userAuditAnswerUploadInspectionRawId;
    public String userAuditAnswerUploadPath;
    public String userAuditAnswerUploadMime;
    /**
     * Derived from an int column by comparing it with 1, not stored as the raw value.
     */
    public boolean userAuditAnswerUploadWithExt;


    /**
     * Constructor.
     *
     * @param cursor type Cursor
     */
    public AuditTopicsView(Cursor cursor) {
        // fromCursor reads only the cursor's current row, so the caller must move the cursor onto
        // a row whose columns carry these aliases before constructing; the constructor neither
        // moves nor closes the cursor.
        fromCursor(cursor);
    }

    /**
     * Retrieve ContentValues to be sent to database.
     *
     * @return ContentValues
     * @see ContentValues
     */
    @Override
    public ContentValues toContentValues() {
        // Keys are the aliased view column names, so the map describes a view row rather than the
        // columns of any single underlying table. The _id and user_id aliases, the sticky answer
        // fields and the remembered comment fields are not put.
        ContentValues values = new ContentValues();
        values.put(COLUMN_AUDIT_TABLE_ID, auditId);
        values.put(COLUMN_AUDIT_TABLE_NAME, auditName);
        values.put(COLUMN_AUDIT_TABLE_SORT_ORDER, auditSortOrder);
        values.put(COLUMN_AUDIT_TABLE_AUDIT_ID, auditAuditId);
        values.put(COLUMN_TOPICQUESTION_TABLE_ID, questionId);
        values.put(COLUMN_TOPICQUESTION_TABLE_QUESTION, questionName);
        values.put(COLUMN_TOPICQUESTION_TABLE_GUIDANCE, questionGuidance);
        values.put(COLUMN_TOPICQUESTION_TABLE_SORT_ORDER, questionSortOrder);
        values.put(COLUMN_TOPICQUESTION_TABLE_OPTIONAL, questionOptional);
        values.put(COLUMN_TOPICQUESTION_TABLE_COMMENT, questionComment);
        values.put(COLUMN_TOPICQUESTION_TABLE_COMMENT_REMEMBER, questionCommentRemember);
        values.put(COLUMN_TOPICQUESTION_TABLE_DOCUMENT, questionDocument);
        values.put(COLUMN_TOPICQUESTION_TABLE_AUDIT_ID, questionAuditId);
        values.put(COLUMN_ANSWERS_TABLE_ID, answerId);
        values.put(COLUMN_ANSWERS_TABLE_DEFAULT, answerDef);
        values.put(COLUMN_ANSWERS_TABLE_ANSWER, answerName);
        values.put(COLUMN_ANSWERS_TABLE_SCORE, answerScore);
        values.put(COLUMN_ANSWERS_TABLE_SORT_ORDER, auditSortOrder);
        values.put(COLUMN_ANSWERS_TABLE_AUDIT_ID, answerAuditId);
        values.put(COLUMN_ANSWERS_TABLE_AUDIT_TOPIC_ID, answerTopicId);
        values.put(COLUMN_ANSWERS_TABLE_TOPIC_QUESTION_ID, answerQuestionId);

        // User's answer fields.
        values.put(COLUMN_USERANSWER_TABLE_INSPECTION_RAW_ID, userAnswerInspectionRawId);
        values.put(COLUMN_USERANSWER_TABLE_AUDIT_ID, userAnswerAuditId);
        values.put(COLUMN_USERANSWER_TABLE_AUDIT_QUESTION_ID, userAnswerAuditQuestionId);
        values.put(COLUMN_USERANSWER_TABLE_AUDIT_TOPIC_ID, userAnswerAuditTopicId);
        values.put(COLUMN_USERANSWER_TABLE_COMMENT, userAnswerComment);
        values.put(COLUMN_USERANSWER_TABLE_MODIFICATION_DATE, userAnswerAudiModificationDate);
        values.put(COLUMN_USERANSWER_TABLE_SELECTED_ANSWER_ID, userAnswerSelectedAnswerId);

        // User's uploads fields.
        values.put(COLUMN_USERAUDITANSWERUPLOADS_TABLE_UPLOAD_ID, userAuditAnswerUploadId);
        values.put(COLUMN_USERAUDITANSWERUPLOADS_TABLE_AUDIT_ID, userAuditAnswerUploadAuditId);
        values.put(COLUMN_USERAUDITANSWERUPLOADS_TABLE_AUDIT_QUESTION_ID, userAuditAnswerUploadQuestionId);
        values.put(COLUMN_USERAUDITANSWERUPLOADS_TABLE_UPLOAD_INSPECTION_RAW_ID, userAuditAnswerUploadInspectionRawId);
        values.put(COLUMN_USERAUDITANSWERUPLOADS_TABLE_UPLOAD_PATH, userAuditAnswerUploadPath);
        values.put(COLUMN_USERAUDITANSWERUPLOADS_TABLE_UPLOAD_MIME, userAuditAnswerUploadMime);
        // Put as a Boolean, while fromCursor reads this column as an int and treats only 1 as
        // true.
        values.put(COLUMN_USERAUDITANSWERUPLOADS_TABLE_WITH_EXTENSION, userAuditAnswerUploadWithExt);

        return values;
    }

    /**
     * Set AuditTopicView object from Cursor.
     *
     * @param  cursor type Cursor
     */
    @Override
    public final void fromCursor(Cursor cursor) {
        // Declared final, so the constructor's call always runs this body and no subclass override
        // can run before the subclass's fields are set. Every read uses an aliased name, so the
        // cursor must expose these aliases; auditBaseId comes from the _id alias with the double
        // underscore, and auditId from the id alias.
        auditBaseId = getLongVal(cursor, COLUMN_AUDIT_TABLE__ID);
        auditId = getLongVal(cursor, COLUMN_AUDIT_TABLE_ID);
        auditName = getStringVal(cursor, COLUMN_AUDIT_TABLE_NAME);
        auditSortOrder = getIntVal(cursor, COLUMN_AUDIT_TABLE_SORT_ORDER);
        auditAuditId = getLongVal(cursor,COLUMN_AUDIT_TABLE_AUDIT_ID);
        // questionId is read as a long, while the answer and upload ids below are read with
        // getIntVal into ints.
        questionId = getLongVal(cursor, COLUMN_TOPICQUESTION_TABLE_ID);
        questionName = getStringVal(cursor, COLUMN_TOPICQUESTION_TABLE_QUESTION);
        questionGuidance = getStringVal(cursor, COLUMN_TOPICQUESTION_TABLE_GUIDANCE);
        questionSortOrder = getIntVal(cursor, COLUMN_TOPICQUESTION_TABLE_SORT_ORDER);
        questionOptional = getIntVal(cursor, COLUMN_TOPICQUESTION_TABLE_OPTIONAL);
        questionComment = getIntVal(cursor, COLUMN_TOPICQUESTION_TABLE_COMMENT);
        questionCommentRemember = getIntVal(cursor, COLUMN_TOPICQUESTION_TABLE_COMMENT_REMEMBER);
        questionDocument = getIntVal(cursor, COLUMN_TOPICQUESTION_TABLE_DOCUMENT);
        questionAuditId = getLongVal(cursor, COLUMN_TOPICQUESTION_TABLE_AUDIT_ID);
        questionAuditTopicId = getIntVal(cursor, COLUMN_TOPICQUESTION_TABLE_AUDIT_TOPICS_ID);
        // On rows where the answers join found no match, these columns are NULL, and the stored
        // values are whatever getIntVal and getStringVal return for NULL.
        answerId = getIntVal(cursor, COLUMN_ANSWERS_TABLE_ID);
        answerDef = getIntVal(cursor, COLUMN_ANSWERS_TABLE_DEFAULT);
        answerName = getStringVal(cursor, COLUMN_ANSWERS_TABLE_ANSWER);
        answerScore = getIntVal(cursor, COLUMN_ANSWERS_TABLE_SCORE);
        answerAuditId = getIntVal(cursor, COLUMN_ANSWERS_TABLE_AUDIT_ID);
        answerTopicId = getIntVal(cursor, COLUMN_ANSWERS_TABLE_AUDIT_TOPIC_ID);
        answerQuestionId = getIntVal(cursor, COLUMN_ANSWERS_TABLE_TOPIC_QUESTION_ID);

        // Sticky answers.
        stickyAnswerId = getIntVal(cursor, COLUMN_STICKYANSWERS_TABLE__ID);
        stickyAnswerPropertyId = getIntVal(cursor, COLUMN_STICKYANSWERS_TABLE_PROPERTY_ID);
        stickyAnswerResponseId = getIntVal(cursor, COLUMN_STICKYANSWERS_TABLE_RESPONSE_ID);
        stickyAnswerQuestionId = getIntVal(cursor, COLUMN_STICKYANSWERS_TABLE_QUESTION_ID);

        // Remembered comments.
        rememberedCommentId = getIntVal(cursor, COLUMN_REMEM_COMMENTS_TABLE_ID);
        rememberedCommentComment = getStringVal(cursor, COLUMN_REMEM_COMMENTS_TABLE_COMMENT);
        rememberedCommentInspectionTypeId = getIntVal(cursor, COLUMN_REMEM_COMMENTS_TABLE_INSPECTION_TYPE_ID);
        rememberedCommentQuestionId = getIntVal(cursor, COLUMN_REMEM_COMMENTS_TABLE_QUESTION_ID);
        rememberedCommentPropertyId = getIntVal(cursor, COLUMN_REMEM_COMMENTS_TABLE_PROPERTY_ID);

        // User's answer fields.
        userAnswerId = getLongVal(cursor, COLUMN_USERANSWER_TABLE__ID);
        userAnswerInspectionRawId = getLongVal(cursor, COLUMN_USERANSWER_TABLE_INSPECTION_RAW_ID);
        userAnswerAuditId = getIntVal(cursor, COLUMN_USERANSWER_TABLE_AUDIT_ID);
        userAnswerAuditQuestionId = getIntVal(cursor, COLUMN_USERANSWER_TABLE_AUDIT_QUESTION_ID);
        userAnswerAuditTopicId = getIntVal(cursor, COLUMN_USERANSWER_TABLE_AUDIT_TOPIC_ID);
        userAnswerComment = getStringVal(cursor, COLUMN_USERANSWER_TABLE_COMMENT);
        userAnswerAudiModificationDate = getStringVal(cursor, COLUMN_USERANSWER_TABLE_MODIFICATION_DATE);
        userAnswerSelectedAnswerId = getIntVal(cursor, COLUMN_USERANSWER_TABLE_SELECTED_ANSWER_ID);

        // User's uploads fields.
        userAuditAnswerUploadId = getIntVal(cursor, COLUMN_USERAUDITANSWERUPLOADS_TABLE_UPLOAD_ID);
        userAuditAnswerUploadAuditId = getIntVal(cursor, COLUMN_USERAUDITANSWERUPLOADS_TABLE_AUDIT_ID);
        userAuditAnswerUploadQuestionId = getIntVal(cursor, COLUMN_USERAUDITANSWERUPLOADS_TABLE_AUDIT_QUESTION_ID);
        userAuditAnswerUploadInspectionRawId = getIntVal(cursor, COLUMN_USERAUDITANSWERUPLOADS_TABLE_UPLOAD_INSPECTION_RAW_ID);
        userAuditAnswerUploadPath = getStringVal(cursor, COLUMN_USERAUDITANSWERUPLOADS_TABLE_UPLOAD_PATH);
        userAuditAnswerUploadMime = getStringVal(cursor, COLUMN_USERAUDITANSWERUPLOADS_TABLE_UPLOAD_MIME);
        // Any value other than 1, including 0 or 2, gives false.
        userAuditAnswerUploadWithExt = getIntVal(cursor, COLUMN_USERAUDITANSWERUPLOADS_TABLE_WITH_EXTENSION) == 1;

    }


}
