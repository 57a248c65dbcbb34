/*
 * Hooks that Updater calls to read old and new items and to apply per-item changes, with a filter
 * for deletes.
 */
package com.velvivo.db.sync;

import java.util.List;

public interface Strategy<T> {
    List<T> getAllOld();
    List<T> getAllNew();
    void update(T newItem);
    boolean eligibleToDelete(T item);
    void delete(T oldItem);
    void insert(T newItem);
}
