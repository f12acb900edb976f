package com.mivorio.dev137436.app312526;

/**
 * How the episode screen's Play button gets a remote episode that is not in the download cache.
 * Stored by name under the default preference "DEFAULT_PLAY_MODE" (see PodcastPreferences).
 */
public enum PlayMode {
    /**
     * Play it straight from its uri.
     */
    STREAM,
    /**
     * Download it into the cache first; playback starts when the download completes.
     */
    DOWNLOAD
}
