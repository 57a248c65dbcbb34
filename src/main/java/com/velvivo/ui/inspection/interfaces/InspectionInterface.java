/*
 * Contract for an inspection host: stores the chosen action id and button state, refreshes the
 * audit counter, and exposes the current inspection's ids and date.
 */
package com.velvivo.ui.inspection.interfaces;

import java.util.Date;

public interface InspectionInterface {
    void setActionRawId(long actionRawId);
    void setActionButtonPressed(boolean flag);
    void updateAuditsCounter();
    long getPropertyId();
    long getModuleInspectionId();
    long getInspectionRawId();
    Date getInspectionDate();
}
