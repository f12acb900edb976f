/*
 * Holds one audio cache entry as plain public fields, plus the status enum that maps each state to
 * a label string resource. The copy constructor copies the four fields one by one, so a new field
 * must be added there too. empty() and the no-argument constructor give the same starting values.
 */
package com.mivorio.dev137436.app312526;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the cached file of an audio uri, whether that file is kept as
 * downloaded, the entry's status and the saved playback position.
 */
public class CacheItem {

    /**
     * The status of a cache entry. It travels by name() in the STATUS_CHANGE broadcast and is read
     * back with valueOf, and it is stored by name in the cache files.
     */
    public enum CacheStatus {
        /**
         * Entries are read back by name, so renaming one breaks stored cache files and status
         * broadcasts; NONE carries 0, which getLabel treats as no resource.
         */
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        STREAMING(R.string.status_streaming);

        private final int labelResId;

        CacheStatus(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * The localized label shown for this status; NONE has an empty label.
         */
        public CharSequence getLabel(Context context) {
            return (this.labelResId != 0) ? context.getText(this.labelResId) : "";
        }
    }

    /**
     * True when the file at fileName is a finished download that is kept (the "keep" flag).
     */
    public boolean downloaded;

    /**
     * The full path of the cached file, or null when none was assigned.
     */
    public String fileName;

    /**
     * Starts at NONE, the same status reported for a uri with no entry.
     */
    public CacheStatus status = CacheStatus.NONE;

    /**
     * The saved playback position in milliseconds, or -1 when none was saved.
     */
    public int index = -1;

    public CacheItem() {
    }

    /**
     * Copies every field; fileName is a String, so sharing the reference is enough.
     */
    CacheItem(CacheItem other) {
        this.downloaded = other.downloaded;
        this.fileName = other.fileName;
        this.status = other.status;
        this.index = other.index;
    }

    /**
     * A new item with no file, status NONE and no saved position.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
