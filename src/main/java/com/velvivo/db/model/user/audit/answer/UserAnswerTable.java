/*
 * Represents one stored answer to an audit question, keyed by inspection, audit, question and
 * topic ids, with an optional comment, a modification date and the chosen answer id. Instances are
 * built from explicit values, where a null id becomes -1, or from a Cursor through fromCursor.
 * They are written back with toContentValues. toPlist produces a dictionary holding the question
 * id, the selected answer id, the comment and the date. Dates are Date objects in memory and are
 * stored as text formatted with DateUtils.dateFormatInUTC.
 */
package com.velvivo.db.model.user.audit.answer;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dd.plist.NSDictionary;
import com.velvivo.db.BaseTable;
import com.velvivo.db.PListSerializable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.util.DateUtils;

import java.util.Date;

public class UserAnswerTable extends BaseTable implements ProjectBaseColumns, Tablable, PListSerializable
{
    public static final String TABLE_NAME = "UserAnswerTable";
    public static final String PATH = "UserAnswer";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();

    public static final String COLUMN_AUDIT_ID = "auditId";
    public static final String COLUMN_AUDIT_QUESTION_ID = "auditQuestionId";
    public static final String COLUMN_AUDIT_TOPIC_ID = "auditTopicId";
    public static final String COLUMN_COMMENT = "comment";
    public static final String COLUMN_MODIFICATION_DATE = "modificationDate";
    public static final String COLUMN_SELECTED_ANSWER_ID = "selectedAnswerId";
    public static final String COLUMN_INSPECTION_RAW_ID = "inspectionRawId";

    /**
     * The modification date column is TEXT because toContentValues stores the formatted string
     * rather than a number.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME
            + " (" + _ID + " INTEGER PRIMARY KEY, "
            + COLUMN_INSPECTION_RAW_ID + " INTEGER, "
            + COLUMN_AUDIT_ID + " INTEGER, "
            + COLUMN_AUDIT_QUESTION_ID + " INTEGER, "
            + COLUMN_AUDIT_TOPIC_ID + " INTEGER, "
            + COLUMN_USER_RAW_ID + " INTEGER, "
            + COLUMN_COMMENT + " TEXT, "
            + COLUMN_MODIFICATION_DATE + " TEXT, "
            + COLUMN_SELECTED_ANSWER_ID + " INTEGER);";

    /**
     * -1 means not yet stored. The int id fields start at 0 and hold -1 only when the value
     * constructor received null for them.
     */
    private long mRawId = -1;
    private long mInspectionRawId;
    private int mAuditId;
    private int mAuditQuestionId;
    private int mAuditTopicId;
    private String mComment;
    private Date mModificationDate;
    private int mSelectedAnswerId;

    public static void createTable(SQLiteDatabase database)
    {
        database.execSQL(CREATE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase database)
    {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(database);
    }
    public long getRawId()
    {
        return mRawId;
    }

    /**
     * Boxed Integer arguments let callers pass null for an unknown id, and each null becomes -1;
     * for example, a null topic id is stored as auditTopicId -1. The new object keeps mRawId -1,
     * so it is inserted as a new row.
     */
    public UserAnswerTable(long mInspectionRawId, Integer mAuditId, Integer mAuditQuestionId, Integer mAuditTopicId, String mComment, Date mModificationDate, Integer mSelectedAnswerId) {
        this.mInspectionRawId = mInspectionRawId;
        this.mAuditId = mAuditId != null ? mAuditId : -1;
        this.mAuditQuestionId = mAuditQuestionId != null ? mAuditQuestionId : -1;
        this.mAuditTopicId = mAuditTopicId != null ? mAuditTopicId : -1;
        this.mComment = mComment;
        this.mModificationDate = mModificationDate;
        this.mSelectedAnswerId = mSelectedAnswerId != null ? mSelectedAnswerId : -1;
    }

    public UserAnswerTable(Cursor cursor)
    {
        // fromCursor is final, so this constructor call cannot run a subclass override on a partly
        // built object.
        fromCursor(cursor);
    }

    @Override
    public ContentValues toContentValues()
    {
        ContentValues values = new ContentValues();
        // Only a loaded row id is sent, so a new answer gets its rowid from SQLite.
        if (mRawId != -1)
        {
            values.put(_ID, mRawId);
        }

        values.put(COLUMN_INSPECTION_RAW_ID, mInspectionRawId);
        values.put(COLUMN_AUDIT_ID, mAuditId);
        values.put(COLUMN_AUDIT_QUESTION_ID, mAuditQuestionId);
        values.put(COLUMN_AUDIT_TOPIC_ID, mAuditTopicId);
        values.put(COLUMN_COMMENT, mComment);
        // A null date leaves the key out entirely, so an insert stores NULL and an update keeps
        // the column's current text.
        if (mModificationDate != null)
            values.put(COLUMN_MODIFICATION_DATE, DateUtils.dateFormatInUTC.format(mModificationDate));
        values.put(COLUMN_SELECTED_ANSWER_ID, mSelectedAnswerId);

        return values;
    }

    @Override
    public final void fromCursor(Cursor cursor)
    {
        // For a null or empty cursor no column is read and the fields keep their defaults: mRawId
        // -1, ids 0, comment and date null.
        if (cursor != null && cursor.getCount() > 0)
        {
            mRawId = getLongVal(cursor, _ID);
            mInspectionRawId = getLongVal(cursor, COLUMN_INSPECTION_RAW_ID);
            mAuditId = getIntVal(cursor, COLUMN_AUDIT_ID);
            mAuditQuestionId = getIntVal(cursor, COLUMN_AUDIT_QUESTION_ID);
            mAuditTopicId = getIntVal(cursor, COLUMN_AUDIT_TOPIC_ID);
            mComment = getStringVal(cursor, COLUMN_COMMENT);
            // Reads back the text column written by toContentValues through the base class
            // getDateVal.
            mModificationDate = getDateVal(cursor, COLUMN_MODIFICATION_DATE);
            mSelectedAnswerId = getIntVal(cursor, COLUMN_SELECTED_ANSWER_ID);
        }
    }


    public long getInspectionRawId()
    {
        return mInspectionRawId;
    }

    public int getAuditId()
    {
        return mAuditId;
    }

    public int getAuditQuestionId()
    {
        return mAuditQuestionId;
    }

    @Override
    public NSDictionary toPlist()
    {
        // Audit id, topic id and inspection id are not part of the dictionary; only comment,
        // question, selectedAnswer and modificationDate may appear.
        NSDictionary dictionary = new NSDictionary();
        // The comment key is added only when a comment exists, so a null comment leaves no entry
        // rather than an empty one.
        if (mComment != null)
            dictionary.put("comment", mComment);

        // The question and answer ids are nested as dictionaries holding one id key; an answer
        // built with a null selected answer yields selectedAnswer with id -1.
        NSDictionary jsonQuestion = new NSDictionary();
        jsonQuestion.put("id", Integer.valueOf(mAuditQuestionId));
        dictionary.put("question", jsonQuestion);

        NSDictionary jsonAnswer = new NSDictionary();
        jsonAnswer.put("id", Integer.valueOf(mSelectedAnswerId));
        dictionary.put("selectedAnswer", jsonAnswer);
        // The date is written with the same DateUtils.dateFormatInUTC formatter as the database
        // column, and is left out when null.
        if (mModificationDate != null)
            dictionary.put("modificationDate", DateUtils.dateFormatInUTC.format(mModificationDate));
        return dictionary;
    }
}
