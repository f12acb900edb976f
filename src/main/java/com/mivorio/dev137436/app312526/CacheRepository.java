package com.mivorio.dev137436.app312526;

/**
 * Read access to the audio cache, keyed by audio uri.
 */
public interface CacheRepository {

    /**
     * The saved playback position in milliseconds, or -1 when there is none.
     */
    int findIndex(String key);

    /**
     * The status of the entry, NONE when there is no entry.
     */
    CacheItem.CacheStatus getItem(String key);
}
