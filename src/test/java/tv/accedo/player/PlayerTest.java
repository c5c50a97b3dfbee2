package tv.accedo.player;



import com.renfe.playrenfe.Bridge;
import com.renfe.playrenfe.MainActivity;
import com.renfe.playrenfe.R;
import com.renfe.playrenfe.Start;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import tv.accedo.player.model.MediaItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    static final String STREAM = "{\"streamName\":\"Demo\",\"streamUrl\":\"%s\",\"streamId\":\"s1\","
            + "\"bookmark\":%d,\"licenseServer\":\"https://licence.example/\",\"disableSubtitlesLabel\":\"Desactivar\","
            + "\"subtitlesDialogLabel\":\"Subtitulos\",\"subtitleList\":[{\"url\":\"%s\",\"name\":\"es\"}]%s}";

    private MainActivity main;
    private Bridge bridge;

    @Before
    public void startApp() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = new Bridge(main);
    }

    /** Sends setup as the page does and runs the player screen it opens; the page's answers. */
    private List<Bridge.Answer> setup(String stream) throws Exception {
        bridge.exec("Player", "setup", "[" + stream + "]");
        Start.settle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        MediaItem item = started.intent.getParcelableExtra("extra_stream");
        assertEquals("http://127.0.0.1:1/demo.m3u8", item.getUrl());
        return Start.runToFinish(main, started, bridge, 10);
    }

    @Test
    public void licenceRefusedEndsWithInitializeFailed() throws Exception {
        List<Bridge.Answer> answers = setup(String.format(STREAM, "http://127.0.0.1:1/demo.m3u8", 0, "http://127.0.0.1:1/es.srt", ""));
        assertEquals(1, answers.size());
        assertEquals(PluginResult.Status.OK, answers.get(0).status);
        JSONObject result = new JSONObject(answers.get(0).payload);
        assertEquals("error", result.getString("status"));
        assertEquals(103, result.getInt("errorCode"));
        assertEquals("Initialize Failed", result.getString("errorMessage"));
        assertEquals(main.getString(R.string.initialize_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pastExpirationEndsExpired() throws Exception {
        List<Bridge.Answer> answers = setup(String.format(STREAM, "http://127.0.0.1:1/demo.m3u8", 0, "http://127.0.0.1:1/es.srt",
                ",\"expiration\":\"2020-01-01T00:00:00Z\""));
        assertEquals(1, answers.size());
        assertEquals("expired", new JSONObject(answers.get(0).payload).getString("status"));
    }

    @Test
    public void missingFieldIsRefusedWithoutOpeningThePlayer() throws Exception {
        bridge.exec("Player", "setup", "[{\"streamName\":\"Demo\",\"streamUrl\":\"http://127.0.0.1:1/demo.m3u8\"}]");
        Start.settle();
        List<Bridge.Answer> answers = bridge.poll();
        assertEquals(1, answers.size());
        assertEquals(PluginResult.Status.INVALID_ACTION, answers.get(0).status);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
