/*
 * Shows one episode of a podcast playlist: its title, relative date, "x of y" position,
 * description, cache status and a seek bar, with play and pause controls. Playback goes through a
 * bound audio service and downloads through a bound audio-cache service. onStart loads the
 * playlist, binds both services and registers three local broadcast receivers, and onStop saves
 * the cache, unbinds and unregisters them. Button, options-menu and context-menu actions either
 * call the bound services directly or send start-service intents when a service is unbound. Most
 * incoming broadcasts act only when their URI equals that of the track at currentTrackIndex, the
 * index every part of the screen keys on.
 */
package com.mivorio.dev137436.app312526;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail activity for a single episode. Its layout comes from the setContentView override near the
 * end, and its playback controls are inflated from a ViewStub in onCreate. The playlist itself is
 * held by Podcast7026_PlaylistManager and is only referenced here.
 */
public class Podcast7026_Episode extends MivorioActivity {

    /**
     * Item ids for the play-button context menu. addMenuItem adds them and onContextItemSelected
     * switches on them; they are kept apart from the R.id values that the options menu uses.
     */
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Static switch that onPrepareOptionsMenu and onCreateContextMenu check before they offer
     * download actions.
     */
    private static boolean downloadsEnabled = true;
    /**
     * onCreateOptionsMenu removes the share item unless this is true.
     */
    private boolean shareEnabled = false;
    /**
     * Shared by every instance, and used only by isParentReachable.
     */
    private static MivorioActivity.ParentNavigation parentNavigation = new MivorioActivity.ParentNavigation();
    /**
     * Stays -1 until onCreate finds this screen's class in the activity class arrays. The index
     * found is passed to NavigationHelper.getTitle in showTrack.
     */
    int activityIndex = -1;
    /**
     * Chooses what startPlayback does for a remote track that is not cached: STREAM plays it at
     * once, and any other mode downloads it first. onStart reloads it from PodcastPreferences.
     */
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * Index of the shown track, or -1 when none is shown. showTrack sets it only after it finds an
     * item at that position. onSaveInstanceState saves it under "Track".
     */
    private int currentTrackIndex = -1;
    private Playlist playlist;
    private MenuItem goToCurrentTrackItem;
    /**
     * The "binding" flags are set before bindService and the "bound" flags in onServiceConnected.
     * Checking both keeps onStart from binding twice while a connection is still pending. onStop
     * clears them.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Taken from the binder in onServiceConnected and cleared on disconnect or in onStop. Every
     * use checks it for null first, because actions can arrive while a service is unbound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TextView statusTextView;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private View buttonsView;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Used by the DELETED broadcast to put the status line back after a delay.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * Tint for the control icons and time and status texts. applyTextColor replaces it. It is kept
     * when the toolbar theme attribute cannot be resolved.
     */
    private int textColor = 0xdfffffff;
    /**
     * Flipped on each blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Matches the activity's playlist to the one the audio service holds each time the service
     * connects.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // If the binder's reference has no service behind it, the method returns before
            // anything is marked bound, so serviceBound stays false.
            WeakBinder wb = (WeakBinder) service;
            audioService = (AudioService) wb.reference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            // Runs before the playlists are matched. On a first connect with no playlist of our
            // own it takes the saved-position branch.
            updateSeekBarState();

            // No list of our own yet. Adopt the service's list only when it is non-empty, was set
            // with player type 2, and its owner matches this class, either by exact class name or
            // because the class name contains sourceName.
            if (playlist == null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
                    String activityClassName = Podcast7026_Episode.this.getClass().getName();
                    if (activityClassName.equals(servicePlaylist.source) || activityClassName.contains(servicePlaylist.sourceName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            } else {
                // The service already holds our list: an empty list is replaced, an equal list is
                // adopted so both sides share one index and state, and an idle foreign list is
                // replaced. If the service is preparing, playing or paused on another list, it
                // keeps that list and ours is not handed over.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // just use the service's playlist instance
                    playlist = servicePlaylist;
                } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
                        && servicePlaylist.state != AudioService.PlaybackState.Playing
                        && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                    // another list is loaded but idle, so replace it
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // Rebuilds the options menu because the go-to-current-track item depends on
                // whether the lists now match.
                supportInvalidateOptionsMenu();
                // Starts the blinking of the current time only when the service's list sits on the
                // shown index, is paused, and its item is the one the service reports as current.
                // This matches the Paused handling in showTrack and AudioServiceReceiver.
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    AudioItem trackInService = playlist.getCurrentItem();
                    if (trackInService != null) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (trackInService.isSameAs(currentAudioItem)) {
                            startBlinking();
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * When the cache service connects, it loads the cache files, shows the shown track's cache
     * status and, if the service is not on that track, its saved position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            WeakBinder wb = (WeakBinder) service;
            audioCacheService = (AudioCacheService) wb.reference.get();
            cacheBound = true;

            if (audioCacheService != null) {
                // Both files are asked for. A LOADED broadcast naming either file makes
                // AudioCacheServiceReceiver refresh the menu items.
                audioCacheService.switchFile("audio_cache.dat");
                audioCacheService.requestLoad("Podcast7026_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        // When the audio service is already on this track, updateSeekBarState
                        // shows the live position, so the saved position is restored only when the
                        // service is on another track.
                        boolean rightTrack = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
                        if (!rightTrack) {
                            restoreSavedProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };
    /**
     * The runnable toggles the current-time view. startBlinking and stopBlinking work directly on
     * the task's handler, runnable, interval and running fields.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * While the audio service is playing this track, it moves the seek bar and the time text once
     * a second. It posts itself again only while the service is playing, so it stops on its own
     * after a pause or a stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                // The bar follows the service only when the service holds the same playlist at the
                // same index. Otherwise the bar keeps showing the shown track's saved position.
                boolean rightTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        audioService.trackIndex == currentTrackIndex;
                if (rightTrack) {
                    int position = audioService.getCurrentPosition();
                    // Zero or negative positions show "0:00" and do not go through FormatUtils.
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Looks the view up on first use. onStop sets seekBar to null, so the first use after a
     * restart looks it up again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Title and type reported to the base class's analytics hooks.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast7026_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Makes the download, cancel and delete items match the cache state of the shown track. It
     * changes only items whose visibility differs and invalidates the menu only if one changed, so
     * repeated broadcasts do not rebuild it needlessly. Without a cache service or a playlist, all
     * three are hidden.
     */
    private void updateMenuItems() {
        boolean menuChanged = false;
        if (audioCacheService != null && playlist != null) {
            String sourceUri = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            // Download and cancel require a remote track that is not cached yet; delete a remote
            // track that is.
            boolean isDownloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.isInCache(sourceUri);
            if (downloadItem != null) {
                boolean downloadVisible = downloadItem.isVisible();
                // Download shows for a remote, uncached track whose status is not queued,
                // downloading, downloaded or playing. See canDownload.
                boolean canDownloadFlag = isDownloadable && canDownload(sourceUri);
                if (downloadVisible != canDownloadFlag) {
                    downloadItem.setVisible(canDownloadFlag);
                    menuChanged = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelVisible = cancelDownloadItem.isVisible();
                // Cancel shows only while the cache reports DOWNLOADING for this URI. A QUEUED
                // item does not show it here.
                boolean cancelDownloadFlag = isDownloadable && audioCacheService != null
                        && audioCacheService.getItem(sourceUri) == CacheItem.CacheStatus.DOWNLOADING;
                if (cancelVisible != cancelDownloadFlag) {
                    cancelDownloadItem.setVisible(cancelDownloadFlag);
                    menuChanged = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteVisible = deleteItem.isVisible();
                boolean canDeleteFlag = audioItem != null && audioItem.isRemote() && audioCacheService.isInCache(getCurrentUrl());
                if (deleteVisible != canDeleteFlag) {
                    deleteItem.setVisible(canDeleteFlag);
                    menuChanged = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }
        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns false while the cache service is unbound. Otherwise it returns true for every status
     * except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, so NONE, CANCELLED or ERROR allow a new
     * download.
     */
    private boolean canDownload(String sourceUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getItem(sourceUri);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * A download counts as pending while it is QUEUED or DOWNLOADING. The cancel items in
     * onPrepareOptionsMenu and the context menu use this check.
     */
    private boolean isDownloadPending(String sourceUri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = audioCacheService.getItem(sourceUri);
        return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * True only when the audio service holds this playlist and is on the shown index.
     * isPlaylistActive drops the index check, for actions such as stop and rewind that apply to
     * whatever track the service has.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
    }

    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * A null or empty URI is turned away first, so a broadcast without a file never matches, even
     * when no track is shown.
     */
    private boolean isCurrentFile(String uri) {
        if (uri == null || uri.length() <= 0) {
            return false;
        }
        String currentFile = getCurrentUrl();
        return uri.equals(currentFile);
    }

    /**
     * Returns "" when there is no playlist or no item at currentTrackIndex, so callers can compare
     * it without checking for null.
     */
    private String getCurrentUrl() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }
        return "";
    }

    /**
     * Always looks the bar up again before using it. When the service is prepared on this track,
     * the bar takes the service's duration as its maximum and its live position as progress, and
     * the once-a-second updater starts if the service is playing. Otherwise the bar shows the
     * position the cache saved for the track. The listener is installed afresh on each call.
     */
    private void updateSeekBarState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null || audioService == null) {
            return;
        }

        boolean rightTrack = playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
        // isPrepared alone is not enough, because the service may be prepared on another track of
        // another list.
        if (audioService.isPrepared() && rightTrack) {
            seekBar.setMax(audioService.getDuration());
            int position = audioService.getCurrentPosition();
            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(FormatUtils.formatDurationMillis(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            // A duration of 0 or less, as before the media reports one, shows "0:00" as the total.
            int duration = audioService.getDuration();
            if (duration > 0) {
                setTotalTimeText(FormatUtils.formatDurationMillis(duration));
            } else {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            AudioItem audioItem = playlist != null ? playlist.getItem(currentTrackIndex) : null;
            if (audioCacheService != null && audioItem != null) {
                // findIndex returns the saved playback position for the URI, and only positive
                // values count. A saved 90000 shows as 90000 progress, formatted by
                // FormatUtils.formatDurationMillis.
                int savedProgress = audioCacheService.findIndex(audioItem.uri);
                if (savedProgress > 0) {
                    seekBar.setProgress(savedProgress);
                    setCurrentTimeText(FormatUtils.formatDurationMillis(savedProgress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                // Without a cache service or a shown item, only the bar goes back to zero and the
                // time text is left as it was.
                seekBar.setProgress(0);
            }
        }

        // Reacts only to drags by the user, not to programmatic setProgress. The service is told
        // to seek only if it is on this track, but the position is always saved to the cache, so a
        // later startPlayback resumes from the dragged point through getSeekPosition.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean rightTrack = playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex;
                    if (rightTrack) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setIndex(getCurrentUrl(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The pause button shows only when the service is playing this very track. For any other
        // track the play button shows.
        updatePlayPauseButtons(audioService.isPlaying() && rightTrack);
    }

    /**
     * Sets the bar and the time to zero without touching the saved position in the cache.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shows the position saved in the cache without asking the audio service. A saved value of 0
     * leaves the bar as it is.
     */
    private void restoreSavedProgress(String path) {
        if (audioCacheService != null) {
            int savedProgress = audioCacheService.findIndex(path);
            if (savedProgress > 0 && getSeekBar() != null) {
                // With no duration known the max may lie below the position, and setProgress
                // would cut it; startPlayback resumes from the bar.
                seekBar.setMax(Math.max(seekBar.getMax(), savedProgress));
                seekBar.setProgress(savedProgress);
                setCurrentTimeText(FormatUtils.formatDurationMillis(savedProgress));
            }
        }
    }

    /**
     * Puts the cache's status for the URI on the status line. It does nothing while the cache
     * service is unbound.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getItem(uri);
            setStatusText(status);
        }
    }

    private void setCurrentTimeText(String value) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(value);
        }
    }

    private void setTotalTimeText(String value) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(value);
        }
    }

    /**
     * STOPPED and READY clear the status line, and every other status shows its label from
     * getLabel. Free text from setStatusMessage is overwritten.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                statusTextView.setText(status.getLabel(this));
            } else {
                statusTextView.setText("");
            }
        }
    }

    /**
     * Puts free text such as buffering notes, byte counts or error messages on the same line that
     * setStatusText uses.
     */
    private void setStatusMessage(String message) {
        if (statusTextView == null) {
            statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (statusTextView != null) {
            statusTextView.setText(message);
        }
    }

    /**
     * Shows the item at position and makes it the current track. An invalid position or a missing
     * playlist returns at once and leaves currentTrackIndex unchanged. It fills in the header
     * texts, restores the cache status, saved position and duration, refreshes the menu items, and
     * finally mirrors the audio service's playback state the same way AudioServiceReceiver does
     * for STATE_CHANGED.
     */
    private void showTrack(int position) {
        if (playlist == null)
            return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem == null) {
            return;
        }

        currentTrackIndex = position;

        String title = audioItem.title;
        String description = audioItem.description;
        String dateText = "";

        // A date that DateParser can read is shown relative to now, at minute precision and in
        // abbreviated form. A date it cannot read is shown as the raw string. With no date, the
        // date view is hidden.
        if (audioItem.date != null && audioItem.date.length() > 0) {
            Date date = DateParser.parse(audioItem.date);
            Date now = new Date();
            if (date != null) {
                CharSequence formatted = DateUtils.getRelativeTimeSpanString(
                        date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                dateText = formatted.toString();
            } else {
                dateText = audioItem.date;
            }
        }

        TextView titleView = (TextView) findViewById(R.id.title_text);
        if (titleView != null) {
            titleView.setText(title);
        }

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (currentTrackIndex != -1 && playlist != null) {
            // The index is zero-based and the text is one-based, so index 2 in a list of 5 gives
            // the arguments 3 and 5.
            String trackStatus = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackStatus);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else if (trackTextView != null) {
            trackTextView.setVisibility(View.GONE);
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateText != null && dateText.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(dateText);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else if (dateTextView != null) {
            dateTextView.setVisibility(View.GONE);
        }

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            descriptionText
                    .setText(description == null ? getString(R.string.no_description) : description);
        }

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        // keywordsText is fixed as empty here, so the else branch runs and the artist heading,
        // line and text are hidden.
        String keywordsText = "";
        if (keywordsText.length() > 0) {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.VISIBLE);
            }
            if (artistText != null) {
                artistText.setText(keywordsText);
                artistText.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeading != null) {
                artistHeading.setVisibility(View.GONE);
            }
            if (artistLine != null) {
                artistLine.setVisibility(View.GONE);
            }
            if (artistText != null) {
                artistText.setVisibility(View.GONE);
            }
        }

        updateCacheStatus(audioItem.uri);
        CacheItem.CacheStatus status =
                audioCacheService != null ? audioCacheService.getItem(audioItem.uri) : CacheItem.CacheStatus.NONE;
        // The download progress bar stays only while the shown track is DOWNLOADING. A track
        // switch hides a bar that belonged to the previous track.
        if (status != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // Runs before the duration is applied, because restoreSavedProgress may raise the bar's
        // maximum to fit the saved position.
        restoreSavedProgress(audioItem.uri);

        // Item durations are in seconds, while the bar and the service work in milliseconds. For
        // example, 1800 s sets the maximum to 1 800 000.
        if (audioItem.duration > 0) {
            String duration = FormatUtils.formatDuration(audioItem.duration);
            setTotalTimeText(duration);
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        updateGotoTrackItem();
        updateMenuItems();

        // Brings the controls in line with the service's current state without waiting for the
        // next STATE_CHANGED broadcast.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBarState();
                stopBlinking();
                setStatusText(getCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                setStatusText(getCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem shownItem = playlist.getItem(currentTrackIndex);
                    // "Buffering" shows only for a remote track that is not cached, since local or
                    // cached playback does not stream.
                    boolean streaming = shownItem != null && shownItem.isRemote() &&
                            !(audioCacheService != null && audioCacheService.isInCache(shownItem.uri));
                    if (streaming) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }

        getActivityTitleForAnalytics();
        String label = "Podcast (" + NavigationHelper.getTitle(this, activityIndex) + ")";
    }

    /**
     * Returns the cache's status for the URI unless it is NONE or the cache service is unbound, in
     * which case it returns defaultStatus. For example, a cached track that starts playing keeps
     * showing DOWNLOADED rather than PLAYING.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getItem(uri) : CacheItem.CacheStatus.NONE;
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return defaultStatus;
    }

    /**
     * Only one of play and pause is visible at a time. The surrounding buttons container gets the
     * listener that matches, so a tap anywhere on it pauses while playing and plays otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shows "go to current track" when the service holds this playlist and its current index
     * differs from the shown one. The menu is invalidated only when the visibility changes.
     */
    private void updateGotoTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean currentVisible = goToCurrentTrackItem.isVisible();
            boolean shouldBeVisible =
                    audioService != null && currentTrackIndex != -1 && isPlaylistActive() &&
                            !(playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
            if (currentVisible != shouldBeVisible) {
                goToCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The running flag keeps a second call from posting the runnable again, which would make the
     * blink run at double rate.
     */
    private void startBlinking() {
        if (blinkTask != null) {
            RepeatingTask task = blinkTask;
            if (!task.running) {
                task.handler.postDelayed(task.runnable, task.interval);
                task.running = true;
            }
        }
    }

    /**
     * Puts the time view back to visible, so a blink that stopped mid-cycle does not leave it
     * hidden. Before timeCurrentView has been looked up this does nothing at all.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            RepeatingTask task = blinkTask;
            task.handler.removeCallbacks(task.runnable);
            task.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The bar's progress is the resume point: startPlayback sends it as SEEK_TO and saves it in
     * the cache. It returns 0 when the bar is missing.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * The playlist goes to the bound service first and is marked as changed, so the PLAY intent's
     * index refers to this list. Local files and assets play directly. For a remote track that is
     * not a live stream: a cached copy plays, STREAM mode streams, and any other mode starts a
     * download that plays when done. A live-stream item that is not local or an asset matches no
     * branch, so only the hand-off above happens.
     */
    private void startPlayback(PlayMode playMode) {
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setPlaylistChanged(true);
        }

        AudioItem audioItem = playlist.getItem(currentTrackIndex);
        if (audioItem == null) {
            return;
        }

        // The intent carries the track index, player type 2 and the resume position. The position
        // is also written to the cache so the saved point matches.
        if (audioItem.isLocalFile() || audioItem.isAsset()) {
            Intent i = new Intent("com.mivorio.dev137436.app312526.audio.action.PLAY", null, getApplicationContext(),
                    AudioService.class);
            i.putExtra("com.mivorio.dev137436.app312526.extra.TRACK_INDEX", currentTrackIndex);
            i.putExtra("com.mivorio.dev137436.app312526.extra.PLAYER_TYPE", 2);
            int seekPosition = getSeekPosition();
            i.putExtra("com.mivorio.dev137436.app312526.extra.SEEK_TO", seekPosition);
            if (audioCacheService != null) {
                audioCacheService.setIndex(audioItem.uri, seekPosition);
            }
            setStatusText(CacheItem.CacheStatus.PLAYING);
            startAudioService(i);
        } else if (!audioItem.type.isLiveStream() && audioItem.isRemote()) {
            // Remote tracks need the cache service to decide between cached, streamed and
            // downloaded, so without it only a toast is shown.
            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache,
                        Toast.LENGTH_LONG).show();
                return;
            }

            if (audioCacheService.isInCache(audioItem.uri)) {
                Intent i = new Intent("com.mivorio.dev137436.app312526.audio.action.PLAY", null, getApplicationContext(),
                        AudioService.class);
                i.putExtra("com.mivorio.dev137436.app312526.extra.TRACK_INDEX", currentTrackIndex);
                i.putExtra("com.mivorio.dev137436.app312526.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                i.putExtra("com.mivorio.dev137436.app312526.extra.SEEK_TO", seekPosition);
                audioCacheService.setIndex(audioItem.uri, seekPosition);
                // Shows STREAMING if the service is already streaming this same file, and PLAYING
                // otherwise.
                setStatusText(audioService != null &&
                        isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ?
                        CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                startAudioService(i);
            } else if (playMode == PlayMode.STREAM) {
                Intent i = new Intent("com.mivorio.dev137436.app312526.audio.action.PLAY", null, getApplicationContext(),
                        AudioService.class);
                i.putExtra("com.mivorio.dev137436.app312526.extra.TRACK_INDEX", currentTrackIndex);
                i.putExtra("com.mivorio.dev137436.app312526.extra.PLAYER_TYPE", 2);
                int seekPosition = getSeekPosition();
                i.putExtra("com.mivorio.dev137436.app312526.extra.SEEK_TO", seekPosition);
                audioCacheService.setIndex(audioItem.uri, seekPosition);
                // The reverse case: if the service is already playing this file from the cache,
                // the label is PLAYING rather than STREAMING.
                setStatusText(audioService != null &&
                        isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ?
                        CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                startAudioService(i);
            } else if (canDownload(audioItem.uri)) {
                String sourceUri = audioItem.uri;
                if (sourceUri != null && sourceUri.length() > 0) {
                    boolean available =
                            DownloadPolicy.isExternalStorageAvailable();
                    if (available) {
                        audioCacheService.setIndex(audioItem.uri, getSeekPosition());
                        boolean queued = audioCacheService.download(sourceUri, false, true,
                                Podcast7026.createPlayIntent(this, playlist, currentTrackIndex, audioItem.title, RequestCodes.next()));
                        // download returns false when the cache service did not queue the request,
                        // and the user is told with a toast.
                        if (!queued) {
                            Toast.makeText(this, R.string.error_unable_to_start_download,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_external_storage_not_available,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * startService keeps the audio service running beyond this activity's binding. If not yet
     * bound it binds now, and onServiceConnected refreshes the bar. If already bound it refreshes
     * the bar at once.
     */
    private void startAudioService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBarState();
        }
    }

    /**
     * Acts only when the service is on the shown track, so pausing never touches another episode.
     * The cache status is set to PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist
                .isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheStatus.PAUSED);
            }
            Intent i =
                    new Intent("com.mivorio.dev137436.app312526.audio.action.PAUSE", null, getApplicationContext(),
                            AudioService.class);
            startService(i);
        }
    }

    /**
     * Looks the progress bar up on first use and hides it if it exists.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Keeps references to the items whose visibility updateMenuItems, updateGotoTrackItem and
     * onPrepareOptionsMenu change later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Handles options-menu actions. Each case consumes the item, and ids not listed go to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;

        switch (menuItem.getItemId()) {
            case R.id.share:
                // The text is built as title, then an optional parenthesis of artist, album and
                // date, then the URI. For example, title T, artist A, album B and a readable date
                // give "T (A, B, <formatted date>) <uri>". A date DateParser cannot read is left
                // out. Without a playlist the activity title is shared instead.
                String text = "";
                String sharedText = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        text = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            text += " (";
                            if (hasArtist) {
                                text += artist;
                                if (hasAlbum) {
                                    text += ", " + album;
                                }
                                if (hasDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        text += ", " + DateUtils.formatDateTime(this,
                                                dateValue.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                text += album;
                                if (hasDate) {
                                    Date dateValue = DateParser.parse(date);
                                    if (dateValue != null) {
                                        text += ", " + DateUtils.formatDateTime(this,
                                                dateValue.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date dateValue = DateParser.parse(date);
                                if (dateValue != null) {
                                    text = text + DateUtils.formatDateTime(this, dateValue.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            text += ")";
                        }
                        text += " " + audioItem.uri;
                    }
                    sharedText = text;
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, sharedText));
                startActivity(intent);
                break;

            // Rewinds whatever track the service holds on this list, and zeroes the saved position
            // of the playlist's current item. The bar on screen resets only when that is also the
            // shown track.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setIndex(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;

            // STOP is sent only when the service holds this playlist, so it never stops another
            // list's playback.
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev137436.app312526.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                break;

            // With the cache service bound the download is queued directly. Otherwise a DOWNLOAD
            // intent with AUTOPLAY false starts the service with the same request.
            case R.id.download: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev137436.app312526.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app312526.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev137436.app312526.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            }

            // Cancel needs the bound service; with no service bound, nothing happens.
            case R.id.cancel_download: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                break;
            }

            // Like download, delete falls back to a DELETE intent when the cache service is
            // unbound. The DELETED broadcast then updates the screen.
            case R.id.delete: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev137436.app312526.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app312526.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                break;
            }

            // Jumps to the playlist's current index. -1 means the list has no current track, and a
            // toast says so.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            default:
                return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Recomputes all visibilities each time the menu is prepared. Unlike updateMenuItems, it also
     * checks downloadsEnabled and lets cancel show for QUEUED as well as DOWNLOADING downloads.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (isCurrentPlaylist) {
                    int currentTrack = playlist.getCurrentIndex();
                    // Hidden when the list has no current track or the shown track is already the
                    // current one.
                    boolean visible = currentTrack != -1 && currentTrack != currentTrackIndex;
                    goToCurrentTrackItem.setVisible(visible);
                } else {
                    goToCurrentTrackItem.setVisible(false);
                }
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String sourceUri = getCurrentUrl();
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            boolean isDownloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.isInCache(sourceUri);
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(sourceUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isDownloadPending(sourceUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioItem != null && audioItem.isRemote() && audioCacheService.isInCache(getCurrentUrl()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Sets up the controls, finds the navigation index, and shows a track if a playlist is already
     * present. Binding, receivers and the playlist lookup happen in onStart, so they follow every
     * start and stop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast7026_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // With NO_ID as the inflated id, the inflated root keeps the id from episode_controls
            // instead of taking the stub's id.
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);

            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control gets its click listener and is registered for the context menu, so a long
        // press opens the play, download and stream choices.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Searches the two class-name arrays in order for this screen's class, with the package
        // name prefixed to each entry. The labelled break stops at the first match. The index is a
        // position within the array where the match was found, so finding it third in the hidden
        // list gives 2.
        if (activityIndex == -1) {
            int[] classListResources = new int[]{R.array.activity_000_classes, R.array.hidden_activity_classes};
            search:
            for (int j = 0; j < classListResources.length; j++) {
                String[] activityClassNames = getResources().getStringArray(classListResources[j]);
                String prefix = getPackageName() + ".";
                for (int i = 0; i < activityClassNames.length; i++) {
                    if (("com.mivorio.dev137436.app312526.Podcast7026").equals(prefix + activityClassNames[i])) {
                        activityIndex = i;
                        break search;
                    }
                }
            }
        }

        // restore the track shown before the activity was recreated
        if (savedInstanceState != null) {
            // While the playlist is still null here, showTrack is skipped and onStart shows the
            // restored index once it has the playlist.
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (currentTrackIndex != -1) {
                    showTrack(currentTrackIndex);
                }
            }
        }

        // Takes the index from the launching intent only when no index was restored. The playlist
        // is re-read from the manager before the track is shown.
        if (playlist != null) {
            if (currentTrackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast7026_PlaylistManager.getCurrentPlaylist();
                    showTrack(index);
                }
            }
        }

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // The hardware volume keys control the music stream on this screen. NO_SWATCH makes
        // applyTextColor use the toolbar theme's text colour.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyTextColor(NO_SWATCH);
    }

    /**
     * Tints the play and pause icons with SRC_IN, so only their shapes take the colour, and
     * colours the time, status, track and date texts. Views that are missing are skipped.
     */
    private void applyTextColor(int textColor) {
        // NO_SWATCH (0xffffffff, opaque white) is a sentinel for "use the toolbar theme's text
        // colour". A pure white request is therefore never applied as given. If the theme
        // attribute does not resolve, the previous colour field is kept.
        if (textColor == NO_SWATCH) {
            int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentText = (TextView) findViewById(R.id.time_current);
        if (timeCurrentText != null) {
            timeCurrentText.setTextColor(this.textColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.textColor);
        }
        TextView timeTotalText = (TextView) findViewById(R.id.time_total);
        if (timeTotalText != null) {
            timeTotalText.setTextColor(this.textColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.textColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.textColor);
        }
    }

    /**
     * A real swatch colours the controls and the episode header. The text colour is always passed
     * on, and NO_SWATCH there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        if (bgColor != NO_SWATCH) {
            this.toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTextColor(textColor);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads this key back, and the track is shown again once onStart has the
        // playlist.
        outState.putInt("Track", currentTrackIndex);
    }

    /**
     * Fetches the playlist if none is held, then shows either the kept index or the intent's
     * TRACK_INDEX, where -1 shows nothing. It re-reads the play mode, binds the services,
     * registers the receivers, and refreshes the bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast7026_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            if (currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    }
                }
            }
        }

        playMode = PodcastPreferences.getPlayMode(this);

        // The audio service is only bound here, with the START action and player type 2. It is
        // started in startAudioService when playback begins.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app312526.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app312526.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and bound, with BIND_IMPORTANT. When it is already bound,
        // its files are asked for again instead (switchFile keeps a file that is already current).
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.mivorio.dev137436.app312526.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Podcast7026_cache.dat");
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field to null, so there is one registration per start.
        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev137436.app312526.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app312526.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app312526.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app312526.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev137436.app312526.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter fileFilter = new IntentFilter("com.mivorio.dev137436.app312526.FileDownloader.broadcast.DOWNLOADED");
            fileFilter.addAction("com.mivorio.dev137436.app312526.FileDownloader.broadcast.PROGRESS");
            fileFilter.addAction("com.mivorio.dev137436.app312526.FileDownloader.broadcast.CANCELLED");
            fileFilter.addAction("com.mivorio.dev137436.app312526.FileDownloader.broadcast.ERROR");
            fileFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileFilter);
            }
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app312526.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCache.broadcast.ERROR");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCache.broadcast.DOWNLOADING");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
            }
        }

        // Usually returns early here because audioService is not connected yet. onServiceConnected
        // calls it again.
        updateSeekBarState();
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * The cache is saved before unbinding, while the service reference is still set. Afterwards
     * the service references are dropped and the receivers unregistered. The status and seek views
     * are cleared so the next start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        AudioCacheService.saveCache(this, audioCacheService);

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        statusTextView = null;
        seekBar = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Built only when the cache service and a playlist are present. A remote, uncached track gets
     * download, cancel, stream, pause and stop choices. Other tracks get play, pause and stop.
     * Rewind needs progress above zero, and delete needs a cached copy.
     */
    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view,
                                    ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);

        if (contextMenu == null) {
            return;
        }

        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            boolean isDownloadable = audioItem != null && audioItem.isRemote() && !audioCacheService.isInCache(getCurrentUrl());
            if (isDownloadable) {
                if (downloadsEnabled && canDownload(getCurrentUrl())) {
                    addMenuItem(contextMenu, CONTEXT_MENU_DOWNLOAD_AND_PLAY,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextMenu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isDownloadPending(getCurrentUrl())) {
                    addMenuItem(contextMenu, CONTEXT_MENU_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }
                String sourceUri = getCurrentUrl();
                boolean canStream = false;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getItem(sourceUri);
                    // Stream is offered only while the track is not already streaming,
                    // downloading, downloaded, playing or paused.
                    canStream = status != CacheItem.CacheStatus.STREAMING
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING
                            && status != CacheItem.CacheStatus.PAUSED;
                }
                if (canStream) {
                    addMenuItem(contextMenu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(contextMenu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(contextMenu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                if (audioService != null) {
                    // Play shows unless the service is playing this very track. Pause and stop
                    // need the service to be on it.
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(contextMenu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(contextMenu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(contextMenu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(contextMenu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    }
                }
            }
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(contextMenu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isInCache(getCurrentUrl())) {
                addMenuItem(contextMenu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Skips an id that is already in the menu, so a choice is never listed twice.
     */
    private static void addMenuItem(ContextMenu menu, int menuItemId, int stringId) {
        if (menu.findItem(menuItemId) == null) {
            menu.add(Menu.NONE, menuItemId, Menu.NONE, stringId);
        }
    }

    /**
     * PLAY and STREAM leave the switch with break and return true at the end. The other cases
     * return directly, except DOWNLOAD_AND_PLAY, which also breaks when it finds an item.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case CONTEXT_MENU_PLAY:
                startPlayback(playMode);
                break;

            case CONTEXT_MENU_PAUSE:
                // pausePlayback repeats this check itself. Both require the service to be on the
                // shown track.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;

            case CONTEXT_MENU_STOP:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev137436.app312526.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }
                return true;

            case CONTEXT_MENU_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            audioCacheService.setIndex(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case CONTEXT_MENU_STREAM:
                startPlayback(PlayMode.STREAM);
                break;

            // Queues the download with a pending intent that plays this track from the playlist
            // when the download ends. With the cache service unbound, the same pending intent goes
            // in the DOWNLOAD intent with AUTOPLAY true.
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent onCompleteIntent =
                                Podcast7026.createPlayIntent(this, playlist, currentTrackIndex,
                                        audioItem.title, requestCode);
                        if (audioCacheService != null) {
                            audioCacheService.download(getCurrentUrl(), false, true,
                                    onCompleteIntent);
                        } else {
                            intent = new Intent("com.mivorio.dev137436.app312526.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app312526.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev137436.app312526.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev137436.app312526.extra.AUTOPLAY_INTENT", onCompleteIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                // Without a playlist or an item, nothing is queued and the selection still counts
                // as handled.
                return true;

            case CONTEXT_MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUrl(), false);
                } else {
                    intent = new Intent("com.mivorio.dev137436.app312526.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app312526.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev137436.app312526.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }

            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;
            }

            case CONTEXT_MENU_DELETE: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUrl());
                } else {
                    intent = new Intent("com.mivorio.dev137436.app312526.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev137436.app312526.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * setIntent makes later getIntent calls in onStart see the new TRACK_INDEX. The manager's
     * playlist replaces the held one only when it is not null, and -1 leaves the shown track
     * unchanged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        setIntent(intent);

        Playlist playlist = Podcast7026_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            this.playlist = playlist;
        }

        int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        if (trackIndex != -1) {
            showTrack(trackIndex);
        }
    }

    /**
     * Supplies the layout that the base activity installs.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Reacts to cache-service broadcasts. Every action except LOADED first requires the broadcast
     * URI to equal the shown track's URI. DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE, DELETED and
     * CANCELLED read it from FROM_URI, while ERROR and STATUS_CHANGE read it from FILE.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app312526.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.FILENAME");
                // Either of the two files asked for in onStart or on connect can make the menu's
                // cache-dependent items change.
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast7026_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app312526.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app312526.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.mivorio.dev137436.app312526.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished download and a copy that was already cached are handled alike: the
                // progress bar is hidden, the menu refreshed, and the status set to DOWNLOADED.
                String uri = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    hideDownloadProgress();
                    updateMenuItems();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks that the service is not on this track. In that case only the
                        // status changes and the saved position is kept as it was.
                        int currentPosition = isCurrentTrackActive() ? audioService.getCurrentPosition() : -1;
                        if (currentPosition != -1) {
                            audioCacheService.setIndex(uri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app312526.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    // The deleted note is shown first. After 4500 ms the status line goes back to
                    // PLAYING or PAUSED if the service is playing or paused, or to the cache
                    // status otherwise, and the menu is refreshed then.
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getItem(getCurrentUrl()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getItem(getCurrentUrl()));
                                }
                                updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast7026_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev137436.app312526.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app312526.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    String message = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A message from the service is shown through the error_message format.
                        // Without one, the generic ERROR label appears.
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app312526.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.FILE");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.STATUS");
                    if (statusName != null) {
                        // The STATUS extra must be the exact name of a CacheStatus constant,
                        // because Enum.valueOf throws IllegalArgumentException for any other
                        // string.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }

    }

    /**
     * Reacts to downloader broadcasts for the shown track: byte progress, cancellation and errors.
     * Broadcasts for other URIs are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app312526.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev137436.app312526.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev137436.app312526.extra.TOTAL_BYTES", 0L);
                    // With a known total the bar and text show both counts: 512 of 2048 bytes
                    // keeps the bar visible, and 2048 of 2048 hides it. A total of 0 means
                    // unknown, and only the bytes so far are shown.
                    if (totalBytes > 0L) {
                        setStatusMessage(FormatUtils.formatBytesWithTotal(context,
                                progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        // The long byte counts go through FormatUtils.toInt because ProgressBar
                        // takes int values.
                        int currentProgress = FormatUtils.toInt(progressBytes);
                        int maxProgress = FormatUtils.toInt(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxProgress);
                            downloadProgress.setProgress(currentProgress);
                            downloadProgress
                                    .setVisibility(currentProgress < maxProgress ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(FormatUtils.formatBytes(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app312526.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.mivorio.dev137436.app312526.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(getCurrentUrl())) {
                    String message = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }

    }

    /**
     * Uses the playMode field, so a preference change takes effect on the next onStart.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Reacts to audio-service broadcasts: state changes, position ticks, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app312526.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev137436.app312526.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.mivorio.dev137436.app312526.extra.CURRENT_ITEM");
                // A state change applies to this screen only for player type 2, when the
                // playlist's current index is the shown one and the broadcast item matches the
                // playlist's current item. Any other state change resets the bar, shows the play
                // button and stops the blinking.
                if (playerType == 2 && playlist != null &&
                        audioItem != null && playlist.getCurrentIndex() == currentTrackIndex &&
                        audioItem.isSameAs(playlist.getCurrentItem())) {
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBarState();
                        stopBlinking();
                        setStatusText(getCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        setStatusText(getCacheStatus(getCurrentUrl(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem shownItem = playlist.getItem(currentTrackIndex);
                            boolean streaming = shownItem != null && shownItem.isRemote() &&
                                    !(audioCacheService != null &&
                                            audioCacheService.isInCache(shownItem.uri));
                            if (streaming) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // When playback starts, the go-to-current-track item is refreshed, since the
                    // service's current index may now differ from the shown one.
                    if (AudioService.PlaybackState.valueOf(stateName) ==
                            AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev137436.app312526.broadcast.POSITION_CHANGED".equals(action)) {
                // Position ticks for the shown file move the bar and time and store the position
                // in the cache as the resume point. Ticks for other files are ignored.
                String uri = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.FILE");
                if (isCurrentFile(uri)) {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app312526.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setIndex(uri, position);
                    }
                }
            } else if ("com.mivorio.dev137436.app312526.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track. showTrack leaves the screen unchanged if
                // the playlist has no item at that index.
                int trackIndex = intent.getIntExtra("com.mivorio.dev137436.app312526.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrackIndex) {
                    showTrack(trackIndex);
                }
            } else if ("com.mivorio.dev137436.app312526.broadcast.ERROR".equals(action)) {
                // The error status shows only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }

    }

}
