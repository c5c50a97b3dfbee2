package dorsafen.nmp.sdk.caption;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPaint;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import dorsafen.nmp.sdk.NMPTimedText;
import dorsafen.nmp.sdk.TestStreams;
import dorsafen.nmp.sdk.subtitle.settings.SubtitleColor;
import dorsafen.nmp.sdk.subtitle.settings.SubtitleEdgeAttribute;
import dorsafen.nmp.sdk.subtitle.settings.SubtitleSettings;
import dorsafen.nmp.sdk.subtitle.settings.SubtitleText;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Captions drawn over a 640x360 video view playing 480x360 (4:3) video, as NMPVideoView feeds them. */
@RunWith(RobolectricTestRunner.class)
public class CaptionRendererTest {

    // Indented SMPTE-TT, one region at 10% 70% of the video, 80% x 20% in size.
    private static final String HEAD = "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:tts=\"http://www.w3.org/ns/ttml#styling\">\n"
            + "  <head>\n    <layout>\n      <region xml:id=\"r1\" tts:origin=\"10% 70%\" tts:extent=\"80% 20%\"/>\n"
            + "    </layout>\n  </head>\n  <body>\n";
    /**
     * One paragraph placed in region r1.
     */
    private static final String TEXT = HEAD + "    <div>\n      <p region=\"r1\">Hello</p>\n    </div>\n  </body>\n</tt>\n";

    private RelativeLayout video;
    private CaptionRenderer captions;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        video = new RelativeLayout(activity);
        // The 640x360 content holds 480x360 video, leaving 80 px each side: x 80..560.
        activity.setContentView(video, new ViewGroup.LayoutParams(640, 360));
        shadowOf(Looper.getMainLooper()).idle();
        captions = new CaptionRenderer(activity, video);
        captions.updateVideoDisplayArea(480, 360);
    }

    @After
    public void tearDown() {
        // SubtitleSettings is one shared instance, so each test's changes are undone before the
        // next.
        SubtitleSettings settings = SubtitleSettings.getInstance();
        settings.getText().setColor(SubtitleColor.DEFAULT.getValue());
        settings.getText().setSize(SubtitleText.SIZE_NORMAL);
        settings.getEdge().setAttribute(SubtitleEdgeAttribute.EDGE_DEFAULT);
        settings.getEdge().setColor(SubtitleColor.TRANSPARENT.getValue());
    }

    private View render(int type, String xml) {
        // A cue from 1000 to 4000 ms stays shown for the 3000 ms difference.
        captions.renderCaption(new NMPTimedText(type, 1000, 4000, xml));
        ViewGroup renderer = (ViewGroup) video.getChildAt(0);
        // The renderer is the video's first child and holds exactly one view per cue.
        assertEquals(1, renderer.getChildCount());
        return renderer.getChildAt(0);
    }

    private void assertShownFor3s(View cue) {
        ViewGroup renderer = (ViewGroup) cue.getParent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        // Still shown at 2999 ms and gone at 3000.
        assertEquals(1, renderer.getChildCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(0, renderer.getChildCount());
    }

    @Test
    public void streamCaptionsShowInTheVideoAreaForTheirDuration() {
        SubtitleView text = (SubtitleView) render(NMPTimedText.TYPE_SMPTE_TEXT, TEXT);
        assertEquals("Hello", text.getText().toString());
        assertEquals(View.VISIBLE, text.getVisibility());
        // The region spans x 128..512 (80 + 10% and 80% of 480); the text sits in it, centred.
        assertEquals(128, text.getPaddingLeft());
        assertEquals(128, text.getPaddingRight());
        // The region runs from y 252 to 324 (70% and 90% of 360).
        assertTrue(text.getPaddingTop() >= 252 && 360 - text.getPaddingBottom() <= 324);
        assertShownFor3s(text);

        // Clears the text cue so only the image is inside the renderer.
        captions.reset();
        Bitmap png = Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888);
        png.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        png.compress(Bitmap.CompressFormat.PNG, 100, out);
        String image = HEAD + "    <div region=\"r1\">\n      <image imagetype=\"PNG\" encoding=\"Base64\">"
                + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP) + "</image>\n    </div>\n  </body>\n</tt>\n";
        ImageView picture = (ImageView) render(NMPTimedText.TYPE_SMPTE_IMAGE, image);
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertEquals(8, shown.getWidth());
        assertEquals(Color.RED, shown.getPixel(7, 3));
        // The image is padded to the region exactly; the bottom is 360 - 324 = 36.
        assertEquals(128, picture.getPaddingLeft());
        assertEquals(252, picture.getPaddingTop());
        assertEquals(128, picture.getPaddingRight());
        assertEquals(36, picture.getPaddingBottom());
        assertShownFor3s(picture);
    }

    @Test
    public void subtitleSettingsShowInTheNextCue() {
        SubtitleView before = (SubtitleView) render(NMPTimedText.TYPE_SMPTE_TEXT, TEXT);
        SubtitleSettings settings = SubtitleSettings.getInstance();
        settings.getText().setColor(SubtitleColor.AQUA.getValue());
        settings.getText().setSize(SubtitleText.SIZE_LARGE);
        settings.getEdge().setAttribute(SubtitleEdgeAttribute.EDGE_DROP_SHADOW);
        settings.getEdge().setColor(Color.BLACK);

        SubtitleView after = (SubtitleView) render(NMPTimedText.TYPE_SMPTE_TEXT, TEXT);
        Spanned shown = (Spanned) after.getText();
        // AQUA is 0xFF00FFFF. SIZE_LARGE is 1.5 times normal, and a drop shadow is offset 4 px in
        // the edge colour.
        assertEquals(0xFF00FFFF, shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(before.getTextSize() * 1.5f, after.getTextSize(), 1f);
        ShadowPaint edge = shadowOf(after.getPaint());
        assertEquals(4f, edge.getShadowDx(), 0f);
        assertEquals(4f, edge.getShadowDy(), 0f);
        assertEquals(Color.BLACK, edge.getShadowColor());
    }

    @Test
    public void regionsAndStylesMayNameTheirIdAfterOtherAttributes() {
        // Ids after other attributes, plus a region r2 with no extent. None of these may upset the
        // region lookup or the style.
        String xml = TEXT.replace("<region xml:id=\"r1\" tts:origin=\"10% 70%\" tts:extent=\"80% 20%\"/>",
                "<region tts:origin=\"10% 70%\" xml:id=\"r1\" tts:extent=\"80% 20%\"/>\n"
                        + "      <region tts:origin=\"0% 0%\" xml:id=\"r2\"/>")
                .replace("<head>", "<head>\n    <styling><style tts:color=\"yellow\" xml:id=\"s1\"/></styling>")
                .replace("Hello", "<span style=\"s1\">Hello</span>");
        SubtitleView text = (SubtitleView) render(NMPTimedText.TYPE_SMPTE_TEXT, xml);
        assertEquals(128, text.getPaddingLeft());
        assertEquals(128, text.getPaddingRight());
        Spanned shown = (Spanned) text.getText();
        assertEquals(0xFFFFFF00, shown.getSpans(0, shown.length(), ForegroundColorSpan.class)[0].getForegroundColor());
    }

    @Test
    public void aRunGoingOnToTheNextLineKeepsItsColourUnderAUniformEdge() {
        SubtitleSettings.getInstance().getEdge().setAttribute(SubtitleEdgeAttribute.EDGE_UNIFORM);
        // The yellow run crosses a <br/>. Under a uniform edge each line is drawn apart and must
        // keep its run's colour.
        SubtitleView text = (SubtitleView) render(NMPTimedText.TYPE_SMPTE_TEXT, TEXT.replace("Hello",
                "<span tts:color=\"yellow\">Hello<br/>big world</span><span tts:color=\"red\">again</span>"));
        List<String> drawn = new ArrayList<>();
        text.draw(new Canvas(Bitmap.createBitmap(640, 360, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String run, float x, float y, Paint paint) {
                drawn.add(run.trim() + " " + Integer.toHexString(paint.getColor()));
            }
        });
        assertEquals(List.of("Hello ffffff00", "big world ffffff00", "again ffff0000"), drawn);
    }

    @Test
    public void flashingRegionsRunOnOneTimerThatEndsWithTheirLayout() throws Exception {
        // Threads already running are excluded. Timer threads started by java.util.Timer are named
        // "Timer-N".
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        String flash = "<set begin=\"1s\" dur=\"1s\" tts:color=\"red\"/>";
        // Two regions each with a <set> must share one timer.
        captions.renderCaption(new NMPTimedText(NMPTimedText.TYPE_SMPTE_TEXT, 1000, 4000, TEXT
                .replace("</layout>", "  <region xml:id=\"r2\" tts:origin=\"10% 10%\" tts:extent=\"80% 20%\"/>\n    </layout>")
                .replace("<p region=\"r1\">Hello</p>", "<p region=\"r1\">Hello" + flash + "</p><p region=\"r2\">Bye" + flash + "</p>")));
        assertEquals(2, ((ViewGroup) video.getChildAt(0)).getChildCount());
        List<Thread> timers = timersSince(before);
        assertEquals(1, timers.size());
        // A new display area rebuilds the layout: the old timer ends and exactly one new one runs.
        captions.updateVideoDisplayArea(360, 360);
        TestStreams.await(() -> timersSince(before).size() == 1 && !timers.get(0).isAlive());
        captions.reset();
        // Reset ends the last timer too.
        TestStreams.await(() -> timersSince(before).isEmpty());
    }

    /** Timer threads started since before that still run. */
    private static List<Thread> timersSince(Set<Thread> before) {
        List<Thread> timers = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Timer-") && !before.contains(thread)) {
                timers.add(thread);
            }
        }
        return timers;
    }
}
