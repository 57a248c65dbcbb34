/*
 * Records a file attached to an answer to an audit question during an inspection, mapped to and
 * from the UserAuditAnswerUploadsTable SQLite table. Unlike the other upload tables it extends
 * BaseTable directly and uses its own column names for path, mime type and extension flag.
 * Instances come from the full constructor or from a Cursor row, and toContentValues turns them
 * back into columns.
 */
package com.velvivo.db.model.user.uploads;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.velvivo.db.BaseTable;
import com.velvivo.db.ProjectBaseColumns;
import com.velvivo.db.Tablable;
import com.velvivo.db.provider.VelviVoContentProvider;

public class UserAuditAnswerUploadsTable extends BaseTable implements
		ProjectBaseColumns, Tablable {

	public static final String TABLE_NAME = "UserAuditAnswerUploadsTable";
	public static final String PATH = "UserAuditAnswerUploads";
	public static final Uri CONTENT_URI = VelviVoContentProvider.BASE_CONTENT_URI
			.buildUpon().appendPath(PATH).build();
	public static final String COLUMN_UPLOAD_ID = "upload_id";
	public static final String COLUMN_AUDIT_ID = "audit_id";
	public static final String COLUMN_AUDIT_QUESTION_ID = "audit_question_id";
	public static final String COLUMN_INSPECTION_RAW_ID = "inspection_raw_id";
	public static final String COLUMN_UPLOAD_PATH = "upload_path";
	public static final String COLUMN_UPLOAD_MIME = "upload_mime";
	/**
	 * The column is "with_ext", not the "with_extension" used by UserBaseUploadsTable, so rows of
	 * this table and of the other upload tables are not read by each other's code.
	 */
	public static final String COLUMN_WITH_EXTENSION = "with_ext";
	// table create and upgrade sql
	private static final String CREATE_SQL = "CREATE TABLE " + TABLE_NAME
			+ " (" + "_id" + " INTEGER PRIMARY KEY, " + COLUMN_UPLOAD_ID
			+ " INTEGER, " + COLUMN_AUDIT_ID + " INTEGER, " + "user_id"
			+ " INTEGER, " + COLUMN_AUDIT_QUESTION_ID + " INTEGER, "
			+ COLUMN_INSPECTION_RAW_ID + " INTEGER, " + COLUMN_UPLOAD_PATH
			+ " TEXT, " + COLUMN_UPLOAD_MIME + " TEXT, " + COLUMN_WITH_EXTENSION
			+ " INTEGER);";

	// auditable object details.
	private long mRawId = -1L;
	/**
	 * No constructor or setter assigns this, so it stays -1 unless read from a cursor, and
	 * toContentValues then writes -1.
	 */
	private int mUploadId = -1;

	private int mAuditId = -1;
	private int mAuditQuestionId = -1;
	private long mInspectionRawId = -1;

	// upload details
	private boolean mWithExtension = false;
	private String mUploadPath;
	private String mMime;

	/**
	 * rawId is kept for getRawId; toContentValues writes no _id column, so this path does not
	 * store it.
	 */
	public UserAuditAnswerUploadsTable(int auditId, int auditQuestionId,
			long inspectionRawId, String uploadPath, String mime,
			boolean withExtension, long rawId) {
		this.mAuditId = auditId;
		this.mAuditQuestionId = auditQuestionId;
		this.mInspectionRawId = inspectionRawId;
		this.mUploadPath = uploadPath;
		this.mMime = mime;
		this.mWithExtension = withExtension;
		this.mRawId = rawId;
	}

	public UserAuditAnswerUploadsTable(Cursor c) {
		fromCursor(c);
	}

	public static void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_SQL);

	}

	/**
	 * Dropping the table discards every stored answer upload before the empty table is recreated.
	 */
	public static void upgradeTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		createTable(db);
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();

		// user_id and _id are not written; every other column is, including the -1 defaults of ids
		// that were never set.
		cv.put(COLUMN_UPLOAD_ID, mUploadId);
		cv.put(COLUMN_AUDIT_ID, mAuditId);
		cv.put(COLUMN_AUDIT_QUESTION_ID, mAuditQuestionId);
		cv.put(COLUMN_INSPECTION_RAW_ID, mInspectionRawId);

		cv.put(COLUMN_UPLOAD_PATH, mUploadPath);
		cv.put(COLUMN_UPLOAD_MIME, mMime);
		cv.put(COLUMN_WITH_EXTENSION, mWithExtension);

		return cv;
	}

	/**
	 * A null or empty cursor leaves all fields at their defaults, e.g. mAuditId stays -1 and
	 * mUploadPath null.
	 */
	@Override
	public final void fromCursor(Cursor c) {
		if (c != null && c.getCount() > 0) {

			mRawId = getLongVal(c, "_id");
			mUploadId = getIntVal(c, COLUMN_UPLOAD_ID);
			mAuditId = getIntVal(c, COLUMN_AUDIT_ID);
			mAuditQuestionId = getIntVal(c, COLUMN_AUDIT_QUESTION_ID);
			mInspectionRawId = getLongVal(c, COLUMN_INSPECTION_RAW_ID);

			mUploadPath = getStringVal(c, COLUMN_UPLOAD_PATH);
			mMime = getStringVal(c, COLUMN_UPLOAD_MIME);
			mWithExtension = getBooleanVal(c, COLUMN_WITH_EXTENSION);
		}
	}

	public long getRawId() {
		return mRawId;
	}

	public String getUploadPath() {
		return mUploadPath;
	}

	public boolean isWithExtension() {
		return mWithExtension;
	}

	public String getMime() {
		return mMime;
	}

}
