package dorsafen.insight.agent.utils;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dorsafen.nmp.sdk.TestStreams;

import static dorsafen.insight.agent.utils.ContentTypeHelper.DASH;
import static dorsafen.insight.agent.utils.ContentTypeHelper.HLS;
import static dorsafen.insight.agent.utils.ContentTypeHelper.UNKNOWN;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ContentTypeHelperTest {

    @Test
    public void tellsHlsAndDashFromTheExtensionElseAsksTheServer() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.getResponseHeaders().set("Content-Type",
                    exchange.getRequestURI().getPath().equals("/live") ? "application/dash+xml" : "text/html");
            // A length of -1 sends headers only, with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        List<Integer> types = new CopyOnWriteArrayList<>();
        // The extension check ignores case, and the answer comes before the call returns, because
        // the assertion follows without waiting.
        ContentTypeHelper.getContentType(base + "/vod/master.M3U8", types::add);
        ContentTypeHelper.getContentType(base + "/vod/manifest.mpd", types::add);
        assertEquals(List.of(HLS, DASH), types);
        // Without a known extension the server is asked by a HEAD request, and the answer comes
        // later.
        ContentTypeHelper.getContentType(base + "/live", types::add);
        TestStreams.await(() -> types.size() == 3);
        // A text/html reply gives UNKNOWN.
        ContentTypeHelper.getContentType(base + "/page", types::add);
        TestStreams.await(() -> types.size() == 4);
        // As a URL or URI: the extension is looked for in the path, the server asked at the whole address.
        ContentTypeHelper.getContentType(URI.create(base + "/vod/manifest.mpd?v=1"), types::add);
        ContentTypeHelper.getContentType(new URL(base + "/live?v=1"), types::add);
        TestStreams.await(() -> types.size() == 6);
        ContentTypeHelper.getContentType(URI.create(base + "/live"), types::add);
        TestStreams.await(() -> types.size() == 7);
        server.stop(0);
        assertEquals(List.of(HLS, DASH, DASH, UNKNOWN, DASH, DASH, DASH), types);
        // Only four requests arrive: extension matches never reach the server, and the query is
        // kept in the request.
        assertEquals(List.of("HEAD /live", "HEAD /page", "HEAD /live?v=1", "HEAD /live"), asked);
    }
}
