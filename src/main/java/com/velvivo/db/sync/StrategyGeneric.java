/*
 * Adapts a list of new items and a class to StrategySimplified by forwarding each operation to
 * StoreHelper with that class. Old items come from the store and new items come from the list.
 */
package com.velvivo.db.sync;

import java.util.List;

public class StrategyGeneric<T> implements StrategySimplified<T> {

    private final List<T>   items;
    private final Class     itemClass;
    private final StoreHelper storeHelper;

    public StrategyGeneric(List<T> newItems, Class clazz, StoreHelper helper) {
        items = newItems;
        itemClass = clazz;
        storeHelper = helper;
    }

    @Override
    public List<T> getAllOld() {
        // This raw cast is not checked at runtime, so if the stored objects are not of type T, a
        // ClassCastException appears where the elements are used.
        return (List) storeHelper.queryAll(itemClass);
    }

    @Override
    public List<T> getAllNew() {
        return items;
    }

    @Override
    public void update(T item) {
        storeHelper.update(item, itemClass);
    }

    @Override
    public void delete(T item) {
        storeHelper.delete(item, itemClass);
    }

    @Override
    public void insertAll(List<T> newItems) {
        storeHelper.insert(newItems, itemClass);
    }

}
