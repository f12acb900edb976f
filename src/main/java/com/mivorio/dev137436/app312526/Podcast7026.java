/*
 * Shows a podcast playlist in a RecyclerView and drives playback through a bound AudioService and
 * downloads through a bound AudioCacheService. The playlist comes from
 * Podcast7026_PlaylistManager: onCreate either uses the manager's current playlist, asks it to
 * load the saved JSON file, or builds one locally. The manager's answers arrive as local
 * broadcasts handled by PlaylistManagerReceiver, which installs the new playlist, syncs it with
 * the service and redraws the list. onStart binds both services and registers four receivers, and
 * onStop saves, unbinds and unregisters them in turn. Per-track context menus offer actions chosen
 * from cache status and playback state, and CacheSyncTask reconciles cache entries with files on
 * disk and with what the service is playing.
 */
package com.mivorio.dev137436.app312526;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Acts as its own click listener and as TrackListAdapter's item-click and item-context-menu
 * listener; refreshListView passes this same instance to the adapter for all three roles.
 */
public class Podcast7026
        extends MivorioActivity
        implements View.OnClickListener,
        TrackListAdapter.OnItemClickListener,
        TrackListAdapter.OnItemContextMenuListener {

    /**
     * Used as the requestPermissions request code and also stored in pendingRequestType, so the
     * permission result and handleStoragePermission both map it back to a RingtoneManager type.
     */
    private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult; it is kept
     * apart from the storage codes so the two kinds of result are never confused.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed-dialog ids for showDialog, onCreateDialog and onPrepareDialog: the progress dialog
     * is shown while a TrackInfoTask runs, and the info dialog shows its result.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group and reads the track
     * index from the item id, so every menu.add passes the track index as the item id.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM = 14;
    private static final int GROUP_PLAY_OR_PLAY_AGAIN = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_SEEK = 18;
    private static final int GROUP_DELETE = 19;

    /**
     * Gates the download and download-and-play entries in onCreateItemContextMenu; it is static,
     * so every instance of the activity sees the same value.
     */
    private static boolean downloadEnabled = true;

    /**
     * Yields "podcast_event": the lowercased type name plus a suffix.
     */
    private static final String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The four receivers are created and registered lazily in onStart and unregistered and nulled
     * in onStop; the null checks in onStart stop a receiver from being registered twice.
     */
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Set in onCreateOptionsMenu only when the refresh action is kept; while it is null,
     * showRefreshSpinner records the request in refreshSpinning instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Whether the spinner should be running once the menu exists. It is saved under
     * StartProgressWhenActionReady and replayed in onCreateOptionsMenu.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh menu item; it is true when the playlist can be expanded from resources.
     */
    private boolean needRefreshAction;
    /**
     * Position of this class in the activity_000_classes array, found in onCreate; -1 until found.
     * The share fallback passes it to NavigationHelper.getTitle.
     */
    int activityIndex = -1;
    private int toolbarColor;
    /**
     * True while the track-info dialog is up; the OK and cancel listeners clear it, and it is
     * saved so the dialog can be restored after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Text for the info dialog, filled by showTrackInfo and read by onPrepareDialog. These fields
     * go through the instance state so a recreated activity can redraw the dialog without
     * refetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null from the moment the info action is picked
     * until showTrackInfo or a cancel clears it. It is saved as a parcelable so a restart can
     * resume the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo nulls it once results arrive so a late cancel has nothing to stop.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml to decide whether a live-stream URL is fetched; volatile because it
     * may be read from a different thread than the one that writes it.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll of the info dialog's description, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * A pending ringtone/notification/alarm request: -1 means none. They are set before any
     * permission prompt and reset on every exit path: grant result, negative button, cancel, or a
     * refused write-settings check.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;

    /**
     * Obtained from the WeakBinder in the connection callbacks and null until bound; most methods
     * check for null before use. audioCacheService is dropped in onStop after the cache is saved.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Set up in onCreate; several receivers and handlers call recyclerView.getAdapter() without a
     * null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;

    /**
     * The most recent CacheSyncTask; each new task replaces this reference, and onStop cancels
     * whichever one it holds.
     */
    private CacheSyncTask cacheTask;
    /**
     * One Toast reused by setRepeatMode, so quick repeated taps replace the text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private View trackInfoView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    /**
     * The playlist shown in the list. It is replaced by manager broadcasts, and by the service's
     * own playlist object when the service is playing the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheRepository cacheSnapshot;

    private int unsetValueA = -536870913;
    private int unsetValueB = -536870913;
    /**
     * serviceStarting is set as soon as bindService is issued, so a second onStart before the
     * connection arrives does not bind again; both flags are cleared when onStop unbinds.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Same pair for the cache service: cacheStarted guards against a second start/bind before
     * onServiceConnected sets cacheBound.
     */
    private boolean cacheBound;
    private boolean cacheStarted;

    /**
     * Last error text shown in the track_title view; saved and restored so the message survives
     * recreation.
     */
    private String statusText;

    /**
     * Gate the ringtone, notification and alarm handlers in onContextItemSelected; while false,
     * those groups still consume the selection but do nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * shareAllowed gates both the per-track share menu entry and its handler; showShareAction
     * decides whether the toolbar share item stays in the options menu.
     */
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    /**
     * Whether the playlist is built by expanding resources through the manager. It decides
     * load-versus-build in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service and playlist are both ready; onCreate resets
     * it to false.
     */
    private boolean pendingAutoPlay;
    private boolean configRetained;
    /**
     * Visibility phase for blinkTask, flipped on every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created during field initialisation, so it posts onto the thread that built the activity,
     * the main thread; used to move dialog work out of task callbacks and onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Cleared after
     * the first attempt, so auto-play happens at most once per launch.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * One ParentNavigation shared by every instance, used by isParentReachable.
     */
    private static MivorioActivity.ParentNavigation parentChecker = new MivorioActivity.ParentNavigation();

    /**
     * Each run flips the time label's visibility. Starting with blinkVisible false, the first run
     * hides it and sets the flag, the second shows it, and so on; it does nothing while
     * currentTimeView is null.
     */
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Pulls the service position into the seek bar and time label, then reposts itself every 1000
     * ms only while the service reports playing; once playback stops, the loop ends until
     * something posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 still goes to the seek bar, but the label shows "0:00"
                    // instead of a formatted duration.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(Podcast7026.this.progressRunnable, 1000L);
                    }
                    return;
                }
                // Without a seek bar nothing is drawn and the runnable is not reposted.
                hasPlayerControls();
            }
        }
    };

    /**
     * Builds the PendingIntent a finished download fires to start playback: an AudioService PLAY
     * intent carrying the track index, player type 2, the playlist id when there is a playlist,
     * the manager prefix, the title when non-empty, and a nested PendingIntent that asks the
     * manager to load Podcast7026_playlist.json.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        Intent intent = new Intent(
                "com.mivorio.dev137436.app312526.audio.action.PLAY",
                null,
                context,
                AudioService.class);

        intent.putExtra(
                "com.mivorio.dev137436.app312526.extra.TRACK_INDEX",
                trackIndex);

        intent.putExtra(
                "com.mivorio.dev137436.app312526.extra.PLAYER_TYPE",
                2);

        if (playlist != null) {
            String playlistId = playlist.playlistId;
            intent.putExtra(
                    "com.mivorio.dev137436.app312526.extra.PLAYLIST_ID",
                    playlistId);
        }

        String managerPrefix = Podcast7026_PlaylistManager.getPrefix();
        intent.putExtra(
                "com.mivorio.dev137436.app312526.extra.PLAYLIST_MANAGER_PREFIX",
                managerPrefix);

        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra(
                    "com.mivorio.dev137436.app312526.extra.TITLE",
                    trackTitle);
        }

        Intent loadIntent = Podcast7026_PlaylistManager.createLoadIntent(context, "Podcast7026_playlist.json");
        // The nested intent gets its own code from RequestCodes.next(); with flags 0, getService
        // hands back an existing PendingIntent whenever an equal Intent and code are already
        // registered, keeping that one's old extras.
        PendingIntent loadPendingIntent = PendingIntent.getService(
                context,
                RequestCodes.next(),
                loadIntent,
                0);

        intent.putExtra(
                "com.mivorio.dev137436.app312526.extra.PLAYLIST_LOAD_INTENT",
                loadPendingIntent);

        // The caller's requestCode keeps this PendingIntent distinct. The context-menu path passes
        // a fresh RequestCodes.next() value, because two play intents differing only in extras
        // would otherwise resolve to the same PendingIntent with the first track index.
        return PendingIntent.getService(
                context,
                requestCode,
                intent,
                0);
    }

    /**
     * Builds share text as "title (album, artist, date) uri" and wraps it in the listening_to
     * string. Example: title "Ep 1", no album, artist "Host", no date gives "Ep 1 (Host) " plus
     * the uri. With no title, only the uri is used; with neither, an empty string is wrapped.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackDescription = "";
        if (audioItem != null
                && audioItem.title != null
                && audioItem.title.length() > 0) {
            String title = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String dateText = audioItem.date;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasDate = dateText != null && dateText.length() > 0;
            String fullTitle = title;
            // The parentheses are added only when at least one of album, artist or date is
            // present; the three branches below keep the ", " separators correct for each
            // combination.
            if (hasAlbum || hasArtist || hasDate) {
                fullTitle += " (";

                if (hasAlbum) {
                    fullTitle += album;
                    if (hasArtist) {
                        fullTitle += ", " + artist;
                    }
                    if (hasDate) {
                        // The date string goes through DateParser and is shown as a date with an
                        // abbreviated month, formatted for the device locale by DateUtils.
                        Date date = DateParser.parse(dateText);
                        fullTitle += ", " + DateUtils.formatDateTime(
                                Podcast7026.this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_MONTH);
                    }
                } else if (hasArtist) {
                    fullTitle += artist;
                    if (hasDate) {
                        Date date = DateParser.parse(dateText);
                        fullTitle += ", " + DateUtils.formatDateTime(
                                Podcast7026.this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_MONTH);
                    }
                } else {
                    if (hasDate) {
                        Date date = DateParser.parse(dateText);
                        fullTitle += DateUtils.formatDateTime(
                                Podcast7026.this,
                                date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE |
                                        DateUtils.FORMAT_ABBREV_MONTH);
                    }
                }

                fullTitle += ")";
            }

            // Here fullTitle holds at least the non-empty title, so this branch runs and a space
            // separates it from the uri.
            if (fullTitle.length() > 0) {
                trackDescription = fullTitle + " ";
            } else {
                trackDescription = fullTitle;
            }
            trackDescription += audioItem.uri;
        } else if (audioItem != null
                && audioItem.uri != null
                && audioItem.uri.length() > 0) {
            trackDescription = audioItem.uri;
        }

        // The result always passes through the listening_to format, even when trackDescription is
        // empty.
        return getString(R.string.listening_to, trackDescription);
    }

    /**
     * Records the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the method either
     * explains first (when the platform asks for a rationale) or requests it straight away, and
     * the answer arrives in onRequestPermissionsResult. If it is granted, it acts at once and
     * clears the pending state.
     */
    private void handleStoragePermission(int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type, so
                                // onRequestPermissionsResult can tell which ringtone kind was
                                // asked for.
                                ActivityCompat.requestPermissions(
                                        Podcast7026.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            // Declining, or any other button, drops the pending request so a later
                            // result cannot reuse a stale track index.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No rationale is needed, so the system prompt comes up directly, again with the
                // type as request code.
                ActivityCompat.requestPermissions(
                        Podcast7026.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRequestType);
            }
        } else {
            // Maps the request type to a RingtoneManager type; an unknown type does nothing but is
            // still cleared below.
            switch (requestType) {
                case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_WRITE_STORAGE_FOR_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load Podcast7026_playlist.json, passing the age limit as
     * MAX_AGE_MILLISECS. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the not-loaded case falls back to refreshPlaylistFromResources.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadPlaylistIntent = new Intent(
                "com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast7026_PlaylistManager.class);

        loadPlaylistIntent.putExtra(
                "com.mivorio.dev137436.app312526.PlaylistManager.extra.FILENAME",
                "Podcast7026_playlist.json");

        loadPlaylistIntent.putExtra(
                "com.mivorio.dev137436.app312526.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);

        startService(loadPlaylistIntent);
    }

    /**
     * Final step of the info fetch, called from the task callbacks or from an error path. It
     * clears the task references first, so the progress dialog's cancel listener no longer has a
     * task to cancel, then posts the rest to the main thread because the dialog work must run
     * there.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    // Removed rather than dismissed, so the next info request builds a fresh
                    // progress dialog.
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    // The empty-metadata value is compared by identity with TrackMetadata.empty(),
                    // the value the fallbacks pass in; it is treated like null and yields just the
                    // item title with no stream section.
                    if (metadata != null
                            && metadata != TrackMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        // When the stream reports a current song, it goes under the item title
                        // after a blank line; otherwise only the item title is shown.
                        trackInfoTitle = metadata.getSongTitle().length() > 0
                                ? audioItem.title + eol + eol + metadata.getSongTitle()
                                : audioItem.title;

                        // Five lines joined with the platform line separator: online/offline from
                        // streamStatus (non-zero means online), current and unique listeners,
                        // peak, max, and bitrate.
                        trackInfoShoutcast = getString(
                                metadata.streamStatus != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)
                                + eol
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blank on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog for TRACK_INFO_DIALOG_ID, which copies these
                    // fields into the inflated view.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener that tells them apart by the button constant; back or
     * outside-touch goes to cancelListener, so every way out either proceeds or clears the pending
     * request.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Always returns false; the calls in this class ignore the result.
     */
    private static boolean hasPlayerControls() {
        return false;
    }

    /**
     * False while the cache service is unbound or the name is null or empty. Otherwise checks the
     * file at that path (CacheItem.fileName holds the full path).
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(fileName).exists();
    }

    /**
     * True for a non-null url that differs from lastBadHtml. onPrepareDialog uses it to choose
     * between fetching live-stream metadata and showing the dialog with empty metadata.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Used on M and later when the app may not write system settings. It records the request and
     * offers to open the system screen; the answer comes back through onActivityResult, which
     * re-enters handleStoragePermission so the storage check follows.
     */
    private void requestWriteSettingsPermission(int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app instead of
                        // the general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev137436.app312526"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Hands newPlaylist to the service, first choosing its current index to match what the service
     * is playing. When the activity's playlist differs from the service's and newPlaylist is not
     * the same playlist as the service's, it returns without touching the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.equalityChecker();
                Playlist current = playlist;
                boolean samePlaylist = true;
                // The same object needs no field comparison; otherwise ten fields are compared one
                // by one, and any difference, or a null local playlist, counts as a different
                // playlist.
                if (current != servicePlaylist) {
                    if (current != null) {
                        if (!EqualsHelper.equal(servicePlaylist.name, current.name)
                                || !EqualsHelper.equal(servicePlaylist.playlistId, current.playlistId)
                                || !EqualsHelper.equal(servicePlaylist.description, current.description)
                                || !EqualsHelper.equal(servicePlaylist.folder, current.folder)
                                || !EqualsHelper.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !EqualsHelper.equal(servicePlaylist.type, current.type)
                                || !EqualsHelper.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !EqualsHelper.equal(servicePlaylist.detailActivityClassName, current.detailActivityClassName)
                                || !EqualsHelper.equal(servicePlaylist.items, current.items)
                                || !EqualsHelper.equal(servicePlaylist.source, current.source)) {
                            samePlaylist = false;
                        }
                    } else {
                        samePlaylist = false;
                    }
                }
                if (!samePlaylist) {
                    // The service is playing some other playlist, so its playlist and index stay
                    // as they are.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only when its item equals the item the
                    // service reports as current; otherwise the item is searched for in
                    // newPlaylist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.areEqual(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = -1;
                            // The search tries full item equality first, then falls back to a uri
                            // lookup. Example: after a refresh an item's metadata changed, so
                            // equals fails, but indexOf(uri) still finds it at, say, 4, and 4
                            // becomes the current index.
                            if (newPlaylist.items != null && currentItem != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copied whenever the service has a playlist; onCreateItemContextMenu reads
                // playlist.state instead of asking the service.
                newPlaylist.state = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Stores the message so it survives recreation, and looks up the track_title view lazily;
     * playTrack and onStop null titleView, forcing a fresh lookup next time.
     */
    private void setStatusText(String message) {
        statusText = message;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Always returns false; the caller ignores the result.
     */
    private static boolean hasNowPlayingText() {
        return false;
    }

    /**
     * Applies the mode to the service and the playlist, stores the mode name under REPEAT_MODE in
     * a private preferences file, then shows the message when there is one. A null or empty
     * message, as the options-menu paths pass, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final String PREFS_NAME = "com.mivorio.dev137436.app312526.SoundBoardActivity";

        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                String modeString = mode.name();
                editor.putString("REPEAT_MODE", modeString);
                // commit writes synchronously before returning, so the stored mode is on disk by
                // the time the toast appears.
                editor.commit();
            }
        }

        if (toastMessage != null
                && toastMessage.length() > 0) {
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Marks the track current, takes the item from the adapter's playlist, hands the playlist to
     * the service and starts a play intent. It does nothing when the adapter, its playlist or the
     * service is missing, or when the index has no item.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is assumed non-null here; onCreate sets it up before any click can reach
        // this method.
        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

        AudioItem audioItem = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null)
                : null;
        if (audioItem != null
                && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setUseCache(true);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Podcast7026.this,
                    audioService.getClass());
            playIntent.putExtra(
                    "com.mivorio.dev137436.app312526.extra.TRACK_INDEX",
                    trackIndex);

            if (audioCacheService != null) {
                // The cache keeps a per-uri value read with findIndex and written with setIndex;
                // it is sent as SEEK_TO so playback resumes there. GROUP_SEEK resets it to 0.
                int itemIndex = audioCacheService.findIndex(audioItem.uri);
                // 0 is also sent; only a negative result leaves SEEK_TO out.
                if (itemIndex >= 0) {
                    playIntent.putExtra(
                            "com.mivorio.dev137436.app312526.extra.SEEK_TO",
                            itemIndex);
                }
            }

            // The service is started, so it outlives the binding, and then bound if no binding
            // exists yet; serviceStarting blocks a duplicate bind from onStart.
            startService(playIntent);
            titleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * holds an item, that it is not a live stream, and, for a ringtone, that the device has
     * telephony. Each failure shows its own toast. On success it starts SetRingtoneService with
     * the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                AudioItem audioItem = playlist.isValidIndex(trackIndex)
                        ? playlist.getItem(trackIndex)
                        : null;
                if (audioItem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager is treated as having telephony; PHONE_TYPE_NONE,
                    // such as on a Wi-Fi-only tablet, blocks only the ringtone type, while
                    // notification and alarm still go ahead.
                    boolean hasTelephonyService = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if (!hasTelephonyService && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev137436.app312526.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev137436.app312526.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev137436.app312526.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(ringtoneIntent);
                    }
                }
            }
        }
    }

    /**
     * Always true; passed to setUseCache when the service adopts this playlist.
     */
    private static boolean isCachingEnabled() {
        return true;
    }

    /**
     * Every manager broadcast sets the loaded playlist's repeat mode to this value, so a newly
     * loaded playlist starts with repeat off whatever REPEAT_MODE was stored.
     */
    static Playlist.RepeatMode repeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Label for a RingtoneManager type, used in error toasts; any other type throws
     * IllegalArgumentException, and the callers in this class pass only the three constants.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Always returns false; the caller ignores the result.
     */
    private static boolean hasPlaylistHeader() {
        return false;
    }

    /**
     * Builds a manual playlist for the fixed path with sequential shuffle and repeat off, stores
     * it on the manager, then asks the manager to expand the track files, titles, descriptions and
     * types from four string arrays and save the result to JSON. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
     */
    private void refreshPlaylistFromResources() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast7026_PlaylistManager.class);
        String playlistId = "Podcast7026/podcast_playlist_312526_137436_7026";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = playlistId;
        builder.type = Playlist.PlaylistType.MANUAL;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "com.mivorio.dev137436.app312526.Podcast7026_Episode";

        Playlist rebuildPlaylist = builder.build();
        // Stored on the manager before the EXPAND request is sent.
        Podcast7026_PlaylistManager.setCurrentPlaylist(rebuildPlaylist);
        expandIntent.putExtra(
                "com.mivorio.dev137436.app312526.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast7026_track_files);
        expandIntent.putExtra(
                "com.mivorio.dev137436.app312526.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast7026_track_titles);
        expandIntent.putExtra(
                "com.mivorio.dev137436.app312526.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast7026_track_descriptions);
        expandIntent.putExtra(
                "com.mivorio.dev137436.app312526.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast7026_track_types);
        expandIntent.putExtra(
                "com.mivorio.dev137436.app312526.PlaylistManager.extra.FILENAME",
                "Podcast7026_playlist.json");
        // The manager is asked to save after expanding, which is why the EXPANDED branch of the
        // receiver does not call savePlaylistToFile.
        expandIntent.putExtra(
                "com.mivorio.dev137436.app312526.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use or pushes the current playlist and cache into the existing
     * one, restores the scroll position savePlaylistPosition stored, then handles any pending
     * auto-play.
     */
    private void refreshListView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new TrackListAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            audioCacheService));
        } else {
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
                // A null cache is not pushed, so an adapter that already has a cache keeps it
                // until onStop or a cache disconnect clears it.
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            // Position saved under listIndex by savePlaylistPosition; 0 on first run.
            int position = settings.getInt(
                    "listIndex",
                    0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null
                && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist. A service that is playing, or paused on this playlist, is left alone, and
            // the request is dropped either way so it is tried at most once.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Reacts to the manager's results: a loaded or expanded playlist replaces the shown one, a
     * missing file triggers expansion from resources, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceHasNoOtherPlaylist;
            if ("com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // playlist with the playlist the activity showed until now. It is true when the
                // service has none or the same one.
                serviceHasNoOtherPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repMode = Podcast7026.repeatModeOff();
                Playlist.ShuffleMode shuffleMode = Podcast7026.this.currentShuffleMode();

                Playlist newPlaylist = Podcast7026_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The new playlist always gets repeat OFF and the current shuffle mode,
                    // overriding what was stored with it.
                    playlist = newPlaylist;
                    playlist.repeatMode = repMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync chooses the index and gives the playlist to the service, refresh
                    // redraws the rows and restores the scroll, and save writes it back through
                    // the manager. On the loaded path this save is the only one.
                    syncPlaylistWithService(playlist);
                    refreshListView();
                    savePlaylistToFile();

                    // Hands the service the playlist again when it had none or the same one before
                    // the swap.
                    if (serviceHasNoOtherPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    hasPlaylistHeader();
                    hasPlayerControls();
                    isCachingEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources, which also
                // starts the spinner.
                refreshPlaylistFromResources();
            } else if ("com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                serviceHasNoOtherPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repMode = Podcast7026.repeatModeOff();
                Playlist.ShuffleMode shuffleMode = Podcast7026.this.currentShuffleMode();

                Playlist newPlaylist = Podcast7026_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshListView();

                    if (serviceHasNoOtherPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCachingEnabled();
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager reported no playlist.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // ignored
            } else if ("com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app312526.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // STATUS must be a PlaylistState constant name, or valueOf throws
                    // IllegalArgumentException. Only an expand error stops the spinner.
                    PlaylistState ps = PlaylistState.valueOf(status);
                    switch (ps) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the list, seek bar and status from playback broadcasts, but only while the service
     * is playing this activity's playlist; anything else is ignored.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev137436.app312526.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.STATE");
                int streamTypeInteger = intent.getIntExtra("com.mivorio.dev137436.app312526.extra.PLAYER_TYPE", 0);
                // Every row is redrawn so each row's play-state display follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app312526.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.mivorio.dev137436.app312526.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatDurationMillis(position));
                    }
                } else {
                    hasPlayerControls();
                }
            } else if ("com.mivorio.dev137436.app312526.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
            } else if ("com.mivorio.dev137436.app312526.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev137436.app312526.broadcast.ERROR".equals(action)) {
                // Service errors go to the title view through setStatusText, so they are also
                // saved with the instance state.
                String message = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache service: status changes redraw it, a deletion of one
     * of this playlist's items shows a toast, and a finished cache load starts a CacheSyncTask.
     */
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app312526.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app312526.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev137436.app312526.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0
                        && playlist != null) {
                    playlist.indexOf(fromUri);
                }
            } else if ("com.mivorio.dev137436.app312526.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0) {
                    if (playlist != null) {
                        // The toast appears only when the deleted uri belongs to this playlist.
                        int itemIndex = playlist.indexOf(fromUri);
                        if (itemIndex != -1) {
                            Toast.makeText(Podcast7026.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app312526.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.FILENAME");
                // onStart and the cache connection ask for both of these file names, so LOADED for
                // either one triggers reconciliation and a redraw.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast7026_cache.dat"))) {
                    // Each LOADED starts a fresh CacheSyncTask and stores it in cacheTask, which
                    // onStop cancels.
                    cacheTask = new CacheSyncTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev137436.app312526.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev137436.app312526.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app312526.extra.ERROR_MESSAGE");
                // Only a non-empty message produces a toast.
                if (errorMessage != null
                        && errorMessage.length() > 0) {
                    Toast.makeText(
                            Podcast7026.this,
                            errorMessage,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; neither branch takes any
     * action.
     */
    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev137436.app312526.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app312526.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Looks up the time label on first use and caches it; quietly does nothing if the layout has
     * no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service's playlist is the
     * same playlist; prev/next and AudioServiceReceiver rely on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * From M on, writing system settings needs a user grant checked by Settings.System.canWrite;
     * before M there is no such runtime check, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request in refreshSpinning, which onCreateOptionsMenu replays and onSaveInstanceState
     * carries across recreation.
     */
    private void showRefreshSpinner() {
        boolean showWhenMenuReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showWhenMenuReady = false;
        }
        refreshSpinning = showWhenMenuReady;
    }

    /**
     * Collapses the action view if there is one and always clears the pending flag.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Starts from SEQUENTIAL; the fallbacks to the playlist's mode, the service's mode and
     * SEQUENTIAL apply only when that starting value is null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode sMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (sMode == null) {
            if (playlist != null) {
                sMode = playlist.shuffleMode;
            } else if (audioService != null) {
                sMode = audioService.getShuffleMode();
            } else {
                sMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sMode;
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, plus the playlist's state
     * name and current index, in this activity's preferences. refreshListView reads listIndex
     * back.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }
            SharedPreferences.Editor editor;
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                editor = settings.edit();
                if (editor != null) {
                    editor.putInt(
                            "listIndex",
                            pos);
                    if (playlist != null) {
                        editor.putString(
                                "playerState",
                                playlist.state.name());
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Sets the playlist on the manager and asks it to save to Podcast7026_playlist.json; the
     * PLAYLIST_SAVED answer is ignored by the receiver.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast7026_PlaylistManager.class);

        saveIntent.putExtra(
                "com.mivorio.dev137436.app312526.PlaylistManager.extra.FILENAME",
                "Podcast7026_playlist.json");
        Podcast7026_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Opens the episode screen for the tapped track after an interstitial ad. The playlist is
     * handed over through the manager, and CLEAR_TOP reuses an episode screen already on the back
     * stack instead of stacking another.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }

        Intent listIntent = new Intent(
                this,
                Podcast7026_Episode.class);
        listIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        listIntent.putExtra("TRACK_INDEX", trackIndex);
        Podcast7026_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(
                this,
                new AdLaunchAction(
                        this,
                        listIntent));
    }

    /**
     * Builds the long-press menu for a track. Every entry except share needs the bound cache
     * service. Remote items not yet cached get download and stream choices; other items get play,
     * pause, stop, rewind and delete. The track index is passed as each entry's item id for
     * onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        if (playlist == null || !playlist.isValidIndex(itemIndex)) {
            return;
        }

        AudioItem audioItem = playlist.getItem(itemIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        boolean isPlayingThisPlaylist;
        boolean isPlayingThisItem;
        boolean isRemoteNotCached;

        if (audioCacheService != null) {
            isRemoteNotCached = audioItem != null
                    && audioItem.isRemote()
                    && !audioItem.isLocalFile()
                    && !audioCacheService.isInCache(audioItem.uri);

            if (isRemoteNotCached) {
                if (downloadEnabled) {
                    // Download is offered unless the item is already queued, downloading,
                    // downloaded or playing; for example a NONE or STOPPED item offers it.
                    boolean needDownload = audioCacheService != null
                            && (audioCacheService.getItem(audioItem.uri)
                            != CacheItem.CacheStatus.QUEUED
                            && audioCacheService.getItem(audioItem.uri)
                            != CacheItem.CacheStatus.DOWNLOADING
                            && audioCacheService.getItem(audioItem.uri)
                            != CacheItem.CacheStatus.DOWNLOADED
                            && audioCacheService.getItem(audioItem.uri)
                            != CacheItem.CacheStatus.PLAYING);

                    if (needDownload) {
                        // While the item is streaming, only a plain download is offered, not
                        // download-and-play.
                        if (audioCacheService.getItem(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(
                                    GROUP_DOWNLOAD_AND_PLAY,
                                    itemIndex,
                                    0,
                                    R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(
                                GROUP_DOWNLOAD,
                                itemIndex,
                                0,
                                R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only while the item is actually downloading.
                boolean cancelDownload = audioCacheService != null
                        && audioCacheService.getItem(audioItem.uri)
                        == CacheItem.CacheStatus.DOWNLOADING;

                if (cancelDownload) {
                    menu.add(
                            GROUP_CANCEL_DOWNLOAD,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered unless the item is already streaming, downloading, downloaded
                // or playing.
                boolean needStream = audioCacheService != null
                        && (audioCacheService.getItem(audioItem.uri)
                        != CacheItem.CacheStatus.STREAMING
                        && audioCacheService.getItem(audioItem.uri)
                        != CacheItem.CacheStatus.DOWNLOADING
                        && audioCacheService.getItem(audioItem.uri)
                        != CacheItem.CacheStatus.DOWNLOADED
                        && audioCacheService.getItem(audioItem.uri)
                        != CacheItem.CacheStatus.PLAYING);

                if (needStream) {
                    menu.add(
                            GROUP_STREAM,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_stream);
                }

                isPlayingThisPlaylist = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                isPlayingThisItem = isPlayingThisPlaylist
                        && playlist.isCurrentIndex(itemIndex);

                // Pause needs the service's live playing state, not just that this item is
                // current.
                if (isPlayingThisItem) {
                    if (audioService.isPlaying()) {
                        menu.add(
                                GROUP_PAUSE,
                                itemIndex,
                                0,
                                R.string.audio_context_menu_pause);
                    }
                }

                // Stop applies to a playing or paused current item; rewind is added only when its
                // position is past 0 ms.
                if (isPlayingThisItem
                        && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(
                            GROUP_STOP,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_stop);

                    if (audioService != null) {
                        int currentPosition = audioService.getCurrentPosition();
                        if (currentPosition > 0) {
                            menu.add(
                                    GROUP_SEEK,
                                    itemIndex,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    // For a track that is not current, the cache's stored resume value decides:
                    // above 0 offers rewind, which resets it to the start.
                    int currentPosition = audioCacheService.findIndex(audioItem.uri);

                    if (currentPosition > 0) {
                        menu.add(
                                GROUP_SEEK,
                                itemIndex,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                isPlayingThisPlaylist = audioService != null
                        && playlist.isSamePlaylist(audioService.getPlaylist());
                isPlayingThisItem = isPlayingThisPlaylist
                        && playlist.isCurrentIndex(itemIndex);
                // This branch reads the state copied onto the playlist by syncPlaylistWithService
                // rather than asking the service.
                AudioService.PlaybackState ps = playlist.state;

                // Play is offered unless this is the current item and it is playing, so a paused
                // or stopped current item can be started again.
                if (!isPlayingThisItem
                        || ps != AudioService.PlaybackState.Playing) {
                    menu.add(
                            GROUP_PLAY_OR_PLAY_AGAIN,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_play);
                }

                if (isPlayingThisItem) {
                    // Pause is also offered while the track is still preparing.
                    if (ps == AudioService.PlaybackState.Playing
                            || ps == AudioService.PlaybackState.Preparing) {
                        menu.add(
                                GROUP_PAUSE,
                                itemIndex,
                                0,
                                R.string.audio_context_menu_pause);
                    }
                    if (ps != AudioService.PlaybackState.Stopped) {
                        menu.add(
                                GROUP_STOP,
                                itemIndex,
                                0,
                                R.string.audio_context_menu_stop);
                    }

                    if (audioService != null) {
                        int currentPosition = audioService.getCurrentPosition();
                        if (currentPosition > 0) {
                            menu.add(
                                    GROUP_SEEK,
                                    itemIndex,
                                    0,
                                    R.string.audio_context_menu_rewind);
                        }
                    }
                } else {
                    int currentPosition = audioCacheService.findIndex(audioItem.uri);

                    if (currentPosition > 0) {
                        menu.add(
                                GROUP_SEEK,
                                itemIndex,
                                0,
                                R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered only when the cache holds a copy of the item.
                if (audioItem != null && audioCacheService.isInCache(audioItem.uri)) {
                    menu.add(
                            GROUP_DELETE,
                            itemIndex,
                            0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // Share needs neither the cache service nor a bound audio service.
        if (shareAllowed) {
            menu.add(
                    GROUP_SHARE,
                    itemIndex,
                    0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The same array onCreate searches to find activityIndex.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast7026_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared ParentNavigation whether the parent screen can be reached for the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write-settings screen. The grant is checked again with
     * canWriteSettings instead of reading resultCode; when granted and a request is pending it
     * continues to the storage step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1
                        && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the service as intents, prev and next
     * depend on whether the service plays this playlist, and the repeat button cycles the repeat
     * mode.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // Before playing, the service receives this playlist and player type 2; the intent
            // carries the playlist's current index, or 0 when there is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        Podcast7026.this,
                        audioService.getClass());

                playIntent.putExtra(
                        "com.mivorio.dev137436.app312526.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(
                        "com.mivorio.dev137436.app312526.extra.PLAYER_TYPE",
                        2);

                startService(playIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        Podcast7026.this,
                        audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        Podcast7026.this,
                        audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Prev and next go to the service only while it is playing this playlist; otherwise
            // only the local playlist's cursor moves and the list is redrawn.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        Podcast7026.this,
                        audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(
                        audioService.getNextAction(),
                        null,
                        Podcast7026.this,
                        audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceType.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                String shuffleOnMessage = getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                String shuffleOffMessage = getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode; no
            // playlist counts as OFF, so the first tap sets ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    String repeatOffMessage = getString(R.string.repeat_is_off);
                    setRepeatMode(repeatMode, repeatOffMessage);
                    break;
            }
        }
    }

    /**
     * Dispatches a context-menu choice by group id, with the item id holding the track index; an
     * id of -1 goes to the base class. The groups that fall through to the end also return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            // Downloads a remote, non-live item and starts playback when it completes, using the
            // play PendingIntent from createPlayIntent. A bound cache service is called directly;
            // otherwise a DOWNLOAD intent with the autoplay extras starts the cache service.
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist != null
                            ? playlist.getItem(position)
                            : null;
                    if (audioItem != null
                            && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        int trackIndex = position;
                        String trackTitle = audioItem.title;
                        PendingIntent autoPlayIntent = createPlayIntent(
                                this,
                                playlist,
                                trackIndex,
                                trackTitle,
                                requestCode);

                        // Without a PendingIntent there is nothing to fire after the download, so
                        // the user is told and the download is not started.
                        if (autoPlayIntent == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            String fromUri = audioItem.uri;
                            boolean overwrite = false;
                            boolean autoPlay = true;
                            // overwrite false passes the uri, no overwrite, autoplay on and the
                            // intent to fire when done.
                            audioCacheService.download(fromUri, overwrite, autoPlay, autoPlayIntent);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev137436.app312526.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev137436.app312526.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra(
                                    "com.mivorio.dev137436.app312526.extra.AUTOPLAY",
                                    true);
                            intent.putExtra(
                                    "com.mivorio.dev137436.app312526.extra.AUTOPLAY_INTENT",
                                    autoPlayIntent);
                            startService(intent);
                        }
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                return true;

            // Same as above without autoplay; items that are local or live streams fall to the
            // break and still return true.
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null
                            && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            String fromUri = audioItem.uri;
                            boolean autoPlay = false;
                            audioCacheService.download(fromUri, autoPlay);
                            return true;
                        }
                        intent = new Intent(
                                "com.mivorio.dev137436.app312526.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra(
                                "com.mivorio.dev137436.app312526.extra.FROM_URI",
                                audioItem.uri);
                        intent.putExtra(
                                "com.mivorio.dev137436.app312526.extra.AUTOPLAY",
                                false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it the selection is consumed and
            // nothing happens.
            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist != null
                                ? playlist.getItem(position)
                                : null;
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            audioCacheService.cancelDownload(fromUri);
                            return true;
                        }
                    }
                }
                break;

            // Stream and play both go through playTrack, which prefers a cached copy because it
            // turns on setUseCache.
            case GROUP_STREAM:
            case GROUP_PLAY_OR_PLAY_AGAIN:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause acts only on the item the service is currently playing from this playlist;
            // anything else is consumed quietly.
            case GROUP_PAUSE:
                if (audioService != null
                        && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlayingThisItem = isPlayingThisPlaylist
                            && playlist.isCurrentIndex(position);
                    if (isPlayingThisItem) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        intent = new Intent(
                                audioService.getPauseAction(),
                                null,
                                Podcast7026.this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case GROUP_STOP:
                if (audioService != null
                        && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlayingThisItem = isPlayingThisPlaylist
                            && playlist.isCurrentIndex(position);
                    if (isPlayingThisItem) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        intent = new Intent(
                                audioService.getStopAction(),
                                null,
                                Podcast7026.this,
                                audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                return true;

            // Rewind means back to the start. For the playing item the service seeks to 0 and the
            // cache's stored value is reset to 0; for any other item only the stored value is
            // reset. The list is redrawn when something changed.
            case GROUP_SEEK:
                if (audioService != null
                        && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlayingThisItem = isPlayingThisPlaylist
                            && playlist.isCurrentIndex(position);
                    boolean positionChanged = false;
                    if (isPlayingThisItem) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        int newPosition = 0;
                        audioService.seekTo(newPosition);
                        positionChanged = true;
                        if (audioCacheService != null) {
                            String uri = playlist.getUri(position);
                            int newTime = 0;
                            audioCacheService.setIndex(uri, newTime);
                        }
                    } else if (audioCacheService != null) {
                        String uri = playlist.getUri(position);
                        int newTime = 0;
                        audioCacheService.setIndex(uri, newTime);
                        positionChanged = true;
                    }
                    if (positionChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service or a DELETE intent; the DELETED
            // broadcast then shows a toast in AudioCacheServiceReceiver.
            case GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist != null
                            ? playlist.getItem(position)
                            : null;
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev137436.app312526.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.mivorio.dev137436.app312526.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                            return true;
                        }

                    }
                }
                break;

            // Each ringtone kind first needs permission to write settings on M and later, then
            // storage permission, before setAsRingtone runs. The chain is
            // requestWriteSettingsPermission, then onActivityResult, then handleStoragePermission,
            // then onRequestPermissionsResult.
            case GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, position);
                    }
                }
                return true;

            case GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, position);
                    }
                }
                return true;

            case GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_WRITE_STORAGE_FOR_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM, position);
                    }
                }
                return true;

            // Stores the item and shows the progress dialog; onPrepareDialog for that dialog
            // starts the fetch task.
            case GROUP_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist != null
                            ? playlist.getItem(position)
                            : null;
                    if (audioItem != null) {
                        boolean isLiveStream = audioItem.type.isLiveStream();
                        pendingTrackInfoItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
                return true;

            // Shares a text line for the selected track; an empty description falls back to the
            // listening_to string with this screen's title from NavigationHelper.
            case GROUP_SHARE:
                intent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist != null
                                ? playlist.getItem(position)
                                : null;
                        if (audioItem != null) {
                            String trackDescription = describeTrack(audioItem);
                            if (trackDescription.length() == 0) {
                                String appName = NavigationHelper.getTitle(this, activityIndex);
                                trackDescription = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                    return true;
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Wires the list, finds this activity's index in the class array, restores dialog and menu
     * state, then gets a playlist in one of three ways: from the manager, by loading the saved
     * file, or by building it locally.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast7026_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The array holds class names relative to the package. Example: an entry "Podcast7026" is
        // compared as getPackageName() + "." + "Podcast7026" against the runtime class name; the
        // first match sets the index.
        if (activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String myClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";

            for (int j = 0,
                         jMax = classNames.length;
                 j < jMax;
                 j++) {
                if (myClassName.equals(packagePrefix + classNames[j])) {
                    activityIndex = j;
                    break;
                }
            }
        }

        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote, under the same keys. A saved pending info
            // item also counts as restoring the info dialog.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restored status text goes straight back onto the title view.
                setStatusText(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launcher sent no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;

        // A playlist the manager already holds is shown at once. The expandable flag is recomputed
        // only on a fresh start; after recreation the saved value is kept.
        if (Podcast7026_PlaylistManager.isPlaylistAvailable(this)) {
            playlist = Podcast7026_PlaylistManager.getCurrentPlaylist();
            refreshListView();
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            // When the manager is still expanding, the spinner shows until its EXPANDED broadcast
            // arrives.
            if (Podcast7026_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            // No playlist is ready: expandable playlists are loaded from the saved JSON file
            // through the manager, and the rest are built here from the fixed path.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day; 0 is passed instead while the info dialog is being shown or restored.
                long maxAge = !showingTrackInfo
                        && !restoringTrackInfo
                        ? DateUtils.DAY_IN_MILLIS
                        : 0L;
                loadPlaylist(maxAge);
            } else {
                String playlistId = "Podcast7026/podcast_playlist_312526_137436_7026";
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = playlistId;
                builder.with(this);
                builder.type = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.detailActivityClassName = "com.mivorio.dev137436.app312526.Podcast7026_Episode";

                playlist = builder.build();
                refreshListView();
            }
        }

        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current rotation is stored in displayRotation.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Managed dialogs are built once per id and cached by the activity until removeDialog;
     * onPrepareDialog runs on every showDialog, so content and fetch logic live there rather than
     * here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int i) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        showingTrackInfo = false;
                    }
                };

                LayoutInflater mInflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = mInflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, okListener)
                                .setOnCancelListener(cancelListener);

                return builder.create();

            case GETTING_TRACK_INFO_DIALOG_ID:

                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and removes the dialog.
                // Once showTrackInfo has cleared trackInfoTask, a cancel does nothing.
                pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });

                return pDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * The share item is shown as an always-visible action or removed; the refresh item is kept
     * only when the playlist can be refreshed, and a spinner requested before the menu existed is
     * started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mInflater = getMenuInflater();
        mInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater, the menu and a flag.
        return super.onCreateOptionsMenu(mInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A fetch still running when the activity dies is cancelled, and the service reference is
        // dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * consumed tracks whether this screen handled the item; when false the base class gets a
     * chance, and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Intent trackIntent = null;
                // Opens the episode screen for the current track only when the service plays this
                // playlist and an index is set; otherwise a toast says there is no current track.
                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (playingThisPlaylist) {
                        if (trackIndex != -1) {
                            trackIntent = new Intent(
                                    this,
                                    Podcast7026_Episode.class);
                            trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            trackIntent.putExtra("TRACK_INDEX", trackIndex);
                            Podcast7026_PlaylistManager.setCurrentPlaylist(playlist);
                        }
                    }
                }
                if (trackIntent != null) {
                    startActivity(trackIntent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            // The shuffle items are left unconsumed, so the base class receives them.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                consumed = false;
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                consumed = false;
                break;
            }

            // The menu repeat choices set the mode with no toast; without a playlist they are
            // passed on to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                } else {
                    consumed = false;
                }
                break;

            // The scroll position is saved before the rebuild so refreshListView can restore it
            // when the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistPosition();

                refreshPlaylistFromResources();
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Podcast7026.this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.preferences:
                Intent prefsIntent = new Intent(
                        Podcast7026.this,
                        PodcastPreferences.class);

                startActivity(prefsIntent);
                break;

            // Share text comes first from the active service's now-playing text (ignoring the
            // no_track placeholder) plus the current uri, then from the playlist's current item,
            // then from the screen title.
            case R.id.share:
                String trackDescription = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        trackDescription = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (trackDescription.length() > 0) {
                            trackDescription += " ";
                        }
                        trackDescription += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackDescription = describeTrack(
                            playlist.getCurrentItem());
                }
                if (trackDescription.length() == 0) {
                    String appName = NavigationHelper.getTitle(this, activityIndex);
                    trackDescription = getString(R.string.listening_to, appName);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(
                        Intent.EXTRA_TEXT,
                        trackDescription);
                startActivity(shareIntent);
                break;

            default:
                consumed = false;
        }

        if (consumed) {
        } else {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause, so the list position and playlist state are stored before the
        // activity can be stopped or killed.
        savePlaylistPosition();
        configRetained = false;
    }

    /**
     * Fills dialogs just before they show. For the info dialog each section's heading, divider and
     * text are shown when its field is non-empty and set to GONE otherwise. For the progress
     * dialog the matching info task is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo
                        && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A null or empty title falls back to the track_has_no_title text.
                        String titleText = trackInfoTitle != null
                                && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        title.setText(titleText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null
                            && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null
                            && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null
                            && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description has been
                            // laid out; before that the content height may be too small to reach
                            // trackInfoScrollY.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Chooses the fetch by item type: live streams use TrackInfoFetchTask unless the url
            // is lastBadHtml, assets use AssetTrackInfoTask on an asset descriptor, and everything
            // else uses RemoteTrackInfoTask. Each callback passes its metadata, or empty metadata
            // for null, to showTrackInfo.
            case GETTING_TRACK_INFO_DIALOG_ID:
                final AudioItem audioItem = pendingTrackInfoItem;
                if (audioItem != null) {
                    TrackInfoTask.Callback callback;
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            pendingTrackInfoItem = audioItem;
                            callback = new TrackInfoTask.Callback() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    showTrackInfo(audioItem, metadata != null ? metadata : TrackMetadata.empty());
                                }
                            };
                            TrackInfoFetchTask fetchTask = new TrackInfoFetchTask(callback);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(audioItem.uri);
                        } else {
                            // A url equal to lastBadHtml is not fetched again; the dialog opens
                            // with empty metadata.
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackInfoItem = audioItem;
                        callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(audioItem, metadata != null ? metadata : TrackMetadata.empty());
                            }
                        };

                        if (audioItem.isAsset()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String assetName = audioItem.uri;
                                String folder = playlist.folder;
                                // Asset path: folder "podcast" and uri "ep1.mp3" give
                                // "podcast/ep1.mp3"; a null or empty folder uses the uri alone.
                                String fullAssetName = folder != null && !"".equals(folder)
                                        ? folder + "/" + assetName
                                        : assetName;
                                AssetFileDescriptor descriptor = getAssets().openFd(fullAssetName);
                                assetTask.execute(descriptor);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showTrackInfo(
                                                    audioItem,
                                                    TrackMetadata.empty());
                                        }
                                    });
                                }
                            }

                        } else {
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(audioItem.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    });
                }
                break;
        }
    }

    /**
     * The locate-current-track item is visible only when the service is playing this playlist and
     * it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem locateCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (locateCurrentTrackMenuItem != null) {
            boolean currentTrack = false;
            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int track = playlist != null ? playlist.getCurrentIndex() : -1;
                if (playingThisPlaylist && track != -1) {
                    currentTrack = true;
                }
            }

            locateCurrentTrackMenuItem.setVisible(currentTrack);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a grant for the first permission leads to setAsRingtone with the stored track
        // index; a denial does nothing.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case REQUEST_WRITE_STORAGE_FOR_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Pending state is cleared after every result, including unknown codes passed to the base
        // class.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, the manager's stored status decides the reload: EXPANDED
     * re-expands from resources and SAVED reloads the file with a one-day limit; any other status
     * leaves the playlist as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.onActivityRestart();

            PlaylistState playlistStatus = Podcast7026_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistState.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (playlistStatus == PlaylistState.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is kept across a configuration change; onPause clears it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the state onCreate restores, under the same keys. The description scroll is read from
     * the live view only while the info dialog is showing; otherwise the last stored value is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo
                && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the play mode, binds the audio service with a START intent, starts and binds the cache
     * service (or reselects its files when it is already bound), then registers the four
     * receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getPlayMode(this);

        if (!serviceBound
                && !serviceStarting) {
            serviceStarting = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev137436.app312526.audio.action.START",
                    null,
                    Podcast7026.this,
                    AudioService.class);
            startIntent.putExtra(
                    "com.mivorio.dev137436.app312526.extra.PLAYER_TYPE",
                    2);

            // The audio service is only bound here; it is started by playTrack.
            bindService(
                    startIntent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound
                && !cacheStarted) {
            // The cache service is started as well as bound so it keeps running across unbinds;
            // BIND_IMPORTANT raises its priority while this activity is bound to it.
            cacheStarted = true;
            Intent startIntent = new Intent(
                    "com.mivorio.dev137436.app312526.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);
            startService(startIntent);
            bindService(
                    startIntent,
                    cacheServiceConnection,
                    BIND_AUTO_CREATE
                            | BIND_IMPORTANT);
        } else if (cacheBound
                && audioCacheService != null) {
            // Selects audio_cache.dat, then asks for Podcast7026_cache.dat to be loaded; the
            // LOADED broadcast for either name triggers a CacheSyncTask.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Podcast7026_cache.dat");
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app312526.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app312526.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app312526.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app312526.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app312526.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app312526.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app312526.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app312526.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app312526.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Mirrors onStart in order: saves an unsaved expandable playlist, cancels cache sync, unbinds
     * the audio service, detaches and saves the cache, unbinds it, unregisters all four receivers,
     * drops cached views and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            boolean playlistSaved = Podcast7026_PlaylistManager.isPlaylistSaved(this);
            if (!playlistSaved) {
                savePlaylistToFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter lets go of the cache before the service reference is dropped below.
            adapter.setCache(null);
        }

        // Saved before unbinding, while audioCacheService still holds the bound service.
        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are looked up again on the next use.
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int toolbarDarkSwatch) {
        // Only a real swatch replaces toolbarColor; NO_SWATCH keeps the previous color.
        if (toolbarSwatch != NO_SWATCH) {
            toolbarColor = toolbarSwatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On connect it reads the service from the WeakBinder, then either adopts the service's
     * playlist (when non-empty and the same playlist) or pushes this one to the service. It then
     * starts a cache sync and handles a pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            WeakBinder wb = (WeakBinder) iBinder;
            // The binder holds a weak reference, so get() returns null once the service is
            // collected; the null checks below cover that.
            audioService = (AudioService) wb.reference.get();
            serviceBound = true;
            hasPlayerControls();

            if (playlist != null
                    && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null
                        && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The activity takes over the service's playlist object, so index and
                        // state changes made by the service show in the list directly.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setUseCache(isCachingEnabled());
                        isCachingEnabled();
                        TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(isCachingEnabled());
                }

                isCachingEnabled();
                cacheTask = new CacheSyncTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                // Unlike refreshListView, this path plays the requested track without checking the
                // service state first.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }

            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it selects the cache files, turns on cache use when the service plays this
     * playlist, gives the cache to the adapter and starts a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName cls, IBinder service) {
            WeakBinder wb = (WeakBinder) service;
            audioCacheService = (AudioCacheService) wb.reference.get();
            cacheBound = true;

            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.requestLoad("Podcast7026_cache.dat");
            isCachingEnabled();

            if (audioService != null
                    && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setUseCache(true);
                }
            }

            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            cacheTask = new CacheSyncTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        // The adapter drops the cache so rows stop reading a service that has gone away.
        public void onServiceDisconnected(ComponentName cls) {
            cacheBound = false;
            cacheSnapshot = null;
            isCachingEnabled();
            TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Walks the playlist on a background thread, correcting each cache entry against the files on
     * disk and the service's playback. It returns whether anything changed, and onPostExecute
     * redraws the list when it did.
     */
    final class CacheSyncTask
            extends AsyncTask
    {
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] paramObjects)
        {
            // onStop may clear the field while this pass runs, so the pass keeps its own reference.
            final AudioCacheService audioCacheService = Podcast7026.this.audioCacheService;
            boolean cacheChanged = false;
            if ((playlist != null) && (audioCacheService != null))
            {
                boolean hasExternalStorage;
                String storageState = Environment.getExternalStorageState();
                // Storage counts as present when mounted read-write or read-only, since the checks
                // below only need to read the files.
                if (!(Environment.MEDIA_MOUNTED.equals(storageState)) && !(Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState))) {
                    hasExternalStorage = false;
                } else {
                    hasExternalStorage = true;
                }
                // Queued downloads are started only when DownloadPolicy allows it.
                boolean downloadAllowed = DownloadPolicy.canDownload();
                if (audioService != null)
                {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem;
                    // When another playlist is playing, a placeholder from AudioItem.empty()
                    // stands in for the current item so itemIsNowPlaying can be computed without a
                    // null.
                    if (playingThisPlaylist) {
                        currentItem = audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int jMax = playlist.size();
                    // Cancellation is checked on every item, so onStop's cancel ends the walk
                    // early.
                    for (int j = 0; (j < jMax) && (!isCancelled()); j++)
                    {
                        AudioItem audioItem = playlist.getItem(j);
                        if (audioItem != null)
                        {
                            String audioItemUri = audioItem.uri;
                            boolean itemIsNowPlaying = audioItem.isSameAs(currentItem);
                            // Only entries for which isDownloading returns true are reconciled;
                            // the playback-status update further down runs for every item.
                            if (audioCacheService.isDownloading(audioItemUri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(audioItemUri);
                                if (cacheItem.downloaded)
                                {
                                    // A downloaded entry whose file is gone, or whose storage is
                                    // unavailable, is no longer kept.
                                    if (!(hasExternalStorage && isCachedFilePresent(cacheItem.fileName)))
                                    {
                                        audioCacheService.setKeep(audioItemUri, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                                {
                                    // An entry with DOWNLOADED status but no downloaded flag is
                                    // kept when its file exists, and reset to NONE when it does
                                    // not.
                                    if (hasExternalStorage && isCachedFilePresent(cacheItem.fileName))
                                    {
                                        audioCacheService.setKeep(audioItemUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // A queued remote item that is not a live stream is started now
                                // when downloads are allowed.
                                if ((downloadAllowed) && (status == CacheItem.CacheStatus.QUEUED))
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.download(audioItem.uri, false);
                                    }
                                }
                                else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && ((!playingThisPlaylist) || (!itemIsNowPlaying)))
                                {
                                    audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The item the service is playing gets STREAMING or PLAYING depending
                            // on the source, or PAUSED when paused; a stopped current item is left
                            // unchanged.
                            if ((playingThisPlaylist) && (itemIsNowPlaying))
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.STREAMING);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    cacheChanged = true;
                                }
                                else if (audioService.isPaused())
                                {
                                    audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run; continue skips
                    // entries that need no change, so cacheChanged stays false for them.
                    int iMax = playlist.size();
                    for (int i = 0; (i < iMax) && (!isCancelled()); i++)
                    {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String audioItemUri = audioItem.uri;
                            if (audioCacheService.isDownloading(audioItemUri))
                            {
                                CacheItem cacheItem = audioCacheService.getCacheItem(audioItemUri);
                                if (cacheItem.downloaded)
                                {
                                    if (hasExternalStorage && isCachedFilePresent(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    audioCacheService.setKeep(audioItemUri, false);
                                }
                                else
                                {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if (hasExternalStorage && isCachedFilePresent(cacheItem.fileName))
                                    {
                                        audioCacheService.setKeep(audioItemUri, true);
                                    }
                                    else
                                    {
                                        audioCacheService.setStatus(audioItemUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null)
            {
                AudioCacheService cacheService = audioCacheService;
            }
            // The result is boxed because this raw AsyncTask returns Object.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            Boolean cacheChanged = (Boolean) o;
            // Runs on the main thread; a cancelled task leaves the list alone even if it found
            // changes.
            if (!isCancelled())
            {
                if (cacheChanged)
                {
                    if (recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
