/*
 * Runs audio playback as an Android Service that owns at most one MediaPlayer at a time and moves
 * it on from start commands, playlist hand-overs and the player's own callbacks. A PLAY either
 * plays at once or, when its playlist must be loaded first, parks its index and seek until
 * handOver brings the matching playlist onto the main thread. Every new track goes through
 * startTrack, which releases the old player, picks an asset descriptor, a cached file or the
 * remote uri, and prepares asynchronously; onPrepared, onCompletion and onError then move the
 * state on. All state changes pass through setState, which mirrors them into the playlist and the
 * cache record, restarts the position ticker and broadcasts them.
 */
package com.mivorio.dev137436.app312526;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * The music player service. It plays the items of a Playlist with a MediaPlayer: an asset, a
 * local file, the downloaded copy that AudioCacheService holds (while the cache is in use), or
 * else the item's uri as a stream. The screens bind it with the START intent (onBind gives a
 * WeakBinder on it) and drive it with the PLAY, PAUSE, STOP, PREVIOUS and NEXT intents; it
 * answers with local broadcasts (STATE_CHANGED, POSITION_CHANGED about once a second while
 * playing, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, ERROR), each with CATEGORY_DEFAULT. It keeps
 * the playlist's state and current index in step, and follows the playlist's repeat and shuffle
 * modes at the end of a track.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing also covers a resumed track whose player is not yet prepared. Paused can be
     * entered straight from Preparing, and then onPrepared applies the seek but does not start the
     * player.
     */
    public enum PlaybackState {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /**
     * The action strings are built by prefix concatenation; getPlayAction and its siblings hand
     * these same strings out, so onStartCommand matches exactly what they return.
     */
    private static final String ACTION_MASK = "com.mivorio.dev137436.app312526.audio.action.";
    private static final String ACTION_PLAY = ACTION_MASK + "PLAY";
    private static final String ACTION_PAUSE = ACTION_MASK + "PAUSE";
    private static final String ACTION_STOP = ACTION_MASK + "STOP";
    private static final String ACTION_PREVIOUS = ACTION_MASK + "PREVIOUS";
    private static final String ACTION_NEXT = ACTION_MASK + "NEXT";

    /**
     * Extras shared by the incoming PLAY intent (TRACK_INDEX, PLAYER_TYPE, SEEK_TO, PLAYLIST_ID,
     * PLAYLIST_MANAGER_PREFIX, TITLE, PLAYLIST_LOAD_INTENT) and by the outgoing broadcasts (STATE,
     * CURRENT_ITEM, FILE, SEEK_POSITION, ERROR_MESSAGE, with TRACK_INDEX and PLAYER_TYPE reused).
     */
    private static final String EXTRA_MASK = "com.mivorio.dev137436.app312526.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_MASK + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_MASK + "PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = EXTRA_MASK + "SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_MASK + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_MASK + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA_MASK + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_MASK + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_MASK + "STATE";
    private static final String EXTRA_CURRENT_ITEM = EXTRA_MASK + "CURRENT_ITEM";
    private static final String EXTRA_FILE = EXTRA_MASK + "FILE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_MASK + "SEEK_POSITION";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_MASK + "ERROR_MESSAGE";

    /**
     * Every broadcast carries CATEGORY_DEFAULT, and an intent filter matches only when it holds
     * all of the intent's categories, so a receiver's filter must add that category or it hears
     * nothing.
     */
    private static final String BROADCAST_MASK = "com.mivorio.dev137436.app312526.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_MASK + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_MASK + "POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_MASK + "TRACK_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_MASK + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_MASK + "ERROR";

    /**
     * Used only to build the intent that binds the cache service in onCreate.
     */
    private static final String CACHE_ACTION_START = "com.mivorio.dev137436.app312526.AudioCache.action.START";

    /**
     * Period of the position ticker; apart from it, POSITION_CHANGED is also sent on pause, on
     * seek, at completion and when a track is prepared while paused.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000L;

    /**
     * The live service, for the static hooks that the playlist manager calls.
     */
    private static WeakReference<AudioService> instance;

    /**
     * Set by the screens (always 2) and sent back with STATE_CHANGED.
     */
    public int playerType;

    /**
     * Index of the current track in the playlist, -1 when there is none.
     */
    public int trackIndex = -1;

    /**
     * Only setState writes this, so it always matches the last STATE_CHANGED and the playlist's
     * state field.
     */
    private PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null until a screen calls setPlaylist or a parked PLAY receives its playlist; play() reports
     * error_no_playlist while it is null.
     */
    private Playlist playlist;
    /**
     * Survives stopPlayback, so a later PLAY of the same item when player is null opens the track
     * again instead of resuming.
     */
    private AudioItem currentItem;
    /**
     * Null means no track; the broadcast carries no text, so listeners read it through
     * getNowPlayingText.
     */
    private String nowPlayingText;
    /**
     * Whether a downloaded copy in the cache is played in place of the remote uri.
     */
    private boolean useCache = true;

    /**
     * Non-null from a track's start to its stop; prepared once onPrepared has run for it.
     */
    private MediaPlayer player;
    /**
     * Reset by releasePlayer; guards every call into the player that needs it prepared: position,
     * duration, seek and start on resume.
     */
    private boolean prepared;
    /**
     * Set in startTrack; decides PLAYING versus STREAMING in the cache record and the answers of
     * isStreaming and isPlayingFromCache.
     */
    private boolean playingFromCache;
    /**
     * Where the track starts once prepared, in ms.
     */
    private int pendingSeek;

    /**
     * A PLAY that waits for its playlist to be loaded by the playlist manager.
     */
    private boolean waitingForPlaylist;
    /**
     * Playlist id, index and seek of a parked PLAY; index and seek keep -1 for not given, as
     * play() expects.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex;
    private int pendingSeekTo;
    /**
     * Listens for the manager's PLAYLIST_NOT_LOADED while a PLAY is parked; registered only when a
     * manager prefix came with the intent and unregistered by cancelPlaylistWait.
     */
    private BroadcastReceiver playlistManagerReceiver;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    /**
     * Null until the binding connects and whenever the cache service is gone; every use checks for
     * null, and then playback streams the remote uri and starts at 0.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a WeakBinder is unwrapped; if its referent is already gone, audioCacheService
            // stays null.
            if (service instanceof WeakBinder) {
                audioCacheService = (AudioCacheService) ((WeakBinder) service).reference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheService = null;
        }
    };

    /**
     * Sends the position every POSITION_INTERVAL_MILLIS while playing.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // The state check ends the loop by itself once playback leaves Playing, even when no
            // removeCallbacks ran.
            if (playbackState == PlaybackState.Playing) {
                sendPosition();
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    // ===================================================================

    /**
     * Called by Podcast7026_PlaylistManager on its worker thread when it has loaded a playlist.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by Podcast7026_PlaylistManager on its worker thread when it has expanded a playlist.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Posts to the main looper so the service's fields are only touched on the main thread, and
     * looks the instance up when the runnable runs, so a playlist arriving after onDestroy is
     * dropped.
     */
    private static void handOver(final Playlist playlist) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance != null ? instance.get() : null;
                if (service != null) {
                    service.onPlaylistAvailable(playlist);
                }
            }
        });
    }

    // ===================================================================

    @Override
    public void onCreate() {
        super.onCreate();
        // Published first so handOver can reach this service from the playlist manager's thread.
        instance = new WeakReference<>(this);
        // The no-argument Handler binds to the current thread's looper, the main thread for
        // onCreate.
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // The screens start the cache service; this binding only follows it (no auto-create), to
        // find downloaded copies.
        Intent cacheIntent = new Intent(CACHE_ACTION_START, null, getApplicationContext(), AudioCacheService.class);
        // cacheBound records whether bindService accepted the binding, since onDestroy may unbind
        // only in that case.
        cacheBound = bindService(cacheIntent, cacheConnection, 0);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each call wraps this service in a new WeakBinder, the same wrapper cacheConnection
        // unwraps through its reference field.
        return new WeakBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action falls through to the return and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            onPlayIntent(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // A parked PLAY is dropped first so its playlist cannot start playback after the stop;
            // stopSelf ends only the started state, so bound screens keep the service alive.
            cancelPlaylistWait();
            stopPlayback();
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // Realigns the playlist cursor with the playing track before stepping, so
                // previous() moves from what is heard; with no track (-1) the playlist's own index
                // is used.
                if (trackIndex != -1) {
                    playlist.setCurrentIndex(trackIndex);
                }
                if (playlist.previous()) {
                    // A seek of -1 lets play() choose: resume if it is the same item with a live
                    // player, else the cache's saved position.
                    play(playlist.getCurrentIndex(), -1);
                }
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                if (trackIndex != -1) {
                    playlist.setCurrentIndex(trackIndex);
                }
                // Advances with AdvanceType.MANUAL, where onCompletion uses AUTOMATIC; when next()
                // or previous() returns false the current track is left as it is.
                if (playlist.next(Playlist.AdvanceType.MANUAL)) {
                    play(playlist.getCurrentIndex(), -1);
                }
            }
        }
        // START_NOT_STICKY: after the process is killed the service is not recreated with a null
        // intent, so playback resumes only on a new PLAY.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelPlaylistWait();
        // stopPlayback marks the cache record STOPPED through setState, so it must run before the
        // cache binding is dropped below.
        if (player != null) {
            stopPlayback();
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        audioCacheService = null;
        // Cleared only if it still points here, so a newer instance created meanwhile keeps its
        // hook.
        if (instance != null && instance.get() == this) {
            instance = null;
        }
        super.onDestroy();
    }

    // ===================================================================

    /**
     * PLAY: TRACK_INDEX (default: the current track), SEEK_TO (default: the position saved in
     * the cache, or where a paused track stands). When it comes from the download-and-play
     * PendingIntent and this service does not hold that playlist, the playlist is loaded first.
     */
    private void onPlayIntent(Intent intent) {
        // playerType changes only when the extra is present; otherwise the value set earlier
        // stays.
        if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        // -1 marks not given for both; play() turns an invalid index into the current track and a
        // negative seek into resume or saved position.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        int seekTo = intent.getIntExtra(EXTRA_SEEK_TO, -1);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Parks when a load intent came and this service has no playlist or holds another id; a
        // missing PLAYLIST_ID with a playlist held plays from it. Example: holding "a", PLAY for
        // "b" parks and PLAY for "a" plays at once.
        if (loadIntent != null
                && (playlist == null || (playlistId != null && !playlistId.equals(playlist.playlistId)))) {
            waitForPlaylist(loadIntent, playlistId, index, seekTo,
                    intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX), intent.getStringExtra(EXTRA_TITLE));
            return;
        }
        // a later request replaces one still waiting for its playlist
        cancelPlaylistWait();
        play(index, seekTo);
    }

    /**
     * Fires the load intent and keeps the request until the manager hands over the playlist with
     * that id (onPlaylistAvailable), or reports PLAYLIST_NOT_LOADED under its prefix.
     */
    private void waitForPlaylist(PendingIntent loadIntent, String playlistId, int index, int seekTo,
                                 String managerPrefix, String title) {
        // Drops an older parked request and its receiver, so only one wait exists at a time.
        cancelPlaylistWait();
        waitingForPlaylist = true;
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        pendingSeekTo = seekTo;
        if (title != null) {
            // The title shows at once, so the screens have text while the playlist loads.
            setNowPlayingText(title);
        }
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The flag check keeps a broadcast that arrives after the wait was already
                    // cancelled from reporting an error.
                    if (waitingForPlaylist) {
                        cancelPlaylistWait();
                        setNowPlayingText(null);
                        sendError(getString(R.string.error_no_playlist));
                    }
                }
            };
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        try {
            // If the PendingIntent was cancelled, the wait is undone at once and the same error is
            // sent as for PLAYLIST_NOT_LOADED.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            cancelPlaylistWait();
            setNowPlayingText(null);
            sendError(getString(R.string.error_no_playlist));
        }
    }

    /**
     * Clears the flag, the id that onPlaylistAvailable matches against, and the receiver; pending
     * index and seek are left but unread while the flag is false.
     */
    private void cancelPlaylistWait() {
        waitingForPlaylist = false;
        pendingPlaylistId = null;
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    private void onPlaylistAvailable(Playlist loaded) {
        // Any hand-over that does not match a parked request, or arrives with none, is ignored.
        if (!waitingForPlaylist || loaded == null || !EqualsHelper.equal(pendingPlaylistId, loaded.playlistId)) {
            return;
        }
        int index = pendingTrackIndex;
        int seekTo = pendingSeekTo;
        // The wait is cleared before setPlaylist and play, so a second hand-over of the same
        // playlist does nothing.
        cancelPlaylistWait();
        setPlaylist(loaded);
        play(index, seekTo);
    }

    // ===================================================================

    /**
     * Plays the track at index (an invalid index means the current track, else the first). The
     * track the player already holds is resumed, at seekTo when given (>= 0); another track is
     * started at seekTo, or at the position the cache saved for it.
     */
    private void play(int index, int seekTo) {
        if (playlist == null) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        // Example: index -1 with the playlist at 3 plays 3; if the playlist's index is invalid
        // too, plays 0.
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        // A null item ends the call with no broadcast.
        if (item == null) {
            return;
        }
        // The same item with a live player is resumed instead of reopened, so a repeated PLAY does
        // not restart the track.
        if (player != null && item.isSameAs(currentItem)) {
            trackIndex = index;
            playlist.setCurrentIndex(index);
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            // Only Paused is resumed; Playing and Preparing keep their state apart from the seek.
            // Unprepared, switching to Preparing makes onPrepared start the player.
            if (playbackState == PlaybackState.Paused) {
                if (prepared) {
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    setState(PlaybackState.Preparing);
                }
            }
            return;
        }
        // An explicit seek wins over the cache's saved position.
        startTrack(index, item, seekTo >= 0 ? seekTo : getSavedPosition(item));
    }

    /**
     * Opens the item in a new player and prepares it; onPrepared starts it at startAt ms.
     */
    private void startTrack(int index, AudioItem item, int startAt) {
        // Releasing first stops the old ticker and makes later callbacks from the old player fail
        // the mp != player check.
        releasePlayer();
        // Runs while currentItem still names the previous item, so that item's cache record is
        // marked STOPPED; after the assignment below it would touch the new item.
        setCacheStatus(PlaybackState.Stopped);
        trackIndex = index;
        playlist.setCurrentIndex(index);
        currentItem = item;
        pendingSeek = startAt;
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        sendTrackChanged();

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Assets are opened as a file descriptor with offset and length, as an asset
                // packed inside the APK has no path of its own.
                AssetFileDescriptor descriptor = getAssets().openFd(getAssetName(item));
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                            descriptor.getLength());
                } finally {
                    // Closed on both the success and the failing path.
                    descriptor.close();
                }
            } else {
                String cachedPath = getCachedPath(item);
                playingFromCache = cachedPath != null;
                player.setDataSource(playingFromCache ? cachedPath : item.uri);
            }
            // State becomes Preparing before prepareAsync, so a PAUSE arriving before onPrepared
            // is recorded and honoured.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            // Any failure to open the source ends in fail(), which stops playback and the service.
            fail();
        }
    }

    /**
     * An asset's uri is relative to the playlist folder, when it has one.
     */
    private String getAssetName(AudioItem item) {
        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives
        // "a.mp3".
        String folder = playlist != null ? playlist.folder : null;
        return folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
    }

    /**
     * The downloaded copy of a remote item, or null when the cache is not in use or has no file
     * for it.
     */
    private String getCachedPath(AudioItem item) {
        // Live streams are never served from the cache, and only remote items are looked up.
        if (!useCache || audioCacheService == null || !item.isRemote() || item.type.isLiveStream()
                || !audioCacheService.isInCache(item.uri)) {
            return null;
        }
        String path = audioCacheService.getFilePath(item.uri);
        // Also checks the file exists on disk, so a record whose file is gone falls back to the
        // remote uri.
        return path != null && path.length() > 0 && new File(path).exists() ? path : null;
    }

    /**
     * The position the cache saved for the item, 0 when none.
     */
    private int getSavedPosition(AudioItem item) {
        if (audioCacheService == null || item.type.isLiveStream()) {
            return 0;
        }
        // findIndex gives -1 when nothing is saved, and max turns that into 0, the start; a saved
        // 95000 starts at 1:35.
        return Math.max(audioCacheService.findIndex(item.uri), 0);
    }

    private void pause() {
        // The position is sent after pausing so listeners know where it stopped.
        if (playbackState == PlaybackState.Playing && player != null) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            sendPosition();
            setState(PlaybackState.Paused);
        } else if (playbackState == PlaybackState.Preparing) {
            // onPrepared then leaves it paused
            setState(PlaybackState.Paused);
        }
    }

    /**
     * Releases the player; the current item and index stay, so the track can be played again.
     */
    private void stopPlayback() {
        releasePlayer();
        setNowPlayingText(null);
        // setState(Stopped) also marks a playing, streaming or paused cache record STOPPED.
        setState(PlaybackState.Stopped);
    }

    private void releasePlayer() {
        // The ticker goes first so it never reads a released player.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even with no player, so the next track starts clean.
        prepared = false;
        playingFromCache = false;
        pendingSeek = 0;
    }

    /**
     * The player could not open or play the current track.
     */
    private void fail() {
        // Uses the uri when the title is empty, and an empty name with no current item.
        String name = currentItem != null
                ? (currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri)
                : "";
        stopPlayback();
        // ERROR goes last, so the screens show it over the stopped state
        sendError(getString(R.string.error_unable_to_play, name));
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Callbacks from a player already released and replaced are ignored.
        if (mp != player) {
            return;
        }
        prepared = true;
        // Only positive seeks are applied; 0 is where the player starts anyway.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        pendingSeek = 0;
        // If PAUSE came during preparation the state is Paused: the player stays unstarted at the
        // seek point, and one position is sent so screens show it.
        if (playbackState == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            sendPosition();
        }
    }

    /**
     * At the end of a track the playlist picks the next one by its repeat and shuffle modes; past
     * the last track without repeat, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        handler.removeCallbacks(positionUpdater);
        // the finished track starts from the beginning next time
        sendPosition(currentItem.uri, 0);
        // Realigns the playlist with the finished track so next() steps from it.
        int finished = trackIndex;
        if (playlist != null && playlist.isValidIndex(finished)) {
            playlist.setCurrentIndex(finished);
            if (playlist.next(Playlist.AdvanceType.AUTOMATIC)) {
                int next = playlist.getCurrentIndex();
                // When the playlist's modes pick the same index again, the same player is rewound
                // and restarted; state stays Playing with no new TRACK_CHANGED, so the ticker is
                // posted by hand.
                if (next == finished) {
                    mp.seekTo(0);
                    mp.start();
                    handler.post(positionUpdater);
                } else {
                    // A different track starts at 0, not at its saved cache position.
                    startTrack(next, playlist.getItem(next), 0);
                }
                return;
            }
        }
        // No playlist, an invalid index, or no next track: stop and end the started service.
        stopPlayback();
        stopSelf();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Errors from a stale player are swallowed; returning true tells MediaPlayer the error was
        // handled, so onCompletion is not called after it.
        if (mp == player) {
            fail();
        }
        return true;
    }

    // ===================================================================

    private void setState(PlaybackState state) {
        playbackState = state;
        // The playlist object carries the state too, so screens reading the playlist see the same
        // value.
        if (playlist != null) {
            playlist.state = state;
        }
        // Removing before posting keeps at most one ticker, even when Playing is set twice.
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        setCacheStatus(state);
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the cache record of the current remote track in step with playback, as the list rows
     * and the episode screen show it: STREAMING or PLAYING while it plays, PAUSED, and STOPPED
     * once a track that was playing or paused stops or is left for another.
     */
    private void setCacheStatus(PlaybackState state) {
        if (audioCacheService == null || currentItem == null || !currentItem.isRemote()) {
            return;
        }
        // The status is read before any write, so the STOPPED branch sees what playback left.
        // Example: DOWNLOADED stays DOWNLOADED on Stopped, while PAUSED becomes STOPPED.
        CacheItem.CacheStatus status = audioCacheService.getItem(currentItem.uri);
        if (state == PlaybackState.Playing) {
            audioCacheService.setStatus(currentItem.uri,
                    playingFromCache ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
        } else if (state == PlaybackState.Paused) {
            audioCacheService.setStatus(currentItem.uri, CacheItem.CacheStatus.PAUSED);
        } else if (state == PlaybackState.Stopped && (status == CacheItem.CacheStatus.PLAYING
                || status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.PAUSED)) {
            audioCacheService.setStatus(currentItem.uri, CacheItem.CacheStatus.STOPPED);
        }
    }

    private void setNowPlayingText(String text) {
        // Broadcasts only on a real change; receivers read the text with getNowPlayingText.
        if (!EqualsHelper.equal(text, nowPlayingText)) {
            nowPlayingText = text;
            Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPosition() {
        // Sends nothing before preparation, when the player has no valid position.
        if (currentItem != null && player != null && prepared) {
            sendPosition(currentItem.uri, player.getCurrentPosition());
        }
    }

    private void sendPosition(String uri, int position) {
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, uri);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendTrackChanged() {
        Intent intent = new Intent(BROADCAST_TRACK_CHANGED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    // ===================================================================

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes a new playlist. The track the player holds keeps playing; its index is looked up in
     * the new list, which also takes over the playback state.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // The same object is a no-op; another one has the current item looked up in it by uri.
        if (newPlaylist == playlist) {
            return;
        }
        playlist = newPlaylist;
        findCurrentItem();
    }

    /**
     * The playlist's items may have changed: the index of the current item is looked up again.
     */
    public void setPlaylistChanged(boolean changed) {
        if (changed) {
            findCurrentItem();
        }
    }

    private void findCurrentItem() {
        // Matches by uri, so a reloaded list with new item objects still finds the track. When not
        // found, the playlist's index and state stay untouched, and trackIndex -1 makes PREVIOUS
        // and NEXT step from the playlist's own index.
        trackIndex = playlist != null && currentItem != null ? playlist.indexOf(currentItem.uri) : -1;
        if (trackIndex != -1) {
            playlist.setCurrentIndex(trackIndex);
            playlist.state = playbackState;
        }
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * The track the player holds or last held; AudioItem.empty() when there was none.
     */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /**
     * Whether a track is preparing, playing or paused.
     */
    public boolean isActive() {
        return playbackState != PlaybackState.Stopped;
    }

    /**
     * Whether the current track is open and prepared, so position and duration are known.
     */
    public boolean isPrepared() {
        return player != null && prepared;
    }

    /**
     * Whether the current track plays from its remote uri.
     */
    public boolean isStreaming() {
        // False when stopped, for asset and local items, and while a cached copy plays.
        return isActive() && currentItem != null && currentItem.isRemote() && !playingFromCache;
    }

    /**
     * Whether the current track plays from its downloaded copy.
     */
    public boolean isPlayingFromCache() {
        return isActive() && playingFromCache;
    }

    /**
     * Position in the current track in ms, or -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the current track in ms, or -1 when no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * Seeks the current track; before it is prepared, it will start there.
     */
    public void seekTo(int position) {
        // Prepared: seeks now and broadcasts the requested position, not a read-back. Unprepared
        // with a player: stored for onPrepared, which applies only positive values. No player:
        // ignored.
        if (isPrepared()) {
            player.seekTo(position);
            sendPosition(currentItem.uri, position);
        } else if (player != null) {
            pendingSeek = position;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, SEQUENTIAL is reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Ignored without a playlist; onCompletion applies it through playlist.next.
            playlist.repeatMode = mode;
        }
    }

    public void setUseCache(boolean useCache) {
        // Read only when a track is opened, so the track already playing keeps its source.
        this.useCache = useCache;
    }

    /**
     * The title of the current track, or the no_track text.
     */
    public String getNowPlayingText() {
        return nowPlayingText != null ? nowPlayingText : getString(R.string.no_track);
    }

    /**
     * These return the action strings that onStartCommand accepts.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
