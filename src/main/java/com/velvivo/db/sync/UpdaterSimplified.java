/*
 * Reconciles stored and new lists in three passes. First it updates every new item that equals an
 * old one, then it inserts all unmatched new items in one insertAll call. Last it deletes every
 * old item that has no equal new item.
 */
package com.velvivo.db.sync;

import java.util.ArrayList;
import java.util.List;

public class UpdaterSimplified<T> {

    public void update(StrategySimplified<T> strategy) {
        List<T> oldItems = strategy.getAllOld();
        List<T> newItems = strategy.getAllNew();
        List<T> insertItems = new ArrayList<>();

        // Example: old {A,B} and new {B,C} give update(B), insertAll([C]) and delete(A). Two equal
        // new items with no old match are both inserted.
        for (T newItem : newItems) {
            boolean found = false;
            for (T oldItem : oldItems) {
                if (newItem.equals(oldItem)) {
                    found = true;
                    strategy.update(newItem);
                    break;
                }
            }

            if (!found) {
                insertItems.add(newItem);
            }
        }

        // Skipped when empty, so the strategy never receives an empty batch.
        if (!insertItems.isEmpty()) strategy.insertAll(insertItems);

        for (T oldItem : oldItems) {
            boolean found = false;
            for (T newItem : newItems) {
                if (oldItem.equals(newItem)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                strategy.delete(oldItem);
            }
        }
    }

    /**
     * All instances are equal to each other, consistent with hashCode returning 1.
     */
    public boolean canEqual(Object other) {
        return other instanceof UpdaterSimplified;
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof UpdaterSimplified)) {
            return false;
        }
        return ((UpdaterSimplified) other).canEqual(this);
    }

    @Override
    public int hashCode() {
        return 1;
    }

    @Override
    public String toString() {
        return "UpdaterSimplified()";
    }
}
