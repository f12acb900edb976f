/*
 * Runs a loopback HTTP server and points the JVM's http proxy properties at it, so proxied
 * requests arrive with their full URL and are looked up in answers. serve registers or replaces
 * the answer for a URL, and the handler counts every request in hits before answering it. hits
 * reports those counts. The server must be closed, normally by try-with-resources, because the
 * proxy properties are JVM-wide and close is what clears them.
 */
package com.mivorio.dev137436.app312526;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 that the JVM's http proxy setting points at, so the app's own
 * plain-http URLs (sample episodes, the feed) reach it unchanged. Each full URL answers with the
 * body, content type and status it was given; others answer 404.
 */
final class TestServer implements AutoCloseable {
    /**
     * One registered response; a delayPerKilobyteMillis of 0 sends the body without pausing.
     */
    private static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;
        final long delayPerKilobyteMillis;

        Answer(int status, String contentType, byte[] body, long delayPerKilobyteMillis) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.delayPerKilobyteMillis = delayPerKilobyteMillis;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Answer> answers = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            // Requests sent through a proxy carry the absolute URL; otherwise the URL is rebuilt
            // from the Host header, so both forms key the same maps.
            String url = uri.isAbsolute() ? uri.toString()
                    : "http://" + exchange.getRequestHeaders().getFirst("Host") + uri;
            // Counted before the lookup, so requests to unknown URLs count too.
            hits.computeIfAbsent(url, k -> new AtomicInteger()).incrementAndGet();
            Answer answer = answers.get(url);
            if (answer == null) {
                answer = new Answer(404, "text/plain", "not found".getBytes("UTF-8"), 0);
            }
            exchange.getResponseHeaders().set("Content-Type", answer.contentType);
            // The length is announced up front and matches the bytes the loop writes.
            exchange.sendResponseHeaders(answer.status, answer.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Sends 1024-byte chunks and flushes each one so the client has it before the
                // pause. The pause follows every chunk, so a 1600-byte body at 3000 ms per
                // kilobyte goes out as two chunks with 6 s of sleeping.
                for (int offset = 0; offset < answer.body.length; offset += 1024) {
                    out.write(answer.body, offset, Math.min(1024, answer.body.length - offset));
                    out.flush();
                    if (answer.delayPerKilobyteMillis > 0) {
                        Thread.sleep(answer.delayPerKilobyteMillis);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // The client went away, for example a cancelled download.
            }
        });
        // One thread a request, so a slow answer does not hold up the next request
        server.setExecutor(executor);
        server.start();
        // These properties are JVM-wide, so only one TestServer can be in use at a time.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        System.setProperty("http.nonProxyHosts", "");
    }

    /** Answers the URL with status 200 and the body. */
    TestServer serve(String url, String contentType, byte[] body) {
        return serve(url, 200, contentType, body, 0);
    }

    /** Answers the URL with the status and body, sleeping after each kilobyte sent. */
    TestServer serve(String url, int status, String contentType, byte[] body, long delayPerKilobyteMillis) {
        // A later call for the same URL replaces the answer, which the tests use to change a feed
        // between fetches.
        answers.put(url, new Answer(status, contentType, body, delayPerKilobyteMillis));
        return this;
    }

    /** How many requests reached the URL. */
    int hits(String url) {
        AtomicInteger count = hits.get(url);
        // Zero for a URL that was never requested.
        return count == null ? 0 : count.get();
    }

    @Override
    public void close() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        // stop(0) closes at once without waiting for open exchanges, and shutdownNow then
        // interrupts any handler still sleeping.
        server.stop(0);
        executor.shutdownNow();
    }
}
