/*
 * Tests the playlist life cycle behind Podcast7026: the first start builds the list from resource
 * arrays and saves it, and later starts load the saved file unless it is a day old. Other tests
 * cover refresh, a screen turned mid-refresh, a tap opening an episode, the kept scroll position,
 * damaged files, and the manager's status held in shared preferences. save() writes the playlist
 * file with Playlist.PlaylistStorage and then overwrites its saved time, so each test picks the
 * file's age. status() reads the manager's persisted PlaylistState, and most waits combine the
 * laid-out row titles with that status.
 */
package com.mivorio.dev137436.app312526;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The episode list: Podcast7026 with its playlist from Podcast7026_PlaylistManager,
 * the list rows, the episode screen a tap opens, and the saved playlist file.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeListTest {

    static final String FILE = "Podcast7026_playlist.json";
    /**
     * Prefix of the manager's broadcast actions; the tests append PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or ERROR.
     */
    static final String MANAGER_BROADCAST = "com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.broadcast.";
    /**
     * One hour in milliseconds, 3600000; the age tests use it to place the file on either side of
     * one day.
     */
    static final long HOUR = 60L * 60L * 1000L;
    /**
     * The sample titles in the order the list must show them.
     */
    static final List<String> TITLES = Arrays.asList("Episode 1: Getting started",
            "Episode 2: Listening on the go", "Episode 3: Questions and answers");

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @Test
    public void firstStartListsTheSamplesAndSavesThem() throws Exception {
        // The test relies on a clean start with no playlist file.
        assertFalse(app.getFileStreamPath(FILE).exists());
        Podcast7026 list = Robolectric.buildActivity(Podcast7026.class).setup().get();

        assertTrue(host.runUntil(() -> rows(list).equals(TITLES) && status() == PlaylistState.SAVED, 20000));
        Playlist stored = stored(app);
        assertEquals(TITLES, titles(stored));
        // The third row's URI comes from the track arrays and is kept in the saved file.
        assertEquals("http://podcast.example.com/episodes/episode3.mp3", stored.getUri(2));
    }

    @Test
    public void nextStartShowsTheSavedPlaylistUnlessItIsADayOld() throws Exception {
        Playlist edited = samples(app);
        edited.items.get(1).title = "Episode 2, edited";
        // Saved 23 hours ago, which is under a day, so the edited file is shown.
        save(app, edited, System.currentTimeMillis() - 23 * HOUR);
        ActivityController<Podcast7026> first = Robolectric.buildActivity(Podcast7026.class).setup();
        assertTrue(host.runUntil(() -> rows(first.get()).equals(titles(edited))
                && status() == PlaylistState.SAVED, 20000));
        first.pause().stop().destroy();

        // At 25 hours old the file is too old. The samples replace it on screen and in the file.
        save(app, edited, System.currentTimeMillis() - 25 * HOUR);
        Podcast7026 second = Robolectric.buildActivity(Podcast7026.class).setup().get();
        assertTrue(host.runUntil(() -> rows(second).equals(TITLES) && TITLES.equals(storedTitles()), 20000));
    }

    @Test
    public void aScreenTurnedDuringARefreshShowsTheListTheManagerHolds() throws Exception {
        ActivityController<Podcast7026> controller = Robolectric.buildActivity(Podcast7026.class).setup();
        assertTrue(host.runUntil(() -> rows(controller.get()).equals(TITLES) && status() == PlaylistState.SAVED, 20000));
        // The status is forced to EXPANDING, as if a refresh were still running when the screen
        // turns.
        app.getSharedPreferences("com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistState.EXPANDING.name()).commit();

        // The recreated screen has to show the list the manager already holds instead of waiting
        // for a refresh.
        Podcast7026 turned = controller.recreate().get();
        assertTrue(host.runUntil(() -> rows(turned).equals(TITLES), 5000));
    }

    @Test
    public void refreshRebuildsFromTheArraysWithTheSpinner() throws Exception {
        Playlist edited = samples(app);
        edited.items.get(0).title = "Episode 1, edited";
        // One hour old, so the edited file is what the screen loads first.
        save(app, edited, System.currentTimeMillis() - HOUR);
        Podcast7026 list = Robolectric.buildActivity(Podcast7026.class).setup().get();
        assertTrue(host.runUntil(() -> rows(list).equals(titles(edited))
                && status() == PlaylistState.SAVED && refreshItem(list) != null, 20000));
        // The refresh item's action view is collapsed while nothing is being refreshed.
        assertFalse(refreshItem(list).isActionViewExpanded());

        shadowOf(list).clickMenuItem(R.id.refresh);
        // The click expands the refresh item's action view right away, as the spinner.
        assertTrue(refreshItem(list).isActionViewExpanded());

        // Once the rebuild ends, the samples replace the edited titles on screen and on disk, and
        // the spinner collapses.
        assertTrue(host.runUntil(() -> rows(list).equals(TITLES) && TITLES.equals(storedTitles())
                && !refreshItem(list).isActionViewExpanded(), 20000));
    }

    @Test
    public void tappingARowOpensThatEpisode() throws Exception {
        Playlist dated = samples(app);
        // Only the first item gets a date; the third stays without one, for the GONE case below.
        dated.items.get(0).date = "2001-03-05T14:07:09.123Z";
        save(app, dated, System.currentTimeMillis() - HOUR);
        Podcast7026 list = Robolectric.buildActivity(Podcast7026.class).setup().get();
        assertTrue(host.runUntil(() -> rows(list).equals(TITLES) && status() == PlaylistState.SAVED, 20000));

        Activity episode = open(list, 0);
        assertEquals(TITLES.get(0), text(episode, R.id.title_text));
        // The track text counts from 1: row 0 of 3 reads "1 of 3".
        assertEquals("1 of 3", text(episode, R.id.track_text));
        // Only the year is checked, so the test does not depend on the date format.
        assertTrue(text(episode, R.id.date_text), text(episode, R.id.date_text).contains("2001"));
        assertEquals("How the show began and what it covers.", text(episode, R.id.description_text));

        episode = open(list, 2);
        assertEquals(TITLES.get(2), text(episode, R.id.title_text));
        assertEquals("3 of 3", text(episode, R.id.track_text));
        // An item without a date hides the date view.
        assertEquals(View.GONE, episode.findViewById(R.id.date_text).getVisibility());
        // An item without a description shows the no_description string.
        assertEquals(app.getString(R.string.no_description), text(episode, R.id.description_text));
    }

    @Test
    public void scrollPositionIsKeptAcrossPauseAndResume() throws Exception {
        // Forty rows are more than fit in 800 px, so scrolling to position 20 moves the first
        // visible row.
        String[] files = new String[40];
        String[] titles = new String[40];
        for (int i = 0; i < files.length; i++) {
            files[i] = "http://podcast.example.com/episodes/episode" + (i + 1) + ".mp3";
            titles[i] = "Episode " + (i + 1);
        }
        // Descriptions and types are passed as null; only files and titles are given.
        save(app, builder().withTrackData(files, titles, null, null).build(), System.currentTimeMillis() - HOUR);
        ActivityController<Podcast7026> controller = Robolectric.buildActivity(Podcast7026.class).setup();
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        LinearLayoutManager layout = (LinearLayoutManager) recycler.getLayoutManager();
        assertTrue(host.runUntil(() -> rows(controller.get()).size() > 0 && status() == PlaylistState.SAVED, 20000));

        recycler.scrollToPosition(20);
        // A layout pass applies the scroll before the position is read.
        rows(controller.get());
        int first = layout.findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        controller.pause().stop();
        // Pause and stop store the first fully visible position under listIndex; -1 here would
        // mean nothing was stored.
        assertEquals(first, controller.get().getPreferences(Context.MODE_PRIVATE).getInt("listIndex", -1));

        // Coming back reloads the saved playlist and shows it from the kept position.
        Playlist before = Podcast7026_PlaylistManager.getCurrentPlaylist();
        controller.restart().resume();
        assertTrue(host.runUntil(() -> Podcast7026_PlaylistManager.getCurrentPlaylist() != before
                && status() == PlaylistState.SAVED, 20000));
        rows(controller.get());
        // The reloaded list opens at the position stored under listIndex.
        assertEquals(first, layout.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void cutOrForeignPlaylistFileIsRebuiltFromTheArrays() throws Exception {
        // A fresh save gives real bytes to damage.
        save(app, samples(app), System.currentTimeMillis());
        byte[] whole = Files.readAllBytes(app.getFileStreamPath(FILE).toPath());
        // Cut short; another format (such as JSON) under the same name; a track type not ours.
        byte[][] bad = {Arrays.copyOf(whole, whole.length / 2), "{\"items\": []}".getBytes("UTF-8"),
                new String(whole, "ISO-8859-1").replace("REMOTE", "REMOTX").getBytes("ISO-8859-1")};
        // Each damaged version is written, then a new screen starts and must fall back to the
        // samples and rewrite the file.
        for (byte[] content : bad) {
            Files.write(app.getFileStreamPath(FILE).toPath(), content);
            ActivityController<Podcast7026> controller = Robolectric.buildActivity(Podcast7026.class).setup();
            // storedTitles is null while the file is unreadable, so the wait ends only after a
            // good file has been written again.
            assertTrue(host.runUntil(() -> rows(controller.get()).equals(TITLES) && TITLES.equals(storedTitles()), 20000));
            // Each screen is destroyed before the next case runs.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void loadRefusesAFileFromTheFutureAndTakesAnyAgeWithMaxAgeZero() throws Exception {
        // Every reply to a load, whether it loaded or not, lands in one list.
        List<Intent> replies = host.listen(MANAGER_BROADCAST + "PLAYLIST_LOADED", MANAGER_BROADCAST + "PLAYLIST_NOT_LOADED");
        // saved how many hours from now, max age, status, list loaded
        Object[][] cases = {
                {1L, 86400000L, PlaylistState.STALE, false},
                {-25L * 30, 0L, PlaylistState.FRESH, true}};
        // First case: the file is dated one hour in the future with a one-day limit, so it ends
        // STALE and is not loaded. Second case: it is 750 hours old with a limit of 0, so it ends
        // FRESH and is loaded.
        for (Object[] c : cases) {
            save(app, samples(app), System.currentTimeMillis() + (Long) c[0] * HOUR);
            // Max age 0 is what createLoadIntent asks for; the list screen asks for one day.
            Intent load = (Long) c[1] == 0L ? Podcast7026_PlaylistManager.createLoadIntent(app, FILE)
                    : new Intent("com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.action.LOAD",
                    null, app, Podcast7026_PlaylistManager.class)
                    .putExtra("com.mivorio.dev137436.app312526.PlaylistManager.extra.FILENAME", FILE)
                    .putExtra("com.mivorio.dev137436.app312526.PlaylistManager.extra.MAX_AGE_MILLISECS", (Long) c[1]);
            // n marks the replies so far, so the reply to this load is replies.get(n).
            int n = replies.size();
            app.startService(load);
            assertTrue(host.runUntil(() -> replies.size() > n, 10000));
            // The case itself is the message, so a failure shows which row of cases broke.
            assertEquals(Arrays.toString(c), c[2], status());
            assertEquals(Arrays.toString(c), c[3], replies.get(n).getAction().endsWith(".PLAYLIST_LOADED"));
        }
    }

    @Test
    public void persistedManagerStatusGuidesTheScreen() throws Exception {
        // Collects the manager's ERROR broadcasts.
        List<Intent> errors = host.listen(MANAGER_BROADCAST + "ERROR");
        // A save with no playlist ends in ERROR_SAVING, which does not count as saved.
        app.startService(new Intent("com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager.action.SAVE",
                null, app, Podcast7026_PlaylistManager.class)
                .putExtra("com.mivorio.dev137436.app312526.PlaylistManager.extra.FILENAME", FILE));
        assertTrue(host.runUntil(() -> errors.size() == 1, 10000));
        // The status ERROR_SAVING is kept in shared preferences, where status() reads it.
        assertEquals(PlaylistState.ERROR_SAVING, status());
        // The failed save creates no file.
        assertFalse(app.getFileStreamPath(FILE).exists());

        // A LOADING status left behind by a process that died mid-load does not keep the next
        // start from loading its list.
        app.getSharedPreferences("com.mivorio.dev137436.app312526.Podcast7026.PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistState.LOADING.name()).commit();
        Podcast7026 list = Robolectric.buildActivity(Podcast7026.class).setup().get();
        // The screen still loads the list and ends SAVED despite the stale LOADING status.
        assertTrue(host.runUntil(() -> rows(list).equals(TITLES) && status() == PlaylistState.SAVED, 20000));
    }

    // ----------------------------------------------------------------------------------------------------

    /** The titles the list shows, after a layout pass. */
    static List<String> rows(Activity activity) {
        // Measures and lays out the window at 480x800 so the recycler has bound children to read.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        List<String> rows = new ArrayList<>();
        // Only rows that were laid out are returned, so a long list gives just the rows that fit,
        // which is why the scroll test checks size() > 0.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(((TextView) recycler.getChildAt(i).findViewById(R.id.track_list_title)).getText().toString());
        }
        return rows;
    }

    private Activity open(Podcast7026 list, int row) {
        // A layout pass first, so the row's view holder exists.
        rows(list);
        RecyclerView recycler = list.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        // The tap must aim at Podcast7026_Episode before the test builds that activity.
        assertEquals(Podcast7026_Episode.class.getName(), intent.getComponent().getClassName());
        Activity episode = Robolectric.buildActivity(Podcast7026_Episode.class, intent).setup().get();
        // One host step lets the episode screen fill its views.
        host.step();
        return episode;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MenuItem refreshItem(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    private PlaylistState status() {
        // The manager's persisted status, read the same way the app reads it.
        return Podcast7026_PlaylistManager.readStatus(app);
    }

    private List<String> storedTitles() {
        try {
            return titles(stored(app));
        } catch (IOException e) {
            // null while the file cannot be read, so equality checks in a wait stay false.
            return null;
        }
    }

    static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.items) {
            titles.add(item.title);
        }
        return titles;
    }

    static Playlist.PlaylistBuilder builder() {
        // Uses the same identifiers and detail activity as the screen's own playlist, so saved and
        // built playlists compare equal by titles.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
                "Podcast7026/podcast_playlist_312526_137436_7026", "Podcast7026");
        builder.detailActivityClassName = Podcast7026_Episode.class.getName();
        return builder;
    }

    /** The playlist the list screen builds from its arrays. */
    static Playlist samples(Context context) {
        Resources r = context.getResources();
        // The same four resource arrays the list screen builds from.
        return builder().withTrackData(r.getStringArray(R.array.Podcast7026_track_files),
                r.getStringArray(R.array.Podcast7026_track_titles),
                r.getStringArray(R.array.Podcast7026_track_descriptions),
                r.getStringArray(R.array.Podcast7026_track_types)).build();
    }

    /** Writes the playlist file as the manager does, then dates it savedAtMillis. */
    static void save(Context context, Playlist playlist, long savedAtMillis) throws IOException {
        // Writes the playlist with PlaylistStorage, so the file format matches what the manager
        // reads.
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput(FILE, Context.MODE_PRIVATE))) {
            new Playlist.PlaylistStorage(playlist).write(out);
        }
        try (RandomAccessFile file = new RandomAccessFile(context.getFileStreamPath(FILE), "rw")) {
            file.seek(4); // after the format number
            // writeLong puts the eight-byte time in place of the one PlaylistStorage wrote, so the
            // rest of the file stays valid while its age changes.
            file.writeLong(savedAtMillis);
        }
    }

    static Playlist stored(Context context) throws IOException {
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        // load throws IOException for a missing or unreadable file, which callers either expect or
        // turn into null.
        storage.load(context, FILE);
        return new Playlist(storage, context);
    }
}
