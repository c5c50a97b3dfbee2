package tv.accedo.player;



import com.renfe.playrenfe.Bridge;
import com.renfe.playrenfe.MainActivity;
import com.renfe.playrenfe.R;
import com.renfe.playrenfe.Start;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import dorsafen.insight.agent.Agent;
import dorsafen.insight.server.CollectorServer;
import dorsafen.nmp.sdk.NMPVideoView;
import dorsafen.nmp.sdk.TestStreams;

import tv.accedo.player.drm.PakInitializer;
import tv.accedo.player.model.MediaItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Fields in order: stream URL, bookmark in seconds (2 gives position 2000 ms), subtitle URL,
     * and extra JSON text that is appended to the object, such as an expiration.
     */
    static final String STREAM = "{\"streamName\":\"Demo\",\"streamUrl\":\"%s\",\"streamId\":\"s1\","
            + "\"bookmark\":%d,\"licenseServer\":\"https://licence.example/\",\"disableSubtitlesLabel\":\"Desactivar\","
            + "\"subtitlesDialogLabel\":\"Subtitulos\",\"subtitleList\":[{\"url\":\"%s\",\"name\":\"es\"}]%s}";

    private MainActivity main;
    private Bridge bridge;
    private final TestStreams streams;
    private CollectorServer collector;

    public PlayerTest() throws Exception {
        streams = new TestStreams();
    }

    @Before
    public void startApp() throws Exception {
        collector = new CollectorServer(0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = new Bridge(main);
    }

    @After
    public void stopServers() {
        streams.close();
        collector.stop();
    }

    /**
     * Sends setup for a 12 s stream from bookmark 2 with Spanish subtitles, opens the player screen
     * it asks for, gives it an agent whose settings name the collector (posts that fail are retried
     * after SystemClock.sleep, which moves Robolectric's clock), and the DRM's go-ahead (the
     * stand-in itself refuses every licence).
     */
    private ActivityController<PlayerActivity> playBehindDrmCheck() throws Exception {
        // Three segments, which the first answer reports as "canplay":12.
        String url = streams.put("/demo.m3u8", TestStreams.media(4, 4, 4));
        // A cue from 3 s to 4 s. From bookmark 2, one second of clock puts it on screen.
        String srt = streams.put("/es.srt", "1\n00:00:03,000 --> 00:00:04,000\nHola\n");
        bridge.exec("Player", "setup", "[" + String.format(STREAM, url, 2, srt, "") + "]");
        Start.settle();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        controller.get().fragment.agent = new Agent(collector.withCollector(controller.get()));
        PakInitializer.getInstance().release();
        controller.get().initializeListener.onInitializeComplete(true);
        return controller;
    }

    /** Runs the player screen's clock for ms, or until it finishes; the page's answers meanwhile. */
    private List<String> run(ActivityController<PlayerActivity> controller, long ms) throws Exception {
        List<String> payloads = new ArrayList<>();
        // Advances the clock in 100 ms steps and stops at the first step after the screen
        // finishes, so less than ms may run.
        for (long t = 0; t < ms && !controller.get().isFinishing(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            TestStreams.await(() -> true);
            for (Bridge.Answer answer : bridge.poll()) {
                payloads.add(answer.payload);
            }
        }
        return payloads;
    }

    /** Hands the finished screen's result back to the app; the page's last answer. */
    private String finish(ActivityController<PlayerActivity> controller) throws Exception {
        ShadowActivity shadow = shadowOf(controller.get());
        controller.pause().stop().destroy();
        // Hands the screen's result code and intent to the main activity, as Android would when
        // the screen closes.
        shadowOf(main).receiveResult(new Intent(main, PlayerActivity.class), shadow.getResultCode(), shadow.getResultIntent());
        Start.settle();
        List<Bridge.Answer> answers = bridge.poll();
        // Throws if the result produced no answer.
        return answers.get(answers.size() - 1).payload;
    }

    @Test
    public void playsFromTheBookmarkWithUpdatesSubtitlesPauseAndSuccess() throws Exception {
        ActivityController<PlayerActivity> controller = playBehindDrmCheck();
        PlayerActivity activity = controller.get();
        NMPVideoView video = findVideo(activity.getWindow().getDecorView());
        // The subtitle control is checked only once its one track has loaded.
        TestStreams.await(() -> video.getNMPTrackInfo() != null && video.getNMPTrackInfo().length == 1);
        assertEquals(2000, video.getCurrentPosition());

        Button control = findButton(activity.getWindow().getDecorView());
        assertEquals("Subtitulos", control.getText().toString());
        control.performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The list starts with the disable label, followed by the subtitles by name.
        assertEquals("Desactivar", dialog.getListView().getAdapter().getItem(0));
        assertEquals("es", dialog.getListView().getAdapter().getItem(1));
        shadowOf(dialog).clickOnItem(1);

        List<String> answers = run(controller, 1000);
        assertEquals("Hola", shown(video));
        answers.addAll(run(controller, 3500));
        controller.pause();
        int pausedAt = video.getCurrentPosition();
        // The clock runs 12 s while paused, and the position must not move.
        answers.addAll(run(controller, 12000));
        assertEquals(pausedAt, video.getCurrentPosition());
        controller.resume();
        // Runs up to 20 s and ends early once the screen finishes at the end of the stream.
        answers.addAll(run(controller, 20000));
        assertTrue(activity.isFinishing());
        // Exactly four answers: canplay with the 12 s duration, success updates with bookmarks 6
        // and 11, then the end at 12.
        assertEquals("{\"canplay\":12}", answers.get(0));
        assertEquals("{\"status\":\"success\",\"bookmark\":6}", answers.get(1));
        assertEquals("{\"status\":\"success\",\"bookmark\":11}", answers.get(2));
        assertEquals("{\"status\":\"success\",\"bookmark\":12}", answers.get(3));
        assertEquals(4, answers.size());
        // The answer after the screen closes carries no bookmark.
        assertEquals("{\"status\":\"success\"}", finish(controller));
    }

    @Test
    public void losingTheNetworkWarnsAndEndsWithError101() throws Exception {
        ActivityController<PlayerActivity> controller = playBehindDrmCheck();
        run(controller, 1000);
        // Reported as a connectivity change with no network. The screen warns in an "Aviso"
        // dialog, and confirming it finishes the screen with error 101.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        Start.settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Aviso", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.get().isFinishing());
        JSONObject result = new JSONObject(finish(controller));
        assertEquals("error", result.getString("status"));
        assertEquals(101, result.getInt("errorCode"));
    }

    private static NMPVideoView findVideo(View v) {
        if (v instanceof NMPVideoView) return (NMPVideoView) v;
        // Depth-first in child order, returning the first match or null.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            NMPVideoView found = findVideo(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static Button findButton(View v) {
        // The first Button in the tree is taken as the subtitle control, so a Button placed
        // earlier would change what the test clicks.
        if (v instanceof Button) return (Button) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button found = findButton(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** The text shown over the video. */
    private static String shown(View v) {
        // A hidden view hides all the text below it. The visible TextViews are joined in tree
        // order.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder text = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            text.append(shown(((ViewGroup) v).getChildAt(i)));
        }
        return text.toString();
    }

    /** Sends setup as the page does and runs the player screen it opens; the page's answers. */
    private List<Bridge.Answer> setup(String stream) throws Exception {
        bridge.exec("Player", "setup", "[" + stream + "]");
        Start.settle();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        MediaItem item = started.intent.getParcelableExtra("extra_stream");
        // The URL must reach the player screen unchanged in the MediaItem extra.
        assertEquals("http://127.0.0.1:1/demo.m3u8", item.getUrl());
        return Start.runToFinish(main, started, bridge, 10);
    }

    @Test
    public void licenceRefusedEndsWithInitializeFailed() throws Exception {
        // Unlike playBehindDrmCheck, nothing gives the DRM's go-ahead here. Playback ends with one
        // OK answer carrying error 103 and a toast.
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
        // An expiration already past ends the screen with "expired" as its only answer.
        List<Bridge.Answer> answers = setup(String.format(STREAM, "http://127.0.0.1:1/demo.m3u8", 0, "http://127.0.0.1:1/es.srt",
                ",\"expiration\":\"2020-01-01T00:00:00Z\""));
        assertEquals(1, answers.size());
        assertEquals("expired", new JSONObject(answers.get(0).payload).getString("status"));
    }

    @Test
    public void missingFieldIsRefusedWithoutOpeningThePlayer() throws Exception {
        // streamId, bookmark and the other fields are missing, so setup is answered INVALID_ACTION
        // and no screen is started.
        bridge.exec("Player", "setup", "[{\"streamName\":\"Demo\",\"streamUrl\":\"http://127.0.0.1:1/demo.m3u8\"}]");
        Start.settle();
        List<Bridge.Answer> answers = bridge.poll();
        assertEquals(1, answers.size());
        assertEquals(PluginResult.Status.INVALID_ACTION, answers.get(0).status);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
