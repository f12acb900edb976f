/*
 * An IntentService for SET_DOWNLOADED requests only: after the foreground start, onHandleIntent
 * checks the extras, finds the map (AudioCacheService's registered one, else the file, else a new
 * map), checks the cancelled flag, records the download and saves. The SAVED broadcast repeats key
 * and path and forwards the autoplay flag and PendingIntent from the request; failures report only
 * the key.
 */
package com.mivorio.dev137436.app312526;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev137436.app312526.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than AudioCacheService's current one, on its
 * worker thread: the file's registered map is used, or else the file is loaded (or a new map
 * started when there is no such file); the uri is marked downloaded with its path, and the map is
 * saved to the file. It is started with startForegroundService, so each start makes it a
 * foreground service (channel "audio_cache", created by AudioCacheService) until its work is done.
 * Replies SAVED (KEY, PATH, and AUTOPLAY / AUTOPLAY_INTENT copied through), ERROR or CANCELLED
 * (KEY).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev137436.app312526.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * The request and the SAVED reply use the same extra names.
     */
    private static final String EXTRA_MASK = "com.mivorio.dev137436.app312526.extra.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_MASK + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = EXTRA_MASK + "KEY";
    private static final String EXTRA_PATH = EXTRA_MASK + "PATH";
    private static final String EXTRA_AUTOPLAY = EXTRA_MASK + "AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = EXTRA_MASK + "AUTOPLAY_INTENT";

    private static final String BROADCAST_MASK = "com.mivorio.dev137436.app312526.AudioCacheUpdater.broadcast.";
    private static final String ACTION_SAVED = BROADCAST_MASK + "SAVED";
    private static final String ACTION_CANCELLED = BROADCAST_MASK + "CANCELLED";
    private static final String ACTION_ERROR = BROADCAST_MASK + "ERROR";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Its own notification id, apart from AudioCacheSaver's, so both services can be in the
        // foreground at once with separate notifications.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents and other actions get no reply.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        // All three extras must be non-empty; the ERROR reply carries the key as received,
        // possibly null.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0
                || path == null || path.length() == 0) {
            reply(ACTION_ERROR, key);
            return;
        }

        // A registered map is changed in place, so its listeners are called on this worker thread.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        if (map == null) {
            try {
                map = AudioCacheMap.load(this, filename);
            } catch (FileNotFoundException e) {
                // No file yet means a first entry: an empty map, which save then creates on disk.
                map = new AudioCacheMap(null);
            } catch (IOException e) {
                e.printStackTrace();
                reply(ACTION_ERROR, key);
                return;
            }
        }
        // Checked after finding the map and before any change, so a cancelled request leaves map
        // and file untouched.
        if (this.cancelled) {
            reply(ACTION_CANCELLED, key);
            return;
        }

        // Path first, since setFilePath deletes a different file recorded before; keep and
        // DOWNLOADED then make isInCache true. E.g. old path /a/x, new /a/y: /a/x is deleted.
        map.setFilePath(key, path);
        map.setKeep(key, true);
        map.setStatus(key, CacheStatus.DOWNLOADED);
        try {
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            reply(ACTION_ERROR, key);
            return;
        }

        Intent saved = new Intent(ACTION_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_KEY, key);
        saved.putExtra(EXTRA_PATH, path);
        // An absent flag is sent as false; the flag is always present in SAVED.
        saved.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        // The PendingIntent is forwarded only when the request had one.
        if (autoplayIntent != null) {
            saved.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(saved);
    }

    private void reply(String action, String key) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_KEY, key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
