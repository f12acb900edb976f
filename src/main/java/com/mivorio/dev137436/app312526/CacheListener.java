/*
 * Callback receiving a cache key and its new CacheStatus, without the CacheItem.
 */
package com.mivorio.dev137436.app312526;

/**
 * Told about every status change of an audio cache entry.
 */
public interface CacheListener {

    void onItemLoaded(String key, CacheItem.CacheStatus status);
}
