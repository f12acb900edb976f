/*
 * Drives SetRingtoneService under Robolectric, with TestServer standing in for the network. Each
 * test starts the service with an intent built by ringtoneIntent and waits on the broadcasts that
 * AppHost collects. It then checks the system's notification sound setting. One test serves a
 * downloadable episode and expects its exact bytes behind the new sound URI. The other sends a
 * live stream, an episode answered with 404 and a missing local file, and expects three error
 * broadcasts and no sound set.
 */
package com.mivorio.dev137436.app312526;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * SetRingtoneService makes an episode the notification sound, and refuses what has no file.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String EPISODE_1 = "http://podcast.example.com/episodes/episode1.mp3";
    private static final String EPISODE_2 = "http://podcast.example.com/episodes/episode2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void episodeBecomesNotificationSound() throws Exception {
        AppHost host = new AppHost();
        // Listening for both outcomes lets a failure end the wait too, so a broken download shows
        // up as a wrong action rather than only as a timeout.
        List<Intent> results = host.listen(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        // Filling byte i with (byte) i gives a repeating 0..127, -128..-1 pattern, so a copy that
        // is cut short, shifted or zero-filled fails the byte comparison at the end.
        byte[] audio = new byte[5000];
        for (int i = 0; i < audio.length; i++) {
            audio[i] = (byte) i;
        }
        try (TestServer server = new TestServer()) {
            server.serve(EPISODE_1, "audio/mpeg", audio);
            app.startService(ringtoneIntent(
                    new AudioItem(EPISODE_1, "Episode 1: Getting started", null, AudioItem.ItemType.REMOTE)));
            assertTrue(host.runUntil(() -> results.size() == 1, 20000));
        }
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, results.get(0).getAction());

        // Reading the stored URI back through the content resolver proves that the downloaded
        // bytes sit where the setting points, not just that the setting changed.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(sound);
        assertArrayEquals(audio, read(sound));
    }

    @Test
    public void liveStreamOrMissingFileEndsInError() throws Exception {
        AppHost host = new AppHost();
        List<Intent> results = host.listen(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR);
        try (TestServer server = new TestServer()) {
            // A 404 with an empty body, so the download itself fails for this episode.
            server.serve(EPISODE_2, 404, "text/plain", new byte[0], 0);
            app.startService(ringtoneIntent(
                    new AudioItem("http://radio.example.com:8000/;stream.mp3", "Radio", null, AudioItem.ItemType.LIVE_STREAM)));
            app.startService(ringtoneIntent(
                    new AudioItem(EPISODE_2, "Episode 2", null, AudioItem.ItemType.REMOTE)));
            // This file under the app's files directory is never created, so the local path has
            // nothing to read.
            app.startService(ringtoneIntent(new AudioItem(
                    new File(app.getFilesDir(), "gone.mp3").getPath(), "Gone", null, AudioItem.ItemType.LOCAL_FILE)));
            assertTrue(host.runUntil(() -> results.size() == 3, 20000));
        }
        for (Intent result : results) {
            assertEquals(SetRingtoneService.BROADCAST_ERROR, result.getAction());
            assertNotNull(result.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        }
        // The first result belongs to the live stream, the first service request made; its message
        // is the live-stream resource filled with the notification-sound label.
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                results.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
        // None of the three failed requests may leave a notification sound behind.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    /**
     * The extras are keyed by literal strings rather than constants, so they have to be kept equal
     * to the keys the service reads.
     */
    private Intent ringtoneIntent(AudioItem item) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev137436.app312526.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev137436.app312526.SetRingtoneService.AUDIO_FOLDER", "");
        intent.putExtra("com.mivorio.dev137436.app312526.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_NOTIFICATION);
        return intent;
    }

    private byte[] read(Uri uri) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[1024];
            int count;
            // Copies 1 KB at a time until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
        return out.toByteArray();
    }
}
