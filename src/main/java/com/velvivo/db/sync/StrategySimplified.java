/*
 * Hooks that UpdaterSimplified calls; unlike Strategy, inserts go in one batch and there is no
 * delete filter.
 */
package com.velvivo.db.sync;

import java.util.List;

public interface StrategySimplified<T> {
    List<T> getAllOld();
    List<T> getAllNew();
    void update(T newItem);
    void delete(T oldItem);
    void insertAll(List<T> newItems);
}
