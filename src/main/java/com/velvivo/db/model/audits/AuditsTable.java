/*
 * Defines the SQLite table of audits and maps one audit between an AuditPList, ContentValues and a
 * Cursor row. The static members give the content URI, the MIME types, the column list, and the
 * SQL that creates the table or, on upgrade, drops and recreates it. Instances compare and hash by
 * the audit id alone.
 */
package com.velvivo.db.model.audits;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;
import com.velvivo.io.model.plist.audits.AuditPList;

public class AuditsTable extends BaseTable implements ProjectBaseColumns, Tablable {

  public static final String TABLE_NAME = "AuditsTable";
  public static final String PATH = "Audits";
  public static final String CONTENT_TYPE =
      "vnd.android.cursor.dir/com.velvivo.provider/" + PATH;
  public static final String CONTENT_ITEM_TYPE =
      "vnd.android.cursor.item/com.velvivo.provider/" + PATH;
  /**
   * The base content URI with "Audits" appended as its last path segment.
   */
  public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI.buildUpon()
      .appendPath(PATH)
      .build();

  private static final String COLUMN_NAME = "name";
  private static final String COLUMN_SCORING = "scoring";
  private static final String COLUMN_RIGHT_OF_REPLY = "right_of_reply";
  private static final String COLUMN_TOPIC_COUNT = "topic_count";
  private static final String COLUMN_QUESTION_COUNT = "question_count";

  /**
   * Columns for queries; the local _id key is not among them.
   */
  public static final String[] PROJECTION = {
      "id", COLUMN_NAME, COLUMN_SCORING, COLUMN_RIGHT_OF_REPLY, "user_id",
      COLUMN_TOPIC_COUNT, COLUMN_QUESTION_COUNT,
  };

  /**
   * _id is the local key. The pair of id and user_id is unique, and an insert whose pair is
   * already stored replaces the old row instead of failing.
   */
  private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME + " ("
      + "_id"
      + " INTEGER PRIMARY KEY, "
      + "id"
      + " INTEGER, "
      + COLUMN_NAME
      + " TEXT, "
      + COLUMN_SCORING
      + " INTEGER, "
      + "user_id"
      + " INTEGER, "
      + COLUMN_RIGHT_OF_REPLY
      + " INTEGER, "
      + COLUMN_TOPIC_COUNT
      + " INTEGER, "
      + COLUMN_QUESTION_COUNT
      + " INTEGER,"
      + "UNIQUE ("
      + "id"
      + ", "
      + "user_id"
      + ") ON CONFLICT REPLACE);";

  public static void createTable(SQLiteDatabase db) {
    db.execSQL(CREATE_SQL);
  }

  /**
   * Drops the table and creates it empty, so every stored audit row is lost.
   */
  public static void upgradeTable(SQLiteDatabase db) {
    String alterTableSQL = "DROP TABLE IF EXISTS " + TABLE_NAME;
    db.execSQL(alterTableSQL);
    createTable(db);
  }

  private Long mId;
  private String mName;
  private Integer mScoring;
  private Integer mRightOfReply;
  private Integer mTopicCount;
  private Integer mQuestionCount;

  /**
   * Copies the parsed audit fields; no user id is taken from the plist.
   */
  public AuditsTable(AuditPList audit) {
    this.mId = audit.getId();
    this.mName = audit.getName();
    this.mScoring = audit.getScoring();
    this.mRightOfReply = audit.getRightOfReply();
    this.mTopicCount = audit.getTopicCount();
    this.mQuestionCount = audit.getQuestionCount();
  }

  public AuditsTable(Cursor cursor) {
    fromCursor(cursor);
  }

  /**
   * user_id is not among these values.
   */
  @Override public ContentValues toContentValues() {
    ContentValues cv = new ContentValues();
    cv.put("id", mId);
    cv.put(COLUMN_NAME, mName);
    cv.put(COLUMN_SCORING, mScoring);
    cv.put(COLUMN_RIGHT_OF_REPLY, mRightOfReply);
    cv.put(COLUMN_TOPIC_COUNT, mTopicCount);
    cv.put(COLUMN_QUESTION_COUNT, mQuestionCount);
    return cv;
  }

  /**
   * Marked final because the constructor calls it, so no subclass override can run before the
   * subclass is set up.
   */
  @Override public final void fromCursor(Cursor cursor) {
    mId = getLongVal(cursor, "id");
    mName = getVal(cursor, COLUMN_NAME);
    mScoring = getVal(cursor, COLUMN_SCORING);
    mRightOfReply = getVal(cursor, COLUMN_RIGHT_OF_REPLY);
    mTopicCount = getVal(cursor, COLUMN_TOPIC_COUNT);
    mQuestionCount = getVal(cursor, COLUMN_QUESTION_COUNT);
  }

  public Long getId() {
    return mId;
  }

  /**
   * Audits are equal when their ids are equal; hashCode also uses only the id, returning 0 for a
   * null id.
   */
  @Override public boolean equals(Object o) {
    if (!(o instanceof AuditsTable)) {
      return false;
    }
    if (o == this) return true;
    AuditsTable p = (AuditsTable) o;
    return p.getId().equals(getId());
  }

  @Override public int hashCode() {
    return mId == null ? 0 : mId.hashCode();
  }
}
