/*
 * Base for the background tasks that read a track's TrackMetadata. Subclasses implement
 * doInBackground, and the result goes unchanged to the Callback given at construction. readTags
 * and release serve subclasses that read tags with MediaMetadataRetriever.
 */
package com.mivorio.dev137436.app312526;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's metadata in the background and hands the result, or null when nothing could be
 * read, to the callback on the main thread. A cancelled task does not call back.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {
    public interface Callback {
        void onTrackInfo(TrackMetadata metadata);
    }

    private final Callback callback;

    TrackInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // Runs on the main thread. metadata may be null, so the callback must handle that case.
        callback.onTrackInfo(metadata);
    }

    /**
     * Reads the title and bitrate tags from a retriever whose data source is set, then releases it.
     *
     * @return the metadata, or null when the source has neither tag
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (title == null && bitrate == null) {
                return null;
            }
            // The tag is in bits per second; the dialog shows kbps.
            int kbps = 0;
            if (bitrate != null) {
                try {
                    // Integer division truncates: a tag of "128000" gives 128, and "999" gives 0.
                    kbps = Integer.parseInt(bitrate.trim()) / 1000;
                } catch (NumberFormatException e) {
                    kbps = 0;
                }
            }
            // Only the title and bitrate come from tags; the stream status and listener counts
            // stay 0.
            return new TrackMetadata(title, 0, 0, 0, 0, 0, kbps);
        } finally {
            // The retriever is released on every path, including the early null return and any
            // exception from extractMetadata.
            release(retriever);
        }
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
