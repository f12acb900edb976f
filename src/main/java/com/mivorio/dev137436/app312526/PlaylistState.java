/*
 * Names each step a playlist passes through: loading and expanding each have running, failed and
 * cancelled values; saving has running, done and failed; loading ends in FRESH, STALE or
 * NOT_FOUND.
 */
package com.mivorio.dev137436.app312526;

/**
 * Progress of Podcast7026_PlaylistManager. It is persisted by name() and read back with valueOf,
 * and it travels by name in the manager's ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistState {
    UNKNOWN,
    LOADING,
    /** Loaded from the file and younger than the maximum age. */
    FRESH,
    /** The file is older than the maximum age (or dated in the future), so it is not used. */
    STALE,
    /** There is no playlist file. */
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
