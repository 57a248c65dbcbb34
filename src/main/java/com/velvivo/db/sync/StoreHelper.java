/*
 * Wraps the app's ContentResolver to read and write its local tables: properties, inspections,
 * inspection dates, types and subtypes, dictionaries, audits, answers, inconsistency errors and
 * property names. Reads run a query and turn each cursor row into a table object, either through
 * the private query loop with a Processor callback or through one StoreHelperGeneric per table.
 * queryAll, update, delete and insert choose that helper by comparing the Class argument against
 * each table class. Writes turn a table object into ContentValues and find rows through where
 * clauses with ? placeholders. The only state is the context and the per-table helpers, all set
 * once in the constructor.
 */
package com.velvivo.db.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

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
import com.velvivo.db.model.user.audit.answer.UserAnswerTable;
import com.velvivo.io.model.plist.errors.InconsistencyErrorPList;
import com.velvivo.model.InconsistencyError;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Lombok generates getters for every field plus equals, hashCode and toString; no setters are
 * generated because all fields are final.
 */
@Data
public class StoreHelper {
    /**
     * Context whose ContentResolver serves every query, update, insert and delete that this class
     * makes directly; the constructor also hands it to each generic helper.
     */
    private final Context context;
    /**
     * One typed helper per table follows. queryAll, update, delete and insert pick among them by
     * the Class they are given, so a new table needs a field here, a line in the constructor and a
     * branch in each of those methods.
     */
    private final StoreHelperGeneric<AssignedToTable> assignedToTableStoreHelper;
    private final StoreHelperGeneric<UnitsTable> unitsTableStoreHelper;
    private final StoreHelperGeneric<OwnerUsersTable> ownerUsersTableStoreHelper;
    private final StoreHelperGeneric<ActionUpdateCategoriesTable> actionUpdateCategoriesStoreHelper;
    private final StoreHelperGeneric<ActionPrioritiesTable> actionPrioritiesTableStoreHelper;
    private final StoreHelperGeneric<ModulesActionTable> modulesActionTableStoreHelper;
    private final StoreHelperGeneric<ModulesActionTopLevelEntriesTable> modulesActionTopLevelEntiresTableStoreHelper;
    private final StoreHelperGeneric<ModulesActionSubLevelEntriesTable> modulesActionSubLevelEntiresTableStoreHelper;
    private final StoreHelperGeneric<ModulesInspectionTable> modulesInspectionTableStoreHelper;
    private final StoreHelperGeneric<ModulesInspectionTopLevelEntiresTable> modulesInspectionTopLevelEntiresTableStoreHelper;
    private final StoreHelperGeneric<ModulesInspectionSubLevelEntriesTable> modulesInspectionSubLevelEntiresTableStoreHelper;
    private final StoreHelperGeneric<AuditsTable> auditsTableStoreHelper;
    private final StoreHelperGeneric<AuditTopicsTable> auditTopicsTableStoreHelper;
    private final StoreHelperGeneric<TopicQuestionsTable> topicQuestionsTableStoreHelper;
    private final StoreHelperGeneric<AnswersTable> answersTableStoreHelper;
    private final StoreHelperGeneric<StickyAnswersTable> stickyAnswersTableStoreHelper;

    /**
     * Builds every per-table helper from the same context passed in here, so they and this class
     * work against one Context.
     */
    public StoreHelper(Context applicationContext) {
        this.context = applicationContext;
        this.assignedToTableStoreHelper = new StoreHelperGeneric<AssignedToTable>(applicationContext);
        this.unitsTableStoreHelper = new StoreHelperGeneric<UnitsTable>(applicationContext);
        this.ownerUsersTableStoreHelper = new StoreHelperGeneric<OwnerUsersTable>(applicationContext);
        this.actionUpdateCategoriesStoreHelper = new StoreHelperGeneric<ActionUpdateCategoriesTable>(applicationContext);
        this.actionPrioritiesTableStoreHelper = new StoreHelperGeneric<ActionPrioritiesTable>(applicationContext);
        this.modulesActionTableStoreHelper = new StoreHelperGeneric<ModulesActionTable>(applicationContext);
        this.modulesActionTopLevelEntiresTableStoreHelper = new StoreHelperGeneric<ModulesActionTopLevelEntriesTable>(applicationContext);
        this.modulesActionSubLevelEntiresTableStoreHelper = new StoreHelperGeneric<ModulesActionSubLevelEntriesTable>(applicationContext);
        this.modulesInspectionTableStoreHelper = new StoreHelperGeneric<ModulesInspectionTable>(applicationContext);
        this.modulesInspectionTopLevelEntiresTableStoreHelper = new StoreHelperGeneric<ModulesInspectionTopLevelEntiresTable>(applicationContext);
        this.modulesInspectionSubLevelEntiresTableStoreHelper = new StoreHelperGeneric<ModulesInspectionSubLevelEntriesTable>(applicationContext);
        this.auditsTableStoreHelper = new StoreHelperGeneric<AuditsTable>(applicationContext);
        this.auditTopicsTableStoreHelper = new StoreHelperGeneric<AuditTopicsTable>(applicationContext);
        this.topicQuestionsTableStoreHelper = new StoreHelperGeneric<TopicQuestionsTable>(applicationContext);
        this.answersTableStoreHelper = new StoreHelperGeneric<AnswersTable>(applicationContext);
        this.stickyAnswersTableStoreHelper = new StoreHelperGeneric<StickyAnswersTable>(applicationContext);
    }

    /**
     * Collects every properties row into a new list, in whatever order the provider returns, since
     * no sort order is passed; the list is empty when nothing matches or the resolver returns no
     * cursor.
     */
    public List<PropertiesTable> queryAllProperties() {

        // The list is final so that the anonymous Processor can add to it; query fills it row by
        // row.
        final List<PropertiesTable> table = new ArrayList<>();

        //Create a Processor using an anonymous inner class
        Processor simpleProcessor = new Processor() {
            // Called once per row by query, with the cursor already positioned on that row.
            @Override
            public void process(Cursor cursor) {
                table.add(new PropertiesTable(cursor));
            }
        };

        // call the query method to get and process all the records
        query(PropertiesTable.CONTENT_URI, PropertiesTable.PROJECTION, null, null, simpleProcessor);

        // Returned after query has closed the cursor, so the list holds only built objects.
        return table;
    }

    /**
     * Shared read loop: asks the ContentResolver for matching rows and hands each row to the
     * processor in turn before closing the cursor. Passing null for whereClause and whereArgs
     * selects all rows. A null cursor is skipped, so callers simply see no rows.
     */
    private void query(Uri uri, String[] projection, String whereClause, String[] whereArgs, Processor simpleProcessor) {
        Cursor cursor = context.getContentResolver().query(
                uri,
                projection,
                whereClause,
                whereArgs,
                null
        );

        // The resolver may return null, for example when no provider answers the Uri; that case is
        // treated the same as an empty result.
        if (cursor != null) {

            // A fresh cursor sits before the first row, so the first moveToNext lands on row 0 and
            // the loop ends when it returns false after the last row; an empty cursor runs the
            // body zero times.
            while (cursor.moveToNext()) {
                simpleProcessor.process(cursor);
            }
            // Closed only after the loop finishes; the processor has to take what it needs from
            // the row during its call, because the cursor cannot be read after closing.
            cursor.close();
        }
    }

    /**
     * Updates the row whose id column equals the property's id and returns how many rows changed,
     * 0 when no such row exists.
     */
    public int updateProperty(PropertiesTable table) {
        return update(table.toContentValues(), PropertiesTable.CONTENT_URI, "id", table.getId());
    }

    /**
     * Matches on four columns together, so a row changes only if its id, property, category and
     * inspection date all agree with the object. For example, id 7, property 3, category 2 and
     * date 11 become the arguments "7", "3", "2", "11" in that order. Returns the count of rows
     * updated.
     */
    public int updateInspection(InspectionsTable table) {
        // create the where clause
        String whereClause = "id = ?  AND property_id = ?  AND category_id = ?  AND inspection_date_id = ? ";

        // create the parameters
        String[] whereArgs = {String.valueOf(table.getId()), String.valueOf(table.getPropertyId()), String.valueOf(table.getCategoryId()), String.valueOf(table.getDateId())};
        // The argument array has to follow the placeholder order in the where clause, since ?
        // values are bound by position.
        return context.getContentResolver().update(InspectionsTable.CONTENT_URI, table.toContentValues(), whereClause, whereArgs);
    }

    /**
     * Builds a single-column equality clause; column "id" and tableId 42 give "id = ?" with the
     * argument "42". Returns the number of rows affected.
     */
    private int update(ContentValues values, Uri uri, String column, long tableId) {
        String whereClause = column + " = ?";
        String[] whereArgs = {String.valueOf(tableId)};
        return context.getContentResolver().update(uri, values, whereClause, whereArgs);
    }

    /**
     * Passes a caller-built where clause straight through; note its parameter order differs from
     * the other overload, with the Uri first and the values last.
     */
    private int update(Uri uri, String where, String[] whereArgs, ContentValues values) {
        return context.getContentResolver().update(uri, values, where, whereArgs);
    }

    /**
     * Removes rows whose id equals the property's id; it does not call hasDependencies itself.
     */
    public void deleteProperty(PropertiesTable table) {
        delete(PropertiesTable.CONTENT_URI, "id", table.getId());
    }

    /**
     * Matches the _id column against the raw id rather than the id column used by
     * updateInspection, so the object's raw id has to be set for any row to be removed.
     */
    public void deleteInspection(InspectionsTable table) {
        delete(InspectionsTable.CONTENT_URI, "_id", table.getRawId());
    }

    /**
     * Same single-column clause shape as update. The number of deleted rows is discarded, so
     * callers cannot tell whether anything matched.
     */
    private void delete(Uri uri, String rowIdName, long rowId) {
        String whereClause = rowIdName + " = ?";
        String[] whereArgs = {String.valueOf(rowId)};
        context.getContentResolver().delete(uri, whereClause, whereArgs);
    }

    /**
     * Inserts one row; the Uri the resolver returns for the new row is ignored.
     */
    public void insertProperty(PropertiesTable table) {
        insert(table.toContentValues(), PropertiesTable.CONTENT_URI);
    }

    public void insertInspection(InspectionsTable table) {
        insert(table.toContentValues(), InspectionsTable.CONTENT_URI);
    }

    /**
     * Every single-row insert here goes through this method; what happens on a duplicate key is
     * left to the provider.
     */
    private void insert(ContentValues values, Uri contentUri) {
        context.getContentResolver().insert(contentUri, values);
    }

    /**
     * Sends all rows in one resolver call; the returned count of inserted rows is dropped.
     */
    private void bulkInsert(ContentValues[] values, Uri contentUri) {
        context.getContentResolver().bulkInsert(contentUri, values);
    }

    /**
     * Check if any inspections exist which are associated to this property
     *
     * @param property the property to look up inspections for
     * @return true if at least one inspection references this property
     */
    public boolean hasDependencies(PropertiesTable property) {

        // Only the row count is used, so the projected columns are never read.
        Cursor cursor = context.getContentResolver().query(
                InspectionsTable.CONTENT_URI,
                InspectionsTable.PROJECTION,
                "property_id = ?",
                new String[]{String.valueOf(property.getId())},
                null
        );

        if (cursor != null) {
            // The count is read before close, since a closed cursor cannot be queried; with 2
            // matching inspections count is 2 and the method returns true. A null cursor returns
            // false.
            int count = cursor.getCount();
            cursor.close();
            return count > 0;
        } else {
            return false;
        }
    }

    /**
     * Same collect-all pattern as queryAllProperties, over the inspections table with its
     * projection.
     */
    public List<InspectionsTable> queryAllInspections() {
        final List<InspectionsTable> table = new ArrayList<>();

        //Create a Processor using an anonymous inner class
        Processor simpleProcessor = new Processor() {
            @Override
            public void process(Cursor cursor) {
                table.add(new InspectionsTable(cursor));
            }
        };

        // call the query method to get and process all the records
        query(InspectionsTable.CONTENT_URI, InspectionsTable.PROJECTION, null, null, simpleProcessor);

        return table;
    }

    /**
     * Returns every inspection date row as a list, empty when there are none or no cursor comes
     * back.
     */
    public List<InspectionDatesTable> getInspectionDates() {
        final List<InspectionDatesTable> table = new ArrayList<>();

        //Create a Processor using an anonymous inner class
        Processor simpleProcessor = new Processor() {
            @Override
            public void process(Cursor cursor) {
                table.add(new InspectionDatesTable(cursor));
            }
        };

        // call the query method to get and process all the records
        query(InspectionDatesTable.CONTENT_URI, InspectionDatesTable.PROJECTION, null, null, simpleProcessor);

        return table;
    }

    /**
     * Matches the id column against the object's date id; the updated-row count is dropped.
     */
    public void updateInspectionDate(InspectionDatesTable inspectionDatesTable) {
        update(inspectionDatesTable.toContentValues(), InspectionDatesTable.CONTENT_URI, "id", inspectionDatesTable.getDateId());
    }

    /**
     * Converts each date to ContentValues in list order and sends them all in one bulk insert;
     * three dates fill values[0] to values[2], and an empty list yields a zero-length array.
     */
    public void insertInspectionDates(List<InspectionDatesTable> inspectionDates) {
        ContentValues[] values = new ContentValues[inspectionDates.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = inspectionDates.get(i).toContentValues();
        }
        bulkInsert(values, InspectionDatesTable.CONTENT_URI);
    }

    /**
     * Package-private like the other getAll readers below, so only classes in this package can
     * call it; it returns all inspection types, empty when there are none.
     */
    List<InspectionTypesTable> getAllInspectionTypes() {
        final List<InspectionTypesTable> table = new ArrayList<>();

        //Create a Processor using an anonymous inner class
        Processor simpleProcessor = new Processor() {
            @Override
            public void process(Cursor cursor) {
                table.add(new InspectionTypesTable(cursor));
            }
        };

        // call the query method to get and process all the records
        query(InspectionTypesTable.CONTENT_URI, InspectionTypesTable.PROJECTION, null, null, simpleProcessor);

        return table;
    }

    /**
     * Returns all inspection subtypes through the shared query loop, empty when there are none.
     */
    List<InspectionSubTypesTable> getAllInspectionSubTypes() {
        final List<InspectionSubTypesTable> table = new ArrayList<>();

        //Create a Processor using an anonymous inner class
        Processor simpleProcessor = new Processor() {
            @Override
            public void process(Cursor cursor) {
                table.add(new InspectionSubTypesTable(cursor));
            }
        };

        // call the query method to get and process all the records
        query(InspectionSubTypesTable.CONTENT_URI, InspectionSubTypesTable.PROJECTION, null, null, simpleProcessor);

        return table;
    }

    /**
     * Returns all owner-user rows through the shared query loop.
     */
    List<OwnerUsersTable> getAllOwnerUsers() {
        final List<OwnerUsersTable> table = new ArrayList<>();

        //Create a Processor using an anonymous inner class
        Processor simpleProcessor = new Processor() {
            @Override
            public void process(Cursor cursor) {
                table.add(new OwnerUsersTable(cursor));
            }
        };

        // call the query method to get and process all the records
        query(OwnerUsersTable.CONTENT_URI, OwnerUsersTable.PROJECTION, null, null, simpleProcessor);

        return table;
    }

    /**
     * Returns all unit rows through the shared query loop.
     */
    List<UnitsTable> getAllUnits() {
        final List<UnitsTable> table = new ArrayList<>();

        //Create a Processor using an anonymous inner class
        Processor simpleProcessor = new Processor() {
            @Override
            public void process(Cursor cursor) {
                table.add(new UnitsTable(cursor));
            }
        };

        // call the query method to get and process all the records
        query(UnitsTable.CONTENT_URI, UnitsTable.PROJECTION, null, null, simpleProcessor);

        return table;
    }

    /**
     * A type row is found by the pair of type and property id. With type 4 on property 9 the
     * arguments are "4" and "9". Returns the number of rows updated, 0 if the pair is absent.
     */
    public int updateInspectionType(InspectionTypesTable inspectionType) {
        // inspection types are matched by type and property id
        String whereClause = "inspection_type = ?  AND property_id = ? ";

        String[] whereArgs = {String.valueOf(inspectionType.getMInspectionType()), String.valueOf(inspectionType.getMPropertyId())};
        return context.getContentResolver().update(InspectionTypesTable.CONTENT_URI, inspectionType.toContentValues(), whereClause, whereArgs);
    }

    /**
     * Same pair matching as updateInspectionType, with the subtype column in place of the type
     * column; returns the rows updated.
     */
    public int updateInspectionSubType(InspectionSubTypesTable inspectionSubType) {
        String whereClause = "inspection_subtype = ?  AND property_id = ? ";

        String[] whereArgs = {String.valueOf(inspectionSubType.getMInspectionSubType()), String.valueOf(inspectionSubType.getMPropertyId())};
        return context.getContentResolver().update(InspectionSubTypesTable.CONTENT_URI, inspectionSubType.toContentValues(), whereClause, whereArgs);
    }

    /**
     * Inserts one inspection type row through the shared insert helper.
     */
    public void insertInspectionType(InspectionTypesTable inspectionTypesTable) {
        insert(inspectionTypesTable.toContentValues(), InspectionTypesTable.CONTENT_URI);
    }

    /**
     * The clause lists property id first and type second, and the argument array follows that
     * order; swapping one without the other would compare each value against the wrong column.
     */
    public void deleteInspectionType(InspectionTypesTable inspectionTypesTable) {
        // inspection types are matched by property id and type
        String whereClause = "property_id = ? AND inspection_type = ?";

        String[] whereArgs = {String.valueOf(inspectionTypesTable.getMPropertyId()), String.valueOf(inspectionTypesTable.getMInspectionType())};

        context.getContentResolver().delete(InspectionTypesTable.CONTENT_URI, whereClause, whereArgs);
    }

    public void insertInspectionSubType(InspectionSubTypesTable inspectionSubTypesTable) {
        insert(inspectionSubTypesTable.toContentValues(), InspectionSubTypesTable.CONTENT_URI);
    }

    /**
     * Uses the same subtype-then-property clause as updateInspectionSubType, so both methods
     * address the same row for a given object.
     */
    public void deleteInspectionSubType(InspectionSubTypesTable inspectionSubTypesTable) {
        String whereClause = "inspection_subtype = ?  AND property_id = ? ";

        String[] whereArgs = {String.valueOf(inspectionSubTypesTable.getMInspectionSubType()), String.valueOf(inspectionSubTypesTable.getMPropertyId())};
        context.getContentResolver().delete(InspectionSubTypesTable.CONTENT_URI, whereClause, whereArgs);
    }


    /**
     * Returns the full row list of the table whose class is passed, read through that table's
     * generic helper. The return type is Object, so callers cast it. PropertiesTable and
     * InspectionsTable have no branch here; their own methods above read them.
     */
    Object queryAll(Class aClass) {
        if (aClass.equals(AssignedToTable.class)) {
            // Each Creator only wraps the cursor in the matching table constructor; the generic
            // helper is given the Uri, the projection and this Creator for each row.
            return assignedToTableStoreHelper.queryAll(AssignedToTable.CONTENT_URI, AssignedToTable.PROJECTION, new StoreHelperGeneric.Creator<AssignedToTable>() {
                @Override
                public AssignedToTable fromCursor(Cursor cursor) {
                    return new AssignedToTable(cursor);
                }
            });
        } else if (aClass.equals(UnitsTable.class)) {
            return unitsTableStoreHelper.queryAll(UnitsTable.CONTENT_URI, UnitsTable.PROJECTION, new StoreHelperGeneric.Creator<UnitsTable>() {
                @Override
                public UnitsTable fromCursor(Cursor cursor) {
                    return new UnitsTable(cursor);
                }
            });
        } else if (aClass.equals(ActionUpdateCategoriesTable.class)) {
            return actionUpdateCategoriesStoreHelper.queryAll(ActionUpdateCategoriesTable.CONTENT_URI, ActionUpdateCategoriesTable.PROJECTION, new StoreHelperGeneric.Creator<ActionUpdateCategoriesTable>() {
                @Override
                public ActionUpdateCategoriesTable fromCursor(Cursor cursor) {
                    return new ActionUpdateCategoriesTable(cursor);
                }
            });
        } else if (aClass.equals(OwnerUsersTable.class)) {
            return ownerUsersTableStoreHelper.queryAll(OwnerUsersTable.CONTENT_URI, OwnerUsersTable.PROJECTION, new StoreHelperGeneric.Creator<OwnerUsersTable>() {
                @Override
                public OwnerUsersTable fromCursor(Cursor cursor) {
                    return new OwnerUsersTable(cursor);
                }
            });
        } else if (aClass.equals(ActionPrioritiesTable.class)) {
            return actionPrioritiesTableStoreHelper.queryAll(ActionPrioritiesTable.CONTENT_URI, ActionPrioritiesTable.PROJECTION, new StoreHelperGeneric.Creator<ActionPrioritiesTable>() {
                @Override
                public ActionPrioritiesTable fromCursor(Cursor cursor) {
                    return new ActionPrioritiesTable(cursor);
                }
            });
        } else if (aClass.equals(ModulesActionTable.class)) {
            return modulesActionTableStoreHelper.queryAll(ModulesActionTable.CONTENT_URI, ModulesActionTable.PROJECTION, new StoreHelperGeneric.Creator<ModulesActionTable>() {
                @Override
                public ModulesActionTable fromCursor(Cursor cursor) {
                    return new ModulesActionTable(cursor);
                }
            });
        } else if (aClass.equals(ModulesActionTopLevelEntriesTable.class)) {
            return modulesActionTopLevelEntiresTableStoreHelper.queryAll(ModulesActionTopLevelEntriesTable.CONTENT_URI, ModulesActionTopLevelEntriesTable.PROJECTION, new StoreHelperGeneric.Creator<ModulesActionTopLevelEntriesTable>() {
                @Override
                public ModulesActionTopLevelEntriesTable fromCursor(Cursor cursor) {
                    return new ModulesActionTopLevelEntriesTable(cursor);
                }
            });
        } else if (aClass.equals(ModulesActionSubLevelEntriesTable.class)) {
            return modulesActionSubLevelEntiresTableStoreHelper.queryAll(ModulesActionSubLevelEntriesTable.CONTENT_URI, ModulesActionSubLevelEntriesTable.PROJECTION, new StoreHelperGeneric.Creator<ModulesActionSubLevelEntriesTable>() {
                @Override
                public ModulesActionSubLevelEntriesTable fromCursor(Cursor cursor) {
                    return new ModulesActionSubLevelEntriesTable(cursor);
                }
            });
        } else if (aClass.equals(ModulesInspectionTable.class)) {
            return modulesInspectionTableStoreHelper.queryAll(ModulesInspectionTable.CONTENT_URI, ModulesInspectionTable.PROJECTION, new StoreHelperGeneric.Creator<ModulesInspectionTable>() {
                @Override
                public ModulesInspectionTable fromCursor(Cursor cursor) {
                    return new ModulesInspectionTable(cursor);
                }
            });
        } else if (aClass.equals(ModulesInspectionTopLevelEntiresTable.class)) {
            return modulesInspectionTopLevelEntiresTableStoreHelper.queryAll(ModulesInspectionTopLevelEntiresTable.CONTENT_URI, ModulesInspectionTopLevelEntiresTable.PROJECTION, new StoreHelperGeneric.Creator<ModulesInspectionTopLevelEntiresTable>() {
                @Override
                public ModulesInspectionTopLevelEntiresTable fromCursor(Cursor cursor) {
                    return new ModulesInspectionTopLevelEntiresTable(cursor);
                }
            });
        } else if (aClass.equals(ModulesInspectionSubLevelEntriesTable.class)) {
            return modulesInspectionSubLevelEntiresTableStoreHelper.queryAll(ModulesInspectionSubLevelEntriesTable.CONTENT_URI, ModulesInspectionSubLevelEntriesTable.PROJECTION, new StoreHelperGeneric.Creator<ModulesInspectionSubLevelEntriesTable>() {
                @Override
                public ModulesInspectionSubLevelEntriesTable fromCursor(Cursor cursor) {
                    return new ModulesInspectionSubLevelEntriesTable(cursor);
                }
            });
        } else if (aClass.equals(AuditsTable.class)) {
            return auditsTableStoreHelper.queryAll(AuditsTable.CONTENT_URI, AuditsTable.PROJECTION, new StoreHelperGeneric.Creator<AuditsTable>() {
                @Override
                public AuditsTable fromCursor(Cursor cursor) {
                    return new AuditsTable(cursor);
                }
            });
        } else if (aClass.equals(AuditTopicsTable.class)) {
            return auditTopicsTableStoreHelper.queryAll(AuditTopicsTable.CONTENT_URI, AuditTopicsTable.PROJECTION, new StoreHelperGeneric.Creator<AuditTopicsTable>() {
                @Override
                public AuditTopicsTable fromCursor(Cursor cursor) {
                    return new AuditTopicsTable(cursor);
                }
            });
        } else if (aClass.equals(TopicQuestionsTable.class)) {
            return topicQuestionsTableStoreHelper.queryAll(TopicQuestionsTable.CONTENT_URI, TopicQuestionsTable.PROJECTION, new StoreHelperGeneric.Creator<TopicQuestionsTable>() {
                @Override
                public TopicQuestionsTable fromCursor(Cursor cursor) {
                    return new TopicQuestionsTable(cursor);
                }
            });
        } else if (aClass.equals(AnswersTable.class)) {
            return answersTableStoreHelper.queryAll(AnswersTable.CONTENT_URI, AnswersTable.PROJECTION, new StoreHelperGeneric.Creator<AnswersTable>() {
                @Override
                public AnswersTable fromCursor(Cursor cursor) {
                    return new AnswersTable(cursor);
                }
            });
        } else if (aClass.equals(StickyAnswersTable.class)) {
            return stickyAnswersTableStoreHelper.queryAll(StickyAnswersTable.CONTENT_URI, StickyAnswersTable.PROJECTION, new StoreHelperGeneric.Creator<StickyAnswersTable>() {
                @Override
                public StickyAnswersTable fromCursor(Cursor cursor) {
                    return new StickyAnswersTable(cursor);
                }
            });
        }
        // Reached only when no branch matched the class, so an unsupported class yields null
        // instead of an exception.
        return null;
    }

    /**
     * Routes an object to its table's helper with the where clause that picks out its row.
     * Assigned-to, unit and owner-user rows match id together with property id, sticky answers
     * match property id with question id, and the other tables match id alone. If t is not of the
     * given class the cast throws ClassCastException; a class with no branch does nothing.
     */
    public void update(Object t, Class aClass) {
        if (aClass.equals(AssignedToTable.class)) {
            AssignedToTable object = (AssignedToTable) t;
            // With id 5 on property 2 the arguments become "5" and "2", filling the two
            // placeholders in order.
            assignedToTableStoreHelper.update(object, AssignedToTable.CONTENT_URI, "id = ?  AND property_id = ? ", new String[]{String.valueOf(object.getId()), String.valueOf(object.getPropertyId())});
        } else if (aClass.equals(UnitsTable.class)) {
            UnitsTable object = (UnitsTable) t;
            unitsTableStoreHelper.update(object, UnitsTable.CONTENT_URI, "id = ?  AND property_id = ? ", new String[]{String.valueOf(object.getId()), String.valueOf(object.getPropertyId())});
        } else if (aClass.equals(OwnerUsersTable.class)) {
            OwnerUsersTable object = (OwnerUsersTable) t;
            ownerUsersTableStoreHelper.update(object, OwnerUsersTable.CONTENT_URI, "id = ?  AND property_id = ? ", new String[]{String.valueOf(object.getId()), String.valueOf(object.getPropertyId())});
        } else if (aClass.equals(ActionUpdateCategoriesTable.class)) {
            ActionUpdateCategoriesTable object = (ActionUpdateCategoriesTable) t;
            // The dictionary, module, audit and answer tables from here on are addressed by id
            // alone.
            actionUpdateCategoriesStoreHelper.update(object, ActionUpdateCategoriesTable.CONTENT_URI, "id = ? ", new String[]{String.valueOf(object.getId())});
        } else if (aClass.equals(ActionPrioritiesTable.class)) {
            ActionPrioritiesTable object = (ActionPrioritiesTable) t;
            actionPrioritiesTableStoreHelper.update(object, ActionPrioritiesTable.CONTENT_URI, "id = ? ", new String[]{String.valueOf(object.getId())});
        } else if (aClass.equals(ModulesActionTable.class)) {
            ModulesActionTable object = (ModulesActionTable) t;
            modulesActionTableStoreHelper.update(object, ModulesActionTable.CONTENT_URI, "id = ? ", new String[]{String.valueOf(object.getId())});
        } else if (aClass.equals(ModulesActionTopLevelEntriesTable.class)) {
            ModulesActionTopLevelEntriesTable object = (ModulesActionTopLevelEntriesTable) t;
            modulesActionTopLevelEntiresTableStoreHelper.update(object, ModulesActionTopLevelEntriesTable.CONTENT_URI, "id = ? ", new String[]{String.valueOf(object.getId())});
        } else if (aClass.equals(ModulesActionSubLevelEntriesTable.class)) {
            ModulesActionSubLevelEntriesTable object = (ModulesActionSubLevelEntriesTable) t;
            modulesActionSubLevelEntiresTableStoreHelper.update(object, ModulesActionSubLevelEntriesTable.CONTENT_URI, "id = ? ", new String[]{String.valueOf(object.getId())});
        } else if (aClass.equals(ModulesInspectionTable.class)) {
            ModulesInspectionTable object = (ModulesInspectionTable) t;
            modulesInspectionTableStoreHelper.update(object, ModulesInspectionTable.CONTENT_URI, "id = ? ", new String[]{String.valueOf(object.getId())});
        } else if (aClass.equals(ModulesInspectionTopLevelEntiresTable.class)) {
            ModulesInspectionTopLevelEntiresTable object = (ModulesInspectionTopLevelEntiresTable) t;
            modulesInspectionTopLevelEntiresTableStoreHelper.update(object, ModulesInspectionTopLevelEntiresTable.CONTENT_URI, "id = ? ", new String[]{String.valueOf(object.getId())});
        } else if (aClass.equals(ModulesInspectionSubLevelEntriesTable.class)) {
            ModulesInspectionSubLevelEntriesTable object = (ModulesInspectionSubLevelEntriesTable) t;
            modulesInspectionSubLevelEntiresTableStoreHelper.update(object, ModulesInspectionSubLevelEntriesTable.CONTENT_URI, "id = ? ", new String[]{String.valueOf(object.getId())});
        } else if (aClass.equals(AuditsTable.class)) {
            AuditsTable object = (AuditsTable) t;
            auditsTableStoreHelper.update(object, AuditsTable.CONTENT_URI, "id = ? ", new String[]{String.valueOf(object.getId())});
        } else if (aClass.equals(AuditTopicsTable.class)) {
            AuditTopicsTable object = (AuditTopicsTable) t;
            auditTopicsTableStoreHelper.update(object, AuditTopicsTable.CONTENT_URI, "id = ? ", new String[]{String.valueOf(object.getId())});
        } else if (aClass.equals(TopicQuestionsTable.class)) {
            TopicQuestionsTable object = (TopicQuestionsTable) t;
            topicQuestionsTableStoreHelper.update(object, TopicQuestionsTable.CONTENT_URI, "id = ? ", new String[]{String.valueOf(object.getId())});
        } else if (aClass.equals(AnswersTable.class)) {
            AnswersTable object = (AnswersTable) t;
            answersTableStoreHelper.update(object, AnswersTable.CONTENT_URI, "id = ? ", new String[]{String.valueOf(object.getId())});
        } else if (aClass.equals(StickyAnswersTable.class)) {
            StickyAnswersTable object = (StickyAnswersTable) t;
            // Sticky answers are matched by property and question instead of an id, so every row
            // with that property and question pair receives the new values.
            stickyAnswersTableStoreHelper.update(object, StickyAnswersTable.CONTENT_URI, "property_id = ?  AND question_id = ? ", new String[]{String.valueOf(object.getMPropertyId()), String.valueOf(object.getMQuestionId())});
        }
    }

    /**
     * Branches exist only for the audit, topic, question, answer and sticky-answer classes; any
     * other class falls through without deleting anything. Each branch deletes by one column
     * through the generic helper, with sticky answers matched by response_id instead of id.
     */
    public void delete(Object t, Class aClass) {
        if (aClass.equals(AuditsTable.class)) {
            AuditsTable object = (AuditsTable) t;
            auditsTableStoreHelper.delete(AuditsTable.CONTENT_URI, "id", object.getId());
        } else if (aClass.equals(AuditTopicsTable.class)) {
            AuditTopicsTable object = (AuditTopicsTable) t;
            auditTopicsTableStoreHelper.delete(AuditTopicsTable.CONTENT_URI, "id", object.getId());
        } else if (aClass.equals(TopicQuestionsTable.class)) {
            TopicQuestionsTable object = (TopicQuestionsTable) t;
            topicQuestionsTableStoreHelper.delete(TopicQuestionsTable.CONTENT_URI, "id", object.getId());
            // After the question row is removed, the user answers recorded against that question
            // id are removed as well.
            deleteQuestionAnswers(object.getId());
        } else if (aClass.equals(AnswersTable.class)) {
            AnswersTable object = (AnswersTable) t;
            answersTableStoreHelper.delete(AnswersTable.CONTENT_URI, "id", object.getId());
        } else if (aClass.equals(StickyAnswersTable.class)) {
            StickyAnswersTable object = (StickyAnswersTable) t;
            stickyAnswersTableStoreHelper.delete(StickyAnswersTable.CONTENT_URI, "response_id", object.getMResponseId());
        }
    }

    /**
     * Deletes every user answer whose auditQuestionId equals the given id. The clause is built by
     * concatenation with no arguments, so question 12 gives "auditQuestionId=12". The number of
     * deleted rows is written to the debug log.
     */
    private void deleteQuestionAnswers(Long questionId) {
        int count = context.getContentResolver().delete(UserAnswerTable.CONTENT_URI, "auditQuestionId=" + questionId, null);
        Log.d("deleteCount", "" + count);
    }

    /**
     * Bulk-inserts a raw list into the table chosen by class. The raw List is passed on without
     * element checks, so its elements have to be of the matching table type; a class with no
     * branch inserts nothing.
     */
    public void insert(List object, Class aClass) {
        if (aClass.equals(AssignedToTable.class)) {
            assignedToTableStoreHelper.bulkInsert(object, AssignedToTable.CONTENT_URI);
        } else if (aClass.equals(UnitsTable.class)) {
            unitsTableStoreHelper.bulkInsert(object, UnitsTable.CONTENT_URI);
        } else if (aClass.equals(OwnerUsersTable.class)) {
            ownerUsersTableStoreHelper.bulkInsert(object, OwnerUsersTable.CONTENT_URI);
        } else if (aClass.equals(ActionUpdateCategoriesTable.class)) {
            actionUpdateCategoriesStoreHelper.bulkInsert(object, ActionUpdateCategoriesTable.CONTENT_URI);
        } else if (aClass.equals(ActionPrioritiesTable.class)) {
            actionPrioritiesTableStoreHelper.bulkInsert(object, ActionPrioritiesTable.CONTENT_URI);
        } else if (aClass.equals(ModulesActionTable.class)) {
            modulesActionTableStoreHelper.bulkInsert(object, ModulesActionTable.CONTENT_URI);
        } else if (aClass.equals(ModulesActionTopLevelEntriesTable.class)) {
            modulesActionTopLevelEntiresTableStoreHelper.bulkInsert(object, ModulesActionTopLevelEntriesTable.CONTENT_URI);
        } else if (aClass.equals(ModulesActionSubLevelEntriesTable.class)) {
            modulesActionSubLevelEntiresTableStoreHelper.bulkInsert(object, ModulesActionSubLevelEntriesTable.CONTENT_URI);
        } else if (aClass.equals(ModulesInspectionTable.class)) {
            modulesInspectionTableStoreHelper.bulkInsert(object, ModulesInspectionTable.CONTENT_URI);
        } else if (aClass.equals(ModulesInspectionTopLevelEntiresTable.class)) {
            modulesInspectionTopLevelEntiresTableStoreHelper.bulkInsert(object, ModulesInspectionTopLevelEntiresTable.CONTENT_URI);
        } else if (aClass.equals(ModulesInspectionSubLevelEntriesTable.class)) {
            modulesInspectionSubLevelEntiresTableStoreHelper.bulkInsert(object, ModulesInspectionSubLevelEntriesTable.CONTENT_URI);
        } else if (aClass.equals(AuditsTable.class)) {
            auditTopicsTableStoreHelper.bulkInsert(object, AuditsTable.CONTENT_URI);
        } else if (aClass.equals(AuditTopicsTable.class)) {
            auditTopicsTableStoreHelper.bulkInsert(object, AuditTopicsTable.CONTENT_URI);
        } else if (aClass.equals(AuditTopicsTable.class)) {
            auditTopicsTableStoreHelper.bulkInsert(object, AuditTopicsTable.CONTENT_URI);
        } else if (aClass.equals(TopicQuestionsTable.class)) {
            topicQuestionsTableStoreHelper.bulkInsert(object, TopicQuestionsTable.CONTENT_URI);
        } else if (aClass.equals(AnswersTable.class)) {
            answersTableStoreHelper.bulkInsert(object, AnswersTable.CONTENT_URI);
        } else if (aClass.equals(StickyAnswersTable.class)) {
            stickyAnswersTableStoreHelper.bulkInsert(object, StickyAnswersTable.CONTENT_URI);
        }
    }

    /**
     * Reads every error row with all columns, since the projection is null. The result is an array
     * sized to the row count and filled in cursor order. It returns null, not an empty array, when
     * there are no rows or no cursor, so callers must check for null.
     */
    public InconsistencyError[] getAllInconsistencyErrors() {
        Cursor cursor = context.getContentResolver().query(
                InconsistencyErrorsTable.CONTENT_URI,
                null,
                null,
                null,
                null
        );
        if (cursor != null && cursor.getCount() != 0) {
            InconsistencyError[] errors = new InconsistencyError[cursor.getCount()];
            int j = 0;
            // moveToFirst followed by isAfterLast walks every row; with 3 rows j takes 0, 1, 2 and
            // the loop stops once the cursor passes the last row, so j stays inside the array.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each row is wrapped in InconsistencyErrorsTable only to take out its
                // InconsistencyError.
                errors[j] = new InconsistencyErrorsTable(cursor).getError();
                cursor.moveToNext();
                j++;
            }
            cursor.close();
            return errors;
        } else {
            // A cursor that exists but holds no rows still has to be closed before returning null.
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * Same as getAllInconsistencyErrors but limited to rows whose shown column is 0.
     * clearInconsistencyErrors sets shown to 1 on the rows it keeps, so those drop out of this
     * result; like the other reader it returns null when nothing matches.
     */
    public InconsistencyError[] getAllNotShownInconsistencyErrors() {
        Cursor cursor = context.getContentResolver().query(
                InconsistencyErrorsTable.CONTENT_URI,
                null,
                "shown = ?",
                new String[]{"0"},
                null
        );
        if (cursor != null && cursor.getCount() != 0) {
            InconsistencyError[] errors = new InconsistencyError[cursor.getCount()];
            int j = 0;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                errors[j] = new InconsistencyErrorsTable(cursor).getError();
                cursor.moveToNext();
                j++;
            }
            cursor.close();
            return errors;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }
    }

    /**
     * Upserts each parsed error: it first updates the row with the same id and type and inserts
     * only when that update touched no rows. For example, an error with id 5 and type 2 is
     * inserted on the first call and overwritten on later ones, so repeating the save creates no
     * duplicates.
     */
    public void saveNewInconsistencyErrors(List<InconsistencyErrorPList> inconsistencyErrorPLists) {
        for (int i = 0; i < inconsistencyErrorPLists.size(); i++) {
            InconsistencyErrorsTable inconsistencyErrorsTable = new InconsistencyErrorsTable(inconsistencyErrorPLists.get(i));
            // ContentValues are built twice from the same table object, once for the update and
            // once for the possible insert.
            int rows = context.getContentResolver().update(
                    InconsistencyErrorsTable.CONTENT_URI,
                    inconsistencyErrorsTable.toContentValues(),
                    "id = ? AND type = ? ",
                    new String[]{
                            String.valueOf(inconsistencyErrorsTable.getError().getId()),
                            String.valueOf(inconsistencyErrorsTable.getError().getType())
                    });
            // Zero rows updated means no stored error has this id and type pair, so the error is
            // new.
            if (rows == 0) {
                context.getContentResolver().insert(InconsistencyErrorsTable.CONTENT_URI, inconsistencyErrorsTable.toContentValues());
            }
        }
    }

    /**
     * Same update-then-insert step per item as saveNewInconsistencyErrors, for errors already
     * wrapped in table objects.
     */
    public void saveNewInconsistencyErrorTables(List<InconsistencyErrorsTable> inconsistencyErrorsTable) {
        for (int i = 0; i < inconsistencyErrorsTable.size(); i++) {
            InconsistencyErrorsTable inconsistencyError = inconsistencyErrorsTable.get(i);
            int rows = context.getContentResolver().update(
                    InconsistencyErrorsTable.CONTENT_URI,
                    inconsistencyError.toContentValues(),
                    "id = ? AND type = ? ",
                    new String[]{
                            String.valueOf(inconsistencyError.getError().getId()),
                            String.valueOf(inconsistencyError.getError().getType())
                    });
            if (rows == 0) {
                context.getContentResolver().insert(InconsistencyErrorsTable.CONTENT_URI, inconsistencyError.toContentValues());
            }
        }
    }

    /**
     * Deletes errors whose not_from_server is 0 and keeps those whose value is 1, marking them
     * shown so getAllNotShownInconsistencyErrors stops returning them. The two where clauses
     * select different rows, and rows with any other not_from_server value are left untouched.
     */
    public void clearInconsistencyErrors() {
        context.getContentResolver().delete(
                InconsistencyErrorsTable.CONTENT_URI,
                "not_from_server = ?",
                new String[]{"0"}
        );
        // Only the shown column is written, so the other columns of the kept rows stay as they
        // were.
        ContentValues values = new ContentValues();
        values.put("shown", 1);
        context.getContentResolver().update(
                InconsistencyErrorsTable.CONTENT_URI,
                values,
                "not_from_server = ?",
                new String[]{"1"}
        );
    }

    /**
     * Reads every property-name row into a list. Unlike the inconsistency error readers, it
     * returns an empty list rather than null when there are no rows or no cursor.
     */
    public List<PropertiesNameTable> getAllPropertyNamesTables() {
        Cursor cursor = context.getContentResolver().query(
                PropertiesNameTable.CONTENT_URI,
                null,
                null,
                null,
                null
        );
        List<PropertiesNameTable> propertiesNameTables = new ArrayList<>();
        // The empty-list case and the filled-list case both return the same list object, so
        // callers never need a null check here.
        if (cursor != null && cursor.getCount() != 0) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                propertiesNameTables.add(new PropertiesNameTable(cursor));
                cursor.moveToNext();
            }
            cursor.close();
            return propertiesNameTables;
        } else {
            if (cursor != null) {
                cursor.close();
            }
            return propertiesNameTables;
        }
    }
}
