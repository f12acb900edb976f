/*
 * Robolectric tests for the live-stream track-info dialog on the Podcast7026 list screen, and for
 * the Shoutcast status-line parsing behind it. Each network test creates an AppHost and a
 * TestServer that answers fixed URLs. It then polls host.runUntil, with a limit of 20000, until
 * the fetch task has delivered its result. The parsing test calls TrackInfoFetchTask.parseStatus
 * directly, with no server.
 */
package com.mivorio.dev137436.app312526;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The list screen's track-info dialog for a live stream and the Shoutcast status
 * rules it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The status page keeps the stream's host and port and replaces the ";stream.mp3" path with
     * /7.html.
     */
    private static final String STREAM = "http://radio.example.com:8000/;stream.mp3";
    private static final String STATUS_PAGE = "http://radio.example.com:8000/7.html";
    /** Podcast7026's GETTING_TRACK_INFO_DIALOG_ID. */
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    @Test
    public void recreatedScreenShowsFetchedTrackInfo() throws Exception {
        AppHost host = new AppHost();
        try (TestServer server = new TestServer()) {
            // The seven fields arrive inside HTML with an &amp; entity, so the title asserted
            // below only matches if tags are stripped and entities decoded.
            server.serve(STATUS_PAGE, "text/html", ("<html><body>5,1,9,50,4,64,Tom &amp; Jerry, Live</body></html>")
                    .getBytes(StandardCharsets.ISO_8859_1));
            Bundle state = new Bundle();
            // Under this key, the saved state marks the screen as being midway through a
            // track-info fetch for this item.
            state.putParcelable("GettingTrackInfo",
                    new AudioItem(STREAM, "Radio", "Live talk", AudioItem.ItemType.LIVE_STREAM));
            Podcast7026 list = Robolectric.buildActivity(Podcast7026.class).setup(state).get();
            // The system's part: the progress dialog that was showing is shown again.
            list.showDialog(GETTING_TRACK_INFO_DIALOG_ID);
            assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null, 20000));
            // Reshowing the dialog after recreation must cause exactly one status request.
            assertEquals(1, server.hits(STATUS_PAGE));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String eol = System.getProperty("line.separator");
        // The title is the item name, a blank line, then the song title from the status page.
        assertEquals("Radio" + eol + eol + "Tom & Jerry, Live", text(dialog, R.id.title_text));
        assertEquals("Live talk", text(dialog, R.id.description_text));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // A live stream shows the Shoutcast line and hides the artist, album and year rows.
        for (int id : new int[]{R.id.artist_heading, R.id.artist_text, R.id.album_heading, R.id.album_text,
                R.id.year_heading, R.id.year_text}) {
            assertEquals(View.GONE, dialog.findViewById(id).getVisibility());
        }
    }

    @Test
    public void statusLineParsing() {
        // The fields are, in order: current listeners, stream status, peak, max and unique
        // listeners, then bitrate. Everything after the sixth comma is the title, commas included.
        TrackMetadata metadata = TrackInfoFetchTask.parseStatus("2,1,10,100,3,128,Artist - Song, part 2");
        assertEquals(2, metadata.currentListeners);
        assertEquals(1, metadata.streamStatus);
        assertEquals(10, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(3, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, part 2", metadata.getSongTitle());
        // An offline stream has no song title.
        assertEquals("", TrackInfoFetchTask.parseStatus("0,0,0,32,0,0,").getSongTitle());
        // Only six fields, or a non-numeric count, gives null.
        assertNull(TrackInfoFetchTask.parseStatus("2,1,10,100,3,128"));
        assertNull(TrackInfoFetchTask.parseStatus("two,1,10,100,3,128,Song"));
    }

    @Test
    public void missingStatusPageGivesNoMetadata() throws Exception {
        AppHost host = new AppHost();
        try (TestServer server = new TestServer()) {
            server.serve("http://gone.example.com:8000/7.html", 404, "text/html", new byte[0], 0);
            List<TrackMetadata> results = new ArrayList<>();
            // The task is given the stream URL and derives the status page itself.
            new TrackInfoFetchTask(results::add).execute("http://gone.example.com:8000/;stream.mp3");
            assertTrue(host.runUntil(() -> results.size() == 1, 20000));
            // A 404 still produces exactly one callback, carrying null.
            assertNull(results.get(0));
        }
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
