/*
 * Callback for cache item status changes, given the item's key and its new status.
 */
package com.DorvoNex;

/**
 * Told of every status set on an item of an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
