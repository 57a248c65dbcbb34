/*
 * Turns parsed server lists (property, inspections, actions, module types, audits, users and
 * dictionaries) into table rows and writes them through the ContentResolver. Each save method
 * first flattens nested lists into row lists, passing parent ids down to children. It then either
 * hands the rows to DbUpdater or replaces them directly: whole-table delete then bulk insert for
 * dictionaries, or deletes scoped by property id or id list for property children. The action path
 * keeps static state: saveActionsToDb sets actionIds, progressUpdateIds and actionIdSet, and the
 * file-record saveToDb later reads actionIds and progressUpdateIds to clear old upload rows, so it
 * depends on an earlier saveActionsToDb call. Inconsistency errors are loaded, saved and cleared
 * through StoreHelper.
 */
package com.velvivo.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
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
import com.velvivo.db.model.properties.properties.actions.ProgressUpdatesTable;
import com.velvivo.db.model.properties.properties.inspections.InspectionDatesTable;
import com.velvivo.db.model.user.action.UserActionTable;
import com.velvivo.db.model.user.detail.UsersTable;
import com.velvivo.db.model.user.uploads.UserActionUploadsTable;
import com.velvivo.db.model.user.uploads.UserProgressUpdateUploadsTable;
import com.velvivo.db.sync.DbUpdater;
import com.velvivo.db.sync.StoreHelper;
import com.velvivo.io.model.plist.audits.AuditPList;
import com.velvivo.io.model.plist.audits.audit_topics.AuditTopicPList;
import com.velvivo.io.model.plist.audits.audit_topics.topic_question.TopicQuestionPList;
import com.velvivo.io.model.plist.audits.audit_topics.topic_question.answers.AnswerPList;
import com.velvivo.io.model.plist.audits.audit_topics.topic_question.answers.StickyAnswersPList;
import com.velvivo.io.model.plist.audits.audit_topics.topic_question.comments.RememberedCommentsPList;
import com.velvivo.io.model.plist.dictionaries.ActionPrioritiesPList;
import com.velvivo.io.model.plist.dictionaries.ActionProgressCategoriesPList;
import com.velvivo.io.model.plist.dictionaries.ModuleInspectionPList;
import com.velvivo.io.model.plist.dictionaries.ModulesActionPList;
import com.velvivo.io.model.plist.dictionaries.SubLevelEntriesPList;
import com.velvivo.io.model.plist.dictionaries.TopLevelEntryPList;
import com.velvivo.io.model.plist.errors.InconsistencyErrorPList;
import com.velvivo.io.model.plist.properties.AssignToPList;
import com.velvivo.io.model.plist.properties.CustomFieldPList;
import com.velvivo.io.model.plist.properties.CustomFieldTabsPList;
import com.velvivo.io.model.plist.properties.InspectionsPList;
import com.velvivo.io.model.plist.properties.OutstandingActionPList;
import com.velvivo.io.model.plist.properties.OwnerUsersPList;
import com.velvivo.io.model.plist.properties.PropertyPList;
import com.velvivo.io.model.plist.properties.UnitsPList;
import com.velvivo.io.model.plist.properties.actions.ProgressUpdatePList;
import com.velvivo.io.model.plist.properties.inspections.DatePList;
import com.velvivo.io.model.plist.smartsync.CategoryPList;
import com.velvivo.io.model.plist.smartsync.PropertyNamePList;
import com.velvivo.io.model.plist.smartsync.SeverityPList;
import com.velvivo.io.model.plist.users.UserPList;
import com.velvivo.model.InconsistencyError;
import com.velvivo.util.FilePath;
import com.velvivo.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds only static methods and static fields, so the action-id state below is shared by every
 * caller in the process.
 */
public class DBHelper {

    public static final String TAG = "DBHelper";

    /**
     * Returns true when the list does not hold exactly one property, logging which case was hit;
     * every property save method returns early on true. For example, a list of two properties
     * returns true at the first check, and an empty list at the second.
     */
    private static boolean propertyInvalid(List<PropertyPList> propertyPLists) {
        if (propertyPLists.size() > 1) {
            Log.e(TAG, "More than 1 property being saved to Database when 1 was expected");
            return true;
        }
        if (propertyPLists.size() == 0) {
            Log.e(TAG, "Property List is empty when 1 was expected");
            return true;
        }
        return false;
    }

    /**
     * The propertyId argument is used only for the PropertiesTable row; every child row is keyed
     * by the id inside the parsed property instead. Owners, units, custom fields and tabs are
     * replaced straight away, each with its own delete and insert. The other row lists are
     * gathered and written through DbUpdater at the end.
     */
    public static void savePropertyToDb(Context context, long propertyId, List<PropertyPList> propertyPLists,
                                        List<ModuleInspectionPList> moduleInspectionPLists) {
        // An empty list or one with more than one property stops the save here, so no table is
        // touched.
        if (propertyInvalid(propertyPLists)) return;
        PropertyPList propertyPList = propertyPLists.get(0);

        List<PropertiesTable> propertyTables = new ArrayList<>();
        List<InspectionTypesTable> inspectionTypesTables = new ArrayList<>();
        List<InspectionSubTypesTable> inspectionSubTypesTables = new ArrayList<>();
        List<AssignedToTable> assignedToTables = new ArrayList<>();
        List<ModulesInspectionTopLevelEntiresTable> modulesInspectionTopLevelEntiresTables = new ArrayList<>();
        List<ContentValues> ownerTableRecordsToSave = new ArrayList<>();
        List<ContentValues> unitTableRecordsToSave = new ArrayList<>();
        List<ContentValues> customFieldTableRecordsToSave = new ArrayList<>();
        List<ContentValues> customFieldTabTableRecordsToSave = new ArrayList<>();

        // The current time is stored with the property row as it is built.
        propertyTables.add(new PropertiesTable(propertyId, propertyPList, new Date()));

        Long propertyPListId = propertyPList.getId();

        //aggregate the inspection types with module inspections array, as they will need to find their top
        //level names and so on.
        List<Integer> toBeAdded = findUnassignedSubtypes(propertyPList.getInspectionTypes(),
                                  propertyPList.getInspectionSubtypes(), moduleInspectionPLists,
                                  modulesInspectionTopLevelEntiresTables);

        // The unassigned subtype ids returned above are added to this list, so they are saved as
        // inspection-type rows for this property next to its own types.
        List<Integer> propertyInspectionTypes = propertyPList.getInspectionTypes();
        propertyInspectionTypes.addAll(toBeAdded);
        for (Integer inspTypeId : propertyInspectionTypes) {
            inspectionTypesTables.add(new InspectionTypesTable(propertyPListId, inspTypeId));
        }

        for (Integer inspSubTypeId : propertyPList.getInspectionSubtypes()) {
            inspectionSubTypesTables.add(new InspectionSubTypesTable(propertyPListId, inspSubTypeId.longValue()));
        }

        // Owner rows are deleted by property id and reinserted before the units loop runs, so an
        // empty owner list leaves this property with no owners.
        for (OwnerUsersPList owner : propertyPList.getOwnerUsers()) {
            OwnerUsersTable table = new OwnerUsersTable(propertyPListId, owner);
            ownerTableRecordsToSave.add(table.toContentValues());
        }
        // The records list is cleared after each save only to empty it; clearPropertyDataAndSave
        // has already turned it into an array.
        clearPropertyDataAndSave(context, propertyPListId, OwnerUsersTable.class, ownerTableRecordsToSave,
                OwnerUsersTable.CONTENT_URI);
        ownerTableRecordsToSave.clear();

        for (AssignToPList assignTo : propertyPList.getAssignedTo()) {
            assignedToTables.add(new AssignedToTable(propertyPListId, assignTo));
        }

        for (UnitsPList unit : propertyPList.getUnits()) {
            UnitsTable table = new UnitsTable(propertyPListId, unit);
            unitTableRecordsToSave.add(table.toContentValues());
        }
        clearPropertyDataAndSave(context, propertyPListId, UnitsTable.class, unitTableRecordsToSave,
                UnitsTable.CONTENT_URI);
        unitTableRecordsToSave.clear();

        for (CustomFieldPList customField : propertyPList.getCustomFields()) {
            CustomFieldsTable table = new CustomFieldsTable(propertyPListId, customField);
            customFieldTableRecordsToSave.add(table.toContentValues());
        }
        clearPropertyDataAndSave(context, propertyPListId, CustomFieldsTable.class, customFieldTableRecordsToSave,
                CustomFieldsTable.CONTENT_URI);
        customFieldTableRecordsToSave.clear();

        // Move the "Additional Property Details" tab to the front of the list
        List<CustomFieldTabsPList> customFieldTabsPLists = propertyPList.getCustomFieldTabs();
        for (CustomFieldTabsPList customFieldTabsPList : customFieldTabsPLists) {
            String currentTabTitle = customFieldTabsPList.getName();
            // The match is an exact, case-sensitive title; if no tab has it, the order is left as
            // received.
            if (currentTabTitle.equals("Additional Property Details")) {
                int currentIndex = customFieldTabsPLists.indexOf(customFieldTabsPList);
                customFieldTabsPLists.add(0, customFieldTabsPList);
                customFieldTabsPLists.remove(currentIndex + 1);
                break;
            }
        }

        for (CustomFieldTabsPList customFieldTabsPList : customFieldTabsPLists) {
            CustomFieldTabsTable table = new CustomFieldTabsTable(propertyPListId, customFieldTabsPList);
            customFieldTabTableRecordsToSave.add(table.toContentValues());
        }
        clearPropertyDataAndSave(context, propertyPListId, CustomFieldTabsTable.class, customFieldTabTableRecordsToSave,
                CustomFieldTabsTable.CONTENT_URI);
        customFieldTabTableRecordsToSave.clear();

        // Inconsistency errors are searched for before any of the gathered rows are written. The
        // module top-level rows built by findUnassignedSubtypes are written before the property
        // and its type and subtype rows.
        DbUpdater dbUpdater = new DbUpdater(context);
        dbUpdater.findAndSaveProbableInconsistencyErrors();
        dbUpdater.updateModulesInspectionTopLevelEntiresTables(modulesInspectionTopLevelEntiresTables);
        dbUpdater.updatePropertiesWithUpdater(propertyTables);
        dbUpdater.updateInspectionTypes(inspectionTypesTables);
        dbUpdater.updateInspectionSubTypes(inspectionSubTypesTables);
        dbUpdater.updateAssignedToTables(assignedToTables);
    }

    /**
    *This method is used to scan the inspectionSubTypes list for unassigned types and the method will add
    *those unassigned types to the returned list and to the new table.
    */
    private static List<Integer> findUnassignedSubtypes(List<Integer> inspectionTypes, List<Integer> inspectionSubtypes,
                                 List<ModuleInspectionPList> moduleInspectionPLists,
                                 List<ModulesInspectionTopLevelEntiresTable> modulesInspectionTopLevelEntires) {
        // For each subtype id, this scans every module's top-level entries and their sub-level
        // entries for one with the same id whose top-level id is not already among the property's
        // types. On a match it records the subtype id and appends a top-level row named "Top /
        // Sub". Example: types [3], subtypes [12], top entry 5 "Fire" holding sub entry 12 "Alarm"
        // gives [12] and a row named "Fire / Alarm". A subtype matched under several top-level
        // entries is added once per match.
        List<Integer> toAdd = new ArrayList<>();
        for (Integer subTypeValue : inspectionSubtypes) {
            for (ModuleInspectionPList moduleInspectionPList : moduleInspectionPLists) {
                List<TopLevelEntryPList> topLevelEntries = moduleInspectionPList.getTopLevelEntries();
                for (TopLevelEntryPList topLevelEntryPList : topLevelEntries) {
                    Integer topLevelValue = topLevelEntryPList.getId().intValue();
                    List<SubLevelEntriesPList> subLevelEntries = topLevelEntryPList.getSubLevelEntriesPList();
                    for (SubLevelEntriesPList subLevelEntriesPList : subLevelEntries) {
                        // Ids are compared as long values because the subtype list holds Integer
                        // and the entry ids are Long, so equals would never match.
                        if (subTypeValue.longValue() == subLevelEntriesPList.getId().longValue() &&
                                (!inspectionTypes.contains(topLevelValue))) {
                            toAdd.add(subTypeValue);
                            String name = topLevelEntryPList.getName() + " / " + subLevelEntriesPList.getName();
                            modulesInspectionTopLevelEntires.add(new ModulesInspectionTopLevelEntiresTable(
                                    moduleInspectionPList.getId(), subLevelEntriesPList.getId(),
                                    subLevelEntriesPList.getLevel(), name, subLevelEntriesPList.getDescription(),
                                    subLevelEntriesPList.getApplicableToUnits(), subLevelEntriesPList.getAuditId()));

                            }
                        }
                    }
                }
            }
            // An empty subtype list or module list returns an empty list and adds no rows.
            return toAdd;
        }

    /**
     * Inspection rows are built once per date, not once per inspection. A date already stored for
     * an outstanding completed inspection gets no new inspection row, but its date row is always
     * written.
     */
    public static void saveInspectionsToDb(Context context, long propertyId, List<PropertyPList> propertyPLists) {
        if (propertyInvalid(propertyPLists)) return;
        PropertyPList propertyPList = propertyPLists.get(0);

        // Collect already existing inspection dates from Database into a map (only for completed and outstanding inspections)
        HashMap<Long, HashSet<Long>> existingInspectionDateMap = new HashMap<>();
        Cursor cursor = context.getContentResolver().query(
                InspectionsTable.CONTENT_URI,
                new String[] { "inspection_date_id", "id", "isOutstanding", "inspection_type" },
                "id>=0 AND inspection_date_id>=0 AND isOutstanding=1 AND inspection_type="
                        + InspectionsTable.InspectionType.COMPLETED.getType(),
                null, null);
        if (cursor != null) {
            // moveToFirst is only called when there are rows, so the do-while never reads an empty
            // cursor.
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    InspectionsTable inspection = new InspectionsTable(cursor);
                    HashSet<Long> dateIds = existingInspectionDateMap.get(inspection.getId());
                    if (dateIds == null) {
                        dateIds = new HashSet<>();
                        existingInspectionDateMap.put(inspection.getId(), dateIds);
                    }
                    dateIds.add(inspection.getDateId());
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        List<InspectionsTable> inspectionTables = new ArrayList<>();
        List<InspectionDatesTable> inspectionDatesTables = new ArrayList<>();

        List<InspectionsPList> inspections = propertyPList.getInspections();
        Long propertyPListId = propertyPList.getId();

        // One working InspectionsTable per inspection is reused across its dates, with its date
        // fields overwritten for each one.
        for (InspectionsPList inspection: inspections) {
            InspectionsTable inspectionsTable = new InspectionsTable(propertyPListId, inspection);

            List<DatePList> datePlists = inspection.getDates();
            Long inspectionId = inspection.getId();

            for (DatePList datePList : datePlists) {
                InspectionDatesTable dateTable = new InspectionDatesTable(propertyPListId, inspectionId, datePList);
                inspectionDatesTables.add(dateTable);

                HashSet<Long> existigDateIds = existingInspectionDateMap.get(inspectionId);
                // Save to inspections table unless this date already exists
                if (existigDateIds == null || !existigDateIds.contains(dateTable.getDateId())) {
                    inspectionsTable.setDateId(dateTable.getDateId());
                    inspectionsTable.setDate(dateTable.getDateValue());
                    inspectionsTable.setInspectionDate(dateTable.getDateValue());
                    inspectionsTable.setNextDateId(dateTable.getNextDateId());
                    inspectionsTable.setNextDate(dateTable.getNextDateValue());
                    inspectionsTable.setSynced(false);
                    // A separate object is added for each date because the working object's fields
                    // are overwritten by the next date.
                    inspectionTables.add(new InspectionsTable(inspectionsTable));
                }
            }
        }

        DbUpdater dbUpdater = new DbUpdater(context);
        dbUpdater.updateInspectionsWithUpdater(inspectionTables);
        dbUpdater.updateInspectionDates(inspectionDatesTables);
    }

    /**
     * The steps must run in this order. The pending-upload action ids are loaded first, and then
     * the progress update ids are loaded from them. The union of stored and received ids drives
     * the deletes. Files on disk are removed before the rows are replaced. The static actionIds
     * and progressUpdateIds remain set afterwards for the file-record saveToDb.
     */
    public static void saveActionsToDb(Context context, long propertyId, List<PropertyPList> propertyPLists) {
        if (propertyInvalid(propertyPLists)) return;
        PropertyPList propertyPList = propertyPLists.get(0);

        List<ContentValues> actionRecordsToSave = new ArrayList<>();
        List<ContentValues> userActionRecordsToSave = new ArrayList<>();
        List<ContentValues> progressUpdateRecordsToSave = new ArrayList<>();

        Long propertyPListId = propertyPList.getId();
        // Retrieve already existing actions pending upload from Database (get outstanding action IDs)
        actionIds = getOutstandingActionIds(context, propertyPListId);
        progressUpdateIds = getOutstandingProgressUpdateIds(context);

        List<OutstandingActionPList> actions = propertyPList.getActions();
        // When the property has no action list, only the two static id strings above are updated
        // and no table is changed.
        if (actions != null) {
            Set<Integer> newIds = new HashSet<>();

            for (OutstandingActionPList action : actions) {
                // Add this action to a new set (to save the new actions from property)
                newIds.add((int) action.getId().longValue());
                // If there is a progress update available for this action then save it.
                ProgressUpdatePList progressUpdatePList = action.getProgressUpdate();
                if (progressUpdatePList != null) {
                    progressUpdateRecordsToSave.add(
                            new ProgressUpdatesTable(action.getId(), false, progressUpdatePList).toContentValues());
                }

                actionRecordsToSave.add(new OutstandingActionsTable(propertyPListId, action).toContentValues());
                userActionRecordsToSave.add(new UserActionTable(action).toContentValues());
            }
            // Combine old-existing action IDs and new action IDs (as a comma separated string)
            String actionIdsUnion = Utils.convertSetToString(Utils.combineTwoSets(actionIdSet, newIds));
            // Find all completed actions and delete them
            checkAndDeleteCompletedActions(context, actionIdsUnion, propertyPListId);

            // Save action IDs in a static field to be able to
            // delete them from the file table
            actionIds = actionIdsUnion;

            // delete all existing progress updates for actions of this property, and then save progress update records
            clearPropertyProgressUpdatesAndSave(context, actionIdsUnion, progressUpdateRecordsToSave, ProgressUpdatesTable.CONTENT_URI);
            progressUpdateRecordsToSave.clear();

            // delete all action and progress update files
            deleteActionFiles(context);
            deleteProgressUpdateFiles(context);

            // Only this property's pendingUpload=1 action rows are deleted before the received
            // actions are inserted.
            clearPropertyDataAndSave(context, propertyPListId, OutstandingActionsTable.class, actionRecordsToSave,
                    OutstandingActionsTable.CONTENT_URI);
            actionRecordsToSave.clear();
            // The user-action rows whose outstandingActionId is in the union are deleted, with no
            // property filter, and then all received actions are inserted.
            clearPropertyOutstandingActionsAndSave(context, actionIds, userActionRecordsToSave, UserActionTable.CONTENT_URI);
            userActionRecordsToSave.clear();
        }
    }

    /**
     * Builds a parenthesised, comma-separated list of the ids in the progress updates table whose
     * actionId is in the static actionIds, for example "(21, 22)". It returns null when actionIds
     * is null or no rows match, and callers then skip their id-based deletes.
     */
    private static String getOutstandingProgressUpdateIds(Context context) {
        String progressUpdateIds = null;
        if (actionIds != null) {
            // Get all progress update IDs of the outstanding actions
            Cursor cursor = context.getContentResolver().query(ProgressUpdatesTable.CONTENT_URI,
                    new String[]{"id"}, "actionId IN " + actionIds,
                    null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                // The separator is added only while another row follows, so the last id is not
                // followed by a comma.
                progressUpdateIds = "(";
                do {
                    ProgressUpdatesTable progressUpdatesTable = new ProgressUpdatesTable(cursor);
                    progressUpdateIds += progressUpdatesTable.getId();
                    cursor.moveToNext();

                    if (!cursor.isAfterLast()) {
                        progressUpdateIds += ", ";
                    }
                } while (!cursor.isAfterLast());
                progressUpdateIds += ")";
            }
            cursor.close();
        }
        return progressUpdateIds;
    }

    /**
     * Holds the pending-upload action ids found by the last getOutstandingActionIds call, used to
     * build the id union in saveActionsToDb.
     */
    private static Set<Integer> actionIdSet = new HashSet<>();

    /**
     * Returns this property's action ids that are pending upload and not completed, as a string
     * ready for an SQL IN clause. Example: ids 3 and 8 give "(3, 8)" and actionIdSet {3, 8}. It
     * returns null when there are none. The property id and flags are passed as selection
     * arguments, not joined into the query text.
     */
    private static String getOutstandingActionIds(Context context, long propertyId) {
        String actionIds = null;
        // Get the IDs of all actions of the property that are pending upload and not completed
        actionIdSet.clear();
        Cursor cursor = context.getContentResolver().query(OutstandingActionsTable.CONTENT_URI,
                new String[] { "action_id" },
                "property_id=? AND pendingUpload=? AND isCompleted=?",
                new String[] { String.valueOf(propertyId), String.valueOf(1), String.valueOf(0) },
                null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            actionIds = "(";
            do {
                OutstandingActionsTable outstandingActionsTable = new OutstandingActionsTable(cursor);
                actionIds += String.valueOf(outstandingActionsTable.getActionId());
                actionIdSet.add((int) outstandingActionsTable.getActionId());
                cursor.moveToNext();

                if (!cursor.isAfterLast()) {
                    actionIds += ", ";
                }
            } while (!cursor.isAfterLast());
            actionIds += ")";
        }
        cursor.close();
        return actionIds;
    }

    /**
     * Within the id list, this removes only rows of this property that are both completed and no
     * longer pending upload. The id list is joined into the query text, while the property id is
     * bound as an argument.
     */
    private static void checkAndDeleteCompletedActions(Context context, String actionIdsUnion, long propertyId) {
        // Find all completed actions and delete them
        context.getContentResolver().delete(OutstandingActionsTable.CONTENT_URI,
                "property_id=? AND action_id IN " + actionIdsUnion + " AND pendingUpload=0 AND isCompleted=1",
                new String[] { String.valueOf(propertyId) });
    }

    /**
     * The delete rule is chosen by table class. Owners, units, custom fields and tabs lose every
     * row of the property, and outstanding actions lose only rows pending upload. Any other class
     * deletes nothing before the insert.
     */
    private static void clearPropertyDataAndSave(Context context, Long propertyId, Class aTableClass,
                                                List<ContentValues> dataToSave, Uri tableUri) {
        // The array is built before any delete, so the rows to insert do not depend on what the
        // delete removes.
        ContentValues[] records = dataToSave.toArray(new ContentValues[dataToSave.size()]);

        if (aTableClass.equals(OwnerUsersTable.class)) {
            context.getContentResolver().delete(tableUri,
                                                "property_id=?",
                                                new String[] { String.valueOf(propertyId) });
        } else if (aTableClass.equals(UnitsTable.class)) {
            context.getContentResolver().delete(tableUri,
                                                "property_id=?",
                                                new String[] { String.valueOf(propertyId) });
        } else if (aTableClass.equals(CustomFieldsTable.class)) {
            context.getContentResolver().delete(tableUri,
                                                "property_id=?",
                                                new String[] { String.valueOf(propertyId) });
        } else if (aTableClass.equals(CustomFieldTabsTable.class)) {
            context.getContentResolver().delete(tableUri,
                                                "property_id=?",
                                                new String[] { String.valueOf(propertyId) });
        } else if (aTableClass.equals(OutstandingActionsTable.class)) {
            context.getContentResolver().delete(tableUri,
                                                "property_id=? AND pendingUpload=1",
                                                new String[] { String.valueOf(propertyId) });
        }

        // An empty list skips the insert, so the call then only clears the property's rows. Unlike
        // the methods that throw, this does not check the inserted row count.
        if (dataToSave.size() > 0) {
            context.getContentResolver().bulkInsert(tableUri, records);
        }
    }

    /**
     * Only progress updates marked as coming from the web (isFromWeb=1) are removed for the listed
     * actions, so other rows for those actions stay. Throws a RuntimeException when the provider
     * reports fewer inserted rows than were given.
     */
    private static void clearPropertyProgressUpdatesAndSave(Context context, String actionIds,
                                        List<ContentValues> progressUpdatesToSave, Uri tableUri) {
        ContentValues[] records = progressUpdatesToSave.toArray(new ContentValues[progressUpdatesToSave.size()]);

        // delete all progress update records belonging to above actions
        if (actionIds != null) {
            context.getContentResolver().delete(tableUri, "actionId IN " + actionIds + " AND isFromWeb=?",
                                    new String[] { "1" });
        }

        if (progressUpdatesToSave.size() > 0) {
            if (context.getContentResolver().bulkInsert(tableUri, records) != records.length) {
                throw new RuntimeException("Did not insert all Progress Updates into Database during Bulk Insert");
            }
        }
    }

    /**
     * Replaces user-action rows keyed by outstandingActionId. A null id list skips the delete, and
     * the inserted count must equal the number of records or a RuntimeException is thrown.
     */
    private static void clearPropertyOutstandingActionsAndSave(Context context, String actionIds,
                                                               List<ContentValues> actionsToSave, Uri tableUri) {
        ContentValues[] records = actionsToSave.toArray(new ContentValues[actionsToSave.size()]);

        if (actionIds != null) {
            context.getContentResolver().delete(tableUri, "outstandingActionId IN " + actionIds,
                    null);
        }

        if (actionsToSave.size() > 0) {
            if (context.getContentResolver().bulkInsert(tableUri, records) != records.length) {
                throw new RuntimeException("Did not insert all Outstanding Actions into Database during Bulk Insert");
            }
        }
    }

    /**
     * The action lists are matched by index: actionsIds and actionPropertyIds must have at least
     * as many entries as actionsPaths, and progressIds as many as progressPaths, or List.get
     * throws IndexOutOfBoundsException. Old upload rows are found through the static actionIds and
     * progressUpdateIds left by saveActionsToDb, not through the ids passed in.
     */
    public static void saveToDb(Context context,
                                List<FilePath> actionsPaths, List<Long> actionsIds, List<Long> actionPropertyIds,
                                List<FilePath> progressPaths, List<Long> progressIds) {
        List<ContentValues> actionUploadsToSave = new ArrayList<>();
        List<ContentValues> actionProgressUpdatesToSave = new ArrayList<>();

        int actionIndex = 0;
        for (FilePath path : actionsPaths) {
            // Each path becomes an upload row with the action id and property id found at the same
            // position in the other lists.
            UserActionUploadsTable table = new UserActionUploadsTable(actionsIds.get(actionIndex), actionPropertyIds.
                    get(actionIndex), path, false, false);
            actionUploadsToSave.add(table.toContentValues());
            actionIndex++;
        }
        clearPropertyOutstandingActionFilesAndSave(context, actionUploadsToSave, UserActionUploadsTable.CONTENT_URI);

        int progressIndex = 0;
        for (FilePath path : progressPaths) {
            UserProgressUpdateUploadsTable table = new UserProgressUpdateUploadsTable(progressIds.get(progressIndex),
                    path, false, false);
            actionProgressUpdatesToSave.add(table.toContentValues());
            progressIndex++;
        }
        clearPropertyActionProgressUpdateFilesAndSave(context, actionProgressUpdatesToSave, UserProgressUpdateUploadsTable.CONTENT_URI);
    }

    /**
     * Deletes upload rows whose action_id is in the static actionIds, then inserts the new rows.
     * When actionIds is null, nothing is deleted and the new rows are still added.
     */
    private static void clearPropertyOutstandingActionFilesAndSave(Context context, List<ContentValues> dataToSave, Uri tableUri) {
        ContentValues[] records = dataToSave.toArray(new ContentValues[dataToSave.size()]);

        // delete all outstanding action file records belonging to above actions
        if (actionIds != null) {
            context.getContentResolver().delete(tableUri, "action_id IN " +
                                                actionIds, null);
        }

        if (dataToSave.size() > 0) {
            context.getContentResolver().bulkInsert(tableUri, records);
        }
    }

    /**
     * Deletes progress-update upload rows whose progress_id is in the static progressUpdateIds,
     * then inserts the new rows. When progressUpdateIds is null, nothing is deleted and the new
     * rows are still added.
     */
    private static void clearPropertyActionProgressUpdateFilesAndSave(Context context, List<ContentValues> dataToSave, Uri tableUri) {
        ContentValues[] records = dataToSave.toArray(new ContentValues[dataToSave.size()]);

        // delete all progress update file records belonging to above actions
        if (progressUpdateIds != null) {
            context.getContentResolver().delete(tableUri, "progress_id IN " +
                                                progressUpdateIds, null);
        }

        if (dataToSave.size() > 0) {
            context.getContentResolver().bulkInsert(tableUri, records);
        }
    }

    /**
     * Holds ids in the "(a, b)" form shared between saveActionsToDb and the file-record saveToDb;
     * null means there are no ids, and id-based deletes are then skipped.
     */
    private static String progressUpdateIds;
    private static String actionIds;

    /**
     * Removes from disk each file recorded for the listed actions. A file that is already missing
     * is skipped, and a failed delete is only logged. The upload rows themselves are left in place
     * here.
     */
    private static void deleteActionFiles(Context context) {
        if (actionIds != null) {
            // Get file records for all outstanding actions and delete the actual file if exists.
            Cursor cursor = context.getContentResolver().query(UserActionUploadsTable.CONTENT_URI,
                    new String[] { "path" },
                    "action_id IN " + actionIds,
                    null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    UserActionUploadsTable table = new UserActionUploadsTable(cursor);
                    File file = new File(table.getPath());
                    if (file.exists()) {
                        boolean deleted = file.delete();
                        if (!deleted) {
                            Log.i(TAG, "Action File is not deleted");
                        }
                    }
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
            cursor.close();
        }
    }

    /**
     * Does the same for the progress update upload files found by the static progressUpdateIds,
     * leaving their rows in place.
     */
    private static void deleteProgressUpdateFiles(Context context) {
        if (progressUpdateIds != null) {
            // Get file records for all progress updates of outstanding actions and delete the actual file if exists.
            Cursor cursor = context.getContentResolver().query(UserProgressUpdateUploadsTable.CONTENT_URI,
                    new String[] { "path" },
                    "progress_id IN " + progressUpdateIds,
                    null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    UserProgressUpdateUploadsTable table = new UserProgressUpdateUploadsTable(cursor);
                    File file = new File(table.getPath());
                    if (file.exists()) {
                        boolean deleted = file.delete();
                        if (!deleted) {
                            Log.i(TAG, "Progress Update File is not deleted");
                        }
                    }
                    cursor.moveToNext();
                } while (!cursor.isAfterLast());
            }
            cursor.close();
        }
    }

    /**
     * Returns without writing anything if any argument is null. The action and inspection module
     * trees are each flattened into three levels, with sub-level rows keyed by both module id and
     * top-level id, and all six lists are written through DbUpdater.
     */
    public static void saveTypesToDb(Context context,
                                     List<ModulesActionPList> modulesActionPLists,
                                     List<ModuleInspectionPList> moduleInspectionPLists) {
        if (context == null) return;
        if (modulesActionPLists == null) return;
        if (moduleInspectionPLists == null) return;

        List<ModulesActionTable> modulesActionTableList = new ArrayList<>();
        List<ModulesActionTopLevelEntriesTable> modulesActionTopLevelEntriesTableList = new ArrayList<>();
        List<ModulesActionSubLevelEntriesTable> modulesActionSubLevelEntriesTables = new ArrayList<>();

        List<ModulesInspectionTable> modulesInspectionTableList = new ArrayList<>();
        List<ModulesInspectionTopLevelEntiresTable> modulesInspectionTopLevelEntiresTableList = new ArrayList<>();
        List<ModulesInspectionSubLevelEntriesTable> modulesInspectionSubLevelEntriesTables = new ArrayList<>();

        for (ModulesActionPList modulesActionPList : modulesActionPLists) {
            modulesActionTableList.add(new ModulesActionTable(modulesActionPList));

            List<TopLevelEntryPList> topLevelEntryPLists = modulesActionPList.getTopLevelEntries();
            Long modulesActionPListId = modulesActionPList.getId();
            for (TopLevelEntryPList topLevelEntryPList : topLevelEntryPLists) {
                modulesActionTopLevelEntriesTableList.add(new ModulesActionTopLevelEntriesTable(modulesActionPListId,
                        topLevelEntryPList));

                List<SubLevelEntriesPList> subLevelEntriesPLists = topLevelEntryPList.getSubLevelEntriesPList();
                Long topLevelId = topLevelEntryPList.getId();
                for (SubLevelEntriesPList subLevelEntry : subLevelEntriesPLists) {
                    modulesActionSubLevelEntriesTables.add(new ModulesActionSubLevelEntriesTable(modulesActionPListId,
                            topLevelId, subLevelEntry));
                }
            }
        }
        for (ModuleInspectionPList moduleInspectionPList : moduleInspectionPLists) {
            modulesInspectionTableList.add(new ModulesInspectionTable(moduleInspectionPList));

            List<TopLevelEntryPList> topLevelEntryPLists = moduleInspectionPList.getTopLevelEntries();
            Long moduleInspectionPListId = moduleInspectionPList.getId();
            for (TopLevelEntryPList topLevelEntryPList : topLevelEntryPLists) {
                modulesInspectionTopLevelEntiresTableList.add(new ModulesInspectionTopLevelEntiresTable(moduleInspectionPListId,
                        topLevelEntryPList));

                List<SubLevelEntriesPList> subLevelEntriesPLists = topLevelEntryPList.getSubLevelEntriesPList();
                Long topLevelId = topLevelEntryPList.getId();
                for (SubLevelEntriesPList subLevelEntry : subLevelEntriesPLists) {
                    modulesInspectionSubLevelEntriesTables.add(new ModulesInspectionSubLevelEntriesTable(moduleInspectionPListId,
                            topLevelId, subLevelEntry));
                }
            }
        }

        DbUpdater dbUpdater = new DbUpdater(context);
        dbUpdater.updateModulesActionsTables(modulesActionTableList);
        dbUpdater.updateModulesActionTopLevelEntiresTables(modulesActionTopLevelEntriesTableList);
        dbUpdater.updateModulesActionSubLevelEntire(modulesActionSubLevelEntriesTables);
        dbUpdater.updateModulesInspectionTables(modulesInspectionTableList);
        dbUpdater.updateModulesInspectionTopLevelEntiresTables(modulesInspectionTopLevelEntiresTableList);
        dbUpdater.updateModulesInspectionSubLevelEntriesTables(modulesInspectionSubLevelEntriesTables);
    }

    /**
     * Priorities go through DbUpdater, while categories, file extensions and server settings each
     * replace their whole table. A null allowedFileExts therefore empties the extensions table.
     * The server settings table ends up with the single row built from serverVersion.
     */
    public static void saveUserDetailsToDb(Context context,
                                           List<ActionProgressCategoriesPList> categoryPLists,
                                           List<ActionPrioritiesPList> priorityPLists,
                                           String[] allowedFileExts,
                                           double serverVersion) {
        if (context == null) return;
        if (categoryPLists == null) return;
        if (priorityPLists == null) return;

        List<ActionPrioritiesTable> actionPrioritiesTableList = new ArrayList<>();
        List<ContentValues> fileExtsToSave = new ArrayList<>();
        List<ContentValues> serverVersionToSave = new ArrayList<>();
        List<ContentValues> categoriesToSave = new ArrayList<>();

        ServerSettingsTable serverSettingsTable = new ServerSettingsTable(serverVersion);
        serverVersionToSave.add(serverSettingsTable.toContentValues());

        for (ActionProgressCategoriesPList progressCategoriesPList : categoryPLists) {
            ActionUpdateCategoriesTable table = new ActionUpdateCategoriesTable(progressCategoriesPList);
            categoriesToSave.add(table.toContentValues());
        }

        for (ActionPrioritiesPList actionPriority : priorityPLists) {
            actionPrioritiesTableList.add(new ActionPrioritiesTable(actionPriority));
        }

        if (allowedFileExts != null) {
            for (String allowedFileExt : allowedFileExts) {
                fileExtsToSave.add(new AllowedFileExtsTable(allowedFileExt).toContentValues());
            }
        }

        DbUpdater dbUpdater = new DbUpdater(context);
        dbUpdater.updateActionPrioritiesTables(actionPrioritiesTableList);
        cleanAndSave(context, categoriesToSave, ActionUpdateCategoriesTable.CONTENT_URI);
        cleanAndSave(context, fileExtsToSave, AllowedFileExtsTable.CONTENT_URI);
        cleanAndSave(context, serverVersionToSave, ServerSettingsTable.CONTENT_URI);
    }

    /**
     * Flattens audits into topics, questions, answers, sticky answers and remembered comments,
     * passing each parent's id down to its children. Remembered comments replace their whole
     * table, while the other levels go through DbUpdater.
     */
    public static void saveAuditsToDb(Context context, List<AuditPList> auditPLists) {
        if (context == null) return;
        if (auditPLists == null) return;

        List<AuditsTable> auditsTableList = new ArrayList<>();
        List<AuditTopicsTable> auditTopicsTableList = new ArrayList<>();
        List<TopicQuestionsTable> topicQuestionsTableList = new ArrayList<>();
        List<AnswersTable> answersTableList = new ArrayList<>();
        List<StickyAnswersTable> stickyAnswersTableList = new ArrayList<>();
        List<ContentValues> rememberedCommentsTableList = new ArrayList<>();

        for (AuditPList auditPList : auditPLists) {
            auditsTableList.add(new AuditsTable(auditPList));
            Long auditId = auditPList.getId();
            List<AuditTopicPList> auditTopicsPLists = auditPList.getAuditTopics();
            for (AuditTopicPList auditTopicsPList : auditTopicsPLists) {
                auditTopicsTableList.add(new AuditTopicsTable(auditId, auditTopicsPList));
                Long auditTopicId = auditTopicsPList.getId();
                List<TopicQuestionPList> topicQuestionsPLists = auditTopicsPList.getTopicQuestions();
                for (TopicQuestionPList topicQuestionPList : topicQuestionsPLists) {
                    topicQuestionsTableList.add(new TopicQuestionsTable(auditId, auditTopicId, topicQuestionPList));
                    Long topicQuestionId = topicQuestionPList.getId();
                    List<AnswerPList> answerPLists = topicQuestionPList.getAnswerPLists();
                    for (AnswerPList answerPList : answerPLists) {
                        answersTableList.add(new AnswersTable(auditId, auditTopicId, topicQuestionId, answerPList));
                    }
                    List<StickyAnswersPList> stickyAnswerPLists = topicQuestionPList.getStickyAnswersPLists();
                    for (StickyAnswersPList stickyAnswersPList : stickyAnswerPLists) {
                        stickyAnswersTableList.add(new StickyAnswersTable(topicQuestionId, stickyAnswersPList));
                    }
                    List<RememberedCommentsPList> rememberedCommentsPLists = topicQuestionPList.getRememberedCommentsPLists();
                    for (RememberedCommentsPList rememberedCommentsPList : rememberedCommentsPLists) {
                        rememberedCommentsTableList.add(new RememberedCommentsTable(topicQuestionId, rememberedCommentsPList).toContentValues());
                    }
                }
            }
        }

        DbUpdater dbUpdater = new DbUpdater(context);
        dbUpdater.updateAuditTables(auditsTableList);
        dbUpdater.updateAuditTopicsTables(auditTopicsTableList);
        dbUpdater.updateTopicQuestionsTables(topicQuestionsTableList);
        dbUpdater.updateAnswersTable(answersTableList);
        dbUpdater.updateStickyAnswersTable(stickyAnswersTableList);
        cleanAndSave(context, rememberedCommentsTableList, RememberedCommentsTable.CONTENT_URI);
    }

    /**
     * The size argument is only logged; the users table is replaced with one row per entry in the
     * list.
     */
    public static void saveUserListToDb(Context context, List<UserPList> userPLists, int size) {
        if (context == null) return;
        if (userPLists == null) return;

        Log.i(TAG, "Number of User Emails: " + size);

        List<ContentValues> usersToSave = new ArrayList<>();

        for (UserPList users : userPLists) {
            usersToSave.add(new UsersTable(users).toContentValues());
        }

        cleanAndSave(context, usersToSave, UsersTable.CONTENT_URI);
    }

    /**
     * Deletes every row of the table and then bulk-inserts the given rows. An empty list leaves
     * the table empty and expects a count of 0. It throws a RuntimeException naming the URI if the
     * provider reports a different count than the number of rows given.
     */
    private static void cleanAndSave(Context context, List<ContentValues> dataToSave, Uri tableUri) {
        ContentValues[] contentValues = dataToSave.toArray(new ContentValues[dataToSave.size()]);
        context.getContentResolver().delete(tableUri, null, null);
        if (context.getContentResolver().bulkInsert(tableUri, contentValues) != contentValues.length) {
            throw new RuntimeException("Did not insert all " + tableUri + " records during bulk insert");
        }
    }

    /**
     * Returns without writing if any argument is null. It replaces the property name, category and
     * severity tables, and first removes stale ids from the saved property-name preference set.
     */
    public static void saveToDb(Context context, List<PropertyNamePList> propNamePLists,
                                List<CategoryPList> categoryPLists, List<SeverityPList> severityPLists) {
        if (context == null) return;
        if (propNamePLists == null) return;
        if (categoryPLists == null) return;
        if (severityPLists == null) return;

        List<ContentValues> propNamesToSave = new ArrayList<>();
        List<ContentValues> categoriesToSave = new ArrayList<>();
        List<ContentValues> severitiesToSave = new ArrayList<>();

        for (PropertyNamePList propertyName : propNamePLists) {
            PropertiesNameTable table = new PropertiesNameTable(propertyName);
            propNamesToSave.add(table.toContentValues());
        }

        for (CategoryPList category : categoryPLists) {
            PropertiesCategoryTable table = new PropertiesCategoryTable(category);
            categoriesToSave.add(table.toContentValues());
        }

        for (SeverityPList severity : severityPLists) {
            SeverityTable table = new SeverityTable(severity);
            severitiesToSave.add(table.toContentValues());
        }

        // sanitize prop names set
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> propNamesSet = sharedPreferences.getStringSet(
                "prop_names" + sharedPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1L), null);
        boolean changed = false;
        if (propNamesSet != null) {
            // The set is copied because a set returned by getStringSet must not be changed in
            // place.
            propNamesSet = new HashSet<>(propNamesSet);
            Iterator<String> iterator = propNamesSet.iterator();
            while (iterator.hasNext()) {
                // Each entry is parsed as an integer, so a non-numeric entry throws
                // NumberFormatException.
                Integer id = Integer.valueOf(iterator.next());
                // Membership is tested with a PropertyNamePList built from the id alone, so the
                // result depends on how that type defines equals. Example: stored {"4", "9"} with
                // received ids 4 and 7 leaves {"4"}.
                if (!propNamePLists.contains(new PropertyNamePList(id.intValue()))) {
                    iterator.remove();
                    changed = true;
                }
            }
        }
        // The preference is written back only when an entry was removed.
        if (changed) {
            sharedPreferences.edit()
                    .putStringSet("prop_names" + sharedPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1L), propNamesSet)
                    .apply();
        }
        cleanAndSave(context, propNamesToSave, PropertiesNameTable.CONTENT_URI);
        cleanAndSave(context, categoriesToSave, PropertiesCategoryTable.CONTENT_URI);
        cleanAndSave(context, severitiesToSave, SeverityTable.CONTENT_URI);
    }
    /**
     * Delegates to StoreHelper and returns its array of errors not yet shown.
     */
    public static InconsistencyError[] loadInconsistencyErrors(Context context) {
        return new StoreHelper(context).getAllNotShownInconsistencyErrors();
    }

    /**
     * Passes the parsed error list to StoreHelper to store as new errors.
     */
    public static void saveInconsistencyErrors(Context context, List<InconsistencyErrorPList> inconPLists) {
        new StoreHelper(context).saveNewInconsistencyErrors(inconPLists);
    }

    /**
     * Clears stored inconsistency errors through StoreHelper.
     */
    public static void clearInconsistencyErrors(Context context) {
        new StoreHelper(context).clearInconsistencyErrors();
    }
}
