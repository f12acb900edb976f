/*
 * Immutable value holding one read of track metadata. The numeric fields are package-visible for
 * direct reads, and only the title goes through a getter.
 */
package com.mivorio.dev137436.app312526;

/**
 * What the track-info dialog shows beyond the item itself: the song title from the file's tags or
 * the stream's status page, and the stream's status, listener counts and bitrate (kbps).
 */
public final class TrackMetadata {
    /**
     * The one "nothing known" value; callers compare against it by identity.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata("", 0, 0, 0, 0, 0, 0);

    private final String songTitle;

    /**
     * Non-zero while the stream is online.
     */
    final int streamStatus;
    final int currentListeners;
    final int uniqueListeners;
    final int peakListeners;
    final int maxListeners;
    final int bitrate;

    /**
     * @param songTitle the song title; null is kept as an empty string
     */
    TrackMetadata(String songTitle, int streamStatus, int currentListeners, int uniqueListeners,
                  int peakListeners, int maxListeners, int bitrate) {
        // Normalising null here is what lets getSongTitle promise a non-null value.
        this.songTitle = songTitle != null ? songTitle : "";
        this.streamStatus = streamStatus;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * Returns the same shared instance every time, which is what makes identity comparison work. A
     * newly built all-zero TrackMetadata fails that identity test.
     */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /**
     * @return the song title, empty when there is none; never null
     */
    String getSongTitle() {
        return songTitle;
    }
}
