/*
 * An IntentService that turns a file-name request into a registered AudioCacheMap: onHandleIntent
 * checks the extras, calls AudioCacheMap.load, consults the cancelled flag that onDestroy sets,
 * registers the map with AudioCacheService and only then broadcasts through reply. The map never
 * travels in the broadcast, so registration has to come before LOADED is sent.
 */
package com.mivorio.dev137436.app312526;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file of the app's private files into an AudioCacheMap on its worker thread,
 * registers the map with AudioCacheService under the file name and then broadcasts LOADED.
 * Otherwise it broadcasts FILE_NOT_FOUND, ERROR, or CANCELLED when the service was destroyed while
 * loading. Every reply carries FILENAME and echoes MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app312526.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev137436.app312526.extra.MERGE_AND_DELETE";

    private static final String BROADCAST_MASK = "com.mivorio.dev137436.app312526.AudioCacheLoader.broadcast.";
    private static final String ACTION_LOADED = BROADCAST_MASK + "LOADED";
    private static final String ACTION_FILE_NOT_FOUND = BROADCAST_MASK + "FILE_NOT_FOUND";
    private static final String ACTION_CANCELLED = BROADCAST_MASK + "CANCELLED";
    private static final String ACTION_ERROR = BROADCAST_MASK + "ERROR";

    /**
     * volatile because onDestroy writes it on the main thread while the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // A load still running on the worker thread reports CANCELLED instead of LOADED.
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no reply, since there is no file name to report.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        // A missing or empty name is answered with ERROR; the reply's FILENAME may then be null.
        if (filename == null || filename.length() == 0) {
            reply(ACTION_ERROR, filename, mergeAndDelete);
            return;
        }

        AudioCacheMap map;
        try {
            map = AudioCacheMap.load(this, filename);
        } catch (FileNotFoundException e) {
            reply(ACTION_FILE_NOT_FOUND, filename, mergeAndDelete);
            return;
        } catch (IOException e) {
            e.printStackTrace();
            reply(ACTION_ERROR, filename, mergeAndDelete);
            return;
        }

        // Checked only after the load, so a destroy during a long read discards the loaded map
        // instead of registering it.
        if (this.cancelled) {
            reply(ACTION_CANCELLED, filename, mergeAndDelete);
            return;
        }

        // The service looks the map up by file name when LOADED arrives.
        AudioCacheService.registerMap(filename, map);
        reply(ACTION_LOADED, filename, mergeAndDelete);
    }

    private void reply(String action, String filename, boolean mergeAndDelete) {
        Intent intent = new Intent(action);
        // A receiver's filter must list the default category to match, since every category of the
        // intent has to be in the filter.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
