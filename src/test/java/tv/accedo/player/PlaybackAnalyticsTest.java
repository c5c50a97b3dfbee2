package tv.accedo.player;

import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.renfe.playrenfe.Bridge;
import com.renfe.playrenfe.MainActivity;
import com.renfe.playrenfe.Start;

import cz.msebera.android.httpclient.Header;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import dorsafen.insight.agent.Agent;
import dorsafen.insight.agent.PlaybackSession;
import dorsafen.insight.agent.reporters.EventsReporter;
import dorsafen.insight.agent.reporters.MetricsReporter;
import dorsafen.insight.agent.utils.ContentInfoHolder;
import dorsafen.insight.agent.utils.Dispatcher;
import dorsafen.insight.agent.utils.IAgentDispatchListener;
import dorsafen.insight.agent.utils.TimeManager;
import dorsafen.insight.server.CollectorServer;
import dorsafen.nmp.sdk.NMPMediaPlayer;
import dorsafen.nmp.sdk.NMPVideoView;
import dorsafen.nmp.sdk.TestStreams;
import dorsafen.nmp.sdk.statistics.NetworkStatistics;

import tv.accedo.player.drm.PakInitializer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Each test gets a new app, collector and stream server, so posts and answers never carry over
 * from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackAnalyticsTest {

    /**
     * Filled in by play() with the served playlist URL. streamId and streamName come back as
     * contentId and contentName in every post, which the first test checks as "s1 Demo <url>".
     */
    private static final String STREAM = "{\"streamName\":\"Demo\",\"streamUrl\":\"%s\",\"streamId\":\"s1\",\"bookmark\":0,"
            + "\"licenseServer\":\"https://licence.example/\",\"disableSubtitlesLabel\":\"Desactivar\",\"subtitlesDialogLabel\":\"Subtitulos\"}";
    /**
     * Its length is what the first metrics post must count as bytes downloaded.
     */
    private static final String PLAYLIST = TestStreams.media(4, 4, 4, 4);

    private final TestStreams streams;
    private CollectorServer collector;
    private MainActivity main;
    private String url;

    /**
     * JUnit builds a new instance for each test, so each test has its own TestStreams, which
     * stopServers() closes.
     */
    public PlaybackAnalyticsTest() throws Exception {
        streams = new TestStreams();
    }

    @Before
    public void startApp() throws Exception {
        collector = new CollectorServer(0);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        url = streams.put("/demo.m3u8", PLAYLIST);
    }

    @After
    public void stopServers() {
        streams.close();
        collector.stop();
    }

    /**
     * Sends setup, opens the player screen it asks for, gives it an agent whose settings name the
     * collector, and the DRM's go-ahead (the stand-in refuses every licence).
     */
    private ActivityController<PlayerActivity> play() throws Exception {
        new Bridge(main).exec("Player", "setup", "[" + String.format(STREAM, url) + "]");
        Start.settle();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // Replaced before the DRM go-ahead below, so the agent in use from then on is the one
        // whose settings name the collector.
        controller.get().fragment.agent = new Agent(collector.withCollector(controller.get()));
        PakInitializer.getInstance().release();
        controller.get().initializeListener.onInitializeComplete(true);
        // Runs the work that the go-ahead posted to the main looper before the test goes on.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private PlaybackSession session() {
        // A session with empty settings and no content, for tests that do not open the player
        // screen.
        return new PlaybackSession(new JSONObject(), new ContentInfoHolder(), null, new NMPVideoView(main));
    }

    /** Closes the player screen and waits for the agent's last events, sent when it stops. */
    private void close(ActivityController<PlayerActivity> controller) throws Exception {
        controller.pause().stop().destroy();
        // The last events are sent after stop, so the test waits for "abort" instead of reading
        // the collector at once.
        TestStreams.await(() -> names(collector.received("events")).contains("abort"));
    }

    private static List<String> names(List<JSONObject> posts) {
        List<String> names = new ArrayList<>();
        for (JSONObject post : posts) {
            // Only for events posts: a post without body.events throws a NullPointerException
            // here.
            JSONArray events = post.optJSONObject("body").optJSONArray("events");
            for (int i = 0; i < events.length(); i++) {
                names.add(events.optJSONObject(i).optString("name"));
            }
        }
        return names;
    }

    /** A number of each post, or of its body. */
    private static List<Integer> numbers(List<JSONObject> posts, String name) throws Exception {
        List<Integer> numbers = new ArrayList<>();
        for (JSONObject post : posts) {
            // A key on the post itself, such as the collector's "status", wins over the same key
            // in the body. A key missing from both throws.
            numbers.add(post.has(name) ? post.getInt(name) : post.getJSONObject("body").getInt(name));
        }
        return numbers;
    }

    @Test
    public void aPlayingStreamPostsItsEventsAndMetricsEachPeriodAndTheRestWhenStopped() throws Exception {
        ActivityController<PlayerActivity> controller = play();
        NMPVideoView video = (NMPVideoView) ((ViewGroup) controller.get().fragment.getView()).getChildAt(0);
        video.seekTo(6000);
        // Three periods are needed to see the download counted in the first and zeros in the next
        // two.
        TestStreams.await(() -> collector.received("metrics").size() >= 3);
        close(controller);

        List<JSONObject> events = collector.received("events");
        // "pause" and "abort" come from close(). The seek to 6000 adds "seeking" and "seeked".
        assertEquals(List.of("selectedBitrateChanged", "play", "playing", "timeToVideoStart", "seeking", "seeked",
                "pause", "abort"), names(events));
        List<JSONObject> metrics = collector.received("metrics").subList(0, 3);
        int bytes = PLAYLIST.length();
        assertEquals(List.of(bytes, 0, 0), numbers(metrics, "bytesDownloaded"));
        // For a 300-character playlist: 300 bytes and a speed of 150 in the first period, then 0
        // and 0.
        assertEquals(List.of(bytes / 2, 0, 0), numbers(metrics, "downloadSpeed"));
        assertEquals(List.of(0, 0, 0), numbers(metrics, "submissionFailures"));
        // Every events and metrics post must carry the session id of the first post.
        String session = events.get(0).getJSONObject("body").getString("sessionId");
        List<JSONObject> posts = new ArrayList<>(events);
        posts.addAll(metrics);
        for (JSONObject post : posts) {
            assertEquals("playrenfe", post.getString("operatorId"));
            JSONObject body = post.getJSONObject("body");
            assertEquals(session, body.getString("sessionId"));
            JSONObject content = body.getJSONObject("contentInformation");
            assertEquals("s1 Demo " + url, content.getString("contentId") + " " + content.getString("contentName")
                    + " " + content.getString("uri"));
            JSONObject context = body.getJSONObject("playerContext");
            assertEquals("PlayRenfe", context.getJSONObject("application").getString("name"));
            // Robolectric's device is on a mobile EDGE network.
            assertEquals("2G", context.getJSONObject("network").getString("connection"));
        }
    }

    @Test
    public void collectorErrorsAreCountedInTheReportsAndEachDispatchIsHeard() throws Exception {
        // The first two metrics posts are answered 500. After answerError(0), the third is
        // expected back with 200.
        collector.answerError(500);
        ActivityController<PlayerActivity> controller = play();
        // The listener may be called off the test thread, so the list is synchronized.
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        controller.get().fragment.agent.addAgentDispatchListener(new IAgentDispatchListener() {
            @Override
            public void onSubmissionSuccess(String type, int statusCode, JSONObject body, Header[] headers, byte[] response) {
                heard.add(type + " " + statusCode);
            }

            @Override
            public void onSubmissionFailure(String type, int statusCode, JSONObject body, Header[] headers, byte[] response,
                                            Throwable e) {
                heard.add(type + " " + statusCode);
            }
        });
        TestStreams.await(() -> collector.received("metrics").size() >= 2);
        collector.answerError(0);
        TestStreams.await(() -> collector.received("metrics").size() >= 3);
        close(controller);

        List<JSONObject> metrics = collector.received("metrics").subList(0, 3);
        // Each report counts the posts that failed before it: none, one, then two.
        // submissionErrors is left out while the count is zero.
        assertEquals(List.of(0, 1, 2), numbers(metrics, "submissionFailures"));
        assertFalse(metrics.get(0).getJSONObject("body").has("submissionErrors"));
        assertEquals("[\"500\"]", metrics.get(1).getJSONObject("body").getJSONArray("submissionErrors").toString());
        assertEquals(List.of(500, 500, 200), numbers(metrics, "status"));
        List<String> posted = new ArrayList<>();
        for (JSONObject post : collector.received("events")) posted.add("events " + post.getInt("status"));
        for (JSONObject post : collector.received("metrics")) posted.add("metrics " + post.getInt("status"));
        // Callbacks can come after the collector has recorded a post, so the test waits until
        // every post is heard.
        TestStreams.await(() -> heard.size() == posted.size());
        // Events and metrics are dispatched separately, so only the sorted lists are compared.
        Collections.sort(posted);
        List<String> sorted = new ArrayList<>(heard);
        Collections.sort(sorted);
        assertEquals(posted, sorted);
    }

    /** The agent's settings are looked up in the package it is given, which has none here. */
    @Test
    public void anAppWithoutAnalyticsSettingsPlaysWithoutASession() {
        // The test passes if starting and stopping a session under a package without settings
        // throws nothing. It has no assertion.
        Agent agent = new Agent(new ContextWrapper(main) {
            @Override
            public String getPackageName() {
                return "com.example.without.settings";
            }
        });
        agent.startSession(new NMPVideoView(main), new ContentInfoHolder());
        agent.stopSession();
        // Runs what the stop posted, so an error there still fails this test.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aUrlChangeBeforeThePlayerKnowsItsUrlIsNoEvent() {
        PlaybackSession session = session();
        // A player without a source has no content URL yet.
        NMPMediaPlayer player = new NMPMediaPlayer(main);
        // The player has no source yet, so this change must add no event to the session.
        NetworkStatistics.urlChanged("");
        assertEquals(0, session.getEvents().length());
        player.release();
        session.stop();
    }

    @Test
    public void aSeekEndWithoutItsStartAddsNoSeekTime() {
        TimeManager time = new TimeManager();
        // A stop with no start adds nothing. Start 1000 and stop 3000 then add 2000 ms.
        time.setSeekTimeStop(System.currentTimeMillis());
        assertEquals(0, time.getSeekTime());
        time.setSeekTimeStart(1000);
        time.setSeekTimeStop(3000);
        assertEquals(2000, time.getSeekTime());
    }

    @Test
    public void reportersStartedAgainKeepTheirTimerAndTimeBase() throws Exception {
        PlaybackSession session = session();
        Dispatcher dispatcher = new Dispatcher(main, collector.url(), "");
        MetricsReporter metrics = new MetricsReporter(60000, 60000, dispatcher, session);
        EventsReporter events = new EventsReporter(60000, 60000, dispatcher, session);
        TimeManager time = session.getTimeManager();
        metrics.start();
        events.start();
        long started = time.getLastReportedValue();
        // Lets the clock move past the first start, so a second start() that reset the time base
        // would change the value.
        TestStreams.await(() -> System.currentTimeMillis() > started);
        metrics.start();
        assertEquals(started, time.getLastReportedValue());
        events.start();
        assertEquals(started, time.getLastReportedValue());
        metrics.stop();
        events.stop();
        session.stop();
    }

    /** The events reporter's timer is held in its report until stop() has run on this thread. */
    @Test
    public void aReporterStoppedDuringAReportEndsWithoutAnError() throws Exception {
        CountDownLatch reporting = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        List<Thread> timer = new CopyOnWriteArrayList<>();
        PlaybackSession session = new PlaybackSession(new JSONObject(), new ContentInfoHolder(), null, new NMPVideoView(main)) {
            @Override
            public JSONArray getEvents() {
                // The main thread has a looper under Robolectric and the reporter's timer thread
                // has none. Only the first report on that thread is held.
                if (Looper.myLooper() == null && timer.isEmpty()) {
                    timer.add(Thread.currentThread());
                    // An exception that escapes the report after stop() is recorded here instead
                    // of being lost.
                    Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
                    reporting.countDown();
                    try {
                        stopped.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return super.getEvents();
            }
        };
        EventsReporter events = new EventsReporter(0, 60000, new Dispatcher(main, collector.url(), ""), session);
        events.start();
        // If no report starts within 30 s, timer stays empty and timer.get(0) below fails the
        // test.
        reporting.await(30, TimeUnit.SECONDS);
        events.stop();
        // Released only after stop() has returned, so the rest of the report runs against a
        // stopped reporter.
        stopped.countDown();
        // Joined so that any exception from the rest of the report is recorded before the
        // assertion.
        timer.get(0).join(30000);
        assertEquals(List.of(), thrown);
        session.stop();
    }
}
