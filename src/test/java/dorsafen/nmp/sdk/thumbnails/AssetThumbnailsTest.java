package dorsafen.nmp.sdk.thumbnails;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Pair;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AssetThumbnailsTest {
    private static final int W = 32;
    private static final int H = 32;
    /**
     * One cue has an identifier line, and the last one starts at one hour. Together they check
     * that identifiers are skipped and that hours parse to 3600000 ms.
     */
    private static final String VTT = "WEBVTT\n\n"
            + "00:00.000 --> 00:05.000\nsprite1.jpg#xywh=0,0,32,32\n\n"
            + "2\n00:05.000 --> 00:10.000\nsprite1.jpg#xywh=32,0,32,32\n\n"
            + "00:10.000 --> 00:15.000\nsprite2.jpg#xywh=0,32,32,32\n\n"
            + "01:00:00.000 --> 01:00:05.000\nsprite2.jpg#xywh=32,32,32,32\n";

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final List<String> calls = new ArrayList<>();
    /**
     * Records which thread called back, so prepare() can wait for it to end.
     */
    private final BlockingQueue<Thread> callers = new LinkedBlockingQueue<>();
    private HttpServer server;

    private final ThumbnailsListener listener = new ThumbnailsListener() {
        @Override
        public void prepared() {
            calls.add("prepared");
            callers.add(Thread.currentThread());
        }

        @Override
        public void failed(ThumbnailError errorCode, String errorMsg) {
            calls.add("failed " + errorCode);
            callers.add(Thread.currentThread());
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** A 2x2 grid of W x H tiles of the given colours, as a JPEG. */
    private static byte[] sprite(int... colours) {
        Bitmap bitmap = Bitmap.createBitmap(2 * W, 2 * H, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 2 * W; x++) {
            for (int y = 0; y < 2 * H; y++) {
                // The tile index is (y / H) * 2 + x / W: 0 top left, 1 top right, 2 bottom left, 3
                // bottom right. For example, xywh=32,0 selects tile 1.
                bitmap.setPixel(x, y, colours[(y / H) * 2 + x / W]);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG is lossy, so assertColour allows 24 per channel. It samples points inset from the
        // tile edges, where neighbouring colours blend.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    /** Prepares from /asset/web.vtt and waits for the thread that answers to end. */
    private AssetThumbnails prepare() throws Exception {
        AssetThumbnails thumbnails = new AssetThumbnails();
        thumbnails.prepareThumbnails("http://127.0.0.1:" + server.getAddress().getPort()
                + "/asset/web.vtt", listener);
        Thread caller = callers.poll(10, TimeUnit.SECONDS);
        assertNotNull(caller);
        // Joins the calling thread so its work has ended before the asserts run.
        caller.join(10000);
        return thumbnails;
    }

    private static void assertColour(int expected, Bitmap image) {
        for (int[] p : new int[][] {{2, 2}, {W - 3, H - 3}, {W / 2, H / 2}}) {
            int actual = image.getPixel(p[0], p[1]);
            assertTrue(Integer.toHexString(actual), Math.abs(Color.red(actual) - Color.red(expected)) < 24
                    && Math.abs(Color.green(actual) - Color.green(expected)) < 24
                    && Math.abs(Color.blue(actual) - Color.blue(expected)) < 24);
        }
    }

    @Test
    public void twoSpritesGiveEachCuesRectangle() throws Exception {
        files.put("/asset/web.vtt", VTT.getBytes("UTF-8"));
        files.put("/asset/sprite1.jpg", sprite(Color.RED, Color.GREEN, Color.WHITE, Color.WHITE));
        files.put("/asset/sprite2.jpg", sprite(Color.BLACK, Color.BLACK, Color.BLUE, Color.YELLOW));
        AssetThumbnails thumbnails = prepare();
        assertEquals(List.of("prepared"), calls);
        Pair<Long[], Map<Long, Thumbnail>> result = thumbnails.thumbnails();
        assertArrayEquals(new Long[] {0L, 5000L, 10000L, 3600000L}, result.first);
        // The cues pick tiles 0 and 1 of sprite1, then tiles 2 and 3 of sprite2.
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW};
        for (int i = 0; i < colours.length; i++) {
            Bitmap image = result.second.get(result.first[i]).getThumbnail();
            assertEquals(W, image.getWidth());
            assertEquals(H, image.getHeight());
            assertColour(colours[i], image);
        }
    }

    @Test
    public void captionsFileEmptyFileOrMissingFileFails() throws Exception {
        files.put("/asset/web.vtt", "WEBVTT\n\n00:01.000 --> 00:02.000\nHello\n".getBytes("UTF-8"));
        // Cues that name no image fail to parse. An empty file and a missing one both fail as
        // communication errors.
        assertNull(prepare().thumbnails());
        files.put("/asset/web.vtt", new byte[0]);
        assertNull(prepare().thumbnails());
        files.clear();
        assertNull(prepare().thumbnails());
        assertEquals(List.of("failed PARSE_ERROR", "failed COMMUNICATION_ERROR", "failed COMMUNICATION_ERROR"), calls);
    }

    @Test
    public void undecodableSpriteFailsAlone() throws Exception {
        // As on a device, bytes that are not an image decode to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        files.put("/asset/web.vtt", "WEBVTT\n\n00:00.000 --> 00:05.000\nsprite1.jpg#xywh=0,0,32,32\n"
                .getBytes("UTF-8"));
        files.put("/asset/sprite1.jpg", "not an image".getBytes("UTF-8"));
        assertNull(prepare().thumbnails());
        assertEquals(List.of("failed DATA_ERROR"), calls);
    }
}
