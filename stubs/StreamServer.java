/*
 * Stand-in for the stream server the app's remote tracks live on (not a real one), outside the
 * build. Run: java stubs/StreamServer.java [port]   (port 8000 by default; files from stubs/media,
 * or the folder the "media" system property names).
 *   /media/NAME  a file of the media folder
 *   /live        a live stream: loops live.wav of the media folder (tone_c.wav if absent) to
 *                each listener at its own byte rate, until the listener leaves
 *   /7.html      the status page, computed from the live connections:
 *                <html><body>CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE</body></html>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamServer {
    static final int MAX_LISTENERS = 32;
    static final AtomicInteger current = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    static final Set<String> unique = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        Path media = Paths.get(System.getProperty("media", "stubs/media"));
        Path live = Files.exists(media.resolve("live.wav")) ? media.resolve("live.wav") : media.resolve("tone_c.wav");
        byte[] liveBytes = Files.readAllBytes(live);
        // A WAV header holds the byte rate at offset 28, little-endian.
        int byteRate = (liveBytes[28] & 0xff) | (liveBytes[29] & 0xff) << 8 | (liveBytes[30] & 0xff) << 16 | (liveBytes[31] & 0xff) << 24;
        String songTitle = live.getFileName().toString().replaceFirst("\\.[^.]*$", "");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/media/", exchange -> {
            Path file = media.resolve(exchange.getRequestURI().getPath().substring("/media/".length())).normalize();
            if (!file.startsWith(media) || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, contentType(file.toString()), Files.readAllBytes(file));
            }
        });
        server.createContext("/live", exchange -> {
            int now = current.incrementAndGet();
            peak.accumulateAndGet(now, Math::max);
            unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                int chunk = Math.max(byteRate / 10, 1);
                for (int offset = 0; ; offset = (offset + chunk) % liveBytes.length) {
                    out.write(liveBytes, offset, Math.min(chunk, liveBytes.length - offset));
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException e) {
                // The listener left
            } finally {
                current.decrementAndGet();
            }
        });
        server.createContext("/7.html", exchange -> {
            // The status field is always 1, and MAX_LISTENERS is a fixed 32 that /live never
            // enforces, whereas a real stream server reports its configured limit and turns
            // listeners away past it.
            String body = current.get() + "," + 1 + "," + peak.get() + "," + MAX_LISTENERS + "," + unique.size() + ","
                    + (byteRate * 8 / 1000) + "," + songTitle;
            send(exchange, 200, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("Stream server on http://localhost:" + port + "/ serving " + media.toAbsolutePath());
    }

    static String contentType(String name) {
        return name.endsWith(".wav") ? "audio/x-wav" : name.endsWith(".m3u") ? "audio/x-mpegurl"
                : name.endsWith(".html") ? "text/html" : "application/octet-stream";
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
