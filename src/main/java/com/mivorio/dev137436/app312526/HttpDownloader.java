/*
 * Fetches HTTP resources in two steps that callers chain. openConnection sends a GET, walks
 * redirects itself and rejects error statuses, returning a connection whose response is ready;
 * download then copies that body into a file while a TransferListener learns the size, sees each
 * block and may cancel. hasUnacceptableContentType lets the caller reject the response by media
 * type between the two steps. Once download is called it owns the connection and always
 * disconnects it.
 */
package com.mivorio.dev137436.app312526;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Opens HTTP connections and streams response bodies into files, for FileDownloader.
 */
public final class HttpDownloader {

    /**
     * Told about a transfer; onProgress returns true to stop it.
     */
    public interface TransferListener {
        /**
         * The size of the read buffer; called after setTotalBytes.
         */
        int getBufferSize();

        /**
         * Called after each block written to the file, with the bytes written so far.
         * Returns true to cancel the transfer.
         */
        boolean onProgress(long bytesTransferred);

        /**
         * Called with the content length (0 when unknown) before the first onProgress.
         */
        void setTotalBytes(long totalBytes);
    }

    /**
     * The loop follows at most 10 redirects and throws on the 11th redirect response.
     */
    private static final int MAX_REDIRECTS = 10;

    private HttpDownloader() {
    }

    /**
     * Opens a GET connection to the url and follows redirects, also between http and https
     * (HttpURLConnection does not follow those by itself). An error status (400 and above) is
     * thrown as an IOException naming it.
     *
     * @param acceptHeader the Accept header, or null for none
     * @param userAgent the User-Agent header, or null for the default
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL target = new URL(url);
        // redirects counts the hops already followed; each pass opens a fresh connection to the
        // current target.
        for (int redirects = 0; ; redirects++) {
            URLConnection urlConnection = target.openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP URL: " + target);
            }
            HttpURLConnection conn = (HttpURLConnection) urlConnection;
            // Automatic following is off so that every redirect status comes back to this loop,
            // whatever the scheme of the next URL.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            if (acceptHeader != null) {
                conn.setRequestProperty("Accept", acceptHeader);
            }
            if (userAgent != null) {
                conn.setRequestProperty("User-Agent", userAgent);
            }

            // getResponseCode sends the request and waits for the status line, so the timeouts and
            // headers must be set before it.
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308) {
                String location = conn.getHeaderField("Location");
                // The redirect response is released before the next hop is opened.
                conn.disconnect();
                if (location == null) {
                    throw new IOException("HTTP " + code + " without a Location: " + target);
                }
                if (redirects >= MAX_REDIRECTS) {
                    throw new IOException("Too many redirects: " + url);
                }
                target = new URL(target, location);
                continue;
            }
            if (code >= 400) {
                String message = conn.getResponseMessage();
                conn.disconnect();
                throw new IOException("HTTP " + code + (message != null ? " " + message : "") + ": " + target);
            }
            // Any other status below 400, 304 included, goes back to the caller with the
            // connection still open.
            return conn;
        }
    }

    /**
     * True when the response's content type (without parameters) is one of the given types.
     */
    public static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<String> mimeTypes) {
        String contentType = conn.getContentType();
        // A response without a Content-Type is never rejected.
        if (contentType == null) {
            return false;
        }
        // Parameters are cut and case is ignored: "Text/HTML; charset=UTF-8" is compared as
        // text/html.
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            if (mimeType != null && contentType.equals(mimeType.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Streams the response body into the file, reporting progress to the listener. When the
     * listener cancels, or the transfer fails, the partial file is deleted; a cancel returns
     * normally, a failure throws. The connection is disconnected in every case.
     */
    public static void download(HttpURLConnection conn, File target, TransferListener listener) throws IOException {
        boolean complete = false;
        try {
            long totalBytes = 0;
            String contentLength = conn.getHeaderField("Content-Length");
            if (contentLength != null) {
                try {
                    // A negative length becomes 0 and so does an unparsable one, so setTotalBytes
                    // always gets zero or more, with 0 meaning unknown.
                    totalBytes = Math.max(0, Long.parseLong(contentLength.trim()));
                } catch (NumberFormatException e) {
                    totalBytes = 0;
                }
            }
            listener.setTotalBytes(totalBytes);

            InputStream in = conn.getInputStream();
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    // The buffer is sized only after setTotalBytes, so the listener may choose its
                    // size from the total.
                    byte[] buffer = new byte[listener.getBufferSize()];
                    long transferred = 0;
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        transferred += count;
                        // transferred is cumulative: after reads of 8192 and 4000 bytes the
                        // listener sees 8192, then 12192.
                        if (listener.onProgress(transferred)) {
                            return;   // cancelled: the finally blocks delete the partial file
                        }
                    }
                    out.flush();
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            // Reached only after the whole body was copied and flushed and both streams were
            // closed; an exception or the cancel return leaves it false.
            complete = true;
        } finally {
            conn.disconnect();
            if (!complete) {
                // The partial file is removed on a cancel and on a failure alike.
                target.delete();
            }
        }
    }
}
