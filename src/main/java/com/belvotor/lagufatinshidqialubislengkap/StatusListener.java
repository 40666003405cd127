/*
 * Callback through which a named cache item's new status is reported.
 */
package com.belvotor.lagufatinshidqialubislengkap;

public interface StatusListener {
    void onStatusChange(String name, CacheItem.Status status);
}
