/*
 * Extends TrackInfoTask for asset descriptors: doInBackground points a MediaMetadataRetriever at
 * the descriptor's bytes and hands it to the inherited readTags, or returns null.
 */
package com.mivorio.dev137436.app312526;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file, given as its open descriptor, which is closed here.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... params) {
        // A missing or null argument yields null, with nothing to close.
        if (params.length == 0 || params[0] == null) {
            return null;
        }
        AssetFileDescriptor descriptor = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit the retriever to this asset's bytes within the underlying
            // file.
            retriever.setDataSource(descriptor.getFileDescriptor(),
                    descriptor.getStartOffset(), descriptor.getLength());
        } catch (RuntimeException e) {
            // Not a media file the retriever can read.
            e.printStackTrace();
            // On failure readTags is never reached, so the retriever is released here.
            release(retriever);
            return null;
        } finally {
            // The retriever keeps its own copy of the descriptor once the call has returned.
            try {
                // Runs on success and failure alike, so the descriptor is closed once either way.
                descriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return readTags(retriever);
    }
}
