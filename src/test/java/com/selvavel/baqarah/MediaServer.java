package com.selvavel.baqarah;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The remote tracks' server at localhost:8000 for the tests: the remote file, the .m3u list, a
 * status page that the test sets, an HTML page, and a file that comes slowly.
 */
class MediaServer {
    /**
     * The file is 20000 bytes, the size CacheTest checks a downloaded file against.
     */
    static final byte[] FILE = new byte[20000];
    /** Run when the list is asked for, before it is sent. */
    volatile Runnable onList;
    /**
     * This page parses as 3 current, status 1, peak 5, max 32, unique 2, bitrate 128 and title
     * Song One.
     */
    volatile String statusPage = "<html><body>3,1,5,32,2,128,Song One</body></html>";
    private final HttpServer server;

    MediaServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        // A thread per request lets a slow transfer run while other requests are answered.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/media/tone_c.wav", e -> send(e, "audio/x-wav", FILE));
        server.createContext("/media/list.m3u", e -> {
            if (onList != null) {
                onList.run();
            }
            // The list mixes a relative entry, tone_d.wav, with an absolute one for tone_e.wav.
            send(e, "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:1,Tone D\ntone_d.wav\nhttp://localhost:8000/media/tone_e.wav\n".getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/7.html", e -> send(e, "text/html", statusPage.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/media/page.html", e -> send(e, "text/html", "<html></html>".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/media/slow.wav", e -> {
            e.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // A length of 0 makes HttpServer send the body chunked, with no Content-Length.
            e.sendResponseHeaders(200, 0);
            try (OutputStream out = e.getResponseBody()) {
                // 50 writes of 8192 bytes with 100 ms pauses come to about 400 KB over five
                // seconds, long enough for a test to cancel mid-transfer.
                for (int i = 0; i < 50; i++) {
                    out.write(FILE, 0, 8192);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException ignored) {
                // The client left
            }
        });
        server.start();
    }

    void stop() {
        server.stop(0);
    }

    private static void send(HttpExchange e, String type, byte[] body) throws IOException {
        e.getResponseHeaders().set("Content-Type", type);
        // The exact length is declared, so clients see a Content-Length matching the body.
        e.sendResponseHeaders(200, body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }
}
