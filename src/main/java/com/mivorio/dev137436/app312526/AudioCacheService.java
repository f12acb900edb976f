/*
 * Keeps a map of cached audio items keyed by source URI, and works it through helper services
 * started by intent: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and
 * read a named cache file, and AudioCacheUpdater records downloads that belong to another cache
 * file. Each helper answers with local broadcasts, which four inner receivers registered in
 * onCreate turn into status changes and broadcasts of the service's own. Shared state ties these
 * paths together: currentFile names the active map, loadingFile and savingFile mark requests in
 * flight, pendingUrls and activeCount track downloads holding the foreground notification, and two
 * timestamps decide whether a save is needed. A static registry keeps maps by file name across
 * service instances.
 */
package com.mivorio.dev137436.app312526;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.mivorio.dev137436.app312526.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the audio cache map, downloads audio files into the cache and has the map saved and
 * loaded by helper services. Changes are reported through local broadcasts.
 */
public class AudioCacheService extends Service implements CacheRepository {

    /**
     * SharedPreferences file holding the "notfound_" flags that markNotFound writes and
     * requestLoad reads.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Shared by the channel created in onCreate on API 26 and later and by the progress
     * notification builder, so notifications post to that channel.
     */
    private static final String PROGRESS_CHANNEL_ID = "audio_cache";
    private static final String TICKER = "";

    /**
     * Command actions that onStartCommand compares against; each is this prefix plus a suffix.
     */
    private static final String ACTION_MASK_SERVICE = "com.mivorio.dev137436.app312526.AudioCache.action.";
    private static final String ACTION_START = ACTION_MASK_SERVICE + "START";
    private static final String ACTION_SAVE_CACHE = ACTION_MASK_SERVICE + "SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = ACTION_MASK_SERVICE + "LOAD_CACHE";
    /**
     * Accepted by onStartCommand but it changes nothing.
     */
    private static final String ACTION_SET_ITEM = ACTION_MASK_SERVICE + "SET_ITEM";
    private static final String ACTION_DOWNLOAD = ACTION_MASK_SERVICE + "DOWNLOAD";
    private static final String ACTION_DELETE = ACTION_MASK_SERVICE + "DELETE";

    /**
     * If this is not set, will default to the current file.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app312526.extra.FILENAME";
    /**
     * The download source URI, which also serves as the item's key in the cache map.
     */
    private static final String EXTRA_FROM_URI = "com.mivorio.dev137436.app312526.extra.FROM_URI";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev137436.app312526.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev137436.app312526.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.mivorio.dev137436.app312526.extra.AUTOPLAY_INTENT";
    /**
     * When true, a SAVE_CACHE command saves only if isChanged reports a change since the last
     * completed save.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev137436.app312526.extra.ONLY_IF_CHANGED";

    /**
     * Actions of the local broadcasts this service sends to its own listeners.
     */
    private static final String BROADCAST_MASK_SERVICE = "com.mivorio.dev137436.app312526.AudioCache.broadcast.";
    private static final String ACTION_SAVED = BROADCAST_MASK_SERVICE + "SAVED";
    private static final String ACTION_LOADED = BROADCAST_MASK_SERVICE + "LOADED";
    private static final String ACTION_DOWNLOADING = BROADCAST_MASK_SERVICE + "DOWNLOADING";
    private static final String ACTION_DOWNLOADED = BROADCAST_MASK_SERVICE + "DOWNLOADED";
    private static final String ACTION_STATUS_CHANGE = BROADCAST_MASK_SERVICE + "STATUS_CHANGE";
    private static final String ACTION_ALREADY_IN_CACHE = BROADCAST_MASK_SERVICE + "ALREADY_IN_CACHE";
    private static final String ACTION_DELETED = BROADCAST_MASK_SERVICE + "DELETED";
    /**
     * Sent by sendCancelled for both cancelled saves and cancelled loads; listeners tell them
     * apart only by the file name extra.
     */
    private static final String ACTION_CANCELED = BROADCAST_MASK_SERVICE + "CANCELLED";
    private static final String ACTION_ERROR = BROADCAST_MASK_SERVICE + "ERROR";

    /**
     * Extra keys used both on outgoing intents and when reading the helpers' replies, so a reply
     * carries its data only under these same keys.
     */
    private static final String EXTRA_MASK_SERVICE = "com.mivorio.dev137436.app312526.extra.";
    private static final String EXTRA_FILE = EXTRA_MASK_SERVICE + "FILE";
    private static final String EXTRA_TO_PATH = EXTRA_MASK_SERVICE + "TO_PATH";
    private static final String EXTRA_STATUS = EXTRA_MASK_SERVICE + "STATUS";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_MASK_SERVICE + "ERROR_MESSAGE";
    /**
     * Names the cache file a download was started for; the downloader receiver compares it with
     * currentFile to decide whether the download belongs to the active map.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_MASK_SERVICE + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_MASK_SERVICE + "ACCEPT_HEADER";
    private static final String EXTRA_TIMESTAMP = EXTRA_MASK_SERVICE + "TIMESTAMP";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_MASK_SERVICE + "UNACCEPTABLE_MIME_TYPES";
    /**
     * Byte counts read as longs, defaulting to 0 when absent, and shown as the progress of the
     * notification.
     */
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_MASK_SERVICE + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_MASK_SERVICE + "TOTAL_BYTES";
    /**
     * Set by requestLoad on its loader intent and read back from the loader's replies to choose
     * the merge path in the loader receiver.
     */
    private static final String EXTRA_MERGE_AND_DELETE = EXTRA_MASK_SERVICE + "MERGE_AND_DELETE";
    private static final String EXTRA_KEY = EXTRA_MASK_SERVICE + "KEY";
    private static final String EXTRA_PATH = EXTRA_MASK_SERVICE + "PATH";

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file whose map is held in cache; empty until switchFile or switchCache
     * sets it, and while empty saveIfChanged does nothing.
     */
    private String currentFile = "";
    /**
     * File whose load is in flight, or empty for none; loadFile skips a second request for the
     * same name, and loader replies for other names are not treated as this load's outcome.
     */
    private String loadingFile;
    /**
     * File whose save is in flight, or empty for none; startSaver skips a request for the same
     * name, and saver replies naming any other file are ignored.
     */
    private String savingFile;
    /**
     * File to load once the running save ends; each saver reply that matches savingFile loads it
     * when non-empty and then clears it.
     */
    private String queuedFile = "";

    /**
     * Number of foreground slots held by downloads or download requests; every release clamps it
     * at zero and, on reaching zero, saves if changed and removes the foreground notification.
     */
    private int activeCount;

    /**
     * URIs with a download in flight; created on the first addPending and set back to null
     * whenever a removal empties it, so readers must check for null.
     */
    private Set<String> pendingUrls;
    /**
     * lastSaveTime takes saveStartTime when a save completes, lastChangeTime is stamped by status
     * changes and loads; all are System.currentTimeMillis values starting at zero.
     */
    private long lastSaveTime;
    private long saveStartTime;
    private long lastChangeTime;
    /**
     * Set at the start of onCreate; every send and receiver registration goes through it, so none
     * of them may run before onCreate.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Cache maps by file name; static, so they outlive a single service instance.
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Each receiver is non-null exactly while registered; onDestroy unregisters and clears them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Turns the map's delete result into a DELETED broadcast with key and path, or into an error
     * broadcast carrying the key and a message with the path.
     */
    private final AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onDeleted(String key, String path, boolean isDeleted) {
            if (isDeleted) {
                sendDeleted(key, path);
            } else {
                sendErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The active map; onCreate replaces it when null or the EMPTY sentinel, switchCache and the
     * loader receiver swap it, and onDestroy sets it to null, after which the public accessors
     * return their defaults.
     */
    AudioCacheMap cache = new AudioCacheMap(mapListener);

    /**
     * Optional second listener that cacheStatusListener calls after its broadcast, only when
     * non-null.
     */
    private CacheListener statusListener;

    /**
     * Both setIndex overloads delegate to the map and do nothing when no map is held.
     */
    public final void setIndex(String key, int index) {
        if (cache != null) {
            cache.setIndex(key, index);
        }
    }

    public final void setIndex(String key, int index, CacheStatus status) {
        if (cache != null) {
            cache.setIndex(key, index, status);
        }
    }

    @Override
    public final int findIndex(String key) {
        // Returns -1 when no map is held; otherwise the map decides the index.
        return (cache != null) ? cache.getIndex(key) : -1;
    }

    public final void setStatus(String key, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    /**
     * This always exists.
     */
    public final CacheItem getCacheItem(String key) {
        // With no map held, the fallback is CacheItem.empty() rather than null.
        return (cache != null) ? cache.getItem(key) : CacheItem.empty();
    }

    /**
     * This doesn't necessarily exist!
     */
    @Override
    public final CacheStatus getItem(String key) {
        // Falls back to CacheStatus.NONE when no map is held.
        return (cache != null) ? cache.getStatus(key) : CacheStatus.NONE;
    }

    public final boolean isDownloading(String key) {
        // True for any key the map contains, whatever its status, and false when no map is held.
        return (cache != null) && cache.contains(key);
    }

    /**
     * Just broadcasts a general "ERROR" error.
     */
    final void sendError() {
        // EXTRA_FILE is left empty, so listeners receive the error without any key to tie it to.
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new WeakBinder wrapping this service instance.
        return new WeakBinder<>(this);
    }

    /**
     * Built once and then reused; download and the PROGRESS handler both change its text and
     * progress, so each build carries the last values set by either.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), PROGRESS_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker(TICKER)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    @Override
    public void onCreate() {
        // broadcastManager is set first because every receiver registration below goes through it.
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel must exist before startForeground posts to it on API 26 and later; it is low
        // importance, hidden on the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            final NotificationChannel channel = new NotificationChannel(PROGRESS_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Register the channel with the system
            notificationManager.createNotificationChannel(channel);
        }

        // Restores a real map when none is held or only the EMPTY sentinel, and attaches the
        // status listener so status changes stamp lastChangeTime and are broadcast.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapListener);
        }
        cache.statusListener = cacheStatusListener;

        // Each filter lists the downloader's reply actions with the default category, which those
        // replies must carry to be delivered here.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app312526.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app312526.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app312526.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app312526.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app312526.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }

        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app312526.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // An empty savingFile means no save is in flight, so the first startSaver call is
                // not skipped.
                savingFile = "";  // invalid
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app312526.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // An empty loadingFile means no load is in flight.
                loadingFile = "";  // invalid
            }
        }

        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app312526.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }

        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        // Every action ends in START_NOT_STICKY, so the system does not restart the service after
        // killing it; START only brings the service up.
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            return Service.START_NOT_STICKY;
        }

        if (action.equals(ACTION_SAVE_CACHE)) {
            // Example: SAVE_CACHE without EXTRA_FILENAME while currentFile is "main" saves "main";
            // if both are empty, startSaver receives an empty name and does nothing.
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // With EXTRA_ONLY_IF_CHANGED absent or false the save always starts; with it true the
            // save starts only when isChanged is true.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isChanged()) {
                saveFile(filename);
            }
        }
        else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Same defaulting as for saving; loadFile ignores an empty name and a name already
            // loading.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            loadFile(filename);
        }
        else if (action.equals(ACTION_SET_ITEM)) {
            // Nothing to do for this action.
        }
        else if (action.equals(ACTION_DOWNLOAD)) {
            final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            // Missing boolean extras default to false, so a bare DOWNLOAD intent neither
            // overwrites nor autoplays, and the PendingIntent may be null.
            download(
                fromUri,
                intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                (PendingIntent)intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT)
            );
        }
        else if (action.equals(ACTION_DELETE)) {
            // The URI extra is used as the cache key of the file to delete.
            deleteCachedFile(intent.getStringExtra(EXTRA_FROM_URI));
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first, so no helper reply can change state while the service
        // is being torn down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is cleared below, because startSaver does nothing without a map.
        saveIfChanged();

        // The map may stay in the static registry, so detach it from this service.
        if (cache != null){
            cache.statusListener = null;
            cache.listener = null;
        }
        cache = null;
        super.onDestroy();
    }

    /**
     * Tracks the downloads started by this service and reflects them in the cache.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // The download belongs to the current cache file if it names it
            final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // False when the extra is absent, so an untagged download is handled only if the map
            // already knows its URI.
            final boolean isForCurrentFile = (filename != null && filename.equals(currentFile));

            if ("com.mivorio.dev137436.app312526.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uri = intent.getStringExtra(EXTRA_FROM_URI);
                if (uri == null || uri.length() == 0) {
                    return; // ignore nonsense
                }

                if (!isForCurrentFile && !cache.contains(uri)) {
                    return; // the download isn't ours
                }

                final String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                // The status change goes through the map's status listener, which stamps
                // lastChangeTime and broadcasts STATUS_CHANGE before the DOWNLOADING broadcast
                // below.
                cache.setStatus(uri, CacheStatus.DOWNLOADING);
                // The uri is tracked as pending even when this instance did not start the
                // download, so its finishing reply is matched below. It then takes a count of its
                // own, as the downloads started here do.
                if (!isPending(uri)) {
                    ++activeCount;
                }
                addPending(uri);

                final Intent broadcast = new Intent();
                broadcast.setAction(ACTION_DOWNLOADING);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FROM_URI, uri);
                broadcast.putExtra(EXTRA_TO_PATH, filepath);
                broadcastManager.sendBroadcast(broadcast);
            }

            if ("com.mivorio.dev137436.app312526.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return; // ignore nonsense
                }

                if (isForCurrentFile || cache.contains(fromUri)) {
                    final String filepath = intent.getStringExtra(EXTRA_TO_PATH);
                    // Marks the item kept and downloaded before the autoplay intent fires, so
                    // whatever the intent starts already sees the item as downloaded.
                    cache.setKeep(fromUri, true);
                    cache.setStatus(fromUri, CacheStatus.DOWNLOADED);

                    // If our parent wanted us to autoplay this, send the intent
                    final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        // Send our parent the intent, if we can.
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored; the download still counts
                                // as finished.
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                ; // Oh well...
                            }
                        }
                    }

                    // Must be computed before the URI is removed from pendingUrls just below,
                    // otherwise isPending would always be false here and no slot would be
                    // released.
                    final boolean startedForeground = (isForCurrentFile || isPending(fromUri));

                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_DOWNLOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FROM_URI, fromUri);
                    broadcast.putExtra(EXTRA_TO_PATH, filepath);
                    broadcastManager.sendBroadcast(broadcast);

                    if (startedForeground) {
                        --activeCount;
                        // The count is clamped at zero because releases can outnumber increments:
                        // a download tagged with the current file is released even when this
                        // instance did not count it. At zero the cache is saved if it changed, and
                        // the foreground notification is removed.
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }

                // Downloads for another cache file are recorded there through the updater
                if (!isForCurrentFile) {
                    // startUpdater returns early when filename is null or empty, so an untagged
                    // download is never forwarded. Example: tagged "old" while currentFile is
                    // "main", the updater gets the downloader's extras plus cache file "old", the
                    // URI as key and the target path.
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    startUpdater(filename, fromUri, toPath, intent);
                }
                return;
            }

            /*
             * Update the progress notification.
             */
            if ("com.mivorio.dev137436.app312526.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return; // ignore nonsense
                }

                if (!isForCurrentFile && !cache.contains(fromUri)) {
                    return; // the download isn't ours
                }

                // Missing byte counts default to 0; the unchecked progress leaves a total of 0 as
                // the maximum.
                final long numBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                final long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

                // Show only the file name of the target path
                String toFile = toPath;
                if (toPath == null) {
                    toFile = "";
                }
                else {
                    // Example: "/data/cache/song.mp3" yields "song.mp3"; a path with only
                    // backslashes splits on the last backslash; with no separator the whole path
                    // is shown.
                    int base = toPath.lastIndexOf('/');
                    if (base < 0) {
                        base = toPath.lastIndexOf('\\');
                    }
                    if (base >= 0) {
                        toFile = toPath.substring(base + 1);
                    }
                }

                final NotificationCompat.Builder nb = getNotificationBuilder();
                final Notification notification = nb
                        .setContentText(toFile)
                        .setProgress((int)totalBytes, (int)numBytes, false)
                        .build();
                // Uses the same id as startForeground in download, so progress replaces the
                // foreground notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            /*
             * Mark the item as cancelled and stop the active count.
             */
            if ("com.mivorio.dev137436.app312526.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return; // ignore nonsense
                }

                if (!isForCurrentFile && !cache.contains(fromUri)) {
                    return; // the download isn't ours
                }

                // The status is set even when no slot is released below, so a download this
                // instance never counted still shows as cancelled.
                cache.setStatus(fromUri, CacheStatus.CANCELLED);

                // Read before the URI leaves pendingUrls, as in the DOWNLOADED branch.
                final boolean startedForeground = (isForCurrentFile || isPending(fromUri));
                if (startedForeground) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
                return;
            }

            /*
             * Mark the item as failed, tell listeners about the error and stop the active count.
             */
            if ("com.mivorio.dev137436.app312526.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return; // ignore nonsense
                }

                if (!isForCurrentFile && !cache.contains(fromUri)) {
                    return; // the download isn't ours
                }

                cache.setStatus(fromUri, CacheStatus.ERROR);

                final String message = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // Without a message the generic error goes out with an empty key; with one,
                // listeners receive both the message and the URI.
                if (message == null || message.length() == 0) {
                    sendError();
                }
                else {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_ERROR);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // As in sendErrorFor: the message under EXTRA_ERROR_MESSAGE, the key under
                    // EXTRA_FILE.
                    broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
                    broadcast.putExtra(EXTRA_FILE, fromUri);
                    broadcastManager.sendBroadcast(broadcast);
                }

                // Read before removal from pendingUrls, so a counted download releases exactly its
                // own slot.
                final boolean startedForeground = (isForCurrentFile || isPending(fromUri));
                if (startedForeground) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(fromUri);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }

    };

    /* ##################################################################################################### */
    /* Audio cache saver receiver                                                                            */
    /* ##################################################################################################### */

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        /**
         * Only replies naming savingFile are handled; each of the three outcomes clears savingFile
         * and then starts the load that waited in queuedFile.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();

            /* If all is well, a SAVED message will be returned. */
            if ("com.mivorio.dev137436.app312526.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Replies for any file other than the one being saved are ignored. lastSaveTime
                // takes the time the save started, so a change made while it ran still counts
                // in isChanged.
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = saveStartTime;
                    final Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);

                    // Clearing savingFile lets a later startSaver for the same file go ahead.
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        // loadFile clears queuedFile itself when the names match; the explicit
                        // clear also covers a load it skipped because the file was already
                        // loading.
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }

            /* The save was cancelled. */
            if ("com.mivorio.dev137436.app312526.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    sendCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }

            /* The save failed. */
            if ("com.mivorio.dev137436.app312526.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    // The failure goes out as the generic error with an empty key, not with the
                    // file name.
                    sendError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
        }
    };

    /**
     * Used for both cancelled saves and cancelled loads.
     */
    final void sendCancelled(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_CANCELED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Attached to whichever map is current, so status changes in any map this service adopts stamp
     * lastChangeTime and are broadcast.
     */
    private final CacheListener cacheStatusListener = new CacheListener() {
        @Override
        public final void onItemLoaded(String key, CacheStatus status) {
            // Every status change stamps lastChangeTime. isChanged stays true from then until the
            // SAVED reply of a save started after it.
            lastChangeTime = System.currentTimeMillis();

            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_STATUS_CHANGE);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILE, key);
            broadcastManager.sendBroadcast(broadcast);

            if (statusListener != null) {
                statusListener.onItemLoaded(key, status);
            }
        }
    };

    /**
     * Starts a plain load without EXTRA_MERGE_AND_DELETE, so the loader's LOADED reply takes the
     * non-merge path and switches to the map only if the file is still current.
     */
    final void loadFile(String filename) {

        if (filename == null || filename.length() == 0) {
            return;
        }

        // A second request for the file already loading is dropped until its reply clears
        // loadingFile.
        if (filename.equals(loadingFile)) {
            return;
        }

        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Recorded so that CANCELLED, FILE_NOT_FOUND and ERROR replies can be matched to this
        // load.
        loadingFile = filename;

        startService(intent);

        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    private boolean isChanged() {
        // This is true only when a status change or load is newer than the start of the last
        // completed save.
        // Both times start at zero, so a new instance reports no change.
        return (lastChangeTime > lastSaveTime);
    }

    private void saveIfChanged() {
        if (isChanged()) {
            // Saves under currentFile; when currentFile is empty startSaver does nothing.
            startSaver(currentFile, cache);
        }
    }

    /**
     * Static so it needs only a Context; writes "notfound_" plus the file name with apply, which
     * writes asynchronously, and ignores a null or empty name.
     */
    private static void markNotFound(Context context, String filename) {
        // Not found -- mark it as such in the preferences so we don't look again
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Makes the map registered for this file the current one, or creates and loads a new one.
     */
    private void switchCache(final String filename, boolean mergeAndDelete) {
        final AudioCacheMap newCache = getMap(filename);
        if (newCache == null) {
            cache = new AudioCacheMap(mapListener);
            cache.statusListener = cacheStatusListener;
            registerMap(filename, cache);

            loadFile(filename);
        }
        else {
            newCache.listener = mapListener;
            newCache.statusListener = cacheStatusListener;
            // Merging only when the maps differ keeps a map from being merged into itself.
            if (mergeAndDelete && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFile = filename;
    }

    /**
     * Save this file, if there isn't already a save in progress, and if the cache already exists.
     */
    private void saveFile(String filename) {
        // The in-progress check is startSaver's comparison with savingFile; an empty name or no
        // map makes it do nothing.
        startSaver(filename, cache);
    }

    /**
     * Registers the map under the file name before starting the saver, so getMap returns this map
     * while the save runs. Example: with "a" saving, a request for "a" is skipped, while one for
     * "b" starts and replaces savingFile, so the SAVED reply for "a" is then ignored.
     */
    private void startSaver(final String filename, final AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cache != null && !filename.equals(savingFile)) {
                final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

                AudioCacheService.registerMap(filename, cache);

                intent.putExtra(EXTRA_FILENAME, filename);
                savingFile = filename;
                saveStartTime = System.currentTimeMillis();
                // ContextCompat starts it as a foreground service on API 26 and later and as an
                // ordinary service before that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Saves the cache if it changed: directly on a running service, otherwise by starting it.
     */
    static void saveCache(final Context context, final AudioCacheService service) {
        // A null context does nothing; without a running service the SAVE_CACHE command carries
        // EXTRA_ONLY_IF_CHANGED, so the started service saves only on change.
        if (context != null) {
            if (service != null) {
                service.saveIfChanged();
            } else {
                final Intent intent = new Intent(ACTION_SAVE_CACHE, null, context.getApplicationContext(), AudioCacheService.class);
                intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
                context.startService(intent);
            }
        }
    }

    /**
     * A null map removes the entry and an empty name is ignored; the registry is a
     * ConcurrentHashMap created on first use and shared by all instances.
     */
    public static void registerMap(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, an unregistered name, or before anything was registered.
     */
    public static AudioCacheMap getMap(final String filename) {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * A set, so adding a URI twice keeps one entry.
     */
    private void addPending(final String key) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }
        pendingUrls.add(key);
    }

    final boolean isPending(final String key) {
        // A null key or an absent set counts as not pending.
        return (pendingUrls != null && key != null && pendingUrls.contains(key));
    }

    /**
     * Set an item's keep flag.
     */
    public final void setKeep(final String key, boolean keep) {
        if (cache != null) {
            cache.setKeep(key, keep);
        }
    }

    /**
     * Receives the results of the updater, which records downloads made for another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app312526.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    return;
                }

                // The autoplay extras are read from the updater's reply, not from state kept here.
                final String path = intent.getStringExtra(EXTRA_PATH);

                // If our parent wanted us to autoplay this, send the intent
                final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                if (autoplay) {
                    // Send our parent the intent, if we can.
                    PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            ; // Oh well...
                        }
                    }
                }

                // DOWNLOADED is broadcast in both branches; only a pending key is removed and
                // releases its slot.
                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    sendDownloaded(key, path);

                    // Stop count and call save once this hits zero again
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
                else {    // still send broadcast
                    sendDownloaded(key, path);
                }
                return;
            }

            // Cancellation and failure of an update send no broadcast; they only release the slot
            // of a pending key.
            if ("com.mivorio.dev137436.app312526.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    return;
                }

                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    // Stop count and call save once this hits zero again
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
                return;
            }

            if ("com.mivorio.dev137436.app312526.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    return;
                }

                if (isPending(key)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    // Stop count and call save once this hits zero again
                    --activeCount;
                    if (activeCount <= 0) {
                        activeCount = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
                return;
            }

            return;
        }
    };

    /* ##################################################################################################
     * ##################################################################################################
     * Public API
     * ##################################################################################################
     * ################################################################################################## */

    public final boolean isInCache(final String key) {
        // False when no map is held; otherwise the map decides.
        if (cache != null) {
            return cache.isInCache(key);
        }
        return false;
    }

    public final String getFilePath(final String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        // An empty string rather than null is returned when no map is held.
        return "";
    }

    public final void switchFile(final String filename) {
        // Same name: nothing. No current file: switch with merge, so items gathered before any
        // file was chosen join the registered map. Otherwise the current map is registered and
        // saved under its name, then the switch happens without merge. With no map held, it
        // switches directly without saving.
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFile)) {
                    // Nothing has changed!
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Cache this in our static dictionary before moving on
                registerMap(currentFile, cache);
                saveFile(currentFile);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Asks the loader to load this file and merge it into the current cache, unless it is the
     * current file or is known to be missing.
     */
    public final void requestLoad(final String filename) {
        if (filename.length() > 0) {
            boolean enabled = true;
            if (filename.length() > 0) {
                final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    enabled = !prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (enabled) {
                if (!filename.equals(currentFile)) {
                    final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

                    intent.putExtra(EXTRA_FILENAME, filename);
                    intent.putExtra(EXTRA_MERGE_AND_DELETE, true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Receives the broadcasts from the loader.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app312526.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
                    // Merge path: when a map is registered under the loaded name, the held map is
                    // merged into it, it becomes the held map and is registered under currentFile,
                    // and the loaded file is deleted from storage, flagged as not found and
                    // dropped from the registry.
                    if (mergeAndDelete) {
                        boolean switched = false;

                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            final AudioCacheMap newCache = getMap(filename);
                            if (newCache != null) {
                                newCache.listener = mapListener;
                                newCache.statusListener = cacheStatusListener;

                                if (newCache != cache && cache != null) {
                                    newCache.merge(cache);
                                }
                                cache = newCache;

                                // The merged map takes the current file's registry slot, so later
                                // switches and saves of currentFile use it.
                                registerMap(currentFile, cache);

                                // Delete the merged file and remember that it is gone
                                final File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String fpath = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                                        @Override
                                        public final void onComplete(boolean success) {
                                            // Nothing to do once the file is gone
                                        }
                                    });
                                    deleter.execute(fpath);
                                }
                                // Flagged even when the file was already gone, so requestLoad
                                // never asks for this name again.
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                switched = true;
                            }
                        }

                        if (switched) {
                            // Stamped so isChanged reports the merge and the next saveIfChanged
                            // writes it.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                        return;
                    }

                    // Plain load path: the map is adopted only if the file is still current;
                    // switchCache with merge folds the held map into the loaded one when they
                    // differ.
                    if (filename.equals(currentFile)) {
                        switchCache(filename, true);

                        if (filename.equals(queuedFile)) {
                            queuedFile = "";  // Nothing: no longer queued.
                        }

                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(filename);
                    }
                    // loadingFile is cleared whether or not the file is still current, so a later
                    // loadFile of it can run.
                    if (filename.equals(loadingFile)) {
                        loadingFile = "";  // invalid
                    }
                }
                return;
            }

            /* The load was cancelled. */
            if ("com.mivorio.dev137436.app312526.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename != null && filename.equals(loadingFile)) {
                    sendCancelled(filename);
                    loadingFile = "";  // invalid
                }

                return;
            }

            /* The cache file to load does not exist. */
            if ("com.mivorio.dev137436.app312526.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file for a merge load is only flagged so requestLoad stops asking; for
                // a plain load it is an error only when it matches loadingFile.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Set the "not found" status in preferences, so we don't bother looking in the future
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if (filename != null && filename.equals(loadingFile)) {
                    sendError();
                    loadingFile = "";  // invalid
                }
                return;
            }

            /* Errors all happen here... couldn't load the file, etc. */
            if ("com.mivorio.dev137436.app312526.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Errors of merge loads are ignored; errors of the tracked plain load send the
                // generic error and clear loadingFile.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        sendError();
                        loadingFile = "";  // invalid
                    }
                }
            }
        }
    };

    final void sendLoaded(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void sendDeleted(final String key, final String filepath) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DELETED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, key);
        broadcast.putExtra(EXTRA_TO_PATH, filepath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends the same action and extras as the downloader receiver's DOWNLOADED broadcast, so
     * listeners handle downloads for either cache file alike.
     */
    final void sendDownloaded(final String fromUri, final String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Has the updater record a finished download in the given cache file.
     */
    private void startUpdater(final String cacheFilename, final String key, final String path, final Intent source) {
        if (cacheFilename == null || cacheFilename.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path == null || path.isEmpty()) {
            return;
        }
        final Intent intent = new Intent("com.mivorio.dev137436.app312526.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        if (source != null) {
            intent.putExtras(source.getExtras());
        }
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, cacheFilename);
        intent.putExtra(EXTRA_KEY, key);
        intent.putExtra(EXTRA_PATH, path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Downloads without overwriting a file that is already in the cache.
     */
    public final boolean download(final String uri, boolean autoplay) {
        // Downloads without overwriting and with no autoplay intent.
        return download(uri, false, autoplay, null);
    }

    /**
     * Starts a download into the cache, unless it is already pending or already in the cache.
     */
    public final boolean download(
            final String uri,
            boolean overwrite,
            boolean autoplay,
            final PendingIntent autoplayIntent
    ) {

        // See if this is already queued to be downloaded; if so, then don't bother
        if (isPending(uri)) {
            // Returns before taking a foreground slot, so a repeated request for a pending URI
            // does not change activeCount.
            return true;
        }

        final NotificationCompat.Builder nb = getNotificationBuilder();
        Notification notification = nb
                .setContentText("")
                .build();  // note: set text later when we know the file
        // The slot is taken before any check; every path below that does not start a download
        // gives it back.
        ++activeCount;
        startForeground(R.id.audio_download_notification, notification);

        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                if (!overwrite) {
                    if (cache.isInCache(uri)) {
                        final String filepath = cache.getFilePath(uri);
                        final File file = new File(filepath);
                        // A cached entry whose file is missing falls through and is downloaded
                        // again.
                        if (file.exists()) {
                            cache.setStatus(uri, CacheStatus.READY);

                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_ALREADY_IN_CACHE);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_FROM_URI, uri);
                            broadcast.putExtra(EXTRA_TO_PATH, filepath);
                            broadcastManager.sendBroadcast(broadcast);

                            // No download follows, so release the foreground slot taken above
                            --activeCount;
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                            return true;
                        }
                    }
                }

                if (DownloadPolicy.isAllowed()) {
                    cache.setStatus(uri, CacheStatus.QUEUED);

                    final File file = new File(cache.getDirectory());
                    // The result of mkdirs is not checked; a directory that already exists is
                    // fine.
                    file.mkdirs();
                    // The new path is stored in the map before the downloader starts, so the
                    // downloader and getFilePath name the same target.
                    final String path = cache.createFilePath(uri);
                    cache.setFilePath(uri, path);

                    final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

                    intent.putExtra(EXTRA_FROM_URI, uri);
                    intent.putExtra(EXTRA_TO_PATH, cache.getFilePath(uri));
                    intent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");

                    /**
                     * This indicates to the download receiver that it may launch an intent that's part of our extras, if it
                     * actually completes the download.
                     */
                    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                    // Tagging with currentFile lets the downloader receiver recognise its replies,
                    // or forward them to the updater if the current file changed in the meantime.
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                    }
                    intent.putExtra(EXTRA_OVERWRITE, overwrite);

                    // Reject responses of type text/html.
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    // A response of type text/html is refused.
                    intent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimeTypes);

                    startService(intent);

                    // Added after the start so a repeated request returns early through isPending;
                    // the downloader's replies arrive later as broadcasts.
                    addPending(uri);

                    return true;

                }
            }
        }

        // No download was started, so release the foreground slot taken above
        --activeCount;
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();

            stopForeground(true);
        }
        return false;
    }

    /**
     * Returns true whenever deletion is allowed and the key is cached, even when no path is
     * stored. A missing file resets keep and status at once; an existing one is deleted
     * asynchronously and its outcome is broadcast from the callback.
     */
    public final boolean deleteCachedFile(final String key) {
        if (cache != null && key != null && key.length() > 0 && DownloadPolicy.isAllowed() && cache.isInCache(key)) {
            final String fpath = cache.getFilePath(key);
            if (fpath != null && fpath.length() > 0) {
                final File file = new File(fpath);
                if (file.exists()) {
                    // The callback may run after onDestroy has let go of cache, so it updates this map.
                    final AudioCacheMap map = cache;
                    final FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                map.setKeep(key, false);
                                map.setStatus(key, CacheStatus.READY);

                                sendDeleted(key, fpath);
                            } else {
                                sendErrorFor(key, getString(R.string.unable_to_delete_file, fpath));
                            }
                        }
                    });
                    deleter.execute(fpath);
                    return true;
                }
                cache.setKeep(key, false);
                cache.setStatus(key, CacheStatus.READY);
            }
            return true;
        }
        return false;
    }

    /**
     * Broadcasts an error with a message for the given key.
     */
    final void sendErrorFor(final String key, final String message) {
        // The key goes under EXTRA_FILE and the message under EXTRA_ERROR_MESSAGE, matching the
        // downloader error broadcast.
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast.putExtra(EXTRA_FILE, key);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the request is tagged with currentFile so
     * the downloader's CANCELLED reply passes the receiver's ownership check.
     */
    public final void cancelDownload(final String key) {
        if (cache != null) {
            if (key != null && key.length() > 0) {
                final CacheStatus status = cache.getStatus(key);
                if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
                    // The broadcast that comes back will actually change the status.
                    final Intent intent = new Intent("com.mivorio.dev137436.app312526.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra(EXTRA_FROM_URI, key);
                    intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
                    intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                    startService(intent);
                }
            }
        }
    }

}
