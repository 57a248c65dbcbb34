/*
 * Keeps the local database in step with lists of rows fetched elsewhere, table by table, and
 * records properties that lack a matching property-name row as inconsistency errors. Simple tables
 * are handled by one DbUpdaterGeneric per type, all sharing one StoreHelper. Properties,
 * inspections, inspection types and sub-types are each handed to a fresh Updater with an anonymous
 * Strategy: it supplies the stored rows, the incoming rows, the StoreHelper insert, update and
 * delete calls, and a per-row deletion gate. Inspection dates are merged by hand and are never
 * deleted.
 */
package com.velvivo.db.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velvivo.R;
import com.velvivo.db.model.audits.AuditsTable;
import com.velvivo.db.model.audits.audit_topics.AuditTopicsTable;
import com.velvivo.db.model.audits.audit_topics.topic_questions.TopicQuestionsTable;
import com.velvivo.db.model.audits.audit_topics.topic_questions.answers.AnswersTable;
import com.velvivo.db.model.audits.audit_topics.topic_questions.answers.StickyAnswersTable;
import com.velvivo.db.model.dictionaries.ActionPrioritiesTable;
import com.velvivo.db.model.dictionaries.ActionUpdateCategoriesTable;
import com.velvivo.db.model.dictionaries.ModulesActionTable;
import com.velvivo.db.model.dictionaries.ModulesInspectionTable;
import com.velvivo.db.model.dictionaries.modules_actions.ModulesActionTopLevelEntriesTable;
import com.velvivo.db.model.dictionaries.modules_actions.actionTopLevelEntries.ModulesActionSubLevelEntriesTable;
import com.velvivo.db.model.dictionaries.modules_inspection.ModulesInspectionTopLevelEntiresTable;
import com.velvivo.db.model.dictionaries.modules_inspection.inspectionTopLevelEntires.ModulesInspectionSubLevelEntriesTable;
import com.velvivo.db.model.errors.InconsistencyErrorsTable;
import com.velvivo.db.model.properties.PropertiesNameTable;
import com.velvivo.db.model.properties.PropertiesTable;
import com.velvivo.db.model.properties.properties.AssignedToTable;
import com.velvivo.db.model.properties.properties.InspectionSubTypesTable;
import com.velvivo.db.model.properties.properties.InspectionTypesTable;
import com.velvivo.db.model.properties.properties.InspectionsTable;
import com.velvivo.db.model.properties.properties.OwnerUsersTable;
import com.velvivo.db.model.properties.properties.UnitsTable;
import com.velvivo.db.model.properties.properties.inspections.InspectionDatesTable;
import com.velvivo.model.InconsistencyError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * Lombok generates getters, equals, hashCode and toString over every field; there are no setters
 * because all fields are final.
 */
@Data
public class DbUpdater {

    /**
     * Single database access point, shared by every generic updater and every strategy, so all
     * writes go through the same helper.
     */
    private final StoreHelper storeHelper;

    /**
     * One generic updater per simple table type, each built once in the constructor and reused for
     * every later sync of that table.
     */
    private final DbUpdaterGeneric<AssignedToTable> assignedToTableDbUpdater;
    private final DbUpdaterGeneric<UnitsTable> unitsTableDbUpdater;
    private final DbUpdaterGeneric<OwnerUsersTable> ownerUsersTableDbUpdater;
    private final DbUpdaterGeneric<ActionUpdateCategoriesTable> actionUpdateCategoriesTableDbUpdater;
    private final DbUpdaterGeneric<ActionPrioritiesTable> actionPrioritiesTableDbUpdater;
    private final DbUpdaterGeneric<ModulesActionTable> modulesActionTableDbUpdater;
    private final DbUpdaterGeneric<ModulesActionTopLevelEntriesTable> modulesActionTopLevelEntiresTableDbUpdater;
    private final DbUpdaterGeneric<ModulesActionSubLevelEntriesTable> modulesActionSubLevelEntiresTableDbUpdater;
    private final DbUpdaterGeneric<ModulesInspectionTable> modulesInspectionTableDbUpdater;
    private final DbUpdaterGeneric<ModulesInspectionTopLevelEntiresTable> modulesInspectionTopLevelEntiresTableDbUpdater;
    private final DbUpdaterGeneric<ModulesInspectionSubLevelEntriesTable> modulesInspectionSubLevelEntiresTableDbUpdater;
    private final DbUpdaterGeneric<AuditsTable> auditsTableDbUpdater;
    private final DbUpdaterGeneric<AuditTopicsTable> auditTopicsTableDbUpdater;
    private final DbUpdaterGeneric<TopicQuestionsTable> topicQuestionsTableDbUpdater;
    private final DbUpdaterGeneric<AnswersTable> answersTableDbUpdater;
    private final DbUpdaterGeneric<StickyAnswersTable> stickyAnswersTableDbUpdater;

    /**
     * Default preferences of the context; read for the current user's raw id and that user's set
     * of property ids, which gate deletions.
     */
    private final SharedPreferences sharedPreferences;

    public DbUpdater(Context context) {
        // Must be assigned before the createDbUpdater calls below, because each generic updater
        // captures storeHelper when it is built.
        this.storeHelper = new StoreHelper(context);

        this.assignedToTableDbUpdater = createDbUpdater(AssignedToTable.class);
        this.unitsTableDbUpdater = createDbUpdater(UnitsTable.class);
        this.ownerUsersTableDbUpdater = createDbUpdater(OwnerUsersTable.class);
        this.actionUpdateCategoriesTableDbUpdater = createDbUpdater(ActionUpdateCategoriesTable.class);
        this.actionPrioritiesTableDbUpdater = createDbUpdater(ActionPrioritiesTable.class);
        this.modulesActionTableDbUpdater = createDbUpdater(ModulesActionTable.class);
        this.modulesActionTopLevelEntiresTableDbUpdater = createDbUpdater(ModulesActionTopLevelEntriesTable.class);
        this.modulesActionSubLevelEntiresTableDbUpdater = createDbUpdater(ModulesActionSubLevelEntriesTable.class);
        this.modulesInspectionTableDbUpdater = createDbUpdater(ModulesInspectionTable.class);
        this.modulesInspectionTopLevelEntiresTableDbUpdater = createDbUpdater(ModulesInspectionTopLevelEntiresTable.class);
        this.modulesInspectionSubLevelEntiresTableDbUpdater = createDbUpdater(ModulesInspectionSubLevelEntriesTable.class);
        this.auditsTableDbUpdater = createDbUpdater(AuditsTable.class);
        this.auditTopicsTableDbUpdater = createDbUpdater(AuditTopicsTable.class);
        this.topicQuestionsTableDbUpdater = createDbUpdater(TopicQuestionsTable.class);
        this.answersTableDbUpdater = createDbUpdater(AnswersTable.class);
        this.stickyAnswersTableDbUpdater = createDbUpdater(StickyAnswersTable.class);

        this.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Binds the table class to the shared storeHelper; called only from the constructor, after
     * storeHelper is set.
     */
    private <T> DbUpdaterGeneric createDbUpdater(Class<T> tClass) {
        return new DbUpdaterGeneric<>(tClass, storeHelper);
    }

    public void updateInspectionsWithUpdater(List<InspectionsTable> inspectionsTables) {
        Updater<InspectionsTable> updater = new Updater<>();
        // A missing user id falls back to -1, which makes the key read below
        // "current_prop_names-1"; with id 42 it would be "current_prop_names42".
        long rawId = sharedPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
        // Property ids are stored as strings, so numeric ids are compared through String.valueOf;
        // an absent key yields an empty set, and then no stored row passes the deletion gate.
        Set<String> currentNames = sharedPreferences.getStringSet("current_prop_names" + rawId, new HashSet<>());
        Set<Long> propIds = new HashSet<>();
        for (InspectionsTable inspectionsTable : inspectionsTables) {
            propIds.add(inspectionsTable.getPropertyId());
        }

        // The Updater gets the stored inspections from queryAllInspections, the incoming list
        // unchanged, and the three StoreHelper write calls.
        updater.update(new Strategy<InspectionsTable>() {

            @Override
            public List<InspectionsTable> getAllOld() {
                return storeHelper.queryAllInspections();
            }

            @Override
            public List<InspectionsTable> getAllNew() {
                return inspectionsTables;
            }

            @Override
            public void update(InspectionsTable old) {
                storeHelper.updateInspection(old);
            }

            @Override
            public void delete(InspectionsTable old) {
                storeHelper.deleteInspection(old);
            }

            @Override
            public void insert(InspectionsTable new_) {
                storeHelper.insertInspection(new_);
            }

            @Override
            public boolean eligibleToDelete(InspectionsTable table) {
                boolean eligible;
                // A stored inspection may be removed only if all three hold: its property is in
                // the current user's set, it is outstanding, and its type is not COMPLETED.
                // Example: property 7 with set {"7"}, outstanding and of a non-completed type is
                // eligible; the same row once completed is kept. getType() is dereferenced, so any
                // row reaching this check needs a type.
                eligible =  currentNames.contains(String.valueOf(table.getPropertyId()))
                        && table.isOutstanding()
                        && !table.getType().equals(InspectionsTable.InspectionType.COMPLETED);

                return eligible;
            }
        });
    }

    /**
     * Flags every stored property whose id has no row among the stored property-name tables, then
     * saves only errors not already stored.
     */
    public void findAndSaveProbableInconsistencyErrors() {
        List<PropertiesNameTable> oldPropertiesNameTables = storeHelper.getAllPropertyNamesTables();
        List<PropertiesTable> newPropertiesTables = storeHelper.queryAllProperties();

        List<InconsistencyError> inconsistencyErrors = new ArrayList<>();

        // Nested scan, so the cost grows with properties times name rows; the inner loop stops at
        // the first matching id.
        for (PropertiesTable propertiesTable : newPropertiesTables) {
            boolean found = false;
            for (PropertiesNameTable propertiesNameTable : oldPropertiesNameTables) {
                if (propertiesNameTable.getId() == propertiesTable.getId()) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                // Each missing property becomes an error of type "property" carrying its id, with
                // a localized message built from the property's name and id.
                InconsistencyError inconsistencyError = InconsistencyError.builder()
                        .mType("property")
                        .mId(propertiesTable.getId())
                        .mMessage(storeHelper.getContext().getString(R.string.inconsistent_error_message_property,
                                propertiesTable.getName(),
                                propertiesTable.getId()))
                        .build();
                inconsistencyErrors.add(inconsistencyError);
            }
        }

        // When every property has a name row, the stored errors are not even read and nothing is
        // saved.
        if (!inconsistencyErrors.isEmpty()) {
            List<InconsistencyErrorsTable> inconsistencyErrorsTables = new ArrayList<>();

            // May return null, which the loop below treats as no errors stored, so every new error
            // is saved.
            InconsistencyError[] inconsistencyErrorsInDb = storeHelper.getAllInconsistencyErrors();
            for (InconsistencyError e: inconsistencyErrors) {
                boolean found = false;
                if (inconsistencyErrorsInDb != null) {
                    for (InconsistencyError i: inconsistencyErrorsInDb) {
                        // An error counts as already recorded only when both id and type match;
                        // the same id under another type is still saved.
                        if (i.getId() == e.getId() && i.getType().equals(e.getType())) {
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    // Errors found here are wrapped with the not-from-server factory, keeping them
                    // apart from errors received from the server.
                    inconsistencyErrorsTables.add(InconsistencyErrorsTable.createErrorsTableNotFromServer(e));
                }
            }

            // Reached with an empty list when every detected error was already stored.
            storeHelper.saveNewInconsistencyErrorTables(inconsistencyErrorsTables);
        }
    }

    public void updatePropertiesWithUpdater(List<PropertiesTable> propertiesTables) {
        Updater<PropertiesTable> updater = new Updater<>();
        // Properties are synced through the same Updater pattern, with stored rows taken from
        // queryAllProperties.
        updater.update(new Strategy<PropertiesTable>() {
            @Override
            public List<PropertiesTable> getAllOld() {
                return storeHelper.queryAllProperties();
            }

            @Override
            public List<PropertiesTable> getAllNew() {
                return propertiesTables;
            }

            @Override
            public void update(PropertiesTable old) {
                storeHelper.updateProperty(old);
            }

            @Override
            public void delete(PropertiesTable old) {
                storeHelper.deleteProperty(old);
            }

            @Override
            public void insert(PropertiesTable new_) {
                storeHelper.insertProperty(new_);
            }

            @Override
            public boolean eligibleToDelete(PropertiesTable table) {
                // Returns false for every row, so no stored property ever passes the deletion
                // gate, whatever the incoming list holds.
                return false;
            }
        });
    }

    /**
     * Merges incoming dates into stored ones: a date equal to a stored one is updated, the rest
     * are inserted in one batch, and stored dates absent from the input stay untouched. Example:
     * stored {A, B}, incoming {B, C}: B is updated, C inserted, A kept.
     */
    public void updateInspectionDates(List<InspectionDatesTable> newDates) {
        List<InspectionDatesTable> oldDates = storeHelper.getInspectionDates();
        List<InspectionDatesTable> inspectionDatesTablesForInsert = new ArrayList<>();

        for (InspectionDatesTable newDate : newDates) {
            boolean found = false;
            for (InspectionDatesTable oldDate : oldDates) {
                // Matching relies on InspectionDatesTable.equals, so whatever fields it compares
                // decide between update and insert.
                if (newDate.equals(oldDate)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                // Writes the incoming row, not the stored one it matched. Two incoming rows equal
                // to the same stored row cause two updates; two that match nothing are both
                // inserted.
                storeHelper.updateInspectionDate(newDate);
            } else {
                inspectionDatesTablesForInsert.add(newDate);
            }
        }

        // Skips the insert call entirely when every incoming date matched.
        if (!inspectionDatesTablesForInsert.isEmpty()) {
            storeHelper.insertInspectionDates(inspectionDatesTablesForInsert);
        }
    }

    public void updateInspectionTypes(List<InspectionTypesTable> newInspectionTypes) {
        Updater<InspectionTypesTable> updater = new Updater<>();
        // Same user-scoped property set as for inspections, read once before the Updater runs so
        // every eligibility check sees the same snapshot.
        long rawId = sharedPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
        Set<String> currentNames = sharedPreferences.getStringSet("current_prop_names" + rawId, new HashSet<>());

        updater.update(new Strategy<InspectionTypesTable>() {
            @Override
            public List<InspectionTypesTable> getAllOld() {
                return storeHelper.getAllInspectionTypes();
            }

            @Override
            public List<InspectionTypesTable> getAllNew() {
                return newInspectionTypes;
            }

            @Override
            public void update(InspectionTypesTable old) {
                storeHelper.updateInspectionType(old);
            }

            @Override
            public void delete(InspectionTypesTable old) {
                storeHelper.deleteInspectionType(old);
            }

            @Override
            public void insert(InspectionTypesTable new_) {
                storeHelper.insertInspectionType(new_);
            }

            @Override
            public boolean eligibleToDelete(InspectionTypesTable table) {
                // Unlike inspections, the only condition is that the type's property id is in the
                // current user's set, with no outstanding or completed check.
                return currentNames.contains(String.valueOf(table.getMPropertyId()));
            }
        });
    }

    public void updateInspectionSubTypes(List<InspectionSubTypesTable> newInspectionSubTypes) {
        // Read in the same way as for inspection types, before the Updater is created.
        long rawId = sharedPreferences.getLong("EXTRA_PARAM_USER_RAW_ID", -1);
        Set<String> currentNames = sharedPreferences.getStringSet("current_prop_names" + rawId, new HashSet<>());

        Updater<InspectionSubTypesTable> updater = new Updater<>();
        updater.update(new Strategy<InspectionSubTypesTable>() {
            @Override
            public List<InspectionSubTypesTable> getAllOld() {
                return storeHelper.getAllInspectionSubTypes();
            }

            @Override
            public List<InspectionSubTypesTable> getAllNew() {
                return newInspectionSubTypes;
            }

            @Override
            public void update(InspectionSubTypesTable old) {
                storeHelper.updateInspectionSubType(old);
            }

            @Override
            public void delete(InspectionSubTypesTable old) {
                storeHelper.deleteInspectionSubType(old);
            }

            @Override
            public void insert(InspectionSubTypesTable new_) {
                storeHelper.insertInspectionSubType(new_);
            }

            @Override
            public boolean eligibleToDelete(InspectionSubTypesTable table) {
                // Same gate as for inspection types: any stored sub-type whose property id appears
                // in the current user's set may be removed.
                return currentNames.contains(String.valueOf(table.getMPropertyId()));
            }
        });
    }

    /**
     * The methods from here to the end hand the whole list to the matching generic updater built
     * in the constructor; any matching, insert or delete rules live in DbUpdaterGeneric.
     */
    public void updateOwnerUsers(List<OwnerUsersTable> ownerUsersTables) {
        ownerUsersTableDbUpdater.update(ownerUsersTables);
    }

    public void updateAssignedToTables(List<AssignedToTable> assignedToTables) {
        assignedToTableDbUpdater.update(assignedToTables);
    }

    public void updateUnitsTables(List<UnitsTable> unitsTables) {
        unitsTableDbUpdater.update(unitsTables);
    }

    public void updateActionUpdateCategoriesTables(List<ActionUpdateCategoriesTable> actionUpdateCategoriesTables) {
        actionUpdateCategoriesTableDbUpdater.update(actionUpdateCategoriesTables);
    }

    public void updateActionPrioritiesTables(List<ActionPrioritiesTable> actionPrioritiesTables) {
        actionPrioritiesTableDbUpdater.update(actionPrioritiesTables);
    }

    public void updateModulesActionsTables(List<ModulesActionTable> modulesActionTables) {
        modulesActionTableDbUpdater.update(modulesActionTables);
    }

    /**
     * Forwards to the updater built from ModulesActionTopLevelEntriesTable.class, despite the
     * differently spelled field name.
     */
    public void updateModulesActionTopLevelEntiresTables(List<ModulesActionTopLevelEntriesTable> modulesActionTopLevelEntiresTables) {
        modulesActionTopLevelEntiresTableDbUpdater.update(modulesActionTopLevelEntiresTables);
    }

    public void updateModulesActionSubLevelEntire(List<ModulesActionSubLevelEntriesTable> modulesActionSubLevelEntiresTables) {
        modulesActionSubLevelEntiresTableDbUpdater.update(modulesActionSubLevelEntiresTables);
    }

    public void updateModulesInspectionTables(List<ModulesInspectionTable> modulesInspectionTables) {
        modulesInspectionTableDbUpdater.update(modulesInspectionTables);
    }

    public void updateModulesInspectionTopLevelEntiresTables(List<ModulesInspectionTopLevelEntiresTable> modulesInspectionTopLevelEntiresTables) {
        modulesInspectionTopLevelEntiresTableDbUpdater.update(modulesInspectionTopLevelEntiresTables);
    }

    /**
     * Bound to ModulesInspectionSubLevelEntriesTable, the sub-level counterpart of the inspection
     * top-level entries table synced just above.
     */
    public void updateModulesInspectionSubLevelEntriesTables(List<ModulesInspectionSubLevelEntriesTable> modulesInspectionSubLevelEntiresTables) {
        modulesInspectionSubLevelEntiresTableDbUpdater.update(modulesInspectionSubLevelEntiresTables);
    }

    public void updateAuditTables(List<AuditsTable> auditsTables) {
        auditsTableDbUpdater.update(auditsTables);
    }

    public void updateAuditTopicsTables(List<AuditTopicsTable> auditTopicsTables) {
        auditTopicsTableDbUpdater.update(auditTopicsTables);
    }

    public void updateTopicQuestionsTables(List<TopicQuestionsTable> topicQuestionsTables) {
        topicQuestionsTableDbUpdater.update(topicQuestionsTables);
    }

    /**
     * Answers and sticky answers are separate tables with separate updaters, so syncing one list
     * never touches rows of the other.
     */
    public void updateAnswersTable(List<AnswersTable> answersTables) {
        answersTableDbUpdater.update(answersTables);
    }

    /**
     * Last of the generic forwards; like the others it returns nothing, so callers cannot see
     * which rows were inserted, updated or removed.
     */
    public void updateStickyAnswersTable(List<StickyAnswersTable> stickyAnswersTables) {
        stickyAnswersTableDbUpdater.update(stickyAnswersTables);
    }
}
