/*
 * Callbacks from an actions list to delete an entry by raw id, or to open one with its audit,
 * date, unit, status and flags.
 */
package com.velvivo.ui.action.interfaces;

import java.util.Date;

public interface OnActionsListIteraction {
    void delete(long rawId);
    void open(long rawId, long auditId, Date date, long unitId, long statusId, boolean createNew, boolean riskAction);
}
