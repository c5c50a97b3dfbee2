package dorsafen.nmp.sdk;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Serves small streams (playlists, subtitles) from memory on 127.0.0.1 for tests, and waits for
 * work done on other threads while running the main looper.
 */
public final class TestStreams implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String> files = new ConcurrentHashMap<>();

    public TestStreams() throws IOException {
        // Port 0 takes any free port. Backlog 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Serves body at path; returns its URL. */
    public String put(String path, String body) {
        files.put(path, body);
        return url(path);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** A media playlist of segments of these lengths in seconds. */
    public static String media(double... segments) {
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:10\n");
        for (int i = 0; i < segments.length; i++) {
            // Lengths print as doubles ("4.0", "2.5"). Segments are named segment0.ts,
            // segment1.ts, ... next to the playlist.
            playlist.append("#EXTINF:").append(segments[i]).append(",\nsegment").append(i).append(".ts\n");
        }
        return playlist.append("#EXT-X-ENDLIST\n").toString();
    }

    /** A URL on 127.0.0.1 where nothing answers. */
    public static String deadUrl(String path) throws IOException {
        // The socket closes on return, freeing the port, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + path;
        }
    }

    /** Runs the main looper, without moving its clock, until done holds (30 s at most). */
    public static void await(Callable<Boolean> done) throws Exception {
        // 3000 rounds of 10 ms sleep make about 30 s. idle() delivers what worker threads have
        // posted without moving the clock.
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    private void answer(HttpExchange exchange) throws IOException {
        String body = files.get(exchange.getRequestURI().getPath());
        if (body == null) {
            // -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            // Only playlists get a content type. Other bodies have none, so a player must work out
            // their type another way.
            if (body.startsWith("#EXTM3U")) {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
            }
            // HEAD gets headers only. GET gets the exact length.
            exchange.sendResponseHeaders(200, head ? -1 : bytes.length);
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
        // Closed on every path, including the 404.
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
