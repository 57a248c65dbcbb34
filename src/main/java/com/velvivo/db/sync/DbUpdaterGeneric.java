/*
 * Synchronises the stored records of one class with a fresh list. It wraps the list in a
 * StrategyGeneric and runs UpdaterSimplified over it, and each call builds a new strategy.
 */
package com.velvivo.db.sync;

import java.util.List;

public class DbUpdaterGeneric<T> {

    private final Class<T> classT;
    private final StoreHelper storeHelper;

    public DbUpdaterGeneric(Class<T> classT, StoreHelper storeHelper) {
        this.classT = classT;
        this.storeHelper = storeHelper;
    }

    public void update(List<T> newItems) {
        StrategyGeneric<T> strategy = new StrategyGeneric<>(newItems, classT, storeHelper);
        new UpdaterSimplified<T>().update(strategy);
    }

}
