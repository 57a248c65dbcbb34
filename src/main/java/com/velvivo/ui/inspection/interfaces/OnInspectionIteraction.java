/*
 * Listener for inspection events: a new action with its ids and date, a chosen inspection date, or
 * a chosen top-level inspection type row.
 */
package com.velvivo.ui.inspection.interfaces;

import com.velvivo.db.model.dictionaries.modules_inspection.ModulesInspectionTopLevelEntiresTable;

import java.util.Date;

public interface OnInspectionIteraction {
    void onNewAction(long actionId, long moduleInspectionId, Date inspectionDate, long propertyId, long inspectionRawId);
    void onInspectionDateSet(Date inspectionDate);
    void onInspectionTypeSet(ModulesInspectionTopLevelEntiresTable row);
}
