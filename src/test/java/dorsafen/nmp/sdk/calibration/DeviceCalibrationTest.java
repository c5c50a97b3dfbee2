package dorsafen.nmp.sdk.calibration;

import android.app.Activity;
import android.os.Build;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dorsafen.nmp.sdk.NMPVideoView;
import dorsafen.nmp.sdk.TestStreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceCalibrationTest {

    /**
     * Three variants sharing one media playlist, told apart only by bandwidth and resolution in
     * the master.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nvideo.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=1600000,RESOLUTION=960x540\nvideo.m3u8\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=3000000,RESOLUTION=1280x720\nvideo.m3u8\n";
    /** 2 Mbit/s for any CPU, NEON or not. */
    private static final String GENERIC = "{\"CpuCores\":1,\"Neon\":0,\"CpuFreq\":0,\"MaxBitRate\":2000000},"
            + "{\"CpuCores\":1,\"Neon\":1,\"CpuFreq\":0,\"MaxBitRate\":2000000}";

    private TestStreams streams;

    @Before
    public void setUp() throws Exception {
        streams = new TestStreams();
    }

    @After
    public void tearDown() {
        // calibration is kept per process: leave none for the next test
        DeviceCalibration.setConfiguration(profiles("", ""));
        streams.close();
    }

    private static String profiles(String specific, String generic) {
        return "{\"DeviceProfiles\":{\"Specific\":[" + specific + "],\"Generic\":[" + generic + "]}}";
    }

    private static String specific(String model) {
        // Matches on Model alone, the other fields being empty, and caps at 1 Mbit/s.
        return "{\"Manufacturer\":\"\",\"Model\":\"" + model + "\",\"Product\":\"\",\"Device\":\"\","
                + "\"Board\":\"\",\"Hardware\":\"\",\"Decoder\":\"software\",\"MaxBitRate\":1000000}";
    }

    /** The video size that a new view plays. */
    private String played() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NMPVideoView view = new NMPVideoView(activity);
        activity.setContentView(view);
        // Each reported size is appended, so an extra size change would show in the result.
        StringBuilder size = new StringBuilder();
        view.addOnVideoSizeChangedListener((mp, w, h) -> size.append(w).append('x').append(h));
        streams.put("/video.m3u8", TestStreams.media(10));
        view.setVideoPath(streams.put("/master.m3u8", MASTER));
        shadowOf(activity.getMainLooper()).idle();
        view.stopPlayback();
        return size.toString();
    }

    @Test
    public void theMatchingProfileCapsThePlayedVariant() {
        // With no profile the 3 Mbit/s variant plays. The matching model caps at 1 Mbit/s, giving
        // the 800 kbit/s variant. Any other model falls to the generic 2 Mbit/s cap, giving the
        // 1.6 Mbit/s variant.
        assertEquals("1280x720", played());
        assertTrue(DeviceCalibration.setConfiguration(profiles(specific(Build.MODEL), GENERIC)));
        assertEquals("640x360", played());
        assertTrue(DeviceCalibration.setConfiguration(profiles(specific("other" + Build.MODEL), GENERIC)));
        assertEquals("960x540", played());
    }

    @Test
    public void profilesLeavingOutFieldsOrTheSpecificSectionStillCap() {
        // A specific profile with only Model and MaxBitRate still matches.
        assertTrue(DeviceCalibration.setConfiguration(profiles("{\"Model\":\"" + Build.MODEL + "\",\"MaxBitRate\":1000000}", GENERIC)));
        assertEquals("640x360", played());
        // The first generic entry leaves out Neon.
        String generic = "{\"CpuCores\":1,\"CpuFreq\":0,\"MaxBitRate\":2000000},"
                + "{\"CpuCores\":1,\"Neon\":1,\"CpuFreq\":0,\"MaxBitRate\":2000000}";
        // With no Specific section the generic cap still applies.
        assertTrue(DeviceCalibration.setConfiguration("{\"DeviceProfiles\":{\"Generic\":[" + generic + "]}}"));
        assertEquals("960x540", played());
    }
}
