/*
 * Maps content URIs under one authority to SQLite tables and to hand-written join queries, and
 * scopes most reads and writes to a user id kept in the default shared preferences. The static
 * UriMatcher turns each path into an int code. query switches on that code and either runs a
 * generic table query, with the table found by getTableName, or builds raw SQL. insert,
 * bulkInsert, update and delete find their table through getTableName and add a user_id value or
 * condition. onCreate must run first, because it sets up the database helper, the preferences and
 * the resolver that every other method uses.
 */
package com.velvivo.db.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.velvivo.db.RWDatabase;
import com.velvivo.db.model.audits.audit_topics.topic_questions.comments.RememberedCommentsTable;
import com.velvivo.db.model.dictionaries.ActionPrioritiesTable;
import com.velvivo.db.model.dictionaries.ActionUpdateCategoriesTable;
import com.velvivo.db.model.dictionaries.ModulesActionTable;
import com.velvivo.db.model.dictionaries.ModulesInspectionTable;
import com.velvivo.db.model.dictionaries.modules_actions.ModulesActionTopLevelEntriesTable;
import com.velvivo.db.model.dictionaries.modules_actions.actionTopLevelEntries.ModulesActionSubLevelEntriesTable;
import com.velvivo.db.model.dictionaries.modules_inspection.ModulesInspectionTopLevelEntiresTable;
import com.velvivo.db.model.dictionaries.modules_inspection.inspectionTopLevelEntires.ModulesInspectionSubLevelEntriesTable;
import com.velvivo.db.model.errors.InconsistencyErrorsTable;
import com.velvivo.db.model.properties.PropertiesCategoryTable;
import com.velvivo.db.model.properties.PropertiesNameTable;
import com.velvivo.db.model.properties.PropertiesTable;
import com.velvivo.db.model.properties.SeverityTable;
import com.velvivo.db.model.properties.properties.AssignedToTable;
import com.velvivo.db.model.properties.properties.CustomFieldTabsTable;
import com.velvivo.db.model.properties.properties.CustomFieldsTable;
import com.velvivo.db.model.properties.properties.InspectionSubTypesTable;
import com.velvivo.db.model.properties.properties.InspectionTypesTable;
import com.velvivo.db.model.properties.properties.InspectionWithSubtypeQuery;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.properties.properties.OutstandingActionsTable;
import com.velvivo.db.model.properties.properties.OwnerUsersTable;
import com.velvivo.db.model.properties.properties.UnitsTable;
import com.velvivo.db.model.properties.properties.actions.EmailActionsTable;
import com.velvivo.db.model.properties.properties.actions.EmailsListTable;
import com.velvivo.db.model.properties.properties.actions.ProgressUpdatesTable;
import com.velvivo.db.model.properties.properties.inspections.InspectionDatesTable;
import com.velvivo.db.model.user.audit.UserAuditValidationTable;
import com.velvivo.db.model.user.audit.answer.UserAnswerTable;
import com.velvivo.db.model.user.detail.UsersTable;
import com.velvivo.db.model.user.login.UserLoginTable;
import com.velvivo.db.model.user.uploads.UserActionUploadsTable;
import com.velvivo.db.model.user.uploads.UserAuditAnswerUploadsTable;
import com.velvivo.db.model.user.uploads.UserInspectionUploadsTable;
import com.velvivo.db.model.user.uploads.UserProgressUpdateUploadsTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of Content Provider.
 *
 * <p>
 * To configure a directory of rows, the URI content is defined as follows:
 * </p>
 *
 * <pre>
 *  content://authority/path/table
 *  </pre>
 * <p>
 * To get the URI of a row:
 * </p>
 *
 * <pre>
 *  content://authority/path/table/#
 *  </pre>
 * <p>
 * We are using the UriMatcher (S_URI_MATCHER) to define our database query and insert (see implementation below).
 * </p>
 */

public class VelviVoContentProvider extends ContentProvider {

    /**
     * Codes that S_URI_MATCHER returns for the path patterns registered in the static block;
     * query, getContentUri and getTableName all branch on them. Duplicate values would be a
     * compile error in those switches, so each constant must stay distinct, and none may equal
     * UriMatcher.NO_MATCH (-1), which is what unregistered paths produce.
     */
    private static final int ACTIONS_WITH_SEVERITY_COLOUR = 609;
    private static final int ACTION_PROIRITIES = 306;
    private static final int ACTION_PROIRITIES_ID = 307;
    private static final int ACTION_UPDATE_CATEGORY = 151;
    private static final int ACTION_UPDATE_CATEGORY_ID = 150;
    private static final int ACTION_UPLOADS = 600;
    private static final int ACTION_UPLOADS_ID = 601;
    private static final int ALLOWED_FILE_EXTS = 910;
    private static final int ANSWERED = 408;
    private static final int ANSWERED_ID = 409;
    private static final int ANSWERS = 406;
    private static final int ANSWERS_ID = 407;
    private static final int ANSWERS_WITH_STICKY = 411;
    private static final int ASSIGN_TO = 106;
    private static final int ASSIGN_TO_ID = 107;
    private static final int AUDITS = 400;
    private static final int AUDITS_ID = 401;
    private static final int AUDIT_TOPICS = 402;
    private static final int AUDIT_TOPICS_ID = 403;
    private static final int AUDIT_TOPICS_WITH_QUESTIONS = 410;
    private static final int AUDIT_TOPICS_WITH_QUESTIONS_VIEW = 1002;
    private static final int AUDIT_UPLOADS = 602;
    private static final int AUDIT_UPLOADS_ID = 603;
    private static final int CATEGORIES = 1004;
    private static final int CUSTOM_FIELDS = 161;
    private static final int CUSTOM_FIELDS_ID = 160;
    private static final int CUSTOM_FIELD_TABS = 166;
    private static final int CUSTOM_FIELD_TABS_ID = 165;
    private static final int EMAIL_ACTIONS = 610;
    private static final int EMAIL_LISTS = 620;
    private static final int INCONSISTENCY_ERRORS = 1010;
    private static final int INSPECTION = 104;
    private static final int INSPECTION_DATE = 112;
    private static final int INSPECTION_DATE_ID = 113;
    private static final int INSPECTION_ID = 105;
    /**
     * Returned for InspectionsScheduledGroup/#. Only query handles it. getTableName has no entry
     * for it, so insert, update and delete on this URI throw UnsupportedOperationException.
     */
    private static final int INSPECTION_SCHEDULE_GROUP = 116;
    private static final int INSPECTION_SUB_TYPE = 110;
    /**
     * Returned for InspectionSubTypes/# (one numeric segment). query has no case for this code, so
     * it falls to the default branch and throws. getTableName and getContentUri resolve it to
     * InspectionSubTypesTable, so writes through this URI reach that table.
     */
    private static final int INSPECTION_SUB_TYPE_COUNT = 114;
    private static final int INSPECTION_SUB_TYPE_ID = 111;
    private static final int INSPECTION_TYPE = 108;
    private static final int INSPECTION_TYPE_ID = 109;
    private static final int INSPECTION_UPLOADS = 604;
    private static final int INSPECTION_UPLOADS_ID = 605;
    /**
     * Shared by two patterns, with two or three numeric segments. The optional third segment turns
     * on a synced filter in query.
     */
    private static final int INSPECTION_WITH_SUB_TYPE_ID = 117;
    private static final int INSPECTION_WITH_SUB_TYPE_ID_GROUPED = 119;
    private static final int MODULES_ACTIONS = 300;
    private static final int MODULES_ACTIONS_ID = 301;
    private static final int MODULES_ACTIONS_SUB_LEVEL = 304;
    private static final int MODULES_ACTIONS_SUB_LEVEL_ID = 305;
    private static final int MODULES_ACTIONS_TOP_LEVEL = 302;
    private static final int MODULES_ACTIONS_TOP_LEVEL_ID = 303;
    private static final int MODULES_INSPECTION = 200;
    private static final int MODULES_INSPECTION_ID = 201;
    private static final int MODULES_INSPECTION_SUB_LEVEL = 204;
    private static final int MODULES_INSPECTION_SUB_LEVEL_ID = 205;
    private static final int MODULES_INSPECTION_TOP_LEVEL = 202;
    private static final int MODULES_INSPECTION_TOP_LEVEL_ID = 203;
    private static final int MODULES_SUB_ACTIONS_ID = 309;
    private static final int OUTSTANDING_ACTIONS = 131;
    private static final int OUTSTANDING_ACTIONS_ID = 130;
    private static final int OWNER = 102;
    private static final int OWNER_ID = 103;
    private static final int PROGRESS_UPDATES = 141;
    private static final int PROGRESS_UPDATES_ID = 140;
    private static final int PROGRESS_UPDATE_UPLOADS = 606;
    private static final int PROGRESS_UPDATE_UPLOADS_ID = 607;
    private static final int PROPERTIES_NAME = 1003;
    private static final int PROPERTIES_WITH_SYNC_INFO = 1006;
    private static final int PROPERTY = 100;
    private static final int PROPERTY_ID = 101;
    private static final int REMEMBERED_COMMENTS = 1020;
    private static final int SCHEDULED_INSPECTIONS_COUNT = 800;
    private static final int SCHEDULED_INSPECTIONS_WITH_SUB_TYPE_ID = 118;
    private static final int SERVER_SETTINGS = 911;
    private static final int SEVERITIES = 1005;
    private static final int SEVERITY_ID = 1007;
    private static final int STICKY_ANSWERS = 1000;
    private static final int TOPIC_QUESTION = 404;
    private static final int TOPIC_QUESTIONS_WITH_ANSWERS = 1001;
    private static final int TOPIC_QUESTION_ID = 405;
    private static final int UNITS = 121;
    private static final int UNITS_ID = 120;
    private static final int USERS = 920;
    private static final int USER_ACTION = 500;
    private static final int USER_ACTION_CATEGORY_GROUP = 608;
    private static final int USER_AUDIT_VALIDATION = 900;
    private static final int USER_LOGIN = 700;

    /**
     * Database helper created in onCreate; each operation opens a readable or writable database
     * from it on every call.
     */
    private RWDatabase mRWDatabase;

    /**
     * Target of setNotificationUri and notifyChange calls. It is assigned only when onCreate gets
     * a non-null Context.
     */
    private ContentResolver contentResolver;

    /**
     * Holds the current user id under "EXTRA_PARAM_USER_RAW_ID". Every operation reads it again,
     * so a change of user applies to the next call without restarting the provider. A missing key
     * yields -1.
     */
    private SharedPreferences defaultSharedPreferences;

    /**
     * Authority shared by every pattern in S_URI_MATCHER. A URI with any other authority matches
     * nothing and reaches the default branches.
     */
    public static final String CONTENT_AUTHORITY = "com.velvivo.provider";

    /**
     * Root URI for this authority; path segments such as "Properties" are appended to it to form
     * table URIs.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Built with NO_MATCH as the root code, so an unregistered path returns -1. That value hits
     * query's default branch and getTableName's null result.
     */
    private static final UriMatcher S_URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Log tag used by parseId when the last path segment cannot be parsed.
     */
    private static final String TAG = VelviVoContentProvider.class.getSimpleName();

    /**
     * This is our defined data model
     */
    static {
        // Define all possible URI combinations/Table data
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "Properties/#", PROPERTY_ID);
        // The # wildcard matches only a segment made of digits. So Properties/5 yields PROPERTY_ID
        // and Properties/abc yields NO_MATCH. Item and directory patterns differ in segment count,
        // so the order of registration does not change which code a URI gets.
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "Properties", PROPERTY);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "OwnerUsers/#", OWNER_ID);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "OwnerUsers", OWNER);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "Inspections/#", INSPECTION_ID);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "Inspections", INSPECTION);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "AssignedTo/#", ASSIGN_TO_ID);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "AssignedTo", ASSIGN_TO);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "Units/#", UNITS_ID);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "Units", UNITS);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "CustomFields/#", CUSTOM_FIELDS_ID);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "CustomFields", CUSTOM_FIELDS);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "CustomFieldTabs/#", CUSTOM_FIELD_TABS_ID);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "CustomFieldTabs", CUSTOM_FIELD_TABS);

        // Users has only a directory pattern, so rows of UsersTable can't be addressed by id
        // through this provider.
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "Users", USERS);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "EmailActions", EMAIL_ACTIONS);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "EmailsList", EMAIL_LISTS);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "InspectionTypes/#", INSPECTION_TYPE_ID);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "InspectionTypes", INSPECTION_TYPE);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "OutstandingActions/#", OUTSTANDING_ACTIONS_ID);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "OutstandingActions", OUTSTANDING_ACTIONS);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ProgressUpdates/#", PROGRESS_UPDATES_ID);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ProgressUpdates", PROGRESS_UPDATES);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ActionUpdateCategories/#", ACTION_UPDATE_CATEGORY_ID);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ActionUpdateCategories", ACTION_UPDATE_CATEGORY);

        // In InspectionSubTypes/7/3, the path segments are ["InspectionSubTypes","7","3"]. query
        // reads segment 1 (7) as the property id and segment 2 (3) as the top-level entry id.
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "InspectionSubTypes/#/#", INSPECTION_SUB_TYPE_ID);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "InspectionSubTypes/#", INSPECTION_SUB_TYPE_COUNT);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "InspectionSubTypes", INSPECTION_SUB_TYPE);

        // InspectionWithSubtype/12/4 selects property 12 and inspection type 4.
        // InspectionWithSubtype/12/4/1 also requires inspection_is_synced to equal 1.
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "InspectionWithSubtype/#/#", INSPECTION_WITH_SUB_TYPE_ID);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "InspectionWithSubtype/#/#/#", INSPECTION_WITH_SUB_TYPE_ID);
        // Same two leading ids as InspectionWithSubtype, but query returns one row per category_id
        // with a gcount column.
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "InspectionWithSubtypeGrouped/#/#", INSPECTION_WITH_SUB_TYPE_ID_GROUPED);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "InspectionDates/#", INSPECTION_DATE_ID);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "InspectionDates", INSPECTION_DATE);

        // The numeric segment is the property id. query reads it with ContentUris.parseId and
        // returns scheduled inspections grouped by category and subcategory.
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "InspectionsScheduledGroup/#", INSPECTION_SCHEDULE_GROUP);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ModulesInspection", MODULES_INSPECTION);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ModulesInspection/#", MODULES_INSPECTION_ID);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ModulesInspectionTopLevelEntires", MODULES_INSPECTION_TOP_LEVEL);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ModulesInspectionTopLevelEntires/#", MODULES_INSPECTION_TOP_LEVEL_ID);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ModulesInspectionSubLevelEntires", MODULES_INSPECTION_SUB_LEVEL);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ModulesInspectionSubLevelEntires/#", MODULES_INSPECTION_SUB_LEVEL_ID);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ModulesAction", MODULES_ACTIONS);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ModulesAction/#", MODULES_ACTIONS_ID);
        // ModulesAction/a/b gives query the modules action id (segment 1) and the top-level entry
        // id (segment 2), while ModulesAction/# means the inspection module id.
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ModulesAction/#/#", MODULES_SUB_ACTIONS_ID);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ModulesActionTopLevelEntires", MODULES_ACTIONS_TOP_LEVEL);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ModulesActionTopLevelEntires/#", MODULES_ACTIONS_TOP_LEVEL_ID);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ModulesActionSubLevelEntires", MODULES_ACTIONS_SUB_LEVEL);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ModulesActionSubLevelEntires/#", MODULES_ACTIONS_SUB_LEVEL_ID);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ActionPriorities", ACTION_PROIRITIES);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ActionPriorities/#", ACTION_PROIRITIES_ID);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "Audits", AUDITS);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "Audits/#", AUDITS_ID);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "AuditTopics", AUDIT_TOPICS);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "AuditTopics/#", AUDIT_TOPICS_ID);
        // The numeric segment is an audit id; query returns that audit's topics with a question
        // count.
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "AuditTopicsWithQuestions/#", AUDIT_TOPICS_WITH_QUESTIONS);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "TopicQuestions", TOPIC_QUESTION);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "TopicQuestions/#", TOPIC_QUESTION_ID);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "Answers", ANSWERS);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "Answers/#", ANSWERS_ID);
        // The numeric segment is a topic question id. query also requires exactly one
        // selectionArg, the property id used to join sticky answers.
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "AnswersWithSticky/#", ANSWERS_WITH_STICKY);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "UserAnswer", ANSWERED);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "UserAnswer/#", ANSWERED_ID);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "UserAction", USER_ACTION);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "UserActionCategoryGroup/#", USER_ACTION_CATEGORY_GROUP);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ActionsWithSeverityColour", ACTIONS_WITH_SEVERITY_COLOUR);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "UserActionUploads", ACTION_UPLOADS);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "UserActionUploads/#", ACTION_UPLOADS_ID);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "UserAuditAnswerUploads", AUDIT_UPLOADS);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "UserAuditAnswerUploads/#", AUDIT_UPLOADS_ID);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "UserInspectionUploads", INSPECTION_UPLOADS);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "UserInspectionUploads/#", INSPECTION_UPLOADS_ID);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "UserProgressUpdateUploads", PROGRESS_UPDATE_UPLOADS);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "UserProgressUpdateUploads/#", PROGRESS_UPDATE_UPLOADS_ID);

        // The numeric segment is a property id. The matching query returns rows rather than a
        // number, so the count is the row count of the cursor.
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "InspectionsCount/#", SCHEDULED_INSPECTIONS_COUNT);

        // UserLoginTable is the only table that insert, bulkInsert, delete and update leave
        // unscoped by user id, and the query branch for this code passes the caller's selection
        // through unchanged.
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "UserLogin", USER_LOGIN);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "UserAuditValidation", USER_AUDIT_VALIDATION);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "AllowedFileExts", ALLOWED_FILE_EXTS);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "ServerSettings", SERVER_SETTINGS);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "StickyAnswers", STICKY_ANSWERS);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "RememberedComments", REMEMBERED_COMMENTS);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "TopicQuestionsWithAnswers", TOPIC_QUESTIONS_WITH_ANSWERS);
        // query takes all arguments for this view from selectionArgs, except the user id, which it
        // appends as the last bound value.
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "AuditTopicsView", AUDIT_TOPICS_WITH_QUESTIONS_VIEW);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "PropertiesCategory", CATEGORIES);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "PropertiesName", PROPERTIES_NAME);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "PropertiesSeverity", SEVERITIES);
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "PropertiesSeverity/#", SEVERITY_ID);

        // query uses the caller's projection and selection verbatim inside raw SQL for this code,
        // and adds a per-property synced flag.
        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "PropertiesSyncedQuery", PROPERTIES_WITH_SYNC_INFO);

        S_URI_MATCHER.addURI(CONTENT_AUTHORITY, "InconsistencyErrors", INCONSISTENCY_ERRORS);
    }

    /**
     * Here we perform database initialization as a part of our class
     */
    @Override
    public boolean onCreate() {
        // getContext can return null, so it is read once and checked before obtaining the resolver
        // below.
        Context ctx = getContext();

        defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        // A single helper instance serves all later calls; query takes a readable database from it
        // and the write methods a writable one.
        mRWDatabase = new RWDatabase(ctx);

        // Without a Context, contentResolver stays null, and the notification calls in the other
        // methods depend on it.
        if (ctx != null) {
            contentResolver = ctx.getContentResolver();
        }

        // Returning true reports to Android that the provider loaded and can receive calls.
        return true;
    }

    /**
     * Returns the numeric last path segment, or 0 when it can't be parsed. Properties/42 gives 42;
     * Properties gives 0 after the NumberFormatException is logged. query calls this for every
     * URI, including directory and multi-segment ones, so the result only means a row id in the
     * branches that use it.
     */
    private long parseId(Uri uri) {
        long id = 0;

        try {
            // ContentUris.parseId parses the last path segment as a long and throws when that
            // segment is not a number.
            id = ContentUris.parseId(uri);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        return id;
    }

    /**
     * Given a URI, we perform database query (in case these rows exists in database) and return in cursor
     *
     * @param uri           The result of parsing the selector and opening the table
     * @param projection    The table columns to return from the query
     * @param selection     SQL WHERE clause; use ? for substitutable parameters
     * @param selectionArgs Array of selection criteria; substitute for the ? parameters
     * @param sortOrder     A SQL ORDER BY statement
     * @return The query results, or null if the uri id is negative
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // One readable database serves the whole call; the returned cursor stays tied to it until
        // the caller closes the cursor.
        SQLiteDatabase db = mRWDatabase.getReadableDatabase();

        Cursor c;

        String qb;

        // For InspectionTypes/12 and ModulesAction/3 this value is a property id and an inspection
        // module id, not a row id of the named table.
        long id = parseId(uri);

        // A last segment such as "-3" parses to a negative number and returns null here, before
        // matching. Otherwise it would not match any # pattern and would reach the default
        // branch's exception.
        if (id < 0) {
            return null;
        }

        // With no stored user the id is -1. Inserts made in that state also write user_id -1, so
        // such rows are visible only while the key is absent.
        long userId = defaultSharedPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);

        String[] selectionArgs2;

        int matchedType = S_URI_MATCHER.match(uri);

        switch (matchedType) {

            // selectionArgs must supply four values in this order: sticky-answer property id,
            // audit id, audit topic id and topic question id. The user id is concatenated into the
            // text three times rather than bound.
            case TOPIC_QUESTIONS_WITH_ANSWERS:
                qb = "SELECT * FROM TopicQuestionsTable AS tqt " +
                        "LEFT JOIN AnswersTable AS at ON at.topic_question_id=tqt.id AND at.user_id="+userId+" " +
                        "LEFT JOIN StickyAnswersTable AS sat ON sat.response_id=at.id AND sat.property_id=? AND sat.user_id="+userId+" " +
                        "WHERE tqt.audit_id=? AND tqt.user_id="+userId+" AND tqt.audit_topics_id=? AND at.topic_question_id=? ORDER BY tqt.id DESC";

                // projection and sortOrder play no part in this branch; the SQL fixes both the
                // columns and the order.
                c = db.rawQuery(qb, selectionArgs);

                break;
            case AUDIT_TOPICS_WITH_QUESTIONS_VIEW:
                // The SQL below has six placeholders, and the last one is the topic's user_id. The
                // caller supplies the first five: sticky property id, remembered-comment property
                // id, user-answer inspectionRawId, upload inspection_raw_id and audit id. For
                // example, {"12","12","5","5","3"} with user 7 becomes
                // {"12","12","5","5","3","7"}.
                selectionArgs2 = selectionArgs == null ? new String[]{String.valueOf(userId)} : Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
                selectionArgs2[selectionArgs2.length - 1] = String.valueOf(userId);

                // Each column is aliased as AuditTopicsView_<table>_<column>. Several of the seven
                // joined tables share names such as _id, id and user_id, and these aliases keep
                // the cursor's column names distinct. Rows come out ordered by topic sort_order,
                // then question sort_order.
                c = db.rawQuery("SELECT AuditTopicsView_AuditTopicsTable_._id AS AuditTopicsView_AuditTopicsTable__id, AuditTopicsView_AuditTopicsTable_.id AS AuditTopicsView_AuditTopicsTable_id, AuditTopicsView_AuditTopicsTable_.user_id AS AuditTopicsView_AuditTopicsTable_user_id, AuditTopicsView_AuditTopicsTable_.name AS AuditTopicsView_AuditTopicsTable_name, AuditTopicsView_AuditTopicsTable_.sort_order AS AuditTopicsView_AuditTopicsTable_sort_order, AuditTopicsView_AuditTopicsTable_.audit_id AS AuditTopicsView_AuditTopicsTable_audit_id, AuditTopicsView_TopicQuestionsTable_._id AS AuditTopicsView_TopicQuestionsTable__id, AuditTopicsView_TopicQuestionsTable_.id AS AuditTopicsView_TopicQuestionsTable_id, AuditTopicsView_TopicQuestionsTable_.user_id AS AuditTopicsView_TopicQuestionsTable_user_id, AuditTopicsView_TopicQuestionsTable_.question AS AuditTopicsView_TopicQuestionsTable_question, AuditTopicsView_TopicQuestionsTable_.guidance AS AuditTopicsView_TopicQuestionsTable_guidance, AuditTopicsView_TopicQuestionsTable_.sort_order AS AuditTopicsView_TopicQuestionsTable_sort_order, AuditTopicsView_TopicQuestionsTable_.optional AS AuditTopicsView_TopicQuestionsTable_optional, AuditTopicsView_TopicQuestionsTable_.comments AS AuditTopicsView_TopicQuestionsTable_comments, AuditTopicsView_TopicQuestionsTable_.comment_remember AS AuditTopicsView_TopicQuestionsTable_comment_remember, AuditTopicsView_TopicQuestionsTable_.documents AS AuditTopicsView_TopicQuestionsTable_documents, AuditTopicsView_TopicQuestionsTable_.audit_id AS AuditTopicsView_TopicQuestionsTable_audit_id, AuditTopicsView_TopicQuestionsTable_.audit_topics_id AS AuditTopicsView_TopicQuestionsTable_audit_topics_id, AuditTopicsView_AnswersTable_._id AS AuditTopicsView_AnswersTable__id, AuditTopicsView_AnswersTable_.id AS AuditTopicsView_AnswersTable_id, AuditTopicsView_AnswersTable_.user_id AS AuditTopicsView_AnswersTable_user_id, AuditTopicsView_AnswersTable_.def AS AuditTopicsView_AnswersTable_def, AuditTopicsView_AnswersTable_.answer AS AuditTopicsView_AnswersTable_answer, AuditTopicsView_AnswersTable_.score AS AuditTopicsView_AnswersTable_score, AuditTopicsView_AnswersTable_.sort_order AS AuditTopicsView_AnswersTable_sort_order, AuditTopicsView_AnswersTable_.audit_id AS AuditTopicsView_AnswersTable_audit_id, AuditTopicsView_AnswersTable_.audit_topic_id AS AuditTopicsView_AnswersTable_audit_topic_id, AuditTopicsView_AnswersTable_.topic_question_id AS AuditTopicsView_AnswersTable_topic_question_id, AuditTopicsView_StickyAnswersTable_._id AS AuditTopicsView_StickyAnswersTable__id, AuditTopicsView_StickyAnswersTable_.user_id AS AuditTopicsView_StickyAnswersTable_user_id, AuditTopicsView_StickyAnswersTable_.property_id AS AuditTopicsView_StickyAnswersTable_property_id, AuditTopicsView_StickyAnswersTable_.response_id AS AuditTopicsView_StickyAnswersTable_response_id, AuditTopicsView_StickyAnswersTable_.question_id AS AuditTopicsView_StickyAnswersTable_question_id, AuditTopicsView_RememberedCommentsTable_.id AS AuditTopicsView_RememberedCommentsTable_id, AuditTopicsView_RememberedCommentsTable_.comments AS AuditTopicsView_RememberedCommentsTable_comments, AuditTopicsView_RememberedCommentsTable_.user_id AS AuditTopicsView_RememberedCommentsTable_user_id, AuditTopicsView_RememberedCommentsTable_.question_id AS AuditTopicsView_RememberedCommentsTable_question_id, AuditTopicsView_RememberedCommentsTable_.inspection_type_id AS AuditTopicsView_RememberedCommentsTable_inspection_type_id, AuditTopicsView_RememberedCommentsTable_.property_id AS AuditTopicsView_RememberedCommentsTable_property_id, AuditTopicsView_UserAnswerTable_._id AS AuditTopicsView_UserAnswerTable__id, AuditTopicsView_UserAnswerTable_.inspectionRawId AS AuditTopicsView_UserAnswerTable_inspectionRawId, AuditTopicsView_UserAnswerTable_.user_id AS AuditTopicsView_UserAnswerTable_user_id, AuditTopicsView_UserAnswerTable_.auditId AS AuditTopicsView_UserAnswerTable_auditId, AuditTopicsView_UserAnswerTable_.auditQuestionId AS AuditTopicsView_UserAnswerTable_auditQuestionId, AuditTopicsView_UserAnswerTable_.auditTopicId AS AuditTopicsView_UserAnswerTable_auditTopicId, AuditTopicsView_UserAnswerTable_.comment AS AuditTopicsView_UserAnswerTable_comment, AuditTopicsView_UserAnswerTable_.modificationDate AS AuditTopicsView_UserAnswerTable_modificationDate, AuditTopicsView_UserAnswerTable_.selectedAnswerId AS AuditTopicsView_UserAnswerTable_selectedAnswerId, AuditTopicsView_UserAuditAnswerUploadsTable_._id AS AuditTopicsView_UserAuditAnswerUploadsTable__id, AuditTopicsView_UserAuditAnswerUploadsTable_.user_id AS AuditTopicsView_UserAuditAnswerUploadsTable_user_id, AuditTopicsView_UserAuditAnswerUploadsTable_.upload_id AS AuditTopicsView_UserAuditAnswerUploadsTable_upload_id, AuditTopicsView_UserAuditAnswerUploadsTable_.audit_id AS AuditTopicsView_UserAuditAnswerUploadsTable_audit_id, AuditTopicsView_UserAuditAnswerUploadsTable_.audit_question_id AS AuditTopicsView_UserAuditAnswerUploadsTable_audit_question_id, AuditTopicsView_UserAuditAnswerUploadsTable_.inspection_raw_id AS AuditTopicsView_UserAuditAnswerUploadsTable_inspection_raw_id, AuditTopicsView_UserAuditAnswerUploadsTable_.upload_path AS AuditTopicsView_UserAuditAnswerUploadsTable_upload_path, AuditTopicsView_UserAuditAnswerUploadsTable_.upload_mime AS AuditTopicsView_UserAuditAnswerUploadsTable_upload_mime, AuditTopicsView_UserAuditAnswerUploadsTable_.with_ext AS AuditTopicsView_UserAuditAnswerUploadsTable_with_ext FROM AuditTopicsTable AuditTopicsView_AuditTopicsTable_ LEFT JOIN TopicQuestionsTable AuditTopicsView_TopicQuestionsTable_ ON AuditTopicsView_AuditTopicsTable_id=AuditTopicsView_TopicQuestionsTable_audit_topics_id AND AuditTopicsView_TopicQuestionsTable_user_id=AuditTopicsView_AuditTopicsTable_user_id LEFT JOIN AnswersTable AuditTopicsView_AnswersTable_ ON AuditTopicsView_AnswersTable_topic_question_id=AuditTopicsView_TopicQuestionsTable_id AND AuditTopicsView_AnswersTable_user_id=AuditTopicsView_AuditTopicsTable_user_id LEFT JOIN StickyAnswersTable AuditTopicsView_StickyAnswersTable_ ON AuditTopicsView_StickyAnswersTable_response_id=AuditTopicsView_AnswersTable_id AND AuditTopicsView_StickyAnswersTable_user_id=AuditTopicsView_AuditTopicsTable_user_id AND AuditTopicsView_StickyAnswersTable_property_id=? LEFT JOIN RememberedCommentsTable AuditTopicsView_RememberedCommentsTable_ ON AuditTopicsView_RememberedCommentsTable_question_id=AuditTopicsView_TopicQuestionsTable_id AND AuditTopicsView_RememberedCommentsTable_user_id=AuditTopicsView_AuditTopicsTable_user_id AND AuditTopicsView_RememberedCommentsTable_property_id=? LEFT JOIN UserAnswerTable AuditTopicsView_UserAnswerTable_ ON AuditTopicsView_UserAnswerTable_auditQuestionId=AuditTopicsView_TopicQuestionsTable_id AND AuditTopicsView_UserAnswerTable_user_id=AuditTopicsView_AuditTopicsTable_user_id AND AuditTopicsView_UserAnswerTable_inspectionRawId=? LEFT JOIN UserAuditAnswerUploadsTable AuditTopicsView_UserAuditAnswerUploadsTable_ ON AuditTopicsView_UserAuditAnswerUploadsTable_audit_question_id=AuditTopicsView_TopicQuestionsTable_id AND AuditTopicsView_UserAuditAnswerUploadsTable_user_id=AuditTopicsView_AuditTopicsTable_user_id AND AuditTopicsView_UserAuditAnswerUploadsTable_inspection_raw_id=? WHERE AuditTopicsView_TopicQuestionsTable_audit_id=? AND AuditTopicsView_AuditTopicsTable_user_id=? ORDER BY AuditTopicsView_AuditTopicsTable_sort_order, AuditTopicsView_TopicQuestionsTable_sort_order", selectionArgs2); // Only rawQuery

                break;
            case PROPERTIES_WITH_SYNC_INFO:
                // projection must be non-null and non-empty. Its entries become the SELECT list
                // joined with commas, so {"name","inspection_is_synced"} gives
                // "name,inspection_is_synced," before the trailing comma is removed.
                StringBuilder stringBuilder = new StringBuilder();
                for (String s : projection) {
                    stringBuilder.append(s).append(",");
                }

                // An empty projection leaves the builder empty, and deleteCharAt(-1) then throws
                // StringIndexOutOfBoundsException.
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);

                // The subquery gives each property a flag from count(property_id) -
                // sum(inspection_is_synced). With 3 inspections and 3 synced the difference is 0
                // and the flag is 1. With 2 synced it is 1, and the flag is 0. IS NOT keeps rows
                // whose inspection_type is NULL. Properties without such inspections get NULL from
                // the LEFT JOIN. selection is appended after WHERE without a check, so it must be
                // non-empty.
                qb = "SELECT " + stringBuilder.toString() + " FROM PropertiesTable" +
                        " LEFT JOIN " +
                        "(SELECT property_id, inspection_type, " +
                        "CASE count(property_id) - sum(inspection_is_synced) " +
                        "WHEN 0 THEN 1 " +
                        "WHEN count(property_id) THEN 0 " +
                        "ELSE 0 END inspection_is_synced" +
                        " FROM InspectionsTable WHERE " +
                        "inspection_type IS NOT " + InspectionsTable.InspectionType.SCHEDULED.getType() +
                        " AND marked_to_delete = 0" +
                        " AND user_id=" + String.valueOf(userId) +
                        " GROUP BY property_id" +
                        ") ON id = property_id" +
                        " AND user_id=" + String.valueOf(userId) +
                        " WHERE " + selection;

                // Without a sortOrder the row order is whatever SQLite produces.
                if (!TextUtils.isEmpty(sortOrder)) {
                    qb = qb + " ORDER BY " + sortOrder;
                }

                c = db.rawQuery(qb, selectionArgs);

                break;

            // Single row by id for the current user
            case PROPERTY_ID:
            // Both the match column and its value come from the URI: Inspections/15 for user 7
            // queries "id=? AND user_id=?" with {"15","7"}. The caller's selection and
            // selectionArgs are ignored, and the filter is on the id column, not _id.
            case OWNER_ID:
            case INSPECTION_ID:
            case ASSIGN_TO_ID:
            case INSPECTION_DATE_ID:
            case UNITS_ID:
            case OUTSTANDING_ACTIONS_ID:
            case PROGRESS_UPDATES_ID:
            case CUSTOM_FIELDS_ID:
            case CUSTOM_FIELD_TABS_ID:
            case MODULES_INSPECTION_ID:
            case MODULES_INSPECTION_TOP_LEVEL_ID:
            case MODULES_INSPECTION_SUB_LEVEL_ID:
            case MODULES_ACTIONS_TOP_LEVEL_ID:
            case MODULES_ACTIONS_SUB_LEVEL_ID:
            case ACTION_PROIRITIES_ID:
            case AUDITS_ID:
            case AUDIT_TOPICS_ID:
            case TOPIC_QUESTION_ID:
            case ANSWERS_ID:
            case ANSWERED_ID:
            case ACTION_UPLOADS_ID:
            case AUDIT_UPLOADS_ID:
            case INSPECTION_UPLOADS_ID:
            case PROGRESS_UPDATE_UPLOADS_ID:
            case SEVERITY_ID:
                // getTableName has a mapping for every code listed above, so db.query always
                // receives a table name here.
                c = db.query(getTableName(uri), projection, "id=? AND user_id=?", new String[]{String.valueOf(id), String.valueOf(userId)}, null, null, sortOrder);
                break;
            // Rows of the current user matching the selection
            case PROPERTY:
            // Each code here maps to a table in getTableName. defineSelection and
            // defineSelectionArgs test the same conditions, so the placeholder they may add and
            // the value they may append stay paired.
            case OWNER:
            case INSPECTION:
            case ASSIGN_TO:
            case INSPECTION_TYPE:
            case INSPECTION_SUB_TYPE:
            case INSPECTION_DATE:
            case UNITS:
            case OUTSTANDING_ACTIONS:
            case PROGRESS_UPDATES:
            case ACTION_UPDATE_CATEGORY:
            case CUSTOM_FIELDS:
            case CUSTOM_FIELD_TABS:
            case MODULES_INSPECTION:
            case MODULES_INSPECTION_TOP_LEVEL:
            case MODULES_INSPECTION_SUB_LEVEL:
            case MODULES_ACTIONS:
            case MODULES_ACTIONS_TOP_LEVEL:
            case MODULES_ACTIONS_SUB_LEVEL:
            case ACTION_PROIRITIES:
            case AUDITS:
            case AUDIT_TOPICS:
            case TOPIC_QUESTION:
            case ANSWERS:
            case ANSWERED:
            case USER_ACTION:
            case ACTION_UPLOADS:
            case AUDIT_UPLOADS:
            case INSPECTION_UPLOADS:
            case PROGRESS_UPDATE_UPLOADS:
            case EMAIL_ACTIONS:
            case EMAIL_LISTS:
            case USER_AUDIT_VALIDATION:
            case ALLOWED_FILE_EXTS:
            case SERVER_SETTINGS:
            case USERS:
            case STICKY_ANSWERS:
            case PROPERTIES_NAME:
            case CATEGORIES:
            case SEVERITIES:
            case INCONSISTENCY_ERRORS:
            case REMEMBERED_COMMENTS:
                // A caller selection such as "audit_id=?" with {"3"} becomes "audit_id=? AND
                // user_id=?" with {"3","7"} for user 7.
                c = db.query(getTableName(uri), projection, defineSelection(selection), defineSelectionArgs(selection, selectionArgs, userId), null, null, sortOrder);
                break;
            case USER_LOGIN:
                // Login rows are read without any user filter, since they are not tied to the
                // stored user id.
                c = db.query(getTableName(uri), projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // Inspections with the sub type name added, if exists.
            case INSPECTION_WITH_SUB_TYPE_ID:
                // For InspectionWithSubtype/12/4/1 the segments are
                // ["InspectionWithSubtype","12","4","1"]: property 12, type 4, synced 1.
                List<String> segments = uri.getPathSegments();

                // # accepts any run of digits, so a segment above the int range, such as
                // 3000000000, makes Integer.valueOf throw NumberFormatException.
                int propertyId = Integer.valueOf(segments.get(1));
                int inspectionTypeId = Integer.valueOf(segments.get(2));

                // A fourth segment exists only for the three-number pattern registered for this
                // code.
                boolean synchedSelection = segments.size() > 3;
                int syncedInt;
                String[] args;

                if (synchedSelection) {
                    syncedInt = Integer.valueOf(segments.get(3));
                    args = new String[]{String.valueOf(propertyId), String.valueOf(inspectionTypeId), String.valueOf(syncedInt)};
                } else {
                    args = new String[]{String.valueOf(propertyId), String.valueOf(inspectionTypeId)};
                }

                qb = "SELECT a.*, b.name as subcategory FROM " +
                        "InspectionsTable a LEFT JOIN ModulesInspectionSubLevelEntiresTable b " +
                        "ON a.subcategory_id=b.id AND b.user_id=a.user_id " +
                        "WHERE a.property_id=? AND a.inspection_type=? AND a.user_id=" + userId +
                        " AND a.marked_to_delete=0";

                // The placeholder is added only together with the third argument above, so
                // argument and placeholder counts match in both variants (2 or 3).
                if (synchedSelection) {
                    qb += " AND inspection_is_synced=?";
                }

                // The subcategory column is NULL for inspections with no matching sub-level entry,
                // because the join is a LEFT JOIN.
                c = db.rawQuery(qb, args);
                break;
            // Inspection Sub Type grouped
            case INSPECTION_WITH_SUB_TYPE_ID_GROUPED:
                propertyId = Integer.valueOf(uri.getPathSegments().get(1));
                inspectionTypeId = Integer.valueOf(uri.getPathSegments().get(2));

                // GROUP BY category_id yields one row per category, with gcount counting its
                // inspections. In SQLite, the non-aggregated a.* and b.name values come from one
                // row of each group.
                qb = "SELECT a.*, b.name as subcategory, COUNT(*) as gcount FROM " +
                        "InspectionsTable a LEFT JOIN ModulesInspectionSubLevelEntiresTable b " +
                        "ON a.subcategory_id=b.id AND b.user_id=a.user_id " +
                        "WHERE a.property_id=? AND a.inspection_type=? AND a.user_id=? AND a.marked_to_delete=0 GROUP BY category_id";

                c = db.rawQuery(qb, new String[]{String.valueOf(propertyId), String.valueOf(inspectionTypeId), String.valueOf(userId)});
                break;
            // Scheduled sub type
            case SCHEDULED_INSPECTIONS_WITH_SUB_TYPE_ID:
                qb = "SELECT a.*, b.name as subcategory FROM " +
                        "InspectionsTable a RIGHT JOIN ModulesInspectionSubLevelEntiresTable b " +
                        "ON a.subcategory_id=b.id AND a.user_id=b.user_id " +
                        "WHERE a.property_id=? AND a.inspection_type=? AND b.user_id=? AND a.marked_to_delete=0";

                c = db.rawQuery(qb, new String[]{String.valueOf((long) Integer.valueOf(uri.getPathSegments().get(1))), String.valueOf(InspectionsTable.InspectionType.SCHEDULED), String.valueOf(userId)});
                break;
            case INSPECTION_SUB_TYPE_ID:
                // The inner join drops subtypes without a matching sub-level entry for the same
                // user; results are sorted by the entry name.
                int topLevelId = Integer.valueOf(uri.getPathSegments().get(2));
                propertyId = Integer.valueOf(uri.getPathSegments().get(1));

                qb = "SELECT * FROM InspectionSubTypesTable a INNER JOIN ModulesInspectionSubLevelEntiresTable b ON a.inspection_subtype=b.id " +
                        "AND b.user_id=a.user_id WHERE a.property_id" +
                        "=? AND top_level_entries=?" +
                        " AND a.user_id=? ORDER BY name";

                c = db.rawQuery(qb,
                        new String[]{String.valueOf(propertyId), String.valueOf(topLevelId), String.valueOf(userId)});
                break;

            case INSPECTION_TYPE_ID:
                // The URI's number is used as a property id. So InspectionTypes/12 lists every
                // inspection type of property 12, each joined to its top-level entry and sorted by
                // name.
                qb = "SELECT * FROM InspectionTypesTable a INNER JOIN ModulesInspectionTopLevelEntiresTable b ON a.inspection_type=b.id AND b.user_id=a.user_id WHERE a.property_id=? AND a.user_id=? ORDER BY name";

                c = db.rawQuery(qb, new String[]{String.valueOf(id), String.valueOf(userId)});

                break;

            case MODULES_ACTIONS_ID:
                // The URI's number filters a.inspection_module_id. The result has one row for each
                // pairing of a module action with a top-level entry that references it.
                qb = "SELECT * FROM ModulesActionTable a INNER JOIN ModulesActionTopLevelEntiresTable b ON a.id=b.modules_actions AND b.user_id=a.user_id WHERE a.inspection_module_id=? AND a.user_id=?";

                c = db.rawQuery(qb, new String[]{String.valueOf(id), String.valueOf(userId)});
                break;

            case MODULES_SUB_ACTIONS_ID:
                // Segment 1 filters a.modules_inspections and segment 2 filters top_level_entries
                // on the joined sub-level entries.
                int modulesActionId = Integer.valueOf(uri.getPathSegments().get(1));
                topLevelId = Integer.valueOf(uri.getPathSegments().get(2));

                qb = "SELECT * FROM ModulesActionTable a INNER JOIN ModulesActionSubLevelEntiresTable b ON a.id=b.modules_inspections AND b.user_id=a.user_id WHERE a.modules_inspections=? AND top_level_entries=? AND a.user_id=?";

                c = db.rawQuery(qb, new String[]{String.valueOf(modulesActionId), String.valueOf(topLevelId), String.valueOf(userId)});
                break;

            case SCHEDULED_INSPECTIONS_COUNT:
                // The inner join yields one row per inspection date, so an inspection with three
                // dates counts three times.
                qb = "SELECT * FROM InspectionsTable a INNER JOIN InspectionDatesTable b " + "ON b.inspection_id=a.id AND b.user_id=a.user_id " +
                        "WHERE a.property_id=? AND a.inspection_type=? AND a.user_id=? AND a.marked_to_delete=0";

                propertyId = Integer.valueOf(uri.getPathSegments().get(1));

                c = db.rawQuery(qb, new String[]{String.valueOf(propertyId), String.valueOf(InspectionsTable.InspectionType.SCHEDULED.getType()), String.valueOf(userId)});

                break;

            case INSPECTION_SCHEDULE_GROUP:
                // Grouping by category_id and subcategory_id returns one row per pair for the
                // property, ordered by server_category; the (int) cast truncates ids above the int
                // range.
                c = db.query("InspectionsTable", null, "property_id=? AND inspection_type=? AND user_id=?",
                        new String[]{String.valueOf((int) ContentUris.parseId(uri)), String.valueOf(InspectionsTable.InspectionType.SCHEDULED.getType()), String.valueOf(userId)},
                        "category_id,subcategory_id",
                        null, "server_category ASC");
                break;

            case ANSWERS_WITH_STICKY:
                // The single argument is the property id for the sticky join, and it is bound
                // before the question id and user id in the array below.
                if (selectionArgs == null || selectionArgs.length != 1) {
                    throw new IllegalArgumentException("Invalid selectionArgs parameter for query code " + ANSWERS_WITH_STICKY);
                }

                int questionId = (int) ContentUris.parseId(uri);
                // A non-null s.response_id marks the answer as sticky for that property. sortOrder
                // is concatenated directly after ORDER BY.
                c = db.rawQuery("SELECT a.*, s.response_id FROM AnswersTable a LEFT JOIN StickyAnswersTable s ON s.response_id=a.id AND s.property_id=? AND s.user_id=a.user_id WHERE a.topic_question_id=? AND a.user_id=? ORDER BY " + sortOrder, new String[]{selectionArgs[0], String.valueOf(questionId), String.valueOf(userId)});
                break;

            case AUDIT_TOPICS_WITH_QUESTIONS:
                // AuditTopicsWithQuestions/3 selects audit 3. HAVING count > 0 drops topics
                // without questions, and grouping by name merges topics that share a name into one
                // row.
                int auditId = Integer.valueOf(uri.getPathSegments().get(1));
                c = db.rawQuery(sortOrder != null ?
                                "SELECT a.*, b.id as T_ID, COUNT(b.question) as count FROM AuditTopicsTable a LEFT JOIN TopicQuestionsTable b ON a.id=b.audit_topics_id AND b.user_id=a.user_id WHERE a.audit_id=? AND a.user_id=? GROUP BY a.name HAVING count > 0 ORDER BY " + sortOrder :
                                "SELECT a.*, b.id as T_ID, COUNT(b.question) as count FROM AuditTopicsTable a LEFT JOIN TopicQuestionsTable b ON a.id=b.audit_topics_id AND b.user_id=a.user_id WHERE a.audit_id=? AND a.user_id=? GROUP BY a.name HAVING count > 0",
                        new String[]{String.valueOf(auditId), String.valueOf(userId)});
                break;

            case USER_ACTION_CATEGORY_GROUP:
                // The user filter is appended inline with AND, so the caller must provide a
                // non-empty selection. The result has one row per action_category_id, ordered by
                // categoryName.
                c = db.query("UserActionTable", null, selection + " AND user_id=" + userId, selectionArgs,
                        "action_category_id", null, "categoryName ASC");
                break;

            // selectionArgs: outstanding action ids, category id, priority ids, sub category ids, synced flag
            case ACTIONS_WITH_SEVERITY_COLOUR:
                // selectionArgs needs at least five entries; index 0 is required, and indexes 1 to
                // 4 are each skipped when null. List entries such as "(4,5)" are expanded by
                // toInList into one placeholder per item, with their values appended to
                // colourArgs.
                String uCols = "a.*,s.backColor";
                StringBuilder sqlString = new StringBuilder();
                List<String> colourArgs = new ArrayList<>();
                sqlString.append("SELECT DISTINCT " + uCols)
                        .append(" FROM UserActionTable a INNER JOIN SeverityTable s ON a.priorityId=s.id AND a.user_id=s.user_id")
                        .append(" WHERE " + "a.outstandingActionId IN " + toInList(selectionArgs[0], colourArgs))
                        .append(" AND a.user_id=?");
                // Values are added to colourArgs in the same order as their placeholders are
                // appended to the SQL. For {"(4,5)","2",null,"(9)","1"} and user 7, the bound
                // values are {"4","5","7","2","9","1"}.
                colourArgs.add(String.valueOf(userId));

                // Scalar filters bind one value each, while the list filters below add as many
                // values as their lists contain.
                if (selectionArgs[1] != null) {
                    sqlString.append(" AND a.action_category_id=?");
                    colourArgs.add(String.valueOf(selectionArgs[1]));
                }
                if (selectionArgs[2] != null) {
                    sqlString.append(" AND a.priorityId IN " + toInList(selectionArgs[2], colourArgs));
                }
                if (selectionArgs[3] != null) {
                    sqlString.append(" AND a.actionSubCategoryId IN " + toInList(selectionArgs[3], colourArgs));
                }
                if (selectionArgs[4] != null) {
                    sqlString.append(" AND a.action_is_synced=?");
                    colourArgs.add(String.valueOf(selectionArgs[4]));
                }

                // sortOrder is appended verbatim after ORDER BY.
                sqlString.append(" ORDER BY " + sortOrder);

                // DISTINCT removes rows repeated by the severity join.
                c = db.rawQuery(sqlString.toString(), colourArgs.toArray(new String[0]));

                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // Cursors register for changes on the query URI itself. The join URIs are refreshed only
        // when a write notifies them, as delete and update do for inspections.
        c.setNotificationUri(contentResolver, uri);

        return c;
    }

    /**
     * Turns a text list such as "( 1, '2' )" into "(?,?)" and appends "1" and "2" to args. At most
     * one outer pair of parentheses and one pair of single quotes per item are removed. Items are
     * split on every comma, so a value can't contain one. An empty list "()" yields "()" and adds
     * nothing, and SQLite accepts that as a list that matches no rows.
     */
    private String toInList(String list, List<String> args) {
        String inner = list.trim();
        // Parentheses are optional, so "4,5" and "(4,5)" give the same result.
        if (inner.startsWith("(") && inner.endsWith(")")) {
            inner = inner.substring(1, inner.length() - 1);
        }

        StringBuilder placeholders = new StringBuilder("(");
        // Testing the trimmed inner text stops a blank list from producing a single empty-string
        // value.
        if (!TextUtils.isEmpty(inner.trim())) {
            for (String item : inner.split(",")) {
                String value = item.trim();
                // The length check keeps a lone "'" from reaching substring(1, 0), which would
                // throw.
                if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
                    value = value.substring(1, value.length() - 1);
                }
                // Until the first "?" is added the builder holds only "(", so a comma is written
                // before every item except the first.
                if (placeholders.length() > 1) {
                    placeholders.append(",");
                }
                placeholders.append("?");
                args.add(value);
            }
        }

        return placeholders.append(")").toString();
    }

    /**
     * Adds "user_id=?" unless the text already contains "user_id" anywhere. So "owner_user_id=?"
     * also counts as present and gets no filter. "property_id=?" becomes "property_id=? AND
     * user_id=?", and an empty or null selection becomes "user_id=?".
     */
    private String defineSelection(String selection) {
        if (!TextUtils.isEmpty(selection)) {
            // The check is a plain substring test, so it must stay identical to the one in
            // defineSelectionArgs.
            if (!selection.contains("user_id")) {
                selection = selection + " AND user_id=?";
            }
        } else {
            selection = "user_id=?";
        }

        return selection;
    }

    /**
     * Mirrors defineSelection so the user id is bound to the placeholder it may add: {"12"} with
     * user 7 becomes {"12","7"}. When the selection already names user_id, the caller's args are
     * returned as given, and the caller must bind that value.
     */
    private String[] defineSelectionArgs(String selection, String[] selectionArgs, long userId) {
        String[] selectionArgs2;

        if (!TextUtils.isEmpty(selection)) {
            if (!selection.contains("user_id")) {
                // The copy leaves the caller's array untouched, and the user id takes the last
                // slot because its placeholder comes last.
                if (selectionArgs != null) {
                    selectionArgs2 = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
                    selectionArgs2[selectionArgs2.length - 1] = String.valueOf(userId);
                } else {
                    selectionArgs2 = new String[]{String.valueOf(userId)};
                }
            } else {
                selectionArgs2 = selectionArgs;
            }
        } else {
            // An empty selection ignores any selectionArgs, since the only placeholder is the user
            // one.
            selectionArgs2 = new String[]{String.valueOf(userId)};
        }

        return selectionArgs2;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI makes this throw, so callers such as ContentResolver.getType get an
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Unknown uri: " + uri);
    }

    /**
     * Inserts a row into the table matched by the given uri.
     * The current user id is added unless the values already contain one or the table is the login table.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // tableName and contentUri are resolved from the incoming URI. For item codes
        // getContentUri returns that URI unchanged.
        final SQLiteDatabase db = mRWDatabase.getWritableDatabase();
        final String tableName = getTableName(uri);
        final Uri contentUri = getContentUri(uri);

        // The caller's ContentValues is changed in place, and the stored id (or -1) is added even
        // for URIs that the next check rejects.
        if (!values.containsKey("user_id") && !"UserLoginTable".equals(tableName)) {
            values.put("user_id", defaultSharedPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1));
        }

        // An unknown URI throws here before any write.
        if (tableName == null || contentUri == null) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        // insertOrThrow raises SQLException on a failed insert, such as a constraint violation,
        // and returns the new SQLite rowid otherwise.
        long lastInsertId = db.insertOrThrow(tableName, null, values);

        if (lastInsertId < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }

        // The rowid is appended to the table's directory URI. For an item code with no case in
        // getContentUri, such as Properties/5, the result is Properties/5/<rowid>.
        Uri insertedUri = ContentUris.withAppendedId(contentUri, lastInsertId);
        // Observers of the incoming URI are notified, not those of the returned insertedUri.
        contentResolver.notifyChange(uri, null);

        return insertedUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Every value goes into one table, resolved once from the URI.
        SQLiteDatabase db = mRWDatabase.getWritableDatabase();
        String tableName = getTableName(uri);

        long userId = defaultSharedPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);

        // The stored user id is read once and added to every entry that lacks user_id, before the
        // table check, so the caller's objects change even when the URI is rejected.
        for (ContentValues value : values) {
            if (!value.containsKey("user_id") && !"UserLoginTable".equals(tableName)) {
                value.put("user_id", userId);
            }
        }

        // For an unknown URI the inherited bulkInsert calls insert once per value, and the first
        // call throws UnsupportedOperationException. An empty array returns 0.
        if (tableName == null) {
            return super.bulkInsert(uri, values);
        }

        int rowsInserted = 0;
        // One transaction covers every row: all inserts are committed together, and none are
        // committed if an exception is thrown.
        db.beginTransaction();

        try {
            for (ContentValues value : values) {
                // After the user_id step, only UserLoginTable entries can still be empty, and
                // those are skipped rather than inserted as blank rows.
                if (value.size() == 0) {
                    continue;
                }

                // db.insert returns -1 for a failed row instead of throwing, so that row is
                // skipped and not counted while the other rows still commit.
                long id = db.insert(tableName, null, value);

                if (id != -1) {
                    rowsInserted++;
                }
            }
            // An exception before this line leaves the transaction unmarked, so endTransaction
            // rolls back every insert of this call.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }

        // Observers are notified even when no row was inserted.
        contentResolver.notifyChange(uri, null);

        return rowsInserted;
    }

    /**
     * define when the deletion gets actually performed with the table.
     * This method takes our defined Uri and Table from S_URI_MATCHER and helps us to get the
     * name of the Table we're on.
     */
    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        // Opens the database object in "write" mode.
        SQLiteDatabase db = mRWDatabase.getWritableDatabase();
        // Unlike insert, delete does not resolve a content URI; only the table name is needed.
        String tableName = getTableName(uri);

        if (tableName == null) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        long userId;

        // Login rows are deleted with the caller's where clause as given; every other table gets
        // the same user scoping that defineSelection applies to queries.
        if (!"UserLoginTable".equals(tableName)) {
            userId = defaultSharedPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);

            // A where clause that already mentions user_id, even as part of another column name,
            // is left unchanged along with its arguments.
            if (!TextUtils.isEmpty(where)) {
                if (!where.contains("user_id")) {
                    where = where + " AND user_id=?";
                    if (selectionArgs != null) {
                        selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
                        selectionArgs[selectionArgs.length - 1] = String.valueOf(userId);
                    } else {
                        selectionArgs = new String[]{String.valueOf(userId)};
                    }
                }
            } else {
                // An empty where deletes all rows of the current user, never those of other users,
                // and any caller args are dropped.
                selectionArgs = new String[]{String.valueOf(userId)};
                where = "user_id=?";
            }
        }

        // table - The table to delete from
        // where - The optional WHERE clause to apply when deleting. Passing null will delete all rows.
        int deletedCount = db.delete(tableName, where, selectionArgs);

        // The check is a string prefix test, so item URIs such as the inspections URI plus "/5"
        // also refresh the joined inspection-with-subtype results and the scheduled count.
        if (deletedCount > 0 && uri.toString().startsWith(InspectionsTable.CONTENT_URI.toString())) {
            // Inspection queries depend on this table too
            contentResolver.notifyChange(InspectionWithSubtypeQuery.CONTENT_URI, null);
            contentResolver.notifyChange(InspectionsTable.CONTENT_URI_COUNT, null);
        }

        // Notifies observers registered against the incoming Uri that it has changed.
        contentResolver.notifyChange(uri, null);

        return deletedCount;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        // update needs both a table and a content URI. For item codes without a case in
        // getContentUri, the incoming URI counts as the content URI.
        SQLiteDatabase db = mRWDatabase.getWritableDatabase();
        String tableName = getTableName(uri);
        Uri contentUri = getContentUri(uri);

        if (tableName == null || contentUri == null) {
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }

        long userId;

        // Scoping follows the same rules as delete: UserLoginTable is left as is, and other tables
        // get "user_id=?" bound to the stored id.
        if (!"UserLoginTable".equals(tableName)) {
            userId = defaultSharedPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);

            if (!TextUtils.isEmpty(where)) {
                if (!where.contains("user_id")) {
                    where = where + " AND user_id=?";
                    if (selectionArgs != null) {
                        selectionArgs = Arrays.copyOf(selectionArgs, selectionArgs.length + 1);
                        selectionArgs[selectionArgs.length - 1] = String.valueOf(userId);
                    } else {
                        selectionArgs = new String[]{String.valueOf(userId)};
                    }
                }
            } else {
                selectionArgs = new String[]{String.valueOf(userId)};
                where = "user_id=?";
            }
        }

        // Rows are chosen only by the where clause and the user filter; the numeric id in an item
        // URI is not added to the condition.
        int updatedCount = db.update(tableName, values, where, selectionArgs);

        if (updatedCount < 0) {
            throw new SQLException("Failed to insert row into " + uri);
        }

        // Notification happens even when no row changed.
        contentResolver.notifyChange(uri, null);

        // Unlike delete, inspection updates refresh the dependent inspection URIs whether or not
        // any row changed.
        if (uri.toString().startsWith(InspectionsTable.CONTENT_URI.toString())) {
            contentResolver.notifyChange(InspectionWithSubtypeQuery.CONTENT_URI, null);
            contentResolver.notifyChange(InspectionsTable.CONTENT_URI_COUNT, null);
        }

        return updatedCount;
    }

    /**
     * Maps directory codes to the CONTENT_URI constants of their model classes. Codes with no
     * case, including AUDITS, AUDIT_TOPICS, ANSWERS, USER_ACTION and every item code, return the
     * incoming URI. insert uses the result as the base of the URI it returns, and update checks it
     * for null.
     */
    private Uri getContentUri(Uri uri) {
        // The same S_URI_MATCHER codes drive this switch, so a new directory pattern needs a case
        // here for insert to return its model class URI.
        switch (S_URI_MATCHER.match(uri)) {
            case PROPERTY:
                uri = PropertiesTable.CONTENT_URI;
                break;
            case OWNER:
                uri = OwnerUsersTable.CONTENT_URI;
                break;
            case INSPECTION:
                uri = InspectionsTable.CONTENT_URI;
                break;
            case ASSIGN_TO:
                uri = AssignedToTable.CONTENT_URI;
                break;
            case INSPECTION_TYPE:
                uri = InspectionTypesTable.CONTENT_URI;
                break;
            case INSPECTION_SUB_TYPE:
            case INSPECTION_SUB_TYPE_COUNT:
                uri = InspectionSubTypesTable.CONTENT_URI;
                break;
            case INSPECTION_DATE:
                uri = InspectionDatesTable.CONTENT_URI;
                break;
            case INSPECTION_WITH_SUB_TYPE_ID:
                uri = InspectionWithSubtypeQuery.CONTENT_URI;
                break;
            case INSPECTION_WITH_SUB_TYPE_ID_GROUPED:
                uri = InspectionWithSubtypeQuery.CONTENT_URI_GROUPED;
                break;
            case UNITS:
                uri = UnitsTable.CONTENT_URI;
                break;
            case OUTSTANDING_ACTIONS:
                uri = OutstandingActionsTable.CONTENT_URI;
                break;
            case PROGRESS_UPDATES:
                uri = ProgressUpdatesTable.CONTENT_URI;
                break;
            case ACTION_UPDATE_CATEGORY:
                uri = ActionUpdateCategoriesTable.CONTENT_URI;
                break;
            case CUSTOM_FIELDS:
                uri = CustomFieldsTable.CONTENT_URI;
                break;
            case CUSTOM_FIELD_TABS:
                uri = CustomFieldTabsTable.CONTENT_URI;
                break;
            case MODULES_INSPECTION:
                uri = ModulesInspectionTable.CONTENT_URI;
                break;
            case MODULES_INSPECTION_TOP_LEVEL:
                uri = ModulesInspectionTopLevelEntiresTable.CONTENT_URI;
                break;
            case MODULES_INSPECTION_SUB_LEVEL:
                uri = ModulesInspectionSubLevelEntriesTable.CONTENT_URI;
                break;
            case MODULES_ACTIONS:
                uri = ModulesActionTable.CONTENT_URI;
                break;
            case MODULES_ACTIONS_TOP_LEVEL:
                uri = ModulesActionTopLevelEntriesTable.CONTENT_URI;
                break;
            case MODULES_ACTIONS_SUB_LEVEL:
                uri = ModulesActionSubLevelEntriesTable.CONTENT_URI;
                break;
            case ACTION_PROIRITIES:
                uri = ActionPrioritiesTable.CONTENT_URI;
                break;
            case ANSWERED:
                uri = UserAnswerTable.CONTENT_URI;
                break;
            case ACTION_UPLOADS:
                uri = UserActionUploadsTable.CONTENT_URI;
                break;
            case AUDIT_UPLOADS:
                uri = UserAuditAnswerUploadsTable.CONTENT_URI;
                break;
            case INSPECTION_UPLOADS:
                uri = UserInspectionUploadsTable.CONTENT_URI;
                break;
            case PROGRESS_UPDATE_UPLOADS:
                uri = UserProgressUpdateUploadsTable.CONTENT_URI;
                break;
            case EMAIL_ACTIONS:
                uri = EmailActionsTable.CONTENT_URI;
                break;
            case EMAIL_LISTS:
                uri = EmailsListTable.CONTENT_URI;
                break;
            case USER_LOGIN:
                uri = UserLoginTable.CONTENT_URI;
                break;
            case SCHEDULED_INSPECTIONS_COUNT:
                uri = InspectionsTable.CONTENT_URI_COUNT;
                break;
            case USER_AUDIT_VALIDATION:
                uri = UserAuditValidationTable.CONTENT_URI;
                break;
            case USERS:
                uri = UsersTable.CONTENT_URI;
                break;
            case PROPERTIES_NAME:
                uri = PropertiesNameTable.CONTENT_URI;
                break;
            case CATEGORIES:
                uri = PropertiesCategoryTable.CONTENT_URI;
                break;
            case SEVERITIES:
                uri = SeverityTable.CONTENT_URI;
                break;
            case PROPERTIES_WITH_SYNC_INFO:
                uri = PropertiesTable.URI_WITH_SYNCED_QUERY;
                break;
            case INCONSISTENCY_ERRORS:
                uri = InconsistencyErrorsTable.CONTENT_URI;
                break;
            case REMEMBERED_COMMENTS:
                uri = RememberedCommentsTable.CONTENT_URI;
                break;
            // Codes without a case keep the incoming URI, so insert appends the new rowid to
            // exactly what the caller passed.
            default:
                break;
        }

        return uri;
    }

    /**
     * Returns the name of the table behind the given uri, or null if the uri is not backed by a table.
     */
    private String getTableName(Uri uri) {
        // Directory and item codes of the same table map to the same name, so writes through
        // Properties and through Properties/5 both reach PropertiesTable. Codes without a case
        // give null, and then insert, delete and update throw while bulkInsert defers to the
        // inherited implementation.
        String table = null;

        switch (S_URI_MATCHER.match(uri)) {
            case PROPERTY:
                table = "PropertiesTable";
                break;
            case PROPERTY_ID:
                table = "PropertiesTable";
                break;
            case OWNER:
                table = "OwnerUsersTable";
                break;
            case OWNER_ID:
                table = "OwnerUsersTable";
                break;
            case INSPECTION:
                table = "InspectionsTable";
                break;
            case INSPECTION_ID:
                table = "InspectionsTable";
                break;
            // Writes through InspectionsCount/# go to InspectionsTable, and the property id in the
            // path is not applied to them.
            case SCHEDULED_INSPECTIONS_COUNT:
                table = "InspectionsTable";
                break;

            case ASSIGN_TO:
                table = "AssignedToTable";
                break;
            case ASSIGN_TO_ID:
                table = "AssignedToTable";
                break;

            case INSPECTION_TYPE:
                table = "InspectionTypesTable";
                break;
            case INSPECTION_TYPE_ID:
                table = "InspectionTypesTable";
                break;

            case INSPECTION_WITH_SUB_TYPE_ID:
                table = "InspectionWithSubtypeQuery";
                break;
            case SCHEDULED_INSPECTIONS_WITH_SUB_TYPE_ID:
                table = "InspectionWithSubtypeQuery";
                break;

            case INSPECTION_SUB_TYPE:
                table = "InspectionSubTypesTable";
                break;
            case INSPECTION_SUB_TYPE_ID:
                table = "InspectionSubTypesTable";
                break;
            case INSPECTION_SUB_TYPE_COUNT:
                table = "InspectionSubTypesTable";
                break;

            case INSPECTION_DATE:
                table = "InspectionDatesTable";
                break;
            case INSPECTION_DATE_ID:
                table = "InspectionDatesTable";
                break;

            case MODULES_INSPECTION:
                table = "ModulesInspectionTable";
                break;
            case MODULES_INSPECTION_ID:
                table = "ModulesInspectionTable";
                break;
            case MODULES_INSPECTION_TOP_LEVEL:
                table = "ModulesInspectionTopLevelEntiresTable";
                break;
            case MODULES_INSPECTION_TOP_LEVEL_ID:
                table = "ModulesInspectionTopLevelEntiresTable";
                break;
            case MODULES_INSPECTION_SUB_LEVEL:
                table = "ModulesInspectionSubLevelEntiresTable";
                break;
            case MODULES_INSPECTION_SUB_LEVEL_ID:
                table = "ModulesInspectionSubLevelEntiresTable";
                break;

            case MODULES_ACTIONS:
                table = "ModulesActionTable";
                break;
            case MODULES_ACTIONS_ID:
                table = "ModulesActionTable";
                break;

            case MODULES_SUB_ACTIONS_ID:
                table = "ModulesActionTable";
                break;

            case MODULES_ACTIONS_TOP_LEVEL:
                table = "ModulesActionTopLevelEntiresTable";
                break;
            case MODULES_ACTIONS_TOP_LEVEL_ID:
                table = "ModulesActionTopLevelEntiresTable";
                break;
            case MODULES_ACTIONS_SUB_LEVEL:
                table = "ModulesActionSubLevelEntiresTable";
                break;
            case MODULES_ACTIONS_SUB_LEVEL_ID:
                table = "ModulesActionSubLevelEntiresTable";
                break;

            case ACTION_PROIRITIES:
                table = "ActionPrioritiesTable";
                break;
            case ACTION_PROIRITIES_ID:
                table = "ActionPrioritiesTable";
                break;
            case AUDITS:
                table = "AuditsTable";
                break;
            case AUDITS_ID:
                table = "AuditsTable";
                break;
            case AUDIT_TOPICS:
                table = "AuditTopicsTable";
                break;
            // Writes through AuditTopicsWithQuestions/# act on AuditTopicsTable; the audit id in
            // the path is not applied, so only the where clause and the user filter pick the rows.
            case AUDIT_TOPICS_WITH_QUESTIONS:
                table = "AuditTopicsTable";
                break;
            case AUDIT_TOPICS_ID:
                table = "AuditTopicsTable";
                break;
            case TOPIC_QUESTION:
                table = "TopicQuestionsTable";
                break;
            case TOPIC_QUESTION_ID:
                table = "TopicQuestionsTable";
                break;
            case ANSWERS:
                table = "AnswersTable";
                break;
            case ANSWERS_ID:
                table = "AnswersTable";
                break;
            case ANSWERED:
                table = "UserAnswerTable";
                break;
            case ANSWERED_ID:
                table = "UserAnswerTable";
                break;
            // Writes through AnswersWithSticky/# go to AnswersTable; the question id in the path
            // is not applied.
            case ANSWERS_WITH_STICKY:
                table = "AnswersTable";
                break;

            case USER_ACTION:
                table = "UserActionTable";
                break;
            case ACTION_UPLOADS:
                table = "UserActionUploadsTable";
                break;
            case ACTION_UPLOADS_ID:
                table = "UserActionUploadsTable";
                break;
            case AUDIT_UPLOADS:
                table = "UserAuditAnswerUploadsTable";
                break;
            case AUDIT_UPLOADS_ID:
                table = "UserAuditAnswerUploadsTable";
                break;
            case INSPECTION_UPLOADS:
                table = "UserInspectionUploadsTable";
                break;
            case INSPECTION_UPLOADS_ID:
                table = "UserInspectionUploadsTable";
                break;
            case PROGRESS_UPDATE_UPLOADS:
                table = "UserProgressUpdateUploadsTable";
                break;
            case PROGRESS_UPDATE_UPLOADS_ID:
                table = "UserProgressUpdateUploadsTable";
                break;

            case USERS:
                table = "UsersTable";
                break;

            // insert, bulkInsert, delete and update compare against the literal "UserLoginTable"
            // to skip user scoping, so renaming it here also requires changing those comparisons.
            case USER_LOGIN:
                table = "UserLoginTable";
                break;
            case CUSTOM_FIELDS:
                table = "CustomFieldsTable";
                break;
            case CUSTOM_FIELDS_ID:
                table = "CustomFieldsTable";
                break;
            case CUSTOM_FIELD_TABS:
                table = "CustomFieldTabsTable";
                break;
            case CUSTOM_FIELD_TABS_ID:
                table = "CustomFieldTabsTable";
                break;
            case USER_AUDIT_VALIDATION:
                table = "UserAuditValidationTable";
                break;
            case ALLOWED_FILE_EXTS:
                table = "AllowedFileExtsTable";
                break;
            case SERVER_SETTINGS:
                table = "ServerSettingsTable";
                break;
            case UNITS:
                table = "UnitsTable";
                break;
            case UNITS_ID:
                table = "UnitsTable";
                break;
            case ACTION_UPDATE_CATEGORY:
                table = "ActionUpdateCategoriesTable";
                break;
            case ACTION_UPDATE_CATEGORY_ID:
                table = "ActionUpdateCategoriesTable";
                break;
            case OUTSTANDING_ACTIONS:
                table = "OutstandingActionsTable";
                break;
            case OUTSTANDING_ACTIONS_ID:
                table = "OutstandingActionsTable";
                break;
            case PROGRESS_UPDATES:
                table = "ProgressUpdatesTable";
                break;
            case PROGRESS_UPDATES_ID:
                table = "ProgressUpdatesTable";
                break;
            case EMAIL_ACTIONS:
                table = "EmailActionsTable";
                break;
            case EMAIL_LISTS:
                table = "EmailsListTable";
                break;
            case STICKY_ANSWERS:
                table = "StickyAnswersTable";
                break;
            case REMEMBERED_COMMENTS:
                table = "RememberedCommentsTable";
                break;
            case CATEGORIES:
                table = "PropertiesCategoryTable";
                break;
            case PROPERTIES_NAME:
                table = "PropertiesNameTable";
                break;
            case SEVERITIES:
                table = "SeverityTable";
                break;
            case SEVERITY_ID:
                table = "SeverityTable";
                break;
            case INCONSISTENCY_ERRORS:
                table = "InconsistencyErrorsTable";
                break;
            // A null result makes the write methods reject the URI. Each code that query's generic
            // branches pass here has a case above, so those branches never receive null.
            default:
                break;
        }

        return table;
    }
}
