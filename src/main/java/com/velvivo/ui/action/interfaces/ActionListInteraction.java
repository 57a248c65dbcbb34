/*
 * Contract with one callback that asks the implementer to refresh its items.
 */
package com.velvivo.ui.action.interfaces;

public interface ActionListInteraction {
    void updateItems();
}
