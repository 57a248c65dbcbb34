/*
 * Maps rows of RememberedCommentsTable, which hold comment text kept for an audit question along
 * with its property and inspection type, to and from Java objects. A record is built from a
 * RememberedCommentsPList entry plus the owning question id, or from a Cursor row. toContentValues
 * then gives the values for an insert through the provider at CONTENT_URI. createTable and
 * upgradeTable build the schema from CREATE_SQL, and PROJECTION lists the columns fromCursor
 * reads. Equality and hashing use the four ids and ignore the comment text.
 */
package com.velvivo.db.model.audits.audit_topics.topic_questions.comments;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.audits.audit_topics.topic_question.comments.RememberedCommentsPList;

import java.util.Arrays;

public class RememberedCommentsTable extends BaseTable
        implements ProjectBaseColumns, Tablable {

    // Columns in Remembered Comments Table
    public static final String COLUMN_QUESTION_ID = "question_id";

    public static final String COLUMN_COMMENT = "comments";
    public static final String COLUMN_PROPERTY_ID = "property_id";
    public static final String COLUMN_INSPECTION_TYPE_ID = "inspection_type_id";

    public static final String TABLE_NAME = "RememberedCommentsTable";

    public static final String PATH = "RememberedComments";

    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon()
            .appendPath(PATH)
            .build();

    /**
     * MIME type for a set of rows, following Android's vnd.android.cursor.dir convention;
     * CONTENT_ITEM_TYPE below is the single-row form.
     */
    public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/com.velvivo.provider/" + PATH;

    public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/com.velvivo.provider/" + PATH;

    // SQL for creating RememberedComments Table
    private static final String CREATE_SQL =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + "_id INTEGER PRIMARY KEY, "
                    + "id INTEGER, "
                    + COLUMN_PROPERTY_ID + " INTEGER, "
                    + COLUMN_COMMENT + " TEXT, "
                    + "user_id INTEGER, "
                    + COLUMN_INSPECTION_TYPE_ID + " INTEGER, "
                    + COLUMN_QUESTION_ID + " INTEGER);"
            ;

    /**
     * Creates the table.
     *
     * @param db The database.
     */
    public static void createTable(final SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    /**
     * Drops the table and creates it again.
     *
     * @param db The database.
     */
    public static void upgradeTable(final SQLiteDatabase db) {
        // Dropping first loses every stored row; the table comes back empty with the current
        // CREATE_SQL schema.
        db.execSQL("DROP TABLE IF EXISTS "  + TABLE_NAME);
        createTable(db);
    }

    /**
     * _id is not listed, so a cursor built from this projection carries only data columns and
     * user_id.
     */
    public static final String[] PROJECTION = new String[] {
            "id",
            COLUMN_COMMENT,
            COLUMN_PROPERTY_ID,
            "user_id",
            COLUMN_INSPECTION_TYPE_ID,
            COLUMN_QUESTION_ID
    };

    /**
     * Ids start at -1, so a record built from a null or empty cursor still has non-null ids for
     * equals and hashCode.
     */
    private Long mId = -1L;
    private Long mQuestionId = -1L;

    private String mComment;
    private Long mInspectionTypeId = -1L;
    private Long mPropertyId = -1L;

    public RememberedCommentsTable(final Cursor c) {
        fromCursor(c);
    }

    /**
     * questionId comes from the caller rather than from the list entry, which ties the comment to
     * the question it was parsed under.
     */
    public RememberedCommentsTable(Long questionId, RememberedCommentsPList remComment) {
        super();
        this.mQuestionId = questionId;
        this.mId = remComment.getCommentId();

        this.mComment = remComment.getComment();

        this.mInspectionTypeId = remComment.getInspectionTypeId();
        this.mPropertyId = remComment.getPropertyId();
    }

    @Override
    public ContentValues toContentValues() {
        // Neither _id nor user_id is put here, so an insert leaves _id for SQLite to assign and
        // user_id to whatever the inserting code adds.
        ContentValues values = new ContentValues();

        values.put("id", mId);

        values.put(COLUMN_COMMENT, mComment);

        values.put(COLUMN_QUESTION_ID, mQuestionId);

        values.put(COLUMN_INSPECTION_TYPE_ID, mInspectionTypeId);
        values.put(COLUMN_PROPERTY_ID, mPropertyId);

        return values;
    }

    @Override
    public final void fromCursor(Cursor c) {
        // A null or empty cursor leaves every field at its initial value: -1 for the ids and null
        // for the comment.
        if (c == null || c.getCount() == 0) { return; }

        mId = getLongVal(c, "id");

        mComment = (String) getVal(c, COLUMN_COMMENT);

        mQuestionId = getLongVal(c, COLUMN_QUESTION_ID);

        mInspectionTypeId = getLongVal(c, COLUMN_INSPECTION_TYPE_ID);
        mPropertyId = getLongVal(c, COLUMN_PROPERTY_ID);
    }

    public Long getCommentId() {
        return mId;
    }

    public Long getInspectionTypeId() {
        return mInspectionTypeId;
    }

    public Long getPropertyId() {
        return mPropertyId;
    }

    public Long getQuestionId() {
        return mQuestionId;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof RememberedCommentsTable)) {
            return false;
        } else if (o == this) {
            return true;
        } else {
            RememberedCommentsTable record1 = (RememberedCommentsTable) o;
            // The comment text is not compared, so two records with the same four ids but
            // different wording count as equal.
            return record1.getCommentId().equals(getCommentId())
                    && record1.getInspectionTypeId().equals(getInspectionTypeId())
                    && record1.getPropertyId().equals(getPropertyId())
                    && record1.getQuestionId().equals(getQuestionId());
        }
    }

    @Override
    public int hashCode() {
        // Both branches hash the same four ids but give different numbers. The first follows
        // Arrays.hashCode, with seed 1 and Long.hashCode per element. The second seeds 17 and
        // truncates each long to int. With all ids at -1, the second runs 17, 526, 16305, 505454
        // and ends at 15669073.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return Arrays.hashCode(new Object[]{mId, mQuestionId, mInspectionTypeId, mPropertyId});
        } else {
            int result = 17;
            result = 31 * result + (int) mId.longValue();
            result = 31 * result + (int) mQuestionId.longValue();
            result = 31 * result + (int) mInspectionTypeId.longValue();
            result = 31 * result + (int) mPropertyId.longValue();
            return result;
        }
    }
}
