/*
 * Maps one audit topic between its parsed AuditTopicPList, the SQLite table AuditTopicsTable and a
 * content-provider URI. An object is filled either from a plist together with the owning audit id,
 * or from a Cursor through fromCursor. It is written back out as ContentValues by toContentValues.
 * createTable and upgradeTable share CREATE_SQL, and upgrading drops the table with all its rows
 * before recreating it empty.
 */
package com.velvivo.db.model.audits.audit_topics;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.audits.audit_topics.AuditTopicPList;

public class AuditTopicsTable extends BaseTable implements ProjectBaseColumns, Tablable {

    public static final String PATH = "AuditTopics";
    public static final String PATH_WITH_QUESTIONS = "AuditTopicsWithQuestions";
    public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon().appendPath(PATH).build();
    public static final String TABLE_NAME = "AuditTopicsTable";

    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_SORT_ORDER = "sort_order";
    public static final String COLUMN_AUDIT_ID = "audit_id";

    /**
     * _id is the local row key and id is the server's. With UNIQUE (id, user_id, audit_id) ON
     * CONFLICT REPLACE, a second insert with the same three values deletes the old row and stores
     * the new one, so re-importing a topic overwrites it rather than adding a copy.
     */
    private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, id INTEGER, name TEXT, user_id INTEGER, sort_order INTEGER, audit_id INTEGER, UNIQUE (id, user_id, audit_id) ON CONFLICT REPLACE);";

    public static final String[] PROJECTION = new String[]{
            "id",
            AuditTopicsTable.COLUMN_NAME,
            AuditTopicsTable.COLUMN_SORT_ORDER,
            "user_id",
            AuditTopicsTable.COLUMN_AUDIT_ID
    };

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(CREATE_SQL);
    }

    public static void upgradeTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        createTable(db);
    }

    private Long mId;
    private Long mAuditId;
    private String mName;
    private Integer mSortOrder;

    /**
     * The audit id comes from the caller; only the topic's own id, name and sort order are read
     * from the plist.
     */
    public AuditTopicsTable(Long auditId, AuditTopicPList plistAuditTopic) {
        mId = plistAuditTopic.getId();
        mName = plistAuditTopic.getName();
        mSortOrder = plistAuditTopic.getSortOrder();
        mAuditId = auditId;
    }

    public AuditTopicsTable(Cursor cursor) {
        fromCursor(cursor);
    }

    /**
     * user_id is not among the values, so the written row gets a user_id only if the caller adds
     * one.
     */
    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put("id", mId);
        values.put(AuditTopicsTable.COLUMN_NAME, mName);
        values.put(AuditTopicsTable.COLUMN_SORT_ORDER, mSortOrder);
        values.put(AuditTopicsTable.COLUMN_AUDIT_ID, mAuditId);
        return values;
    }

    /**
     * This method is final, so the constructor's call can't reach a subclass override. A null or
     * empty cursor leaves all four fields null.
     */
    @Override
    public final void fromCursor(Cursor cursor) {
        if (cursor != null && cursor.getCount() != 0) {
            mId = getLongVal(cursor, "id");
            mName = (String) getVal(cursor, AuditTopicsTable.COLUMN_NAME);
            mSortOrder = (Integer) getVal(cursor, AuditTopicsTable.COLUMN_SORT_ORDER);
            mAuditId = getLongVal(cursor, AuditTopicsTable.COLUMN_AUDIT_ID);
        }
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long mId) {
        this.mId = mId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public Long getAuditId() {
        return mAuditId;
    }

    public void setAuditId(Long mAuditId) {
        this.mAuditId = mAuditId;
    }

    /**
     * Equality and hashCode use only the server id, so two topics with the same id match even if
     * their name, sort order or audit differ.
     */
    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (!(o instanceof AuditTopicsTable)) return equals;
        if (o == this) return true;
        return ((AuditTopicsTable) o).getId().equals(getId());
    }

    @Override
    public int hashCode() {
        return mId == null ? 0 : mId.hashCode();
    }
}
