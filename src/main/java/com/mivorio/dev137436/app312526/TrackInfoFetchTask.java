/*
 * Fetches a live stream's status page on a background thread and turns it into TrackMetadata.
 * doInBackground derives the status url from the stream url, reads the page into memory, strips
 * its markup with HtmlCompat and passes the remaining line to parseStatus. Any failure, non-200
 * reply or malformed line yields null, which the base class hands to its callback.
 */
package com.mivorio.dev137436.app312526;

import android.support.v4.text.HtmlCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its Shoutcast server: the "7.html" page on the stream's host
 * and port holds one line, "currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle", wrapped in HTML. Run with the stream's uri.
 */
public class TrackInfoFetchTask extends TrackInfoTask<String> {
    private static final int TIMEOUT_MILLIS = 15000;

    public TrackInfoFetchTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        // With no uri to work from, the callback gets null.
        if (params.length == 0 || params[0] == null) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(params[0]);
            // Keeps the scheme, host and port but drops the stream's path and query. A stream url
            // without a port gives -1, which URL takes as the scheme's default port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends the audio itself, not the page, to clients that are not browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Checking cancellation here skips the body download for a task that is no longer
            // wanted.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || isCancelled()) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[1024];
                int count;
                // A cancel stops the loop early. The partial page is still parsed, but a cancelled
                // AsyncTask does not deliver its result through onPostExecute.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // The page is Latin-1 text; the song title may hold HTML entities.
            String html = out.toString("ISO-8859-1");
            // Trimming removes the whitespace the stripped markup leaves around the line before it
            // is split.
            return parseStatus(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @param line the status line without its markup, for example "2,1,10,100,2,128,Artist - Song";
     *             the song title may contain commas
     * @return the metadata, or null when the line does not have that shape
     */
    static TrackMetadata parseStatus(String line) {
        // The limit of 7 puts everything after the sixth comma into the title:
        // "2,1,10,100,2,128,A, B" gives the title "A, B". A line with fewer than six commas gives
        // fewer fields.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            int currentListeners = Integer.parseInt(fields[0].trim());
            int streamStatus = Integer.parseInt(fields[1].trim());
            int peakListeners = Integer.parseInt(fields[2].trim());
            int maxListeners = Integer.parseInt(fields[3].trim());
            int uniqueListeners = Integer.parseInt(fields[4].trim());
            int bitrate = Integer.parseInt(fields[5].trim());
            // The constructor takes unique listeners before peak and max, so the values are passed
            // in a different order from the line's.
            return new TrackMetadata(fields[6].trim(), streamStatus, currentListeners,
                    uniqueListeners, peakListeners, maxListeners, bitrate);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
