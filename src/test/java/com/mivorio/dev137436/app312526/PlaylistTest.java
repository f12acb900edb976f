/*
 * Round-trips a playlist through its saved file. The list is built with awkward values: a
 * non-ASCII title, an empty description, a null track title, mixed track types and extra item
 * fields. It is saved through EpisodeListTest.save with a chosen time, loaded with PlaylistStorage
 * and rebuilt as a Playlist. The test then checks that the time, equalityChecker, the four name
 * fields and the file name all survive.
 */
package com.mivorio.dev137436.app312526;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * The playlist file the manager saves and loads (Podcast7026_playlist.json).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Robolectric's application is the context for both saving and loading.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fileKeepsEveryFieldOfTheListAndItsTracks() throws Exception {
        Playlist.PlaylistBuilder builder = EpisodeListTest.builder();
        builder.resourcesTitle = "Pódcast – ünïcode";
        builder.description = "";
        builder.trackSource = "feed";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The title and description arrays are shorter than the URIs and hold a null and an empty
        // string, so the file must keep missing and empty values.
        Playlist playlist = builder.withTrackData(
                new String[] {"/sdcard/a.mp3", "b.mp3", "http://radio.example.com/live"},
                new String[] {"Ä title", null},
                new String[] {"", "desc"},
                new String[] {"LOCAL_FILE", "ASSET", "LIVE_STREAM"}).build();
        // These fields are set on the first item after build, so they must be written to the file
        // as well.
        AudioItem item = playlist.items.get(0);
        item.date = "Tue, 05 Mar 2024 14:07:09 GMT";
        item.duration = 3723;
        item.artist = "Artist";
        item.album = "Album";

        long before = System.currentTimeMillis();
        // The save time is set 1000 ms in the past, so the loaded savedAtMillis must be that value
        // and not a time stamped while loading.
        EpisodeListTest.save(app, playlist, before - 1000L);
        Playlist.PlaylistStorage storage = new Playlist.PlaylistStorage();
        storage.load(app, EpisodeListTest.FILE);
        Playlist loaded = new Playlist(storage, app);

        assertEquals(before - 1000L, storage.savedAtMillis);
        assertTrue(Playlist.equalityChecker().equal(playlist, loaded));
        // The four name fields are compared directly, alongside equalityChecker.
        assertEquals(Arrays.asList(playlist.name, playlist.resourcesTitle, playlist.sourceName, playlist.trackSource),
                Arrays.asList(loaded.name, loaded.resourcesTitle, loaded.sourceName, loaded.trackSource));
        assertEquals(EpisodeListTest.FILE, loaded.fileName);
    }
}
