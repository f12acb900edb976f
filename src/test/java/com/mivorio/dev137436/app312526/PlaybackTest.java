/*
 * Drives playback end to end. Each test opens the episode list, with three episodes registered
 * with ShadowMediaPlayer, and takes the AudioService the AppHost runs. It then taps rows, buttons,
 * context menus and options entries, and waits on service state and on screen texts. The helpers
 * share the host, service, list and rows fields that openList sets, so openList must come first
 * wherever they are used. waitFor polls through host.runUntil, which lets the players and timers
 * advance between checks. The rules section covers Playlist's next/previous directly, end-of-track
 * handling, reloading a saved playlist in a new host, the position broadcasts, and DOWNLOAD mode
 * against a TestServer.
 */
package com.mivorio.dev137436.app312526;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Playback driven through the two podcast screens and the settings screen, with
 * AudioService and AudioCacheService run by AppHost and each episode registered with the
 * device's media player.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Set by openList and replaced, together with service, when a test starts a new host.
     */
    private AppHost host;
    private AudioService service;
    private Podcast7026 list;
    private RecyclerView rows;

    /** Each test is a new app process: no receivers, cache maps or playlist of an earlier one. */
    private static String url(int episode) {
        // Episode numbers start at 1 while rows and track indices start at 0, so row 0 plays
        // url(1) and track index 2 is url(3).
        return "http://podcast.example.com/episodes/episode" + episode + ".mp3";
    }

    /** Opens the episode list, each episode durationMs long, and waits for its rows. */
    private void openList(int durationMs, int autoPlayTrack) {
        // Each URL gets a MediaInfo of durationMs and a 200 ms prepare delay. ShadowMediaPlayer
        // looks this up by data source when a player is given the URL, so it must be registered
        // before anything plays.
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(i)),
                    new ShadowMediaPlayer.MediaInfo(durationMs, 200));
        }
        host = new AppHost();
        service = host.service(AudioService.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Podcast7026.class);
        // A negative value adds no extra. A value of 0 or more names a 0-based track; for example,
        // 2 plays url(3).
        if (autoPlayTrack >= 0) {
            intent.putExtra("AutoPlayTrack", autoPlayTrack);
        }
        list = Robolectric.buildActivity(Podcast7026.class, intent).setup().visible().get();
        rows = list.findViewById(R.id.recycler);
        // Waits until all three rows are bound and the service holds a playlist, so row indices 0
        // to 2 exist and row actions have a list to act on.
        waitFor(() -> rows.getChildCount() == 3 && service.getPlaylist() != null);
    }

    private void waitFor(BooleanSupplier condition) {
        // Fails the test when the condition still does not hold at the 15000 limit.
        assertTrue(host.runUntil(condition, 15000));
    }

    /** Taps the row and shows the episode screen it starts. */
    private Podcast7026_Episode openEpisode(int row) {
        rows.getChildAt(row).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // Built visible so its views are laid out and the seek bar has a width.
        Podcast7026_Episode episode = Robolectric.buildActivity(Podcast7026_Episode.class, intent)
                .setup().visible().get();
        host.step();
        return episode;
    }

    /** Long-presses the view and picks the context menu entry with this title. */
    private void choose(View view, String title) {
        // The long press must be handled and show the menu as an AlertDialog; getLatestDialog
        // assumes that dialog is the newest one.
        assertTrue(view.performLongClick());
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        Adapter items = shadowOf(menu).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getItem(i).toString());
        }
        // The failure message lists the titles offered, so a renamed entry is easy to spot.
        if (!titles.contains(title)) {
            fail(title + " not in " + titles);
        }
        shadowOf(menu).clickOnItem(titles.indexOf(title));
        host.step();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The status a row shows, "" when none. */
    private String rowStatus(int row) {
        TextView status = rows.getChildAt(row).findViewById(R.id.track_list_status);
        // A hidden status reads as "", so a row with no status compares equal to "".
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    private void click(Activity activity, int id) {
        // performClick returns true only when a click listener ran; the step then lets the
        // resulting work run.
        assertTrue(activity.findViewById(id).performClick());
        host.step();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void episodeScreenPlaysPausesResumesAndSeeks() {
        // Episodes are 60000 ms long and nothing auto-plays.
        openList(60000, -1);
        Podcast7026_Episode episode = openEpisode(0);
        TextView time = episode.findViewById(R.id.time_current);
        SeekBar bar = episode.findViewById(R.id.seekbar);

        click(episode, R.id.play);
        // Waiting for the time text to leave "0:00" proves the screen has updated, not just the
        // service.
        waitFor(() -> service.isPlaying() && !"0:00".equals(time.getText().toString()));
        assertEquals(url(1), service.getCurrentItem().uri);
        assertTrue(bar.getProgress() > 0);
        assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());
        assertEquals("Streaming", text(episode, R.id.status_text));

        click(episode, R.id.pause);
        waitFor(service::isPaused);
        int pausedAt = service.getCurrentPosition();
        assertEquals("Paused", text(episode, R.id.status_text));
        // While paused, the time text blinks. It must go invisible and visible again while the
        // position stays at pausedAt.
        waitFor(() -> time.getVisibility() == View.INVISIBLE);
        waitFor(() -> time.getVisibility() == View.VISIBLE);
        assertEquals(pausedAt, service.getCurrentPosition());

        click(episode, R.id.play);
        // A position beyond pausedAt shows that playback resumed instead of restarting from zero.
        waitFor(() -> service.isPlaying() && service.getCurrentPosition() > pausedAt);
        assertEquals("Streaming", text(episode, R.id.status_text));
        assertEquals(View.VISIBLE, time.getVisibility());

        // drag the thumb to three quarters of the bar
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.75f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same x: the bar jumps to that point, and the release hands the new
        // position to the service.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        host.step();
        assertTrue(service.getCurrentPosition() + "", Math.abs(service.getCurrentPosition() - 45000) < 2000);
        // "0:4" matches 0:40 to 0:49, the display for a position near 45 seconds.
        assertTrue(text(episode, R.id.time_current).startsWith("0:4"));
    }

    @Test
    public void episodeMenusRewindStopAndGoToCurrentTrack() {
        openList(60000, -1);
        Podcast7026_Episode first = openEpisode(0);
        click(first, R.id.play);
        // Passing 1500 first makes the rewind to below 1000 a visible change.
        waitFor(() -> service.isPlaying() && service.getCurrentPosition() > 1500);

        shadowOf(first).clickMenuItem(R.id.rewind);
        host.step();
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals(0, ((SeekBar) first.findViewById(R.id.seekbar)).getProgress());

        // another episode's screen offers the way back to the playing one
        Podcast7026_Episode second = openEpisode(1);
        assertEquals("Episode 2: Listening on the go", text(second, R.id.title_text));
        assertTrue(shadowOf(second).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        shadowOf(second).clickMenuItem(R.id.goto_current_track);
        // The same screen now shows the playing episode's title; the test reads it from second
        // without building a new activity.
        assertEquals("Episode 1: Getting started", text(second, R.id.title_text));

        // Stop sits in the long-press menu of the pause button. After it, play is shown again and
        // the time resets to 0:00.
        choose(second.findViewById(R.id.pause), "Stop");
        waitFor(service::isStopped);
        assertEquals(View.VISIBLE, second.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(second, R.id.time_current));
    }

    @Test
    public void listRowMenuActsOnThatEpisode() {
        openList(60000, -1);
        // "Stream" on row 1 plays url(2). Only that row shows a status; row 0 stays blank.
        choose(rows.getChildAt(1), "Stream");
        waitFor(() -> service.isPlaying() && "Streaming".equals(rowStatus(1)));
        assertEquals(url(2), service.getCurrentItem().uri);
        assertEquals("", rowStatus(0));

        choose(rows.getChildAt(1), "Pause");
        waitFor(() -> service.isPaused() && "Paused".equals(rowStatus(1)));
        int pausedAt = service.getCurrentPosition();

        choose(rows.getChildAt(1), "Stream");
        // More than 1000 ms past pausedAt shows the row resumed from the pause rather than
        // restarting.
        waitFor(() -> service.getCurrentPosition() > pausedAt + 1000 && "Streaming".equals(rowStatus(1)));

        choose(rows.getChildAt(1), "Rewind");
        // Rewind is checked with no wait, so it must take effect within the menu click's step.
        assertTrue(service.getCurrentPosition() < 1000);

        choose(rows.getChildAt(1), "Stop");
        waitFor(() -> service.isStopped() && "Stopped".equals(rowStatus(1)));
    }

    @Test
    public void listOptionsStopGoToCurrentTrackAndRepeat() {
        // 2000 ms episodes make tracks end quickly enough for the repeat checks.
        openList(2000, -1);
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        // With nothing playing, the entry shows a toast and starts no screen.
        assertEquals("No episode is playing", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(list).getNextStartedActivity());

        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", repeatModeSaved());
        shadowOf(list).clickMenuItem(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", repeatModeSaved());

        // the last episode's end starts the first
        choose(rows.getChildAt(2), "Stream");
        // With ALL_TRACKS, the end of track index 2 must lead to index 0 while the service keeps
        // playing.
        waitFor(() -> service.isPlaying() && service.trackIndex == 2);
        waitFor(() -> service.isPlaying() && service.trackIndex == 0);

        // Now that a track is playing, the same entry starts the episode screen for it; index 0
        // shows episode 1's title.
        shadowOf(list).clickMenuItem(R.id.goto_current_track);
        Intent shown = shadowOf(list).getNextStartedActivity();
        Podcast7026_Episode episode = Robolectric.buildActivity(Podcast7026_Episode.class, shown).setup().get();
        assertEquals("Episode 1: Getting started", text(episode, R.id.title_text));

        shadowOf(list).clickMenuItem(R.id.stop);
        waitFor(service::isStopped);
        shadowOf(list).clickMenuItem(R.id.repeat_mode_off);
        assertEquals("OFF", repeatModeSaved());

        // each tap on the repeat indicator moves on to the next mode
        View indicator = new View(list);
        indicator.setId(R.id.indicator_repeat);
        // Starting from OFF, taps cycle ONE_TRACK, then ALL_TRACKS, then back to OFF.
        for (String mode : new String[]{"ONE_TRACK", "ALL_TRACKS", "OFF"}) {
            list.onClick(indicator);
            assertEquals(mode, repeatModeSaved());
        }
    }

    private String repeatModeSaved() {
        // Reads the preferences file the screen saves the mode to; mode 0 is MODE_PRIVATE. The
        // result is null if nothing was saved.
        return list.getSharedPreferences("com.mivorio.dev137436.app312526.SoundBoardActivity", 0)
                .getString("REPEAT_MODE", null);
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrack() {
        // Passing 2 as AutoPlayTrack must play index 2, which is url(3), with no tap.
        openList(60000, 2);
        waitFor(service::isPlaying);
        assertEquals(2, service.trackIndex);
        assertEquals(url(3), service.getCurrentItem().uri);
    }

    @Test
    public void playModeSettingDecidesHowTheEpisodeScreenPlays() throws IOException {
        // Storage is reported as mounted before the list opens, since DOWNLOAD mode later writes
        // the episode into the cache.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        openList(60000, -1);
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        Podcast7026_Episode episode = openEpisode(0);

        // STREAM, the default, streams
        click(episode, R.id.play);
        waitFor(service::isPlaying);
        assertTrue(service.isStreaming());
        // Playback is stopped before the play mode is changed in the settings.
        shadowOf(episode).clickMenuItem(R.id.stop);
        waitFor(service::isStopped);

        shadowOf(episode).clickMenuItem(R.id.preferences);
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(episode).getNextStartedActivity()).setup().visible().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", playMode.getSummary().toString());
        // Row 0 of the preference list is taken to be the play mode entry; clicking it opens the
        // choices dialog.
        fragment.getListView().getChildAt(0).performClick();
        host.step();
        ListView choices = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Choice 1 is "Download first". Its stored value is DOWNLOAD, and the summary shows the
        // label.
        choices.performItemClick(choices.getChildAt(1), 1, 1);
        host.step();
        assertEquals("Download first", playMode.getSummary().toString());
        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(settings)
                .getString("DEFAULT_PLAY_MODE", null));

        // DOWNLOAD fetches the episode into the cache, then plays the file
        try (TestServer server = new TestServer()) {
            // The body is 20000 zero bytes; the file length checked later must match it.
            byte[] mp3 = new byte[20000];
            server.serve(url(1), 200, "audio/mpeg", mp3, 5);
            Podcast7026_Episode again = openEpisode(0);
            // Clicked without a step, so the cache path below is registered before the host runs
            // the download.
            assertTrue(again.findViewById(R.id.play).performClick());
            // the file the download goes to, playable once it is there
            String file = host.service(AudioCacheService.class).getFilePath(url(1));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 200));
            waitFor(service::isPlaying);
            assertTrue(service.isPlayingFromCache());
            // Exactly one request shows the episode was fetched once, and the file holds the whole
            // body.
            assertEquals(1, server.hits(url(1)));
            assertEquals(mp3.length, new File(file).length());
            // "Playing" rather than "Streaming" is what the screen shows when playing from the
            // cache.
            waitFor(() -> "Playing".equals(text(again, R.id.status_text)));
        }
    }

    @Test
    public void streamThePlayerCannotOpenShowsTheError() {
        openList(60000, -1);
        // Any player given url(1) now throws IOException when the source is set.
        ShadowMediaPlayer.addException(DataSource.toDataSource(url(1)), new IOException("unreachable"));
        Podcast7026_Episode episode = openEpisode(0);
        click(episode, R.id.play);
        // The screen must show "Error" while the service ends up stopped and the play button is
        // shown again.
        waitFor(() -> "Error".equals(text(episode, R.id.status_text)));
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void nextAndPreviousFollowRepeatMode() {
        // Three track URIs with no titles, descriptions or types; repeat mode starts at its
        // default.
        Playlist playlist = new Playlist.PlaylistBuilder("rules", null)
                .withTrackData(new String[]{url(1), url(2), url(3)}, null, null, null).build();
        // next on a new list lands on index 0. previous at index 0 still returns true but stays at
        // 0.
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // ONE_TRACK does not hold a manual next: index 1 moves to 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceType.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());

        // ALL_TRACKS wraps both ways: an automatic next goes from 2 to 0, and previous goes from 0
        // to 2.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceType.AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        // A list with no tracks returns false from both next and previous.
        Playlist empty = new Playlist.PlaylistBuilder("empty", null).build();
        assertFalse(empty.next(Playlist.AdvanceType.MANUAL));
        assertFalse(empty.previous());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        openList(2000, -1);
        // off: the next episode follows, and the last one's end stops the service
        choose(rows.getChildAt(1), "Stream");
        waitFor(() -> service.isPlaying() && service.trackIndex == 2);
        waitFor(service::isStopped);
        assertEquals(2, service.trackIndex);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // single: the episode starts over
        shadowOf(list).clickMenuItem(R.id.repeat_mode_single);
        choose(rows.getChildAt(0), "Stream");
        // The position passes 1500 and then drops below 1000 while still on index 0, showing that
        // ONE_TRACK restarts the episode.
        waitFor(() -> service.isPlaying() && service.getCurrentPosition() > 1500);
        waitFor(() -> service.getCurrentPosition() < 1000);
        assertTrue(service.isPlaying());
        assertEquals(0, service.trackIndex);
    }

    @Test
    public void downloadAndPlayIntentLoadsThePlaylistTheServiceLacks() throws Exception {
        openList(60000, -1);
        Playlist shown = service.getPlaylist();
        // Waits until the list has written its playlist file, because the service in the new host
        // has only that file to load the list from.
        waitFor(() -> list.getFileStreamPath("Podcast7026_playlist.json").exists());
        // the app was closed while the episode downloaded: a new process, a service with no list
        host = new AppHost();
        service = host.service(AudioService.class);
        // createPlayIntent gives a pending intent for track 1 and its title, with a fresh request
        // code. The service can play it only after loading the saved list, shown by the matching
        // playlistId.
        Podcast7026.createPlayIntent(list, shown, 1, "Episode 2: Listening on the go", RequestCodes.next()).send();
        waitFor(service::isPlaying);
        assertEquals(shown.playlistId, service.getPlaylist().playlistId);
        assertEquals(1, service.trackIndex);
        assertEquals(url(2), service.getCurrentItem().uri);

        // again, while the list is refreshed from the arrays: the refreshed list is handed over
        host = new AppHost();
        service = host.service(AudioService.class);
        Podcast7026.createPlayIntent(list, shown, 1, "Episode 2: Listening on the go", RequestCodes.next()).send();
        // Refresh is sent right after the play intent. Either way, the service must end up playing
        // url(2).
        shadowOf(list).clickMenuItem(R.id.refresh);
        waitFor(service::isPlaying);
        assertEquals(url(2), service.getCurrentItem().uri);
    }

    @Test
    public void positionIsSentEverySecondWhilePlayingAndSavedForTheEpisode() {
        openList(60000, -1);
        List<Integer> positions = new ArrayList<>();
        // The receiver matches only broadcasts with this action and the DEFAULT category.
        IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app312526.broadcast.POSITION_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(list).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every position broadcast must name the playing episode's URL.
                assertEquals(url(1), intent.getStringExtra("com.mivorio.dev137436.app312526.extra.FILE"));
                positions.add(intent.getIntExtra("com.mivorio.dev137436.app312526.extra.SEEK_POSITION", -1));
            }
        }, filter);
        Podcast7026_Episode episode = openEpisode(0);
        click(episode, R.id.play);
        waitFor(service::isPlaying);
        // 3500 ms of playing at one send per second gives about three or four broadcasts; 3 to 6
        // allows timing slack. Each must be at least 500 ms past the previous one.
        host.run(3500);
        int playing = positions.size();
        assertTrue(positions + "", playing >= 3 && playing <= 6);
        for (int i = 1; i < playing; i++) {
            assertTrue(positions + "", positions.get(i) >= positions.get(i - 1) + 500);
        }

        click(episode, R.id.pause);
        waitFor(service::isPaused);
        int sent = positions.size();
        // While paused, no broadcasts may arrive in 2500 ms.
        host.run(2500);
        assertEquals(sent, positions.size());
        int pausedAt = positions.get(sent - 1);
        // The last broadcast position equals the service position, and the cache service keeps it
        // for url(1).
        assertEquals(service.getCurrentPosition(), pausedAt);
        assertEquals(pausedAt, host.service(AudioCacheService.class).findIndex(url(1)));
    }
}
