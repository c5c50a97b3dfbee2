package dorsafen.nmp.sdk.watermarking;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.telritro.quickmark.QuickMarkView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dorsafen.nmp.sdk.NMPVideoView;
import dorsafen.nmp.sdk.TestStreams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {

    private NMPVideoView video;
    private Watermark watermark;

    @Before
    public void bindToAVideoInAnActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        video = new NMPVideoView(activity);
        // The video is placed in the activity's content view before bind.
        activity.setContentView(video);
        watermark = new Watermark(activity);
        watermark.setUrl("https://quickmark.test/mark");
        watermark.setTenant("nmp");
        // The apostrophe checks that the value is escaped inside the quoted script argument.
        watermark.setToken("it's");
        watermark.setApiKey("key");
        watermark.bind(video);
    }

    private QuickMarkView quickMarkView() {
        for (int i = 0; i < video.getChildCount(); i++) {
            View child = video.getChildAt(i);
            if (child instanceof QuickMarkView) return (QuickMarkView) child;
        }
        return null;
    }

    /** The scripts that the page gets, in order: runs the main looper one task at a time. */
    private static List<String> scripts(ShadowWebView page, int count) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        List<String> scripts = new ArrayList<>();
        // Scripts are posted from other threads, so poll until the count is reached or 5 seconds
        // pass.
        long deadline = System.currentTimeMillis() + 5000;
        while (scripts.size() < count && System.currentTimeMillis() < deadline) {
            if (looper.isIdle()) {
                Thread.sleep(5);
                continue;
            }
            // Cleared before each task, so a script sent twice in a row counts twice.
            ReflectionHelpers.setField(page, "lastEvaluatedJavascript", null);
            looper.runOneTask();
            if (page.getLastEvaluatedJavascript() != null) scripts.add(page.getLastEvaluatedJavascript());
        }
        return scripts;
    }

    @Test
    public void bindLaysTheMarkOverTheVideoAndFeedsThePageOnceLoaded() throws Exception {
        QuickMarkView mark = quickMarkView();
        // The mark shares the very same LayoutParams object as the video's first child.
        assertSame(video.getChildAt(0).getLayoutParams(), mark.getLayoutParams());
        ShadowWebView page = shadowOf(mark);
        assertNull(page.getLastEvaluatedJavascript());

        // The page-finished URL is not used. The version script is evaluated at once, and the
        // settings and start are queued on the looper.
        page.getWebViewClient().onPageFinished(mark, "blarg://ignored");
        assertEquals("player_interface.setCoreVersion(marker.getVersion());", page.getLastEvaluatedJavascript());
        assertEquals(Arrays.asList("marker.setURL('https://quickmark.test/mark')", "marker.setTenant('nmp')",
                "marker.setToken('it\\'s')", "marker.setApiKey('key')", "marker.start()"), scripts(page, 5));

        try (TestStreams streams = new TestStreams()) {
            video.setVideoPath(streams.put("/video.m3u8", TestStreams.media(4, 4)));
            video.start();
            // Each play or stop of the video sends exactly one start or stop script.
            assertEquals(Arrays.asList("marker.start()"), scripts(page, 1));
            video.pause();
            assertEquals(Arrays.asList("marker.stop()"), scripts(page, 1));
            video.start();
            assertEquals(Arrays.asList("marker.start()"), scripts(page, 1));
            video.stopPlayback();
            assertEquals(Arrays.asList("marker.stop()"), scripts(page, 1));
        }

        // Unbinding removes the mark from the view tree and clears the bound player.
        watermark.unbind(video);
        assertNull(quickMarkView());
        assertNull(mark.getParent());
        assertNull(watermark.boundPlayer());
    }

    /** The QuickMarkView workers alive. */
    private static long workers() {
        // Workers are recognised by processQMEvent on their stack. Counts are compared to a
        // starting value because views from earlier tests may still have workers running.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(f -> f.getMethodName().equals("processQMEvent"))).count();
    }

    @Test
    public void theWorkerEndsWhenTheMarkLeavesThePlayerAndAnotherGoesOnWhenItComesBack() throws Exception {
        TestStreams.await(() -> workers() > 0);
        long before = workers();
        watermark.unbind(video);
        TestStreams.await(() -> workers() == before - 1);
        watermark.bind(video);
        TestStreams.await(() -> workers() == before);

        QuickMarkView mark = quickMarkView();
        shadowOf(mark).getWebViewClient().onPageFinished(mark, "blarg://ignored");
        assertEquals(Arrays.asList("marker.setURL('https://quickmark.test/mark')", "marker.setTenant('nmp')",
                "marker.setToken('it\\'s')", "marker.setApiKey('key')", "marker.start()", "marker.stop()",
                "marker.start()"), scripts(shadowOf(mark), 7));
    }

    /** The page calls player_interface as the WebView hands it on. */
    private static void answer(QuickMarkView mark, String name, Object... args) throws Exception {
        Object bridge = shadowOf(mark).getJavascriptInterface("player_interface");
        // Only public methods marked @JavascriptInterface count, as the page would see them; the
        // first one with that name is invoked.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                // Lets the call go through even when the bridge's class is not public.
                method.setAccessible(true);
                method.invoke(bridge, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void thePagesAnswersReachTheApp() throws Exception {
        List<String> heard = new ArrayList<>();
        watermark.addErrorListener((id, msg) -> heard.add("first " + id + " " + msg));
        watermark.addErrorListener((id, msg) -> heard.add("second " + id + " " + msg));
        watermark.addMessageListener(msg -> heard.add("message " + msg));
        QuickMarkView mark = quickMarkView();

        assertFalse(mark.isStarted());
        answer(mark, "setStarted", true);
        assertTrue(mark.isStarted());
        // Error code 1 reaches both error listeners as INVALID_TOKEN, in the order they were
        // added.
        answer(mark, "error", 1, "Token not set");
        answer(mark, "message", "Watermark started");
        assertEquals(Arrays.asList("first INVALID_TOKEN Token not set", "second INVALID_TOKEN Token not set",
                "message Watermark started"), heard);
    }
}
