/*
 * Callback that lets another component ask a list owner to refresh its items.
 */
package com.velvivo.ui.inspection.interfaces;

public interface InspectionListInteraction {
    void updateItems();
}
