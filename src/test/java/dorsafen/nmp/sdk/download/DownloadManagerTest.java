package dorsafen.nmp.sdk.download;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.nmp.sdk.NMPVideoView;
import dorsafen.nmp.sdk.TestStreams;

import static dorsafen.nmp.sdk.download.DownloadState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The download manager's jobs as an app calls them, against tiny HLS streams served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    // A closed-captions line and an audio rendition carried in the video come before the audio file.
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=CLOSED-CAPTIONS,GROUP-ID=\"cc\",NAME=\"CC\",INSTREAM-ID=\"CC1\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"main\",DEFAULT=YES\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"en\",URI=\"a/i.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800,AUDIO=\"aud\",CLOSED-CAPTIONS=\"cc\"\nv1/i.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=1600,AUDIO=\"aud\",CLOSED-CAPTIONS=\"cc\"\nv2/i.m3u8\n";

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final Events events = new Events();
    /**
     * Seeded at setup and served as /c.mp4. At 300000 bytes it spans two 256000-byte ranges:
     * 256000 bytes, then the remaining 44000.
     */
    private final byte[] clip = new byte[300000];
    private Server server;
    private String root;
    private DownloadManager dm;

    @Before
    public void setUp() throws IOException {
        server = new Server();
        server.put("/m.m3u8", MASTER);
        for (String track : new String[] {"a", "v1", "v2", "k"}) {
            // Only track "k" carries a key line, so only that playlist's download can be found by
            // content id "c42".
            String key = track.equals("k") ? "#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"skd://k?contentID=c42\"\n" : "";
            StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n" + key);
            for (int i = 0; i < 3; i++) {
                media.append("#EXTINF:4,\ns").append(i).append(".ts\n");
                // Each segment's body is its own path, so a stored file shows which URL filled it.
                // "/v1/s0.ts" is 9 bytes, which gives the 3 * 9 total checked later.
                server.put("/" + track + "/s" + i + ".ts", "/" + track + "/s" + i + ".ts");
            }
            server.put("/" + track + "/i.m3u8", media + "#EXT-X-ENDLIST\n");
        }
        // A fixed seed gives the same clip bytes on every run.
        new Random(1).nextBytes(clip);
        server.files.put("/c.mp4", clip);
        root = ctx.getExternalFilesDir(null).getAbsolutePath();
        // Robolectric reports the storage root as having free blocks, so the download has room.
        ShadowStatFs.registerStats(root, 100000, 100000, 100000);
        dm = manager(false);
    }

    @After
    public void tearDown() {
        server.http.stop(0);
    }

    @Test
    public void registerAnswersAtOnceThenPreparesTheVariants() throws Exception {
        String id = dm.registerDownload(server.url("/m.m3u8"));
        assertNotNull(id);
        await(id, STATE_PREPARED);
        // The added event must come before the prepared state change.
        assertTrue(events.log.indexOf(id + " added") >= 0);
        assertTrue(events.log.indexOf(id + " added") < events.log.indexOf(id + " STATE_PREPARED"));
        MediaInfo[] media = dm.getDownloadByUUID(id).getAsset().getMediaInfo();
        assertEquals(800, media[0].getBitrate());
        assertEquals(1600, media[1].getBitrate());

        String bad = dm.registerDownload(server.url("/page.html"));
        assertEquals(DownloadError.ERROR_MISFORMATTED_URI, await(bad, STATE_FAILED).getError());
    }

    @Test
    public void startFetchesTheVariantAndItsRenditionAndRewritesTheMaster() throws Exception {
        String id = prepared("/m.m3u8");
        // Holding the second video segment stops the download after one 4-second segment. That
        // gives a seekable end of 4, or 4000 ms in the view.
        server.hold("/v1/s1.ts");
        assertTrue(dm.startDownload(id, 800));
        server.awaitHeld();
        // The seekable end that NMPMediaPlayer reads follows the segments that have arrived.
        SharedPreferences seekable = ctx.getSharedPreferences("DownloadManagerImp", Context.MODE_MULTI_PROCESS);
        assertEquals(4, seekable.getInt(id, -1));
        // NMPVideoView plays the local copy, seekable as far as it has arrived.
        NMPVideoView view = new NMPVideoView(Robolectric.buildActivity(Activity.class).setup().get());
        view.setVideoPath(dm.getDownloadByUUID(id).getlocalURI());
        view.start();
        // Runs the work that start posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isPlaying());
        assertEquals(4000, view.getSeekableRangeInfo()[1]);
        server.release();
        Download done = await(id, STATE_SUCCESSFUL);
        assertTrue(events.log.contains(id + " progress"));
        // All three 4-second segments have arrived: 3 * 4 = 12, or 12000 ms.
        assertEquals(12, seekable.getInt(id, -1));
        assertEquals(12000, view.getSeekableRangeInfo()[1]);

        File dir = new File(root, id);
        assertEquals("file://" + dir + "/index.m3u8", done.getlocalURI());
        String master = read(new File(dir, "index.m3u8"));
        // The rewritten master keeps only the chosen 800 variant.
        assertFalse(master, master.contains("1600"));
        // The audio rendition with a URI becomes a local file. The in-video "main" rendition and
        // the captions line yield no file, or assertLocal would fail on them.
        assertEquals(Arrays.asList("AUDIO_aud_0.m3u8", "VIDEO_800.m3u8"), assertLocal(dir, master));
        assertEquals("/v1/s2.ts", read(new File(dir, "VIDEO_800/2_s2.ts")));
        assertEquals("/a/s2.ts", read(new File(dir, "AUDIO_aud_0/2_s2.ts")));
        // The segments of the variant not chosen are never requested.
        assertEquals(0, server.hits("/v2/s0.ts"));
    }

    @Test
    public void pauseAndResumeGoOnFromTheNextSegmentAfterARestartAndRefreshOn403() throws Exception {
        String id = paused("/m.m3u8");

        // The first request for this segment gets 403, which makes the manager refresh the
        // playlists and try again.
        server.forbidOnce("/v1/s2.ts");
        // A new manager over the same storage stands in for an app restart.
        DownloadManager restarted = manager(true);
        assertTrue(restarted.resumeDownload(id));
        await(id, STATE_SUCCESSFUL);
        for (String seg : new String[] {"/a/s0.ts", "/v1/s0.ts", "/a/s1.ts", "/v1/s1.ts"}) {
            // Segments that were stored before the pause are not fetched again after the resume.
            assertEquals(seg, 1, server.hits(seg));
        }
        assertEquals(2, server.hits("/v1/s2.ts"));
        // The master is fetched three times: once to prepare, once to refresh on resume and once
        // to refresh after the 403.
        assertEquals(3, server.hits("/m.m3u8"));
        assertEquals("/v1/s2.ts", read(new File(root, id + "/VIDEO_800/2_s2.ts")));
    }

    @Test
    public void storedDownloadsAnswerAndRemoveDeletesFilesAndRows() throws Exception {
        String master = prepared("/m.m3u8");
        String id = prepared("/k/i.m3u8");
        // A media playlist has no variants, so bitrate 0 is passed and its files go under VIDEO_0.
        assertTrue(dm.startDownload(id, 0));
        await(id, STATE_SUCCESSFUL);
        dm.setPrivateMetadata(id, "kept");
        assertEquals("kept", dm.getPrivateMetadata(id));
        assertEquals(2, dm.getDownloads().length);
        Download[] byContent = dm.getDownloadByContentId("c42");
        assertEquals(1, byContent.length);
        assertEquals(id, byContent[0].getUUID());

        File dir = new File(root, id);
        assertTrue(new File(dir, "VIDEO_0/0_s0.ts").exists());
        assertTrue(dm.removeDownload(id));
        // Removal is reported by event, so wait for it before checking the disk.
        TestStreams.await(() -> events.log.contains("removed " + id));
        assertFalse(dir.exists());
        assertNull(dm.getDownloadByUUID(id));
        assertEquals(0, dm.getDownloadByContentId("c42").length);
        assertEquals(master, dm.getDownloads()[0].getUUID());
        // The seekable-end entry for the download is removed with it.
        assertFalse(ctx.getSharedPreferences("DownloadManagerImp", Context.MODE_MULTI_PROCESS).contains(id));
    }

    @Test
    public void aMediaPlaylistDownloadsAndAnMp4DownloadsInRanges() throws Exception {
        String id = prepared("/v1/i.m3u8");
        assertTrue(dm.startDownload(id, 0));
        await(id, STATE_SUCCESSFUL);
        File dir = new File(root, id);
        assertEquals(Arrays.asList("VIDEO_0/0_s0.ts", "VIDEO_0/1_s1.ts", "VIDEO_0/2_s2.ts"),
                assertLocal(dir, read(new File(dir, "index.m3u8"))));
        // The stored counters follow the segments, so a resume after a restart goes on from there.
        MediaInfo stored = dm.getDownloadByUUID(id).getAsset().getMediaInfo()[0];
        assertEquals(3, stored.getNumberOfSegmentsDownloaded());
        assertEquals(3 * 9, stored.getTotalSizeDownload());

        String mp4 = prepared("/c.mp4");
        assertTrue(dm.startDownload(mp4, 0));
        await(mp4, STATE_SUCCESSFUL);
        // The server trims the second range to the clip's end.
        assertEquals(Arrays.asList("bytes=0-255999", "bytes=256000-511999"), server.ranges);
        assertArrayEquals(clip, Files.readAllBytes(new File(root, mp4 + "/c.mp4").toPath()));
    }

    @Test
    public void localFilesDropTheSegmentsQueryAndFollowAnMp4Redirect() throws Exception {
        // The server looks files up by path alone, so the "?t=1" query is ignored there. The query
        // must also be absent from the local file names.
        server.put("/q/i.m3u8", "#EXTM3U\n#EXTINF:4,\ns0.ts?t=1\n#EXTINF:4,\ns1.ts?t=1\n#EXT-X-ENDLIST\n");
        server.put("/q/s0.ts", "s0");
        server.put("/q/s1.ts", "s1");
        String id = prepared("/q/i.m3u8");
        assertTrue(dm.startDownload(id, 0));
        await(id, STATE_SUCCESSFUL);
        File dir = new File(root, id);
        assertEquals(Arrays.asList("VIDEO_0/0_s0.ts", "VIDEO_0/1_s1.ts"), assertLocal(dir, read(new File(dir, "index.m3u8"))));

        // Requests for /r.mp4 get a 302 to /c.mp4.
        server.moved.put("/r.mp4", "/c.mp4");
        String mp4 = prepared("/r.mp4");
        assertTrue(dm.startDownload(mp4, 0));
        Download done = await(mp4, STATE_SUCCESSFUL);
        assertArrayEquals(clip, Files.readAllBytes(new File(done.getlocalURI().substring(7)).toPath()));
    }

    @Test
    public void theAudioIsFetchedToItsEndWhenTheVideoHasFewerSegments() throws Exception {
        // The video w has two 6-second segments, against three 4-second audio segments.
        server.put("/s.m3u8", MASTER.replace("v1/", "w/"));
        server.put("/w/i.m3u8", "#EXTM3U\n#EXTINF:6,\ns0.ts\n#EXTINF:6,\ns1.ts\n#EXT-X-ENDLIST\n");
        server.put("/w/s0.ts", "w0");
        server.put("/w/s1.ts", "w1");
        String id = prepared("/s.m3u8");
        assertTrue(dm.startDownload(id, 800));
        await(id, STATE_SUCCESSFUL);
        File dir = new File(root, id);
        assertLocal(dir, read(new File(dir, "index.m3u8")));
        assertEquals("/a/s2.ts", read(new File(dir, "AUDIO_aud_0/2_s2.ts")));
    }

    @Test
    public void aRefreshThatCannotFetchOneTrackFailsAndKeepsTheStoredSegments() throws Exception {
        String id = paused("/m.m3u8");

        // Refusing the audio playlist once makes the refresh on resume fail.
        server.forbidOnce("/a/i.m3u8");
        DownloadManager restarted = manager(true);
        assertTrue(restarted.resumeDownload(id));
        assertEquals(DownloadError.ERROR_HTTP_DATA_ERROR, await(id, STATE_FAILED).getError());
        // A second resume refreshes cleanly, and the segments stored earlier stay named and
        // present.
        assertTrue(restarted.resumeDownload(id));
        await(id, STATE_SUCCESSFUL);
        File dir = new File(root, id);
        assertLocal(dir, read(new File(dir, "index.m3u8")));
    }

    @Test
    public void aPlaylistIsParsedFromAStreamWhoseDataHasNotArrivedYet() {
        // Like a socket's, the stream reports nothing available until it is read.
        InputStream network = new FilterInputStream(new ByteArrayInputStream(MASTER.getBytes(StandardCharsets.UTF_8))) {
            @Override
            public int available() {
                return 0;
            }
        };
        assertEquals(Playlist.Type.PLAYLIST_MASTER, new Playlist(server.url("/m.m3u8")).parsePlaylist(network));
    }

    @Test
    public void removeWhilePreparingIsRefusedAndThePrepareEndsOnce() throws Exception {
        // Holding the second variant's playlist keeps the download in PREPARING.
        server.hold("/v2/i.m3u8");
        String id = dm.registerDownload(server.url("/m.m3u8"));
        server.awaitHeld();
        assertEquals(STATE_PREPARING, dm.getDownloadByUUID(id).getState());
        assertFalse(dm.removeDownload(id));
        server.release();
        await(id, STATE_PREPARED);
        assertNotNull(dm.getDownloadByUUID(id));
        // The refused removal does not restart the prepare.
        assertEquals(1, server.hits("/m.m3u8"));
    }

    private DownloadManager manager(boolean refreshOnResume) {
        DownloadManager manager = new DownloadManager(ctx, refreshOnResume);
        // Every manager reports to the same Events, so a restarted manager's events reach the same
        // log and map.
        manager.registerDownloadStateListener(events);
        manager.setStorage(root);
        return manager;
    }

    /** A download of the playlist at path, paused while its first video segment is held. */
    private String paused(String path) throws Exception {
        String id = prepared(path);
        // The pause is requested while the first video segment is in flight.
        server.hold("/v1/s0.ts");
        assertTrue(dm.startDownload(id, 800));
        server.awaitHeld();
        assertTrue(dm.pauseDownload(id));
        server.release();
        await(id, STATE_PAUSED);
        return id;
    }

    private String prepared(String path) throws Exception {
        String id = dm.registerDownload(server.url(path));
        await(id, STATE_PREPARED);
        return id;
    }

    private Download await(String id, DownloadState state) throws Exception {
        String key = id + " " + state;
        // Keyed by id and state, so a state reached earlier answers at once even if the download
        // has since moved on.
        TestStreams.await(() -> events.last.containsKey(key));
        return events.last.get(key);
    }

    /** Asserts that each file a local playlist names exists (through media playlists too); returns the names. */
    private static List<String> assertLocal(File dir, String playlist) throws IOException {
        List<String> names = new ArrayList<>();
        // Group 1 is a URI attribute value. Group 2 is any line that is not blank and does not
        // start with '#', with trailing whitespace dropped.
        Matcher m = Pattern.compile("(?m)URI=\"([^\"]+)\"|^([^#\\s].*?)\\s*$").matcher(playlist);
        while (m.find()) {
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            File file = new File(dir, name);
            assertTrue(file + " named in\n" + playlist, file.isFile());
            // Names inside a nested playlist are resolved against dir too, not against that
            // playlist's own folder.
            if (name.endsWith(".m3u8")) assertLocal(dir, read(file));
            names.add(name);
        }
        return names;
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static class Events implements IDownloadListener {
        /**
         * The manager calls the listener from its own threads, hence the synchronized and
         * concurrent collections.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        final Map<String, Download> last = new ConcurrentHashMap<>();

        public void onDownloadAdded(Download d) { log.add(d.getUUID() + " added"); }
        public void onDownloadRemoved(String id) { log.add("removed " + id); }
        public void onDownloadProgress(Download d) { log.add(d.getUUID() + " progress"); }
        public void onDownloadStateChange(Download d) {
            log.add(d.getUUID() + " " + d.getState());
            last.put(d.getUUID() + " " + d.getState(), d);
        }
    }

    /** Serves the files (whole, by HEAD size or by Range), counting hits; one path can be held or refused once, some are moved. */
    static class Server {
        final HttpServer http;
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        final Map<String, Integer> hits = new ConcurrentHashMap<>();
        final Map<String, String> moved = new ConcurrentHashMap<>();
        final Set<String> forbidden = ConcurrentHashMap.newKeySet();
        final List<String> ranges = Collections.synchronizedList(new ArrayList<>());
        volatile String held;
        /**
         * Both latches count down once only. One hold per Server blocks, and later held paths pass
         * straight through.
         */
        final CountDownLatch reached = new CountDownLatch(1), released = new CountDownLatch(1);

        Server() throws IOException {
            // Port 0 takes any free port, which url() reads back.
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            http.createContext("/", this::handle);
            http.start();
        }

        void put(String path, String body) { files.put(path, body.getBytes(StandardCharsets.UTF_8)); }
        String url(String path) { return "http://127.0.0.1:" + http.getAddress().getPort() + path; }
        int hits(String path) { return hits.getOrDefault(path, 0); }
        void hold(String path) { held = path; }
        void forbidOnce(String path) { forbidden.add(path); }
        void release() { released.countDown(); }

        void awaitHeld() throws InterruptedException {
            assertTrue(reached.await(10, TimeUnit.SECONDS));
        }

        private void handle(HttpExchange ex) throws IOException {
            String path = ex.getRequestURI().getPath();
            // Counted before any hold, refusal or redirect, so those requests count as hits too.
            hits.merge(path, 1, Integer::sum);
            byte[] body = files.get(path);
            try {
                // A real network never answers within the same millisecond, on either clock.
                Thread.sleep(3);
                // Advances Robolectric's clock as well as the real one.
                ShadowSystemClock.advanceBy(Duration.ofMillis(3));
                if (path.equals(held)) {
                    reached.countDown();
                    // Blocks this request for at most 10 seconds.
                    released.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            // A redirect is checked first and takes precedence over a served body.
            if (moved.containsKey(path)) {
                ex.getResponseHeaders().set("Location", moved.get(path));
                ex.sendResponseHeaders(302, -1);
            } else if (body == null || forbidden.remove(path)) {
                ex.sendResponseHeaders(body == null ? 404 : 403, -1);
            } else if (ex.getRequestMethod().equals("HEAD")) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                ex.sendResponseHeaders(200, -1);
            } else if (range != null) {
                ranges.add(range);
                // substring(6) drops "bytes=". The end is inclusive, hence the +1, and it is
                // clamped to the body. For example, "bytes=256000-511999" on 300000 bytes sends
                // 256000 to 300000, which is 44000 bytes.
                String[] r = range.substring(6).split("-");
                int from = Integer.parseInt(r[0]), to = Math.min(Integer.parseInt(r[1]) + 1, body.length);
                ex.sendResponseHeaders(206, to - from);
                ex.getResponseBody().write(body, from, to - from);
            } else {
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        }
    }
}
