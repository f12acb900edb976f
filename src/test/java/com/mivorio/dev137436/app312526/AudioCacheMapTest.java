/*
 * Checks three things: that AudioCacheMap refuses damaged cache files, that its merge copies
 * entries and reports changes, and that HttpDownloader follows redirects and handles broken
 * bodies. The HTTP test runs against the local HttpServer built by server() and stops it in a
 * finally block, so the port is released even when an assertion fails.
 */
package com.mivorio.dev137436.app312526;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.content.Context;

import com.mivorio.dev137436.app312526.CacheItem.CacheStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The rules under the download cache: a corrupt cache file, merging maps, and HttpDownloader's
 * redirects and broken bodies.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aCorruptCacheFileIsAnIOException() throws Exception {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFilePath("a", "/sd/a.mp3");
        map.setStatus("b", CacheStatus.QUEUED);
        // save writes into the app's private files directory under this name, which is the same
        // file that getFileStreamPath resolves two lines below.
        map.save(context, "c.dat");

        File file = context.getFileStreamPath("c.dat");
        byte[] bytes = Files.readAllBytes(file.toPath());
        // Three damaged copies of the saved file: the real bytes with the last three cut off, a
        // bare four-byte file, and the real bytes with a status name changed to one that
        // CacheStatus lacks. ISO-8859-1 maps each byte to one char and back, so the replace alters
        // only the matched bytes and leaves every other byte as it was.
        for (byte[] corrupt : new byte[][] {Arrays.copyOf(bytes, bytes.length - 3), new byte[] {0, 0, 0, 9},
                new String(bytes, "ISO-8859-1").replace("QUEUED", "QUEUEX").getBytes("ISO-8859-1")}) {
            Files.write(file.toPath(), corrupt);
            try {
                AudioCacheMap.load(context, "c.dat");
                // Reached only if load accepted the damaged copy; every variant must throw
                // IOException.
                fail();
            } catch (IOException expected) {
                // the loader reports it as ERROR
            }
        }
    }

    @Test
    public void mergeTakesTheOtherMapsEntriesAndTellsOfChangedStatuses() {
        List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus("kept", CacheStatus.DOWNLOADED);
        map.setStatus("same", CacheStatus.ERROR);
        map.setIndex("replaced", 5, CacheStatus.DOWNLOADED);
        // The listener is attached only after this map's own entries are set, so told can hold
        // nothing from setup.
        map.statusListener = (key, status) -> told.add(key + "=" + status);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setStatus("same", CacheStatus.ERROR);
        other.setIndex("replaced", 7, CacheStatus.QUEUED);
        other.setStatus("new", CacheStatus.CANCELLED);

        map.merge(other);
        // The test does not fix the order of listener calls, so sorting keeps the assertion
        // independent of it.
        Collections.sort(told);
        // "same" is ERROR in both maps and is not reported, and "kept" is absent from other. Only
        // the status that changed (DOWNLOADED to QUEUED) and the new key are reported.
        assertEquals(Arrays.asList("new=CANCELLED", "replaced=QUEUED"), told);
        assertEquals(CacheStatus.DOWNLOADED, map.getStatus("kept"));
        // The index 7 from other replaced the map's own 5.
        assertEquals(7, map.getIndex("replaced"));
        other.setIndex("replaced", 9);
        // Changing other after the merge leaves map at 7, so the merged entry must not be the
        // object that other still holds.
        assertEquals(7, map.getIndex("replaced"));
    }

    @Test
    public void httpFollowsRedirectsEndsALoopAndKeepsNoBrokenFile() throws Exception {
        HttpServer server = server();
        try {
            // Uses the address and port the server actually bound, because server() asks for port
            // 0.
            String base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
            HttpURLConnection conn = HttpDownloader.openConnection(base + "/old", "audio/*", null, 5000, 5000);
            // /old answers with the relative Location "new", which resolves against /old to base +
            // "/new". The connection's final URL shows that the redirect was followed.
            assertEquals(base + "/new", conn.getURL().toString());
            conn.disconnect();
            try {
                // /loop redirects to itself, so the call has to stop with an IOException rather
                // than follow the redirect forever.
                HttpDownloader.openConnection(base + "/loop", "audio/*", null, 5000, 5000);
                fail();
            } catch (IOException expected) {
                // a redirect loop ends
            }

            // A body that breaks off is an error, and its part is not kept.
            File target = new File(context.getCacheDir(), "x.mp3");
            try {
                // The server declares 10000 bytes for /short but sends 100 and then closes, so the
                // download must end in an IOException.
                HttpDownloader.download(HttpDownloader.openConnection(base + "/short", null, null, 5000, 5000),
                        target, new HttpDownloader.TransferListener() {
                            public int getBufferSize() {
                                return 1024;
                            }

                            // The listener is passive: it records no total and returns false for
                            // every chunk.
                            public boolean onProgress(long bytes) {
                                return false;
                            }

                            public void setTotalBytes(long total) {
                            }
                        });
                fail();
            } catch (IOException expected) {
                // The partial file must not be left behind after the failure.
                assertFalse(target.exists());
            }
        } finally {
            server.stop(0);
        }
    }

    /** /old redirects to new, /loop to itself, /short breaks off; others 404. */
    private static HttpServer server() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 leaves the queue length to
        // the system default; binding to loopback keeps the server local.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = new byte[10000];
            if (path.equals("/old") || path.equals("/loop")) {
                exchange.getResponseHeaders().set("Location", path.equals("/old") ? "new" : "/loop");
                // A length of -1 sends the 302 with no body.
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/new") || path.equals("/short")) {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                // The header promises the full 10000 bytes even for /short, which is what makes
                // its body look cut off to the client.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body, 0, path.equals("/short") ? 100 : body.length);
                } catch (IOException e) {
                    // /short: the server closes the connection early
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing the exchange ends the response; for /short this comes after only 100 of the
            // 10000 declared bytes.
            exchange.close();
        });
        server.start();
        return server;
    }
}
