package dorsafen.nmp.sdk;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import dorsafen.nmp.sdk.oc.OutputController;

import dorsafen.nmp.sdk.caption.external.SubtitleController;
import dorsafen.nmp.sdk.caption.external.UnicodeReader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NMPVideoViewTest {

    private static final String SRT = "application/x-subrip";
    /**
     * One variant with two audio renditions and one subtitle rendition. Its relative URI
     * video.m3u8 resolves to /video.m3u8 on the same server, which play() serves.
     */
    private static final String MASTER = "#EXTM3U\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"en.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"Spanish\",LANGUAGE=\"es\",URI=\"es.m3u8\"\n"
            + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"Subs\",LANGUAGE=\"en\",URI=\"sub.m3u8\"\n"
            + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO=\"aud\",SUBTITLES=\"sub\"\n"
            + "video.m3u8\n";

    private TestStreams streams;
    private Activity activity;
    private NMPVideoView view;
    /**
     * Listener callbacks in the order they arrived; the tests compare the whole list, so every
     * callback counts.
     */
    private final List<String> events = new ArrayList<>();
    private int tracksChanged;

    @Before
    public void setUp() throws Exception {
        streams = new TestStreams();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new NMPVideoView(activity);
        activity.setContentView(view);
        view.setOnPreparedListener(mp -> events.add("prepared"));
        view.setOnSeekCompleteListener(mp -> events.add("seeked"));
        view.setOnCompletionListener(mp -> events.add("completed"));
        view.setOnErrorListener((mp, what, extra) -> events.add("error " + extra));
        view.setOnInfoListener((mp, what, extra) -> {
            // Counts only metadata updates, which the player reports once added subtitle tracks
            // are known.
            tracksChanged += what == NMPMediaPlayer.MEDIA_INFO_METADATA_UPDATE ? 1 : 0;
            return true;
        });
    }

    @After
    public void tearDown() {
        view.stopPlayback();
        streams.close();
    }

    /**
     * The media playlist is served before the path is set, so the variant URI answers when the
     * master is read. idleFor(0) runs the posted prepare without moving the clock, leaving the
     * position at 0.
     */
    private void play(double... segments) {
        streams.put("/video.m3u8", TestStreams.media(segments));
        view.setVideoPath(streams.put("/master.m3u8", MASTER));
        view.start();
        idleFor(0);
    }

    /**
     * Moves the main looper clock by ms and runs what falls due. Playback position follows this
     * clock.
     */
    private static void idleFor(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsSeeksPausesAndCompletes() throws Exception {
        play(4, 4, 2.5);
        assertEquals(List.of("prepared"), events);
        assertTrue(view.isPlaying());
        // 4 + 4 + 2.5 s of segments = 10500 ms.
        assertEquals(10500, view.getDuration());
        idleFor(3000);
        assertEquals(3000, view.getCurrentPosition());
        // The position holds at 8000 while paused. The remaining 2500 ms must complete at exactly
        // 2500 idle ms, not at 2499.
        view.seekTo(8000);
        view.pause();
        idleFor(1000);
        assertFalse(view.isPlaying());
        assertEquals(8000, view.getCurrentPosition());
        view.resume();
        idleFor(2499);
        assertEquals(List.of("prepared", "seeked"), events);
        idleFor(1);
        assertEquals(List.of("prepared", "seeked", "completed"), events);

        // Nothing listens on this port, so loading fails and the fourth event carries
        // MEDIA_ERROR_IO as extra.
        view.setVideoPath(TestStreams.deadUrl("/master.m3u8"));
        idleFor(0);
        assertEquals("error " + NMPMediaPlayer.MEDIA_ERROR_IO, events.get(3));
    }

    @Test
    public void showsExternalSrtCuesFromStartToEnd() throws Exception {
        play(10);
        // Cues from 1 to 2 s and from 3 to 4 s. The ampersand must show as written.
        String srt = "1\n00:00:01,000 --> 00:00:02,000\nTom & Jerry\n\n2\n00:00:03,000 --> 00:00:04,000\nBye\n";
        assertTrue(view.addSubtitleSource(streams.put("/en.srt", srt), SRT, "en"));
        // The file is fetched off the main thread, so this waits on real time rather than the
        // looper clock.
        TestStreams.await(() -> tracksChanged == 1);
        // The added SRT comes last, at index 3, after the stream's own tracks.
        assertEquals("2:en* 2:es 3:en 3:en", tracks(view.getNMPTrackInfo()));
        view.selectTrack(3);
        // A cue shows from its start at 1000 ms and is gone again at its end, 2000 ms.
        idleFor(999);
        assertEquals("", shown(view));
        idleFor(1);
        assertEquals("Tom & Jerry", shown(view));
        idleFor(1000);
        assertEquals("", shown(view));
        idleFor(1000);
        assertEquals("Bye", shown(view));
        idleFor(1000);
        assertEquals("", shown(view));
    }

    @Test
    public void aSecondSubtitleTrackTakesOverFromTheFirst() {
        NMPMediaPlayer player = new NMPMediaPlayer(activity);
        List<String> cues = new ArrayList<>();
        // A player without a view, so cues are seen only through this listener.
        player.setOnTimedTextListener((NMPMediaPlayer.OnTimedTextListener) (mp, text) -> cues.add(text.getBeginTime() + " " + text.getType()));
        streams.put("/video.m3u8", TestStreams.media(10));
        player.setDataSource(streams.url("/video.m3u8"));
        player.start();
        // "en" has cues at 1, 2 and 3 s; "es" has cues at 1 and 5 s.
        player.addSubtitleSource(srt(1, 2, 3), SRT, "en");
        player.addSubtitleSource(srt(1, 5), SRT, "es");
        player.selectTrack(0);
        idleFor(3500);
        // At 3.5 s the "es" cue at 1 s has passed and is not sent. Only the 5 s cue follows, and
        // "en" turns inactive.
        player.selectTrack(1);
        idleFor(2000);
        assertEquals("3:en 3:es*", tracks(player.getNMPTrackInfo()));
        assertEquals(List.of("1000 8", "2000 8", "3000 8", "5000 8"), cues);
        player.release();
    }

    @Test
    public void aControllerSetBeforeThePathShowsOnceItPlays() {
        MediaController controller = new MediaController(activity);
        // The controller is set before any path, yet it must show once playback starts.
        view.setMediaController(controller);
        play(4);
        assertTrue(controller.isShowing());
    }

    @Test
    public void resetAndReleaseDropWhatTheOldSourceHadPending() throws Exception {
        NMPMediaPlayer player = new NMPMediaPlayer(activity);
        player.setOnPreparedListener(mp -> events.add("prepared " + mp.getDuration()));
        player.setDataSource(streams.put("/old", TestStreams.media(4))); // no extension: its type is queried
        // Reset must drop the pending type query, so only the new source's 10000 ms prepare is
        // heard.
        player.reset();
        player.setDataSource(streams.put("/new.m3u8", TestStreams.media(10)));
        player.prepareAsync();
        CountDownLatch queried = new CountDownLatch(1);
        // The serial executor runs this latch only after the earlier query task, so the latch
        // shows that query is done. idleFor(0) then delivers anything it posted.
        AsyncTask.SERIAL_EXECUTOR.execute(queried::countDown);
        TestStreams.await(() -> queried.getCount() == 0);
        idleFor(0);
        assertEquals(List.of("prepared 10000"), events);

        player.setOnUsageRulesListener(info -> events.add("rules " + info.getAccessState()));
        // After release, a router change must reach no listener.
        player.routerStatusChanged(OutputController.OUTPUT_DEVICE_DIGITAL, true, false);
        player.release();
        idleFor(0);
        assertEquals(List.of("prepared 10000"), events);
    }

    @Test
    public void setVolumeTakesItsShareOfTheMaximumStep() {
        NMPMediaPlayer player = new NMPMediaPlayer(activity);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume is a share of the stream maximum, truncated: with a maximum of 15, 0.5 gives
        // 7.
        player.setVolume(0.5f, 0.5f);
        assertEquals(max / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.setVolume(1f, 1f);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.release();
    }

    @Test
    public void anEmptySubtitleTrackShowsNothing() {
        List<NMPTimedText> shown = new ArrayList<>();
        SubtitleController controller = new SubtitleController(new SubtitleController.MediaPlayerBridge() {
            @Override
            public int getCurrentPosition() {
                return 0;
            }

            @Override
            public void postTimedText(NMPTimedText text) {
                shown.add(text);
            }
        });
        // A language with no cues still makes a selectable track, which must post nothing.
        controller.addTimedTexts("es", new NMPTimedText[0]);
        controller.start();
        assertTrue(controller.selectOrDeselectTrack(controller.getTracks().get(0), true));
        controller.seekTo(1000);
        idleFor(5000);
        assertTrue(shown.isEmpty());
    }

    @Test
    public void aReaderOfNoStreamIsAtItsEnd() throws Exception {
        // A reader over no stream reports end of input (-1) at once.
        assertEquals(-1, new UnicodeReader(null, "UTF-8").read(new char[8], 0, 8));
    }

    /** One half-second cue at each of these seconds. */
    private static byte[] srt(int... seconds) {
        StringBuilder srt = new StringBuilder();
        for (int s : seconds) {
            // Writes the time as "00:00:0" + s, so it holds only for seconds 0 to 9.
            srt.append(s).append("\n00:00:0").append(s).append(",000 --> 00:00:0").append(s).append(",500\ncue\n\n");
        }
        return srt.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** type:language, * for the active ones */
    private static String tracks(NMPTrackInfo[] tracks) {
        StringBuilder s = new StringBuilder();
        for (NMPTrackInfo t : tracks) {
            // Entries are joined with single spaces, e.g. "3:en 3:es*".
            s.append(s.length() > 0 ? " " : "").append(t.getTrackType()).append(':').append(t.getLanguage())
                    .append(t.isActive() ? "*" : "");
        }
        return s.toString();
    }

    /** The text shown over the video. */
    private static String shown(View v) {
        // A hidden view hides its whole subtree. Visible TextViews add their text in child order.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            return ((TextView) v).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            text.append(shown(((ViewGroup) v).getChildAt(i)));
        }
        return text.toString();
    }
}
