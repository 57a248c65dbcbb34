/*
 * A single callback that asks the implementer to display inconsistency errors.
 */
package com.velvivo.ui.interfaces;

public interface InconsistencyErrorsCallbacks {
    void showInsonsistencyErrors();
}
