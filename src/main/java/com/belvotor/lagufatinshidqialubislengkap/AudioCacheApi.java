/*
 * Declares the cache calls a screen makes, keyed by url or entry name: starting downloads,
 * deleting files, and reading or setting an entry's flag, status and playback progress.
 */
package com.belvotor.lagufatinshidqialubislengkap;

import android.app.PendingIntent;

/**
 * The cache operations the screen calls on AudioCacheService.
 */
public interface AudioCacheApi {
    boolean download(String uri, boolean overWrite, boolean playOnDownload, PendingIntent autoPlay);

    boolean downloadFile(String uri);

    boolean delete(String uriFrom);

    CacheItem getItem(String name);

    boolean hasEntry(String name);

    void setFlag(String name, boolean flagValue);

    void setStatus(String name, CacheItem.Status status);

    void setProgress(String name, int progress);
}
