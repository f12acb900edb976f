/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome with a local broadcast. A LOAD reads a file into a Playlist, checks its age
 * and keeps it in the static currentPlaylist. An EXPAND rebuilds that playlist with tracks from
 * four string-array resources and can then save it, and a SAVE writes currentPlaylist to a private
 * file. Each step records a PlaylistState both in the volatile state field and in a private
 * SharedPreferences entry, which the static readStatus helpers let other components query without
 * a service instance. A CANCEL is acted on in onStartCommand on the main thread, marking the
 * storage or builder of the running job so that job ends with a CANCELLED status.
 */
package com.mivorio.dev137436.app312526;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev137436.app312526.Playlist.PlaylistStorage;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast7026_PlaylistManager extends IntentService {

    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.";

    private static final String PREFERENCES_NAME = "com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager";

    /**
     * Key in the PREFERENCES_NAME file whose value is the PlaylistState name last written by
     * setStatus.
     */
    private static final String STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app312526.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app312526.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev137436.app312526.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app312526.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app312526.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app312526.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app312526.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app312526.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app312526.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Shared by every job and by screens through getCurrentPlaylist, so the playlist need not
     * travel inside intents; it outlives a service instance but not the process.
     */
    private static Playlist currentPlaylist;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * The storage, builder, state and cancel fields are volatile because onStartCommand and
     * onDestroy read or change them on the main thread while onHandleIntent runs on the worker
     * thread.
     */
    private volatile Playlist.PlaylistStorage storage;

    private volatile Playlist.PlaylistBuilder builder;

    private volatile PlaylistState state = PlaylistState.UNKNOWN;

    /**
     * Set by CANCEL and never cleared, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelRequested;

    public Podcast7026_PlaylistManager() {
        super("Podcast7026_PlaylistManager");
    }

    // ----------------------------------------------------------------------------------------------------

    static Intent createLoadIntent(Context context, String filename){
        // A max age of 0 turns off the staleness check in loadPlaylist; the one-day default in
        // onHandleIntent applies only when this extra is missing.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast7026_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // ----------------------------------------------------------------------------------------------------

    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis){
        Playlist playlist = null;

        // Kept in the field before reading so that a CANCEL or onDestroy arriving mid-read can
        // mark this storage INTERRUPTED.
        storage = new Playlist.PlaylistStorage();
        if (storage != null){
            try {
                // The time is taken before the read, so time spent loading does not add to the
                // playlist's age.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                // An interrupted or failed load falls through and returns null without a new
                // status; onHandleIntent then reports a cancel or PLAYLIST_NOT_LOADED.
                if (!(storage.isInterrupted() || storage.state == PlaylistStorage.StorageState.FAILED)){
                    long ageMillis = now - storage.savedAtMillis;
                    // With a positive max age, a playlist is stale when too old or when saved in
                    // the future. Example: max age 86,400,000 ms (one day) and savedAtMillis
                    // 90,000,000 ms before now give age 90,000,000 > max, so STALE and null. A max
                    // age of 0 always reaches the else branch.
                    if (maxPlaylistAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxPlaylistAgeMillis)){
                        setStatus(PlaylistState.STALE);
                        return null;
                    } else {
                        playlist = new Playlist(storage, this);
                        setStatus(PlaylistState.FRESH);

                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);

                        return playlist;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    // ----------------------------------------------------------------------------------------------------

    static PlaylistState readStatus(ContextWrapper context){

        // Returns UNKNOWN when no job has written a status yet; a stored name that is not a
        // PlaylistState makes valueOf throw IllegalArgumentException.
        PlaylistState result = PlaylistState.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null){
            if (prefs.contains(STATUS)){
                String value = prefs.getString(STATUS, PlaylistState.UNKNOWN.name());
                result = PlaylistState.valueOf(value);
            }
        }
        return result;
    }

    // ----------------------------------------------------------------------------------------------------

    public static String getPrefix() {
        return PLAYLIST_MANAGER_PREFIX;
    }
    // ----------------------------------------------------------------------------------------------------

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Lets other code supply the playlist that a later EXPAND or SAVE works on.
        Podcast7026_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    // ----------------------------------------------------------------------------------------------------

    private void savePlaylist(Playlist playlist, String filename){
        // A null playlist or a null or empty filename skips the write and falls to ERROR_SAVING
        // with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename)){
            setStatus(PlaylistState.SAVING);
            // Replaces the field so a CANCEL during the write can mark this storage INTERRUPTED;
            // onDestroy leaves it alone while state is SAVING.
            this.storage = new Playlist.PlaylistStorage(playlist);
            if (this.storage == null)
                return;
            try {
                DataOutputStream out = null;
                this.storage.state = PlaylistStorage.StorageState.WRITING;
                try {
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    this.storage.write(out);
                    this.storage.state = PlaylistStorage.StorageState.WRITTEN;
                } catch (IOException e) {
                    this.storage.state = PlaylistStorage.StorageState.FAILED;
                    // Rethrown after marking FAILED so the outer catch turns it into ERROR_SAVING.
                    throw e;
                } finally {
                    // An IOException from flush or close also reaches the outer catch, so the
                    // result is ERROR_SAVING even after storage.state became WRITTEN. The stream
                    // is closed even when flush fails.
                    if (out != null) {
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
                // Reached only after the stream closed without error, so SAVED means the whole
                // file was written.
                setStatus(PlaylistState.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on invalid arguments and on any IOException from opening, writing, flushing or
        // closing.
        setStatus(PlaylistState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // ----------------------------------------------------------------------------------------------------

    private void setStatus(PlaylistState status){
        // The field is set first because broadcastError reads it for EXTRA_STATUS. commit writes
        // synchronously, so a readStatus in another component right after sees the new value;
        // every call shown comes from onHandleIntent, on the worker thread.
        this.state = status;
        SharedPreferences prefs = this.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    // ----------------------------------------------------------------------------------------------------

    private void broadcastError(String filename, String playlistId) {
        // Callers set the failure status before calling, since EXTRA_STATUS carries the current
        // state; filename and playlist id are added only when known.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, state.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    // ----------------------------------------------------------------------------------------------------

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // ----------------------------------------------------------------------------------------------------

    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status, so they reflect the last job even after the
        // service stopped; a status left by a process killed mid-job stays until the next job
        // writes one.
        return Podcast7026_PlaylistManager.readStatus(context) == PlaylistState.EXPANDING;
    }

    // ----------------------------------------------------------------------------------------------------

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistState state = Podcast7026_PlaylistManager.readStatus(context);
        return state == PlaylistState.LOADING || state == PlaylistState.EXPANDING;
    }

    // ----------------------------------------------------------------------------------------------------

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistState state = Podcast7026_PlaylistManager.readStatus(context);
        return state == PlaylistState.SAVING || state == PlaylistState.EXPANDING;
    }

    // ----------------------------------------------------------------------------------------------------

    /**
     * True while a LOAD or EXPAND is under way: the playlist is then on its way and will be
     * announced by PLAYLIST_LOADED or PLAYLIST_EXPANDED (or PLAYLIST_NOT_LOADED / ERROR), so a
     * screen created meanwhile shows the playlist held now and waits for that broadcast instead
     * of asking again. A status left by a process that died mid-task comes with no playlist in
     * this process, and counts not.
     */
    static boolean isPlaylistAvailable(ContextWrapper context) {
        return isLoadingOrExpanding(context) && currentPlaylist != null;
    }

    // ----------------------------------------------------------------------------------------------------

    static boolean isPlaylistSaved(ContextWrapper context) {
        return Podcast7026_PlaylistManager.readStatus(context) == PlaylistState.SAVED;
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any intent is handled, so every broadcast below can
        // use it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    public void onDestroy() {
        // A save in progress is left untouched so its write is not marked INTERRUPTED; other
        // storage or builder work still under way is marked or cancelled.
        if (state != PlaylistState.SAVING){
            if (storage != null &&
                    (storage.state == PlaylistStorage.StorageState.IDLE
                    || storage.state == PlaylistStorage.StorageState.WRITING)){
                storage.state = PlaylistStorage.StorageState.INTERRUPTED;
            }
        }
        if (builder != null &&
                (builder.state == Playlist.PlaylistBuilder.BuilderState.BUILDING
                || builder.state == Playlist.PlaylistBuilder.BuilderState.WAITING)){
            builder.cancel();
        }

        super.onDestroy();
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a CANCEL reaches the running job at once instead of waiting
        // behind it in the queue. super still queues the intent, and onHandleIntent then does
        // nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (storage != null)
                    storage.state = PlaylistStorage.StorageState.INTERRUPTED;
                if (builder != null)
                    builder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // ----------------------------------------------------------------------------------------------------

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Written first so isLoadingOrExpanding is true while the file is read.
                this.setStatus(PlaylistState.LOADING);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, when the extra is
                // absent.
                final long maxPlaylistAgeMilliSecs =
                        intent.getLongExtra(
                                EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);

                if (filename == null || "".equals(filename)){
                    setStatus(PlaylistState.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMilliSecs);

                // Checked after the load returns, so even a loaded playlist is dropped when a
                // cancel came in, and the status ends as CANCELLED_LOADING.
                if (cancelRequested || (storage != null && storage.isInterrupted()) || (builder != null && builder.isCancelled())){
                    setStatus(PlaylistState.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null){

                    if (playlist != null){
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers can fetch it with
                        // getCurrentPlaylist; only the id travels in the intent.
                        Podcast7026_PlaylistManager.currentPlaylist = playlist;       // data passed in a static
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    return;

                } else {
                    // EXTRA_STATUS tells receivers why, for example STALE, NOT_FOUND or
                    // ERROR_LOADING as set by loadPlaylist.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, state.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
                return;

            } else if (ACTION_EXPAND.equals(action)){
                // expand a loaded playlist
                this.setStatus(PlaylistState.EXPANDING);
                Playlist playlist = null;

                // EXPAND works on the playlist left by LOAD or setCurrentPlaylist; without one it
                // fails at once.
                Playlist loadedPlaylist = Podcast7026_PlaylistManager.currentPlaylist;
                if (loadedPlaylist == null){
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = loadedPlaylist.playlistId;

                // A missing extra yields id 0, which is no valid resource, so getStringArray below
                // throws Resources.NotFoundException.
                final int
                        filesArrayResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int
                        titlesArrayResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                final int
                        descriptionsArrayResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                final int
                        trackTypesArrayResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // Only an empty filename turns saving off here; a null filename passes this test
                // and savePlaylist then rejects it with ERROR_SAVING.
                boolean saveAfterExpanding =
                        !"".equals(filename)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // A cancel that arrived before this point skips the build.
                if (cancelRequested){
                    setStatus(PlaylistState.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.playlistId);
                } else if (loadedPlaylist != null) {
                    Resources r = getResources();
                    if (r != null){
                        // Kept in the field so a CANCEL or onDestroy during the build can cancel
                        // it.
                        builder = new Playlist.PlaylistBuilder(loadedPlaylist.playlistId, loadedPlaylist.sourceName);
                        if (builder != null){
                            String[] files = r.getStringArray(filesArrayResId);
                            String[] titles = r.getStringArray(titlesArrayResId);
                            String[] descriptions = r.getStringArray(descriptionsArrayResId);
                            String[] trackTypes = r.getStringArray(trackTypesArrayResId);
                            // Metadata is copied from the loaded playlist, while the tracks come
                            // from the four resource arrays.
                            builder.resourcesTitle = loadedPlaylist.resourcesTitle;
                            builder.description = loadedPlaylist.description;
                            builder.fileName = loadedPlaylist.fileName;
                            builder.trackSource = loadedPlaylist.trackSource;
                            playlist = builder.withTrackData(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel during the build wins over any playlist build returned.
                if (builder != null && builder.isCancelled()){
                    setStatus(PlaylistState.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // Status and AudioService are updated before currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is sent.
                    setStatus(PlaylistState.EXPANDED);

                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null){
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Podcast7026_PlaylistManager.currentPlaylist = playlist;       // data passed in a static field
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // The save runs on the same worker thread right after the broadcast, so the
                    // status moves on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding){
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistState.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;

            } else if (ACTION_SAVE.equals(action)){
                // SAVING is written here and again inside savePlaylist when its arguments are
                // valid.
                this.setStatus(PlaylistState.SAVING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; when it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(Podcast7026_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)){
                // do nothing
            }
        }
    }
    
}
