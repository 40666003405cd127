/*
 * Holds the cache state of one url's file, with a factory for a blank entry and a field-by-field
 * copy.
 */
package com.belvotor.lagufatinshidqialubislengkap;

/**
 * One entry of an AudioCacheMap: the cached file of a url and its state.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public boolean downloaded;
    /** Name of the file in the cache directory (the last part of path) */
    public String fileName = "";
    public String path = "";
    public Status state = Status.NONE;
    /** Playback position in milliseconds */
    public int progress;

    /**
     * A new item with no file and state NONE, returned for urls that have no entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies every field. The fields are strings, an enum and primitives, so the copy shares no
     * mutable state with the original.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.downloaded = downloaded;
        item.fileName = fileName;
        item.path = path;
        item.state = state;
        item.progress = progress;
        return item;
    }
}
