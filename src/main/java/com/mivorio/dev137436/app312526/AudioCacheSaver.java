/*
 * An IntentService that writes out a map it does not own: each start first puts the service in the
 * foreground, then onHandleIntent fetches the map from AudioCacheService by file name, checks the
 * cancelled flag and calls AudioCacheMap.save, broadcasting the outcome. Nothing is read from disk
 * here; the caller must register the map before starting the service.
 */
package com.mivorio.dev137436.app312526;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered with AudioCacheService under a file name to that private
 * file, on its worker thread. It is started with startForegroundService, so each start makes it a
 * foreground service (channel "audio_cache", created by AudioCacheService) until its work is done.
 * Replies SAVED, ERROR, or CANCELLED when the service was destroyed before writing; each carries
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Has to name the channel AudioCacheService creates.
     */
    private static final String CHANNEL_ID = "audio_cache";

    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app312526.extra.FILENAME";

    private static final String BROADCAST_MASK = "com.mivorio.dev137436.app312526.AudioCacheSaver.broadcast.";
    private static final String ACTION_SAVED = BROADCAST_MASK + "SAVED";
    private static final String ACTION_CANCELLED = BROADCAST_MASK + "CANCELLED";
    private static final String ACTION_ERROR = BROADCAST_MASK + "ERROR";

    /**
     * volatile: onDestroy sets it on the main thread, the worker thread reads it.
     */
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start, before the intent is queued, because a service started with
        // startForegroundService must call startForeground within a few seconds; one id keeps a
        // single notification however many starts there are.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The notification of a foreground start of this service or AudioCacheUpdater.
     */
    static Notification savingNotification(Context context) {
        // Built on the application context with an ongoing flag and no timestamp;
        // AudioCacheUpdater shows the same content.
        return new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID)
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onDestroy() {
        this.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The map is not in the intent: AudioCacheService registers it just before the start.
        AudioCacheMap map = AudioCacheService.getMap(filename);
        // Nothing registered under the name means nothing to write, so ERROR is replied.
        if (map == null) {
            reply(ACTION_ERROR, filename);
            return;
        }
        // Checked once before writing; a destroy during save does not stop the write.
        if (this.cancelled) {
            reply(ACTION_CANCELLED, filename);
            return;
        }
        try {
            map.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            reply(ACTION_ERROR, filename);
            return;
        }
        reply(ACTION_SAVED, filename);
    }

    private void reply(String action, String filename) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
