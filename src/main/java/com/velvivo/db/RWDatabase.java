/*
 * Opens the SQLite database through SQLiteOpenHelper, creating every table when the database is
 * first created and migrating older schemas up to DB_VER. onCreate and totalRecreate walk the same
 * table classes in the same order, one calling createTable and the other upgradeTable, so a new
 * table has to be added to both. onUpgrade picks its path from oldVersion: schemas from
 * DB_VER_RELEASE_1_0_0 on get step-by-step migrations, and older ones go to totalRecreate. The
 * user id migration reads the id stored in the default SharedPreferences captured by the
 * constructor, and it falls back to totalRecreate when none is stored.
 */
package com.velvivo.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velvivo.db.model.audits.AuditsTable;
import com.velvivo.db.model.audits.audit_topics.AuditTopicsTable;
import com.velvivo.db.model.audits.audit_topics.topic_questions.TopicQuestionsTable;
import com.velvivo.db.model.audits.audit_topics.topic_questions.answers.AnswersTable;
import com.velvivo.db.model.audits.audit_topics.topic_questions.answers.StickyAnswersTable;
import com.velvivo.db.model.audits.audit_topics.topic_questions.comments.RememberedCommentsTable;
import com.velvivo.db.model.dictionaries.ActionPrioritiesTable;
import com.velvivo.db.model.dictionaries.ActionUpdateCategoriesTable;
import com.velvivo.db.model.dictionaries.AllowedFileExtsTable;
import com.velvivo.db.model.dictionaries.ModulesActionTable;
import com.velvivo.db.model.dictionaries.ModulesInspectionTable;
import com.velvivo.db.model.dictionaries.ServerSettingsTable;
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
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.properties.properties.OutstandingActionsTable;
import com.velvivo.db.model.properties.properties.OwnerUsersTable;
import com.velvivo.db.model.properties.properties.UnitsTable;
import com.velvivo.db.model.properties.properties.actions.EmailActionsTable;
import com.velvivo.db.model.properties.properties.actions.EmailsListTable;
import com.velvivo.db.model.properties.properties.actions.ProgressUpdatesTable;
import com.velvivo.db.model.properties.properties.inspections.InspectionDatesTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.db.model.user.audit.UserAuditValidationTable;
import com.velvivo.db.model.user.audit.answer.UserAnswerTable;
import com.velvivo.db.model.user.detail.UsersTable;
import com.velvivo.db.model.user.login.UserLoginTable;
import com.velvivo.db.model.user.uploads.UserActionUploadsTable;
import com.velvivo.db.model.user.uploads.UserAuditAnswerUploadsTable;
import com.velvivo.db.model.user.uploads.UserInspectionUploadsTable;
import com.velvivo.db.model.user.uploads.UserProgressUpdateUploadsTable;

import java.util.Locale;

/**
 * Opens the "velvivo" database and brings older schemas up to DB_VER.
 */
public class RWDatabase extends SQLiteOpenHelper {

	private static final String TAG = RWDatabase.class.getSimpleName();

	/**
	 * Equal to the highest constant in Changes (163); SQLiteOpenHelper calls onUpgrade when the
	 * stored version is lower.
	 */
	public static final int DB_VER = Changes.DB_VER_SELECTED_INSPECTION_DATE;

	public static final String DB_NAME = "velvivo";

    /**
     * Captured at construction so that addUserToAllTables can read the stored user id during
     * onUpgrade, which receives no Context.
     */
    private final SharedPreferences defaultSharedPreferences;

	public RWDatabase(Context context) {
		super(context, DB_NAME, null, DB_VER);
		defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * The table list here must stay in step with totalRecreate, which calls upgradeTable on the
	 * same classes in the same order.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	    ActionPrioritiesTable.createTable(db);

	    ModulesActionTable.createTable(db);
	    ModulesActionTopLevelEntriesTable.createTable(db);
	    ModulesActionSubLevelEntriesTable.createTable(db);
	    
	    ModulesInspectionTable.createTable(db);
	    ModulesInspectionTopLevelEntiresTable.createTable(db);
	    ModulesInspectionSubLevelEntriesTable.createTable(db);

	    AllowedFileExtsTable.createTable(db);
	    
	    ServerSettingsTable.createTable(db);
	    
	    PropertiesTable.createTable(db);
	    
	    AssignedToTable.createTable(db);
	    InspectionsTable.createTable(db);
	    InspectionDatesTable.createTable(db);
	    
	    InspectionTypesTable.createTable(db);
	    InspectionSubTypesTable.createTable(db);
	    OwnerUsersTable.createTable(db);

	    UnitsTable.createTable(db);
	    CustomFieldsTable.createTable(db);
	    CustomFieldTabsTable.createTable(db);
	    
	    PropertiesCategoryTable.createTable(db);
	    PropertiesNameTable.createTable(db);
	    SeverityTable.createTable(db);

	    OutstandingActionsTable.createTable(db);
	    ProgressUpdatesTable.createTable(db);
	    ActionUpdateCategoriesTable.createTable(db);
	    
	    AuditsTable.createTable(db);
	    AuditTopicsTable.createTable(db);
	    TopicQuestionsTable.createTable(db);

	    AnswersTable.createTable(db);
	    StickyAnswersTable.createTable(db);
	    RememberedCommentsTable.createTable(db);
	    UserAnswerTable.createTable(db);
	    UserActionTable.createTable(db);

	    
	    UserLoginTable.createTable(db);
	    UserAuditValidationTable.createTable(db);
        UsersTable.createTable(db);

	    UserActionUploadsTable.createTable(db);
	    UserAuditAnswerUploadsTable.createTable(db);
	    UserInspectionUploadsTable.createTable(db);
	    UserProgressUpdateUploadsTable.createTable(db);

	    EmailActionsTable.createTable(db);
	    EmailsListTable.createTable(db);
	    
	    InconsistencyErrorsTable.createTable(db);
	    
	}

	/**
	 * For example, with DB_VER at 163 an upgrade from 158 runs the three newVersion-gated steps
	 * and the smart sync block. It skips the user id block, because 158 is not below 157. It then
	 * runs the units, action management, custom fields and selected inspection date steps. An
	 * upgrade from 141 goes straight to totalRecreate.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Below DB_VER_RELEASE_1_0_0 (142) no incremental path is kept, and the else branch
        // rebuilds everything.
        if (oldVersion >= RWDatabase.Changes.DB_VER_RELEASE_1_0_0) {
            // This check, like those for file extensions, sticky answers, smart sync and selected
            // inspection date, compares newVersion, not oldVersion. With newVersion at 163 they
            // hold on every upgrade from 142 on, whatever step the old schema had reached.
            if (newVersion >= RWDatabase.Changes.DB_VER_FILE_SIZE_LIMIT_ADDED)
                ServerSettingsTable.upgradeTable(db);
            if (newVersion >= RWDatabase.Changes.DB_VER_RESTRICTED_FILE_EXTS_ADDED)
                AllowedFileExtsTable.upgradeTable(db);
            if (newVersion >= RWDatabase.Changes.DB_VER_STICKY_ANSWERS_ADDED)
                StickyAnswersTable.upgradeTable(db);
            if (newVersion >= RWDatabase.Changes.DB_VER_SMART_SYNC) {
                // Inspections gets its own try, so a failure there is printed and the properties
                // group below still runs. Inside that group, one failure stops the group's
                // remaining calls but not the rest of onUpgrade.
                try {
                    InspectionsTable.upgradeTable(db);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    PropertiesTable.upgradeTable(db);
                    PropertiesNameTable.upgradeTable(db);
                    PropertiesCategoryTable.upgradeTable(db);
                    SeverityTable.upgradeTable(db);
                    InconsistencyErrorsTable.upgradeTable(db);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Only schemas older than 157 take this step. The column-name and primary-key fixes go
            // first, and their exceptions are swallowed so that addUserToAllTables still runs.
            if (oldVersion < RWDatabase.Changes.DB_VER_ADD_USER_RAW_ID) {
                try {
                    UserLoginTable.updateDataAfterColumnNamesFixes(db);
                    // If updateDataAfterColumnNamesFixes throws, these three calls are skipped. If
                    // one ALTER throws, for instance because the id column already exists, the
                    // tables after it are skipped too.
                    updatePrimaryKeyColumn(db, "SeverityTable");
                    updatePrimaryKeyColumn(db, "PropertiesCategoryTable");
                    updatePrimaryKeyColumn(db, "PropertiesNameTable");
                } catch (Exception e) {
                }
                // Either adds user_id to each listed table or, with no stored user id, runs
                // totalRecreate.
                addUserToAllTables(db);
            }
            // From here the oldVersion < checks apply each step only to schemas that predate it.
            // An upgrade from 159 skips the units step but runs the action management and custom
            // fields steps.
            if (oldVersion < RWDatabase.Changes.DB_VER_UNITS) {
                UnitsTable.upgradeTable(db);
                InspectionsTable.upgradeTableUnits(db);
                ModulesInspectionTopLevelEntiresTable.upgradeTableUnits(db);
                ModulesInspectionSubLevelEntriesTable.upgradeTableUnits(db);
            }
            if (oldVersion < RWDatabase.Changes.DB_VER_ACTION_MANAGEMENT) {
                UserActionTable.upgradeTableToActions(db);
                UserActionUploadsTable.upgradeTableForActions(db);
                OutstandingActionsTable.upgradeTable(db);
                ProgressUpdatesTable.upgradeTable(db);
                UserProgressUpdateUploadsTable.upgradeTable(db);
                ActionUpdateCategoriesTable.upgradeTable(db);
                UsersTable.upgradeTable(db);
                EmailActionsTable.upgradeTable(db);
                EmailsListTable.upgradeTable(db);
                RememberedCommentsTable.upgradeTable(db);
                TopicQuestionsTable.upgradeTableToRememberedComments(db);
                InspectionsTable.upgradeTableToActionManagement(db);
            }
            if (oldVersion < RWDatabase.Changes.DB_VER_CUSTOM_FIELDS) {
                CustomFieldsTable.upgradeTable(db);
                CustomFieldTabsTable.upgradeTable(db);
            }
            if (newVersion >= RWDatabase.Changes.DB_VER_SELECTED_INSPECTION_DATE) {
                InspectionsTable.upgradeTableToSelectedInspectionDate(db);
            }
        } else
            //version is too old, recreate all DB. data will be lost
        {
        	Log.d(TAG, "onUpgrade: too old database version, recreating all database. data will be lost");
            // Despite its name, this walks every table through its upgradeTable rather than
            // through createTable.
            totalRecreate(db);
        }
	}

    /**
     * Lists the same table classes in the same order as onCreate, calling upgradeTable instead of
     * createTable. It is also reached from addUserToAllTables when no user id is stored.
     */
    private void totalRecreate(SQLiteDatabase db) {
        ActionPrioritiesTable.upgradeTable(db);
        ModulesActionTable.upgradeTable(db);
        ModulesActionTopLevelEntriesTable.upgradeTable(db);
        ModulesActionSubLevelEntriesTable.upgradeTable(db);
        ModulesInspectionTable.upgradeTable(db);
        ModulesInspectionTopLevelEntiresTable.upgradeTable(db);
        ModulesInspectionSubLevelEntriesTable.upgradeTable(db);
        AllowedFileExtsTable.upgradeTable(db);
        ServerSettingsTable.upgradeTable(db);
        PropertiesTable.upgradeTable(db);
        AssignedToTable.upgradeTable(db);
        InspectionsTable.upgradeTable(db);
        InspectionDatesTable.upgradeTable(db);
    	InspectionTypesTable.upgradeTable(db);
    	InspectionSubTypesTable.upgradeTable(db);
    	OwnerUsersTable.upgradeTable(db);
        UnitsTable.upgradeTable(db);
        CustomFieldsTable.upgradeTable(db);
        CustomFieldTabsTable.upgradeTable(db);
        
        PropertiesCategoryTable.upgradeTable(db);
        PropertiesNameTable.upgradeTable(db);
        SeverityTable.upgradeTable(db);

        OutstandingActionsTable.upgradeTable(db);
        ProgressUpdatesTable.upgradeTable(db);
        ActionUpdateCategoriesTable.upgradeTable(db);
        
        AuditsTable.upgradeTable(db);
        AuditTopicsTable.upgradeTable(db);
        TopicQuestionsTable.upgradeTable(db);

        AnswersTable.upgradeTable(db);
        StickyAnswersTable.upgradeTable(db);
        RememberedCommentsTable.upgradeTable(db);
        UserAnswerTable.upgradeTable(db);
        UserActionTable.upgradeTable(db);

        
        UserLoginTable.upgradeTable(db);
        UserAuditValidationTable.upgradeTable(db);
        UsersTable.upgradeTable(db);

        UserActionUploadsTable.upgradeTable(db);
        UserAuditAnswerUploadsTable.upgradeTable(db);
        UserInspectionUploadsTable.upgradeTable(db);
        UserProgressUpdateUploadsTable.upgradeTable(db);
        
        EmailActionsTable.upgradeTable(db);
        EmailsListTable.upgradeTable(db);
        
        InconsistencyErrorsTable.upgradeTable(db);
    }

    /**
     * Format templates filled with a table name (%s) and, in the last one, the user id (%d). The
     * first pair adds an id column and copies _id into it; the second pair adds user_id and fills
     * the rows that lack it.
     */
    private static final String CHANGE_PRIMARY_KEY_COLUMN = "ALTER TABLE %s ADD COLUMN id INTEGER;";
    private static final String UPDATE_PRIMARY_KEY_COLUMN = "UPDATE %s SET id = _id";
    private static final String ADD_USER_RAW_ID = "ALTER TABLE %s ADD COLUMN user_id INTEGER;";
    private static final String ADD_USER_RAW_ID_TO_ROWS = "UPDATE %s SET user_id = %d WHERE user_id is null";

    /**
     * Table names are passed as literal strings rather than taken from the table classes, so each
     * must match its name in the database for the ALTER and UPDATE to reach that table. A failure
     * on either statement is only logged by addUserColumnScript.
     */
    private void addUserToAllTables(SQLiteDatabase db) {
        // -1 is the default when the key is absent, and it is treated as no stored user.
        final long userRawId = defaultSharedPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1L);
        if (userRawId != -1L) {
            addUserColumnScript(db, "ActionPrioritiesTable", userRawId);
            addUserColumnScript(db, "ModulesActionTable", userRawId);
            addUserColumnScript(db, "ModulesActionTopLevelEntiresTable", userRawId);
            addUserColumnScript(db, "ModulesActionSubLevelEntiresTable", userRawId);
            addUserColumnScript(db, "ModulesInspectionTable", userRawId);
            addUserColumnScript(db, "ModulesInspectionTopLevelEntiresTable", userRawId);
            addUserColumnScript(db, "ModulesInspectionSubLevelEntiresTable", userRawId);
            addUserColumnScript(db, "AllowedFileExtsTable", userRawId);
            addUserColumnScript(db, "ServerSettingsTable", userRawId);
            addUserColumnScript(db, "PropertiesTable", userRawId);
            addUserColumnScript(db, "AssignedToTable", userRawId);
            addUserColumnScript(db, "InspectionsTable", userRawId);
            addUserColumnScript(db, "InspectionDatesTable", userRawId);
            addUserColumnScript(db, "InspectionTypesTable", userRawId);
            addUserColumnScript(db, "InspectionSubTypesTable", userRawId);
            addUserColumnScript(db, "OwnerUsersTable", userRawId);
            addUserColumnScript(db, "UnitsTable", userRawId);
            addUserColumnScript(db, "PropertiesCategoryTable", userRawId);
            addUserColumnScript(db, "PropertiesNameTable", userRawId);
            addUserColumnScript(db, "SeverityTable", userRawId);
            addUserColumnScript(db, "AuditsTable", userRawId);
            addUserColumnScript(db, "AuditTopicsTable", userRawId);
            addUserColumnScript(db, "TopicQuestionsTable", userRawId);
            addUserColumnScript(db, "AnswersTable", userRawId);
            addUserColumnScript(db, "StickyAnswersTable", userRawId);
            addUserColumnScript(db, "RememberedCommentsTable", userRawId);
            addUserColumnScript(db, "UserAnswerTable", userRawId);
            addUserColumnScript(db, "UserActionTable", userRawId);
            addUserColumnScript(db, "UserAuditValidationTable", userRawId);
            addUserColumnScript(db, "UserActionUploadsTable", userRawId);
            addUserColumnScript(db, "UserAuditAnswerUploadsTable", userRawId);
            addUserColumnScript(db, "UserInspectionUploadsTable", userRawId);
            addUserColumnScript(db, "InconsistencyErrorsTable", userRawId);
            addUserColumnScript(db, "OutstandingActionsTable", userRawId);
            addUserColumnScript(db, "ProgressUpdatesTable", userRawId);
            addUserColumnScript(db, "UserProgressUpdateUploadsTable", userRawId);
            addUserColumnScript(db, "ActionUpdateCategoriesTable", userRawId);
            addUserColumnScript(db, "UsersTable", userRawId);
            addUserColumnScript(db, "EmailActionsTable", userRawId);
            addUserColumnScript(db, "EmailsListTable", userRawId);
            addUserColumnScript(db, "CustomFieldsTable", userRawId);
            addUserColumnScript(db, "CustomFieldTabsTable", userRawId);
        } else {
            totalRecreate(db);
        }
    }

    /**
     * Each statement has its own try, so an ALTER that fails because user_id already exists is
     * logged and the UPDATE still runs. The UPDATE touches only rows whose user_id is null, so
     * rows already assigned keep their value.
     */
    private void addUserColumnScript(SQLiteDatabase db, String tableName, long userRawId) {
        try {
            db.execSQL(String.format(ADD_USER_RAW_ID, tableName));
        } catch (Exception e) {
            Log.e(TAG, "Update table exception", e);
        }
        try {
            // Locale.US keeps %d in ASCII digits whatever the device locale. For a user id of 42
            // and PropertiesTable this gives UPDATE PropertiesTable SET user_id = 42 WHERE user_id
            // is null.
            db.execSQL(String.format(Locale.US, ADD_USER_RAW_ID_TO_ROWS, tableName, userRawId));
        } catch (Exception e) {
            Log.e(TAG, "Update table data exception", e);
        }
    }

	/**
	 * Schema version thresholds, listed out of numeric order; from lowest they are 142, 145, 146,
	 * 147, 148, 157, 159, 160, 162 and 163. onUpgrade compares each with oldVersion or newVersion.
	 */
	private static class Changes {
        public static final int DB_VER_UNITS = 159;
        public static final int DB_VER_ACTION_MANAGEMENT = 160;
        public static final int DB_VER_CUSTOM_FIELDS = 162;
        public static final int DB_VER_ADD_USER_RAW_ID = 157;
		public static final int DB_VER_SMART_SYNC = 148;
        public static final int DB_VER_STICKY_ANSWERS_ADDED = 147;
        public static final int DB_VER_FILE_SIZE_LIMIT_ADDED = 146;
        public static final int DB_VER_RESTRICTED_FILE_EXTS_ADDED = 145;
		public static final int DB_VER_RELEASE_1_0_0 = 142;
        public static final int DB_VER_SELECTED_INSPECTION_DATE = 163;
	}

    /**
     * Neither statement is wrapped in a try, so a failure propagates to the user id block in
     * onUpgrade, which catches it. The copy from _id runs only after the ALTER succeeds.
     */
    private void updatePrimaryKeyColumn(SQLiteDatabase db, String tableName) {
        db.execSQL(String.format(CHANGE_PRIMARY_KEY_COLUMN, tableName));
        db.execSQL(String.format(UPDATE_PRIMARY_KEY_COLUMN, tableName));
    }
}
