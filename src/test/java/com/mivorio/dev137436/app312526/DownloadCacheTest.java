/*
 * Drives the download cache end to end. Choices in the context menus of Podcast7026 and in the
 * Podcast7026_Episode toolbar start work in AudioCacheService, TestServer answers the episode
 * URLs, and the tests watch row status text, menu entries, files under external storage and the
 * saved audio_cache.dat. Every wait goes through host.runUntil with a condition and a limit in
 * milliseconds, and the test asserts that the condition came true. The helpers lay the list out at
 * a fixed 480x800 so that RecyclerView binds rows that can be found by adapter position.
 * downloaded() writes a finished cache entry before a screen starts, standing in for an earlier
 * run.
 */
package com.mivorio.dev137436.app312526;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The download cache: downloads, cancels and deletes from the two podcast screens'
 * menus, against TestServer, and the cache files that keep their results.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {

    /**
     * The tests treat row 0 of the list as this episode.
     */
    static final String EP1 = "http://podcast.example.com/episodes/episode1.mp3";
    /**
     * The tests treat row 1 of the list as this episode.
     */
    static final String EP2 = "http://podcast.example.com/episodes/episode2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced partway through a test by a new AppHost, which stands for a fresh process.
     */
    private AppHost host;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // The device's part: downloads need external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new AppHost();
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void listDownloadLandsInTheCacheAndSurvivesARestart() throws Exception {
        byte[] body = bytes(64 * 1024);
        server.serve(EP1, 200, "audio/mpeg", body, 40);
        ActivityController<Podcast7026> controller = Robolectric.buildActivity(Podcast7026.class).setup();
        Podcast7026 list = controller.get();
        // The list is ready once its three sample rows are laid out.
        assertTrue(host.runUntil(() -> rowCount(list) == 3, 20000));

        contextMenu(list, 0, R.string.audio_context_menu_download);
        // Checked straight after the menu pick with no wait, so the row must show Queued before
        // any background step runs.
        assertEquals("Queued", rowStatus(list, 0));
        assertTrue(host.runUntil(() -> "Downloading".equals(rowStatus(list, 0)), 20000));
        assertTrue(host.runUntil(() -> "Downloaded".equals(rowStatus(list, 0)), 20000));
        // The cache chooses the file path, and it must fall under external storage and hold
        // exactly the served bytes.
        File file = new File(host.service(AudioCacheService.class).getFilePath(EP1));
        assertTrue(file.getPath(), file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertTrue(Arrays.equals(body, Files.readAllBytes(file.toPath())));

        // The finished download is saved; a new process loads it for a new screen.
        controller.pause().stop().destroy();
        // Once the screen is destroyed, the test waits for EP1 to appear in the file on disk.
        // stored() returns EMPTY while that file is missing or unreadable, so a save that is still
        // running only delays the check.
        assertTrue(host.runUntil(() -> stored("audio_cache.dat").isInCache(EP1), 20000));
        // From here on nothing can come from memory, so the next screen must rebuild the status
        // from audio_cache.dat.
        host = new AppHost();
        Podcast7026 again = Robolectric.buildActivity(Podcast7026.class).setup().get();
        assertTrue(host.runUntil(() -> rowCount(again) == 3 && "Downloaded".equals(rowStatus(again, 0)), 20000));
        // The reloaded entry points at the same file that was downloaded before the restart.
        assertEquals(file.getPath(), host.service(AudioCacheService.class).getFilePath(EP1));
    }

    @Test
    public void downloadAndPlayPlaysTheFileWhenTheDownloadEnds() throws Exception {
        server.serve(EP2, "audio/mpeg", bytes(8 * 1024));
        Podcast7026 list = Robolectric.buildActivity(Podcast7026.class).setup().get();
        assertTrue(host.runUntil(() -> rowCount(list) == 3, 20000));

        contextMenu(list, 1, R.string.audio_context_menu_download_and_play);
        // Only the file is known to the player; the stream would fail to open.
        String path = host.service(AudioCacheService.class).getFilePath(EP2);
        // The shadow player gets a duration of 60000 ms and no preparation delay for the file
        // path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService audio = host.service(AudioService.class);
        assertTrue(host.runUntil(() -> audio.isPlaying(), 20000));
        assertEquals(EP2, audio.getCurrentItem().uri);
        // The current item is EP2 and it plays from the cached file, not from the network.
        assertTrue(audio.isPlayingFromCache());
        assertTrue(new File(path).exists());
    }

    @Test
    public void cancelDuringASlowDownloadKeepsNoPartialFile() throws Exception {
        // A large, slowly served body leaves time to cancel partway through the transfer.
        server.serve(EP1, 200, "audio/mpeg", bytes(256 * 1024), 50);
        Podcast7026 list = Robolectric.buildActivity(Podcast7026.class).setup().get();
        assertTrue(host.runUntil(() -> rowCount(list) == 3, 20000));

        contextMenu(list, 0, R.string.audio_context_menu_download);
        File file = new File(host.service(AudioCacheService.class).getFilePath(EP1));
        // Bytes must already be on disk, so the cancel lands mid-transfer rather than before the
        // transfer starts.
        assertTrue(host.runUntil(() -> "Downloading".equals(rowStatus(list, 0)) && file.length() > 0, 20000));
        contextMenu(list, 0, R.string.audio_context_menu_cancel_download);
        // A cancel has to both set Cancelled and delete the partial file.
        assertTrue(host.runUntil(() -> "Cancelled".equals(rowStatus(list, 0)) && !file.exists(), 20000));
        assertFalse(host.service(AudioCacheService.class).isInCache(EP1));

        // a cancel with no extras stops whatever download runs
        contextMenu(list, 0, R.string.audio_context_menu_download);
        assertTrue(host.runUntil(() -> "Downloading".equals(rowStatus(list, 0)) && file.length() > 0, 20000));
        // The CANCEL action goes straight to FileDownloader with no extras, and the running
        // download must stop just as it does after the menu cancel.
        app.startService(new Intent("com.mivorio.dev137436.app312526.FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        assertTrue(host.runUntil(() -> "Cancelled".equals(rowStatus(list, 0)) && !file.exists(), 20000));
    }

    @Test
    public void aDownloadAskedToOverwriteReplacesTheCachedFile() throws Exception {
        // EP1 starts out cached as a 4096-byte file. The new 8 KB body differs in length, so a
        // matching file.length() shows that the file was replaced.
        File file = downloaded(EP1, 0);
        byte[] body = bytes(8 * 1024);
        server.serve(EP1, "audio/mpeg", body);
        Podcast7026 list = Robolectric.buildActivity(Podcast7026.class).setup().get();
        assertTrue(host.runUntil(() -> rowCount(list) == 3 && "Downloaded".equals(rowStatus(list, 0)), 20000));

        // Without OVERWRITE, an entry that is already downloaded would be expected to stay as it
        // is; this intent forces a new fetch.
        app.startService(new Intent("com.mivorio.dev137436.app312526.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra("com.mivorio.dev137436.app312526.extra.FROM_URI", EP1)
                .putExtra("com.mivorio.dev137436.app312526.extra.OVERWRITE", true));
        // Exactly one hit shows that the service fetched once for this intent.
        assertTrue(host.runUntil(() -> server.hits(EP1) == 1 && "Downloaded".equals(rowStatus(list, 0))
                && file.length() == body.length, 20000));
        assertTrue(Arrays.equals(body, Files.readAllBytes(file.toPath())));
    }

    @Test
    public void aDownloadEndingWhileAnotherEpisodePlaysKeepsItsOwnPosition() throws Exception {
        // The EP1 stream gets a 600000 ms duration, long enough that it is still playing when the
        // EP2 download ends.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(EP1), new ShadowMediaPlayer.MediaInfo(600000, 0));
        server.serve(EP2, "audio/mpeg", bytes(8 * 1024));
        Podcast7026 list = Robolectric.buildActivity(Podcast7026.class).setup().get();
        assertTrue(host.runUntil(() -> rowCount(list) == 3, 20000));
        contextMenu(list, 0, R.string.audio_context_menu_stream);
        AudioService audio = host.service(AudioService.class);
        // A position past 1500 ms shows that playback is actually moving before the download
        // begins.
        assertTrue(host.runUntil(() -> audio.isPlaying() && audio.getCurrentPosition() > 1500, 20000));

        Podcast7026_Episode episode = openEpisode(list, 1);
        shadowOf(episode).clickMenuItem(R.id.download);
        // The episode menu switches to delete only once the EP2 download has finished.
        assertTrue(host.runUntil(() -> menu(episode).equals("delete"), 20000));
        assertTrue(audio.isPlaying());
        // EP2 must not pick up a position from the episode that is playing; findIndex is expected
        // to answer -1 for it.
        assertEquals(-1, host.service(AudioCacheService.class).findIndex(EP2));
    }

    @Test
    public void aCacheFileLoadedBesideTheCurrentOneCanBeLoadedAgain() throws Exception {
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus(EP2, CacheItem.CacheStatus.CANCELLED);
        // A second cache file that has nothing to do with audio_cache.dat, holding a single
        // CANCELLED entry.
        other.save(app, "other_cache.dat");
        // Collects every LOADED broadcast so the test can count the loads.
        List<Intent> loaded = host.listen("com.mivorio.dev137436.app312526.AudioCacheLoader.broadcast.LOADED");
        Intent load = new Intent("com.mivorio.dev137436.app312526.AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra("com.mivorio.dev137436.app312526.extra.FILENAME", "other_cache.dat");

        app.startService(load);
        assertTrue(host.runUntil(() -> loaded.size() == 1, 20000));
        // Loading the same file a second time must send its own broadcast rather than be skipped.
        app.startService(load);
        assertTrue(host.runUntil(() -> loaded.size() == 2, 20000));
    }

    @Test
    public void aDeletionEndingAfterTheCacheServiceStopsStillResetsTheEntry() throws Exception {
        File file = downloaded(EP1, 0);
        Podcast7026 list = Robolectric.buildActivity(Podcast7026.class).setup().get();
        assertTrue(host.runUntil(() -> rowCount(list) == 3 && "Downloaded".equals(rowStatus(list, 0)), 20000));
        AudioCacheService cache = host.service(AudioCacheService.class);
        // The map object is taken before onDestroy so the test can check that same object
        // afterwards.
        AudioCacheMap map = AudioCacheService.getMap("audio_cache.dat");
        assertTrue(map.isInCache(EP1));

        // deleteCachedFile returns true before the deletion has finished, and the service is then
        // destroyed at once.
        assertTrue(cache.deleteCachedFile(EP1));
        cache.onDestroy();
        // The file is gone and the entry is reset even though the service has stopped.
        assertTrue(host.runUntil(() -> !file.exists() && !map.isInCache(EP1), 20000));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheRow() throws Exception {
        File file = downloaded(EP1, 0);
        Podcast7026 list = Robolectric.buildActivity(Podcast7026.class).setup().get();
        assertTrue(host.runUntil(() -> rowCount(list) == 3 && "Downloaded".equals(rowStatus(list, 0)), 20000));

        contextMenu(list, 0, R.string.audio_context_menu_delete);
        // The toast text is compared against the app's own string resource, so the test does not
        // depend on its wording.
        assertTrue(host.runUntil(() -> !file.exists()
                && app.getString(R.string.downloaded_file_deleted).equals(toast()), 20000));
        // After deletion the row falls back to Ready.
        assertEquals("Ready", rowStatus(list, 0));
        assertFalse(host.service(AudioCacheService.class).isInCache(EP1));
    }

    @Test
    public void episodeScreenShowsProgressAndItsMenuFollowsTheStatus() throws Exception {
        // A 256 KB body served slowly enough that progress can be seen.
        server.serve(EP1, 200, "audio/mpeg", bytes(256 * 1024), 20);
        Podcast7026 list = Robolectric.buildActivity(Podcast7026.class).setup().get();
        assertTrue(host.runUntil(() -> rowCount(list) == 3, 20000));
        Podcast7026_Episode episode = openEpisode(list, 0);
        // An episode that is not cached offers only the download entry.
        assertTrue(host.runUntil(() -> menu(episode).equals("download"), 20000));

        shadowOf(episode).clickMenuItem(R.id.download);
        ProgressBar bar = episode.findViewById(R.id.download_progress);
        TextView status = episode.findViewById(R.id.status_text);
        // The bar's maximum is the byte count, 262144. The text divides by 1024, which gives "of
        // 256.0 KB" with one decimal, and while the download runs the menu offers only
        // cancel_download.
        assertTrue(host.runUntil(() -> bar.getVisibility() == View.VISIBLE && bar.getProgress() > 0
                && bar.getMax() == 256 * 1024
                && status.getText().toString().matches("Downloading \\d+\\.\\d of 256\\.0 KB")
                && menu(episode).equals("cancel_download"), 20000));

        // The longer limit leaves room for the whole slow transfer.
        assertTrue(host.runUntil(() -> menu(episode).equals("delete"), 30000));
        // When the download finishes, the progress bar is hidden and the status reads Downloaded.
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("Downloaded", status.getText().toString());
    }

    @Test
    public void notFoundAndHtmlAnswersEndInErrorWithoutAFile() throws Exception {
        // Only EP2 is served, and as HTML. EP1 has no entry at all, and the test expects the EP1
        // error toast to mention 404.
        server.serve(EP2, "text/html", "<html>login</html>".getBytes("UTF-8"));
        Podcast7026 list = Robolectric.buildActivity(Podcast7026.class).setup().get();
        assertTrue(host.runUntil(() -> rowCount(list) == 3, 20000));
        AudioCacheService cache = host.service(AudioCacheService.class);

        contextMenu(list, 0, R.string.audio_context_menu_download);
        assertTrue(host.runUntil(() -> "Error".equals(rowStatus(list, 0)) && toast().contains("404"), 20000));
        // A failed download leaves no file at the path the cache had chosen.
        assertFalse(new File(cache.getFilePath(EP1)).exists());

        contextMenu(list, 1, R.string.audio_context_menu_download);
        assertTrue(host.runUntil(() -> "Error".equals(rowStatus(list, 1)) && toast().contains("content-type"), 20000));
        assertFalse(new File(cache.getFilePath(EP2)).exists());
        // Neither failure leaves an entry that counts as cached.
        assertFalse(cache.isInCache(EP1) || cache.isInCache(EP2));
    }

    @Test
    public void aDownloadedEpisodePlaysItsFileFromTheSavedPosition() throws Exception {
        // The cached entry has a saved position of 42000 ms.
        File file = downloaded(EP1, 42000);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
        Podcast7026 list = Robolectric.buildActivity(Podcast7026.class).setup().get();
        assertTrue(host.runUntil(() -> rowCount(list) == 3 && "Downloaded".equals(rowStatus(list, 0)), 20000));
        Podcast7026_Episode episode = openEpisode(list, 0);
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        // The seek bar shows the saved position before anything plays.
        assertTrue(host.runUntil(() -> seekBar.getProgress() == 42000, 20000));

        episode.findViewById(R.id.play).performClick();
        AudioService audio = host.service(AudioService.class);
        assertTrue(host.runUntil(() -> audio.isPlaying(), 20000));
        assertTrue(audio.isPlayingFromCache());
        // A position from 42000 up to 60000 shows that playback resumed from the saved point and
        // not from 0.
        assertTrue(String.valueOf(audio.getCurrentPosition()), audio.getCurrentPosition() >= 42000
                && audio.getCurrentPosition() < 60000);
        // No request reaches the server, so playback came from the file alone.
        assertEquals(0, server.hits(EP1));
    }

    // ----------------------------------------------------------------------------------------------------

    /** A finished download with a saved position, as an earlier run left it. */
    private File downloaded(String uri, int position) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // createFilePath decides where the file goes, and the directories are created here because
        // only a real file counts as downloaded.
        File file = new File(map.createFilePath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes(4096));
        map.setFilePath(uri, file.getPath());
        map.setKeep(uri, true);
        map.setIndex(uri, position, CacheItem.CacheStatus.DOWNLOADED);
        // Saved under the cache service's own file name, so the service finds this entry when it
        // starts.
        map.save(app, "audio_cache.dat");
        return file;
    }

    private static String toast() {
        // String.valueOf turns a missing toast into "null", so equals and contains do not throw
        // while the test waits.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Opens the episode screen from the list's row, as a tap does. */
    private Podcast7026_Episode openEpisode(Podcast7026 list, int row) {
        // A tap on the row starts the episode activity. Robolectric only records that intent, so
        // the activity is built from it on the next line.
        layOut(list).findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        Podcast7026_Episode episode = Robolectric.buildActivity(Podcast7026_Episode.class, intent).setup().visible().get();
        // One host step lets the new screen's first background work run.
        host.step();
        return episode;
    }

    /** The ids of the visible download entries of the episode screen's menu, joined by spaces. */
    private static String menu(Podcast7026_Episode episode) {
        // Reads the toolbar's menu because the download entries live there.
        Menu menu = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
        StringBuilder names = new StringBuilder();
        for (int id : new int[] {R.id.download, R.id.cancel_download, R.id.delete}) {
            MenuItem item = menu.findItem(id);
            if (item != null && item.isVisible()) {
                // Resource entry names give stable strings such as "cancel_download" that the
                // tests compare against.
                names.append(names.length() > 0 ? " " : "").append(episode.getResources().getResourceEntryName(id));
            }
        }
        // An empty string means none of the three entries is visible.
        return names.toString();
    }

    private static byte[] bytes(int size) {
        byte[] body = new byte[size];
        for (int i = 0; i < size; i++) {
            // The byte cast wraps every 256 values, so the body is a repeating pattern; a lost or
            // shifted chunk makes Arrays.equals fail.
            body[i] = (byte) i;
        }
        return body;
    }

    /** The saved cache map, or an empty one. */
    private AudioCacheMap stored(String filename) {
        try {
            return AudioCacheMap.load(app, filename);
        } catch (IOException e) {
            // An unreadable or missing file counts as an empty map, so waits keep polling instead
            // of failing.
            return AudioCacheMap.EMPTY;
        }
    }


    private static RecyclerView layOut(Podcast7026 list) {
        // Runs pending main-thread work first, so adapter updates are applied before the layout.
        shadowOf(Looper.getMainLooper()).idle();
        View root = list.getWindow().getDecorView();
        // A fixed measure and layout at 480x800 makes RecyclerView bind the rows that fit; without
        // it findViewHolderForAdapterPosition can find nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        return list.findViewById(R.id.recycler);
    }

    private static int rowCount(Podcast7026 list) {
        // Counts only the laid-out children, which matches the row count here because all three
        // rows fit.
        return layOut(list).getChildCount();
    }

    /** The status text a row shows, "" when it shows none. */
    private static String rowStatus(Podcast7026 list, int row) {
        View view = layOut(list).findViewHolderForAdapterPosition(row).itemView;
        TextView status = view.findViewById(R.id.track_list_status);
        // A hidden status view counts as "" and not as its stale text.
        return status.getVisibility() == View.VISIBLE ? status.getText().toString() : "";
    }

    /** Long-presses the row and picks the entry with this title from its context menu. */
    private void contextMenu(Podcast7026 list, int row, int titleId) {
        // A long press opens the context menu as a dialog, and idling the looper lets that dialog
        // appear before it is read.
        layOut(list).findViewHolderForAdapterPosition(row).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        String title = app.getString(titleId);
        for (int i = 0; i < items.getCount(); i++) {
            // Matches on the displayed title, so the entry order in the menu does not matter.
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(dialog).clickOnItem(i);
                // Lets the item's action run on the main thread before the test goes on.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails with the title when the entry is absent, for example when the row's status hides
        // it.
        throw new AssertionError(title + " not in the menu");
    }
}
