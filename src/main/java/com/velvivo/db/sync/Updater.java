/*
 * Reconciles old and new lists by equals. An old item with an equal new item is updated using that
 * new item, and an unmatched old item is deleted only if the strategy allows it. New items with no
 * equal old item are then inserted one by one.
 */
package com.velvivo.db.sync;

import java.util.List;

public class Updater<T> {
    public void update(Strategy<T> strategy) {
        List<T> oldItems = strategy.getAllOld();
        List<T> newItems = strategy.getAllNew();

        // The nested scans make this O(old × new) equals calls. Example: old {A,B} and new {B,C}
        // update B, delete A if it is eligible, and insert C.
        for (T oldItem : oldItems) {
            boolean kept = false;
            for (T newItem : newItems) {
                if (newItem.equals(oldItem)) {
                    strategy.update(newItem);
                    kept = true;
                    break;
                }
            }
            if (!kept && strategy.eligibleToDelete(oldItem)) {
                strategy.delete(oldItem);
            }
        }

        for (T newItem : newItems) {
            boolean found = false;
            for (T oldAudit : oldItems) {
                if (newItem.equals(oldAudit)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                strategy.insert(newItem);
            }
        }
    }

    /**
     * Every Updater equals every other Updater, which matches the constant hash code.
     */
    public boolean canEqual(Object other) {
        return other instanceof Updater;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Updater)) {
            return false;
        }
        return ((Updater) other).canEqual(this);
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public String toString() {
        return "Updater()";
    }
}
