/*
 * Plain holder whose fields the cache map reads and writes under its lock; a new item has no path,
 * is uncached and READY, with size 0.
 */
package com.DorvoNex;

/**
 * One entry of an AudioCacheMap: the cached file of one audio URL.
 */
public class CacheItem {

    public enum CacheStatus { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    /** Full path of the cached file, "" while none is set. */
    String path = "";
    boolean cached;
    CacheStatus status = CacheStatus.READY;
    int size;

    static CacheItem empty() {
        return new CacheItem();
    }
}
