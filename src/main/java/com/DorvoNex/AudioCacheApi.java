/*
 * Operations on cache items by key: setters for size, status and flag, download and delete
 * requests, lookups of item, cached state, path and file name, and the cache folder.
 */
package com.DorvoNex;

/**
 * What a client bound to AudioCacheService may ask of the audio cache.
 */
public interface AudioCacheApi {
    void setItemSize(String key, int size);

    void setItemSizeAndStatus(String key, int size, CacheItem.CacheStatus status);

    void setItemStatus(String key, CacheItem.CacheStatus status);

    void setItemFlag(String key, boolean flag);

    boolean download(String key);

    boolean deleteCachedItem(String key);

    CacheItem getItem(String key);

    boolean isInCache(String key);

    boolean isCached(String key);

    String getItemPath(String key);

    String getCachedFileName(String key);

    String getCachePath();
}
