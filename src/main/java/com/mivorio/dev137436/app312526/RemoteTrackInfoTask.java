/*
 * Background task that points a MediaMetadataRetriever at a remote uri and hands it to readTags,
 * returning null when no uri is given or the source cannot be opened.
 */
package com.mivorio.dev137436.app312526;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file, given as its uri.
 */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {
    public RemoteTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        if (params.length == 0 || params[0] == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The uri is passed with an empty headers map. On failure the retriever is released
            // here, because readTags never receives it.
            retriever.setDataSource(params[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the retriever can read.
            e.printStackTrace();
            release(retriever);
            return null;
        }
        return readTags(retriever);
    }
}
