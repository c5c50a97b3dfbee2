package dorsafen.nmp.sdk;

import android.app.Activity;
import android.hardware.display.DisplayManager;
import android.view.Display;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dorsafen.nmp.sdk.oc.OutputControlListener;
import dorsafen.nmp.sdk.statistics.NetworkStatistics;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Statistics, output control and timed metadata while a stream plays in an NMPVideoView. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackReportsTest {

    /**
     * The channel tag carries Id=1, which an Id tag listener hears at the start. The variants are
     * 800 kbit/s and 2 Mbit/s.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-CHANNEL:\"Id=1,Name=One\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow/video.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh/video.m3u8\n";

    private TestStreams streams;
    private Activity activity;
    private NMPVideoView view;
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        streams = new TestStreams();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new NMPVideoView(activity);
        activity.setContentView(view);
    }

    @After
    public void tearDown() {
        view.stopPlayback();
        streams.close();
    }

    /** Plays the master, both variants having this media playlist. */
    private void play(String media) {
        streams.put("/low/video.m3u8", media);
        streams.put("/high/video.m3u8", media);
        view.setVideoPath(streams.put("/master.m3u8", MASTER));
        view.start();
        idleFor(0);
    }

    private static void idleFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void statisticsCountTheBytesFetchedAndTheSwitches() {
        // Only the high variant has segments, 1000 + 1001 = 2001 bytes. All text is ASCII, so
        // length() is the byte count.
        String media = TestStreams.media(4, 4);
        streams.put("/high/segment0.ts", "#".repeat(1000));
        streams.put("/high/segment1.ts", "#".repeat(1001));
        play(media);
        // The total holds only if the master and one media playlist are each fetched once.
        assertEquals(MASTER.length() + media.length() + 2001, NetworkStatistics.getUsage().getBytesDownloaded());
        // Capping at 1 Mbit/s leaves only the 800 kbit/s variant. This makes one downgrade of the
        // two switches counted.
        view.setMaxBandwidth(1000000);
        idleFor(0);
        assertEquals(2, NetworkStatistics.getBitrateSwitches());
        assertEquals(1, NetworkStatistics.getBitrateDowngrades());
    }

    @Test
    public void anInsecureDisplayBlocksPlaybackUntilItGoes() {
        view.setOnOutputControlListener(new OutputControlListener() {
            public void onAccessStateChanged(int access) {
                heard.add("access " + access);
            }

            public void onBitrateLimitCapped(int bitrate) {
            }

            public void onResolutionLimitCapped(int width, int height) {
            }

            public void onDeviceConnected(int device) {
                heard.add("connected " + device);
            }

            public void onDeviceDisconnected(int device) {
                heard.add("disconnected " + device);
            }
        });
        // A secure presentation display connects with access 0 and does not stop playback.
        int secure = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        DisplayManager displays = activity.getSystemService(DisplayManager.class);
        shadowOf(displays.getDisplay(secure)).setFlags(Display.FLAG_PRESENTATION | Display.FLAG_SECURE);
        play(TestStreams.media(10, 10));
        assertTrue(view.isPlaying());
        ShadowDisplayManager.removeDisplay(secure);
        idleFor(0);

        // A display without FLAG_SECURE blocks playback before the clock moves. The position stays
        // 0 and start() cannot resume it.
        int display = ShadowDisplayManager.addDisplay("w1920dp-h1080dp", Display.TYPE_EXTERNAL);
        idleFor(1000);
        assertFalse(view.isPlaying());
        view.start();
        idleFor(1000);
        assertFalse(view.isPlaying());
        assertEquals(0, view.getCurrentPosition());
        ShadowDisplayManager.removeDisplay(display);
        // Removing it restores access 0, and playback resumes from 0 to reach 1000 ms.
        idleFor(1000);
        assertTrue(view.isPlaying());
        assertEquals(1000, view.getCurrentPosition());
        assertEquals(List.of("connected 5", "access 0", "disconnected 5", "access 0",
                "connected 5", "access 4", "disconnected 5", "access 0"), heard);
    }

    @Test
    public void tagListenersHearTheirTagsWhenTheStreamReachesThem() {
        // A listener hears the values of its keys present in a tag, comma-joined in key order. A
        // key missing from a tag is skipped ("8" has no Genre). No tag has Rating, so the second
        // listener hears nothing.
        view.addTagListener(List.of("Id", "Genre"), heard::add);
        view.addTagListener(List.of("Rating"), tags -> heard.add("rating " + tags));
        play("#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXT-X-VERSION:3\n"
                + "#EXT-X-PROGRAM:\"Id=7,Name=News,Genre=info\"\n#EXTINF:10,\ns0.ts\n"
                + "#EXT-X-PROGRAM:\"Name=Sport,Id=8\"\n#EXTINF:10,\ns1.ts\n#EXT-X-ENDLIST\n");
        assertEquals(List.of("1", "7,info"), heard);
        idleFor(9999);
        assertEquals(List.of("1", "7,info"), heard);
        // The second program tag sits after the 10 s first segment, so it is heard at 10000 ms,
        // not 9999.
        idleFor(1);
        assertEquals(List.of("1", "7,info", "8"), heard);
    }
}
