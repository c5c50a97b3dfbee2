/*
 * Renders SMPTE timed-text captions as a RelativeLayout that holds one SubtitleView per cue data
 * entry, each filling the layout and placed over the video rectangle by its padding. setData drops
 * the old views, builds new views with styled text and edge paint, lays out every region in
 * updateRegionAreas, and hands the caption duration to a CaptionTimer whose expiry clears the
 * views. setVideoDisplayArea stores the video rectangle and lays the regions out again, so
 * positions follow resizes. Per region, the text size (which also sets the window side width) must
 * be computed before the region's position and size. A shared Timer redraws flashing regions on
 * the UI thread, and both clearing and relayout cancel it.
 */
package dorsafen.nmp.sdk.caption;

import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;
import dorsafen.nmp.sdk.subtitle.settings.SubtitleColor;
import dorsafen.nmp.sdk.subtitle.settings.SubtitleEdge;
import dorsafen.nmp.sdk.subtitle.settings.SubtitleEdgeAttribute;
import dorsafen.nmp.sdk.subtitle.settings.SubtitleFontStyle;
import dorsafen.nmp.sdk.subtitle.settings.SubtitleOpacity;
import dorsafen.nmp.sdk.subtitle.settings.SubtitleSettings;

/**
 * mCurDatas and mCurViews are parallel arrays: the cue data at index i is always drawn by the view
 * at index i, and both are null together when nothing is shown.
 */
public class SMPTETextRenderer extends RelativeLayout implements ICaptionRenderer {
    private static final String TAG = "SMPTETextRenderer";
    /**
     * Set by setData from an NMPTimedText cast to SMPTEParser; it supplies the cue data array and
     * the duration given to the caption timer.
     */
    private SMPTEParser mCaption = null;
    /**
     * A null value is the "nothing displayed" marker that clearText and setVideoDisplayArea test
     * before touching views.
     */
    private SMPTECueData mCurDatas[] = null; // For paint
    private TextView mCurViews[] = null;
    /**
     * The video rectangle in layout pixels; while width or height is zero, updateRegionAttributes
     * puts regions at 0 and gives them zero size on that axis instead of scaling percentages.
     */
    private int mDisplayX = 0; // The video area rectangle
    private int mDisplayY = 0;
    private int mDisplayHeight = 0;
    private int mDisplayWidth = 0;
    /**
     * Pixel constants for the edge styles in updateTextEdge: the stroke width for a uniform
     * outline, and the blur radius and offsets for drop, raised and depressed shadows.
     */
    private static final float mOutlineWidth = 3.0f;
    private static final float mShadowRadius = 2.0f;
    private static final float mShadowOffsetX = 4.0f;
    private static final float mShadowOffsetY = 4.0f;
    /**
     * Padding is reused from one region to the next; mPaddingBottom is assigned only on the
     * fixed-size path, so a width-expanding region gets whatever bottom value an earlier call
     * left.
     */
    private int mPaddingLeft = 0;
    private int mPaddingRight = 0;
    private int mPaddingTop = 0;
    private int mPaddingBottom = 0;
    /**
     * Extra line spacing in pixels, truncated, from the last updateTextHeight call; it doubles as
     * the border width around progressive windows and in their rectangles.
     */
    private int mWindowSideWidth = 0;
    /**
     * True only during the synchronous redraw made by a flash task, so updateTextAttributes picks
     * the flash colours just for that call.
     */
    private boolean mFlashActive = false;
    /**
     * The view of the most recent region with no text blocks; it acts as the background window
     * that later text regions grow and reveal.
     */
    private SubtitleView mWindowView = null;
    /**
     * Rectangles of text regions already placed since the last window view, in layout order; new
     * rectangles are pushed below overlapping ones, and the last one is checked against the bottom
     * safe area.
     */
    private ArrayList<Rect> mWindowRectList = new ArrayList<Rect>();
    private SubtitleSettings mSettings;

    public SMPTETextRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }


    public SMPTETextRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SMPTETextRenderer(Context context) {
        super(context);
        init();
    }


    /**
     * Each stored rectangle is checked in list order, and any overlap moves winRect down so its
     * top sits on that rectangle's bottom, keeping its height; e.g. a stored rect ending at 140
     * and winRect starting at 120 gives winRect top 140. Then the window view grows to contain
     * winRect: with left padding 50 and window width 300 the right edge is 350, so a winRect right
     * of 380 widens the window by 30. A winRect above the top padding moves the top padding up,
     * and a bottom past padding plus side plus height increases the height.
     */
    private void adjustWindowRect(Rect winRect) {
        if ((mWindowRectList == null) && (winRect == null))
            return;

        for (Rect rect : mWindowRectList) {
            if (Rect.intersects(rect, winRect)) {
                NMPLog.w(TAG, "intersects "
                    + " change winRect.top " + winRect.top + ", to " + rect.bottom);
                winRect.offsetTo(winRect.left, rect.bottom);
            }
        }

        if (mWindowView != null) {
            int padLeft = mWindowView.getPaddingLeft();
            int padTop = mWindowView.getPaddingTop();
            int widthDiff = winRect.right - (padLeft + mWindowView.mWindowWidth);
            if (widthDiff > 0) {
                NMPLog.w(TAG, "expand width " + widthDiff);
                mWindowView.mWindowWidth += widthDiff;
            }
            if (winRect.top < padTop) {
                padTop = winRect.top; // move up
                mWindowView.setPadding(padLeft, padTop, mWindowView.getPaddingRight(), mWindowView.getPaddingBottom());
            }
            int hightDiff = winRect.bottom - (padTop + mWindowView.mWindowSide + mWindowView.mWindowHeight);
            if (hightDiff > 0) {
                NMPLog.w(TAG, "expand height " + hightDiff);
                mWindowView.mWindowHeight += hightDiff;
            }
        }
    }

    /**
     * Only the last placed rectangle is compared, with the bottom safe area percentage read from
     * the first cue data's region. Example: display y 0 and height 1080 with a safe area of 10
     * gives 108 px, so the bottom limit is 972; a last rectangle ending at 1000 yields a
     * deflection of 28, and every view's top padding drops by 28, keeping the regions' relative
     * layout. The list is filled only on width-expanding paths, so other layouts return early.
     */
    private void checkSubtitleInSafeArea() {
        // Sanity check to make sure the subtitle text fits inside the video display area.
        if (mWindowRectList.isEmpty()) {
            return;
        }

        int index = mWindowRectList.size() - 1;

        final int bottomSafeArea = Integer.parseInt(mCurDatas[0].getRegionAttribute("smpteCustBottomSafeArea"));
        final int bottomSafeAreaInPixels = bottomSafeArea * mDisplayHeight / 100;
        final int winBottom = mWindowRectList.get(index).bottom;
        final int maxWindowBottom = mDisplayY + mDisplayHeight - bottomSafeAreaInPixels;
        final int verticalDeflection = winBottom - maxWindowBottom;
        if (verticalDeflection > 0) {
            NMPLog.i(TAG, "The subtitle is out of display area, have to adjust: " + verticalDeflection);
            // Adjust the padding of all text windows to fix out of box problem.
            for (int i = 0; i < mCurDatas.length; i++) {
                TextView view = mCurViews[i];
                int newTopPadding = view.getPaddingTop() - verticalDeflection;
                view.setPadding(view.getPaddingLeft(), newTopPadding, view.getPaddingRight(), view.getPaddingBottom());
            }
        }
    }

    /**
     * The flash timer is cancelled before the views go, so no queued flash task redraws a removed
     * view; it is cancelled even when no views are shown. A Timer cannot be restarted after
     * cancel, so the field is cleared and recreated on demand.
     */
    private void clearText() {
        if (flashTimer != null) {
            flashTimer.cancel();
            flashTimer.purge();
            flashTimer = null;
            flashTimerTask = null;
        }
        if (mCurDatas == null) // All the views are cleared
            return;
        this.removeAllViews();
        mCurDatas = null;
        mCurViews = null;
    }

    /**
     * Accepts 0 through 100 inclusive; a non-numeric string makes parseFloat throw
     * NumberFormatException, which callers catch like the range error and then fall back to
     * defaults.
     */
    private float getAttributeValue(String valueStr, String attributeName) {
        float value = Float.parseFloat(valueStr);
        if ((value > 100.0f) || (value < 0.0f)) {
            throw new IllegalArgumentException("Illegal Attribute " + attributeName);
        }
        return value;
    }

    /**
     * The region's own colour applies only when smpteCustApplyRegionBgColor is exactly "true",
     * with the default region colour if it fails to parse; otherwise the start is transparent. The
     * user's window settings then override by byte: a default colour with a set opacity keeps the
     * RGB and takes the opacity's alpha byte, a set colour with default opacity keeps the alpha
     * and takes the setting's RGB, and both set take RGB from the colour and alpha from the
     * opacity. E.g. 0x80102030 with an opacity whose top byte is 0xFF becomes 0xFF102030.
     */
    private void handleBackgroundColor(TextView view, SMPTECueData curData) {
        // Background color uses the WINDOW color of subtitle settings
        int bgColor = SubtitleColor.TRANSPARENT.getValue();
        int subtitleWinColor = mSettings.getWindow().getColor();
        SubtitleOpacity opacity = mSettings.getWindow().getOpacity();
        if ("true".equals(curData.getRegionAttribute("smpteCustApplyRegionBgColor"))) {
            try {
                bgColor = parseSMPTEColour(curData.getRegionAttribute("backgroundColor"));
            } catch (IllegalArgumentException e) {
                NMPLog.e(TAG, "UNABLE TO SET REGION BG COL " +
                                curData.getRegionAttribute("backgroundColor") +
                                " Using Default " + curData.getDefaultRegionAttribute("backgroundColor"));
                bgColor = parseSMPTEColour(curData.getDefaultRegionAttribute("backgroundColor"));
            }
        }
        // If background color setting is "Default"
        if (subtitleWinColor == SubtitleColor.DEFAULT.getValue()) {
            if (opacity != SubtitleOpacity.OPACITY_DEFAULT) {
                bgColor = (bgColor & ~0xff000000) | (opacity.getValue() & 0xff000000);
            }
        } else {
            if (opacity == SubtitleOpacity.OPACITY_DEFAULT) {
                bgColor = (bgColor & 0xff000000) | (subtitleWinColor & ~0xff000000);
            } else {
                bgColor = (subtitleWinColor & ~0xff000000) | (opacity.getValue() & 0xff000000);
            }
        }
        ((SubtitleView)view).setWindowColor(bgColor);
    }

    /**
     * Both attributes must be non-empty and parse to whole seconds before the unit letter: "2s"
     * splits to "2" and becomes 2000 ms, while "1.5s" throws and is only logged. With both values
     * positive, the task first runs after the begin delay and then repeats every duration, each
     * run toggling the flash state. All regions share one Timer, and the flashTimerTask field
     * holds only the latest task, though earlier tasks stay scheduled on it.
     */
    private void handleFlashingText(TextView view, final SMPTECueData curData) {
        if ((curData.getRegionAttribute("smpteFlashRegionBegin").length() > 0)
                && (curData.getRegionAttribute("smpteFlashRegionDuration").length() > 0)) {
            try {
                int beginMS, durationInMS;

                String[] flashBeginStr = curData.getRegionAttribute("smpteFlashRegionBegin").split("[s]");
                beginMS = Integer.parseInt(flashBeginStr[0]) * 1000;

                String[] flashDurationStr = curData.getRegionAttribute("smpteFlashRegionDuration").split("[s]");
                durationInMS = Integer.parseInt(flashDurationStr[0]) * 1000;

                if ((beginMS > 0) && (durationInMS > 0)) {
                    flashTimerTask = new FlashTextTimerTask(view, curData);
                    if (flashTimer == null)
                        flashTimer = new Timer();
                    flashTimer.schedule(flashTimerTask, beginMS, durationInMS);
                }
            } catch (Exception e) {
                NMPLog.e(TAG, "Could not extract smpteFlashRegionBegin " +
                              curData.getRegionAttribute("smpteFlashRegionBegin") +
                              "or smpteFlashRegionDuration" +
                              curData.getRegionAttribute("smpteFlashRegionBegin") +
                              " error=" + e.toString());
            }
        }
    }

    /**
     * The caller's gravity carries the vertical alignment; this adds the horizontal part from
     * textAlign, falling back to the default region value when it is null. An unrecognised value
     * leaves only the vertical gravity.
     */
    private void handleGravity(TextView view, final SMPTECueData curData, int gravity) {
        String txtAlign = curData.getRegionAttribute("textAlign");
        if (txtAlign == null) {
            txtAlign = curData.getDefaultRegionAttribute("textAlign");
        }
        if ("start".equalsIgnoreCase(txtAlign)) {
            gravity |= Gravity.START;
        } else if ("left".equalsIgnoreCase(txtAlign)) {
            gravity |= Gravity.LEFT;
        } else if ("center".equalsIgnoreCase(txtAlign)) {
            gravity |= Gravity.CENTER_HORIZONTAL;
        } else if ("end".equalsIgnoreCase(txtAlign)) {
            gravity |= Gravity.END;
        } else if ("right".equalsIgnoreCase(txtAlign)) {
            gravity |= Gravity.RIGHT;
        }
        view.setGravity(gravity);
    }

    /**
     * Every constructor calls this; mClearRunnable is a field initializer and so is already set
     * when the timer is built around it, making timer expiry clear the displayed text.
     */
    private void init() {
        mCaptionTimer = new CaptionTimer(mClearRunnable);
        mSettings = SubtitleSettings.getInstance();
    }

    /**
     * Named colours are tried first; otherwise a '#' hex form is parsed, with every failure
     * surfacing as IllegalArgumentException. "#112233" gets full alpha, giving 0xFF112233, and
     * "#11223344" is read as RRGGBBAA and rotated to AARRGGBB: 0x44 moves to the top and 0x112233
     * shifts down, giving 0x44112233. Any other hex length, rgb()/rgba() forms and unknown names
     * throw, as do non-hex digits once their NumberFormatException is rewrapped.
     */
    private int parseSMPTEColour(String ins) {
        if (ins == null) {
            throw new IllegalArgumentException("Color is null");
        }
        int outval = 0;
        if (ins.length() == 0) {
            throw new IllegalArgumentException("Color is empty");
        }

        try {
            if (SubtitleColor.fromName(ins) != null) {
                outval = SubtitleColor.fromName(ins).getValue();
            } else if (ins.charAt(0) == '#')
            {
                // A long holds eight hex digits even when the value exceeds Integer.MAX_VALUE,
                // such as an alpha byte of 0xFF.
                long color = Long.parseLong(ins.substring(1), 16);

                if (ins.length() == 7) {
                    // Set the alpha value
                    color |= 0x00000000ff000000;
                } else if (ins.length() == 9) {
                    // RRGGBBAA -> AARRGGBB
                    color = ((color & 0x00000000000000ff) << 24) | (color >> 8);
                } else {
                    throw new IllegalArgumentException("Unknown color");
                }
                // The narrowing cast keeps the low 32 bits, so an alpha byte of 0x80 or above
                // becomes a negative int, which Android colour ints expect.
                outval = (int) color;
            }
            else if (ins.startsWith("rgba")) {
                throw new IllegalArgumentException("Unsuported");
            } else if (ins.startsWith("rgb")) {
                throw new IllegalArgumentException("Unsupported");
            } else {
                throw new IllegalArgumentException("Unknown color");
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Unknown color");
        }
        return outval;
    }

    /**
     * Cancelling the timer here stops every flash task, and handleFlashingText schedules fresh
     * ones against the new layout on a new Timer.
     */
    private void updateRegionAreas() {
        mWindowRectList.clear();
        mWindowView = null;
        // The regions flash again on one timer from their new layout.
        if (flashTimer != null) {
            flashTimer.cancel();
            flashTimer = null;
        }

        // Regions are processed in array order, which matters: a region without text blocks
        // becomes the window and restarts rectangle stacking, so the text regions after it stack
        // inside that window.
        for (int textViewInd = 0; textViewInd < mCurDatas.length; textViewInd++) {
            SMPTECueData curData = mCurDatas[textViewInd];
            TextView view = mCurViews[textViewInd];

            // Set the visibility off before any attributes change to
            // correct formatting and then set back at the end
            view.setVisibility(View.INVISIBLE);

            // This must run before updateRegionAttributes, because it sets the text size the
            // region measurement depends on and mWindowSideWidth, which the layout uses.
            updateTextHeight(view, curData);

            updateRegionAttributes(view, curData);

            // A region without text blocks stays invisible as the window background; the window is
            // shown only once a later region with non-empty text is laid out.
            if (curData.getTextBlocks().isEmpty()) {
                mWindowView = (SubtitleView)view;
                mWindowRectList.clear();
            } else {
                // only display the view if there are text blocks present
                view.setVisibility(View.VISIBLE);
                if (mWindowView != null) {
                    // when a progressive CC708 window uses the transparent color,
                    // it will only display text as long as its content is non-empty.
                    // => once a text view el. contains content, the window becomes visible
                    if (view.getText().length() > 0)
                        mWindowView.setVisibility(View.VISIBLE);
                }
            }
        }
        // We should make sure that the subtitles should be always inside the video display area.
        // Check whether the subtitle is already out of display area and adjust the display position if needed.
        checkSubtitleInSafeArea();
    }

    /**
     * Computes the region's pixel rectangle from origin and extent percentages of the video area,
     * measures the styled text within it, and moves it vertically to fit the text, the bottom safe
     * area and the top of the video. The result becomes padding on a view that fills the layout,
     * and gravity, background colour and flashing are then applied.
     */
    private void updateRegionAttributes(TextView view, SMPTECueData curData) {
        if ((view == null) || (curData == null)) {
            return;
        }
        // Set default x,y position
        float originX = 0, originY = 0;
        // "10%80%" splits on '%' into "10" and "80" because trailing empty strings are dropped;
        // anything else, or a value outside 0 to 100, falls back to the default origin.
        if (!"auto".equalsIgnoreCase(curData.getRegionAttribute("origin"))) {
            try {
                String[] originValueStr = curData.getRegionAttribute("origin").split("[%]");
                if (originValueStr.length != 2) {
                    throw new IllegalArgumentException("Illegal Attribute " + curData.getRegionAttribute("origin"));
                }
                originX = getAttributeValue(originValueStr[0], curData.getRegionAttribute("origin"));
                originY = getAttributeValue(originValueStr[1], curData.getRegionAttribute("origin"));
            } catch (Exception e) {
                NMPLog.e(TAG, "Could not extract origin values " + curData.getRegionAttribute("origin") +
                              " error=" + e.toString());
                originX = Integer.parseInt(curData.getDefaultRegionAttribute("smpteCustOriginXDefault"));
                originY = Integer.parseInt(curData.getDefaultRegionAttribute("smpteCustOriginYDefault"));
            }
        } else {
            originX = Integer.parseInt(curData.getDefaultRegionAttribute("smpteCustOriginXDefault"));
            originY = Integer.parseInt(curData.getDefaultRegionAttribute("smpteCustOriginYDefault"));
        }
        // Example: a video at 0,0 sized 1920x1080 with origin 10%80% gives x_pos 192 and y_pos
        // 864.
        int x_pos = (mDisplayWidth > 0)?(int)(originX * mDisplayWidth / 100) + mDisplayX:0;
        int y_pos = (mDisplayHeight > 0)?(int)(originY * mDisplayHeight / 100) + mDisplayY:0;
        // Now extract the extent values
        int width = 0, height = 0;
        float extentW = 0, extentH = 0;
        // Parsed like the origin: "80%15%" gives 80 and 15, and "auto" or any parse or range error
        // takes the default extent.
        if (!"auto".equalsIgnoreCase(curData.getRegionAttribute("extent"))) {
            try {
                String[] extentValueStr = curData.getRegionAttribute("extent").split("[%]");
                if (extentValueStr.length != 2) {
                    throw new IllegalArgumentException("Illegal Attribute " + curData.getRegionAttribute("extent"));
                }
                extentW = getAttributeValue(extentValueStr[0], curData.getRegionAttribute("extent"));
                extentH = getAttributeValue(extentValueStr[1], curData.getRegionAttribute("extent"));
            } catch (Exception e) {
                NMPLog.e(TAG, "Could not extract extent values " + curData.getRegionAttribute("extent") +
                              " error=" + e.toString());
                extentW = Integer.parseInt(curData.getDefaultRegionAttribute("smpteCustExtentWidthDefault"));
                extentH = Integer.parseInt(curData.getDefaultRegionAttribute("smpteCustExtentHeightDefault"));
            }
        } else {
            extentW = Integer.parseInt(curData.getDefaultRegionAttribute("smpteCustExtentWidthDefault"));
            extentH = Integer.parseInt(curData.getDefaultRegionAttribute("smpteCustExtentHeightDefault"));
        }
        // Continuing the example, extent 80%15% gives 1536 by 162 pixels.
        width = (mDisplayWidth > 0)?(int)(extentW * mDisplayWidth / 100):0;
        height = (mDisplayHeight > 0)?(int)(extentH * mDisplayHeight / 100):0;

        NMPLog.d(TAG, "smpteCustAllowRegionWidthExpansion="
                + curData.getRegionAttribute("smpteCustAllowRegionWidthExpansion"));
        boolean allowRegionWidthExpansion = "true".equals( curData.getRegionAttribute(
                "smpteCustAllowRegionWidthExpansion"));

        // A zero width here means the extent rounded down to nothing; the region then runs to the
        // right edge of the video minus a side border on each side, e.g. 1920 - 192 - 2*10 = 1708.
        if (allowRegionWidthExpansion && width == 0) {
            // expand as far as possible, highly depends on the progressive subtitle window flavor
            width = mDisplayWidth + mDisplayX - x_pos - 2*mWindowSideWidth;
        }
        // The height is unconstrained and the width capped at the region width, so the measured
        // height is what the wrapped text really needs; padding is zeroed first so it does not
        // count.
        int heightMeasureSpec = MeasureSpec.makeMeasureSpec(0,MeasureSpec.UNSPECIFIED);
        int widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        view.setPadding(0, 0, 0, 0); // Do not use padding for text size and position calculation
        view.measure(widthMeasureSpec, heightMeasureSpec);

        // Any value other than "top", including a missing one, aligns to the bottom.
        String verticalAlignValueStr = curData.getRegionAttribute("smpteCustVerticalAlign");
        int verticalAlign;
        if ((verticalAlignValueStr !=  null) && "top".equalsIgnoreCase(verticalAlignValueStr)) {
            verticalAlign = Gravity.TOP;
        } else {
            verticalAlign = Gravity.BOTTOM;
        }

        int newTextHeight = view.getMeasuredHeight();
        NMPLog.d(TAG, "requiredTextHeight=" + newTextHeight + " regionHeight=" + height);
        int adjHeight = height;
        // Example: a 1080 px video with smpteCustBottomSafeArea 10 puts the safe bottom at 1080 -
        // 108 = 972 past mDisplayY.
        int bottomSafeAreaInPixels = mDisplayHeight *
                (Integer.parseInt(curData.getRegionAttribute("smpteCustBottomSafeArea"))) / 100;
        int bottomSafeArea = mDisplayY + mDisplayHeight - bottomSafeAreaInPixels;
        // When the region ends above the bottom of the video, the text is moved down to sit on the
        // region's bottom edge: a 216 px region holding 100 px of text moves down by 116.
        // Otherwise it sits on the safe-area line. Either way the height shrinks to the text
        // height.
        if (verticalAlign == Gravity.BOTTOM) {
            if (originY + extentH < 100.f) {
                if (adjHeight > newTextHeight) {
                    // only adjust the vertical position if the actual text height
                    // we rendered is lower than what was requested.
                    y_pos += adjHeight - newTextHeight;
                }
            } else {
                y_pos = bottomSafeArea - newTextHeight;
            }
            NMPLog.d(TAG, "adjusting text height, old height=" + height + ", new height=" + newTextHeight);
            adjHeight = newTextHeight;
        } else {
            // Top-aligned regions keep their height unless the text needs more; width-expanding
            // regions also add a side border above and below.
            if (newTextHeight > adjHeight) {
                if (allowRegionWidthExpansion) {
                    adjHeight = newTextHeight + mWindowSideWidth * 2;
                } else {
                    adjHeight = newTextHeight;
                }
                NMPLog.d(TAG, "adjusting text height, old height=" + newTextHeight + ", new height=" + adjHeight);
            }
        }

        // ensure that text does not go below the safe area
        // this is a sanity check: if the actual text height was lower than the requested
        // region height (e.g. number of text rows is lower than specified region heights) then
        // the adjHeight approach above may result in text being drawn below the
        // actual visible area
        if ((y_pos + adjHeight) > bottomSafeArea) {
            // The text bottom is clamped to the safe-area line first; the top clamp that follows
            // wins when the text is taller than the space.
            y_pos = bottomSafeArea - adjHeight;
            NMPLog.d(TAG, "adjusting vertical text position to be within video area y_pos=" + y_pos +
                          " height=" + adjHeight);
        }

        // ensure that text does not go above the video area
        if (y_pos < mDisplayY) {
            NMPLog.d(TAG, "adjusting vertical text position to below mDisplayY, y_pos=" + y_pos);
            // Keeps the region from starting above the video rectangle, even if that pushes its
            // bottom past the safe area.
            y_pos = mDisplayY;
        }

        // With expansion, this measured width rather than the extent sets the rectangle, which is
        // inset by one side border and is one border taller than the text.
        int newTextWidth = view.getMeasuredWidth();
        NMPLog.d(TAG, "requiredTextWidth=" + newTextWidth + " regionWidth=" + width);
        if (allowRegionWidthExpansion) {
            // create custom padding based on adjusted rect
            // if width expansion is allowed then actual width is determined by measurement result
            Rect rect = new Rect(x_pos + mWindowSideWidth, y_pos + mWindowSideWidth,
                    x_pos + mWindowSideWidth + newTextWidth, y_pos + mWindowSideWidth + newTextHeight + mWindowSideWidth);
            // adjustWindowRect may push the rectangle down before it is stored, and its moved top
            // then becomes this view's top padding, so text regions stack under earlier ones.
            if ("cc708".equals(curData.getRegionAttribute("encoding"))) {
                // CEA-708 uses progressive subtitle windows...
                if (curData.getTextBlocks().isEmpty()) {
                    // the empty text element is the window bg view
                    ((SubtitleView)view).setWindowSide(mWindowSideWidth);
                    ((SubtitleView)view).setWindowSize(width, adjHeight - 2*mWindowSideWidth);
                } else {
                    adjustWindowRect(rect);
                    mWindowRectList.add(rect);
                }
            } else {
                // CEA-608 etc. subtitle windows...
                // limit size to the measured text element bounds
                // ignore any calculated sizes
                // TODO: this still not handle specified window height correctly
                if (view.getText().length() != 0) {
                    // CC windows are only "progressive" if font-size is increased above 1
                    // otherwise they are static heigh (and override the calculated position
                    // properly
                    if (mSettings.getText().getSize() > 1) {
                        // Only text sizes above 1 stack like a progressive window; at size 1 the
                        // computed position is kept as is.
                        adjustWindowRect(rect);
                        mWindowRectList.add(rect);
                    }

                    ((SubtitleView)view).setWindowSide(mWindowSideWidth);
                    ((SubtitleView)view).setWindowSize(newTextWidth, newTextHeight);
                }
            }
            // On this path only left, top and right padding are set from the rectangle and side
            // border; the bottom keeps its previous value.
            mPaddingRight = (mDisplayX + mWindowSideWidth);
            mPaddingLeft = rect.left;
            // vertical position is driven by new calculated y_pos
            mPaddingTop = rect.top;
        } else {
            // no width expansion requested, fixed position/size always
            mPaddingLeft = x_pos;
            // The layout is taken as the video rectangle plus a margin of mDisplayX on each side:
            // with x 0, width 1920, x_pos 192 and region width 1536 the right padding is 192; the
            // bottom padding is found the same way.
            mPaddingRight = mDisplayX * 2 + mDisplayWidth - x_pos - width;
            mPaddingTop = y_pos;
            mPaddingBottom = mDisplayY * 2 + mDisplayHeight - (y_pos + adjHeight);
        }
        // The view fills the layout, so this padding is what places and sizes the text box.
        view.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);

        // handleGravity extracts the alignment attributes and then sets them
        handleGravity(view, curData, verticalAlign);
        // Set the flash properties including function handler that will update the color
        // to be used.
        handleBackgroundColor(view, curData);
        // Flashing schedules a task on the shared flash timer, which updateRegionAreas and
        // clearText cancel.
        handleFlashingText(view, curData);
    }

    /**
     * Builds one spannable string by appending each block's HTML-decoded text and styling only
     * that block's range. Colours come from the block, or its flash variants while mFlashActive,
     * and fall back to the region default, then the user's text and background settings replace
     * the RGB or alpha bytes as in handleBackgroundColor. Each block's colour, style and underline
     * flags are also handed to the view as a TextAttribute.
     */
    private void updateTextAttributes(TextView view, final SMPTECueData curData) {
        if ((view == null) || (curData == null)) {
            return;
        }

        ArrayList<SMPTETextBlock> textBlocks = curData.getTextBlocks();

        SpannableStringBuilder theText = new SpannableStringBuilder();
        //if a text box has an empty string we still want to keep that box for display purpose
        theText.append("");
        ((SubtitleView)view).clearAttributes();
        // Read once so every block follows the same edge mode.
        SubtitleEdge edgeSettings = mSettings.getEdge();

        for (SMPTETextBlock block : textBlocks) {
            TextAttribute attrs = new TextAttribute();

            // fromHtml turns inline markup into styled text; start and end mark where this block
            // lands in the combined string, and every span below covers just that range.
            Spanned sSpannable = Html.fromHtml(block.getText());
            int start = theText.length();
            int end = start + sSpannable.length();
            theText.append(sSpannable);
            attrs.text = sSpannable.toString();

            int color;
            String name = "color";

            // mFlashActive is set only while a flash task redraws its view in the flash phase, so
            // each of its redraws alternates between the normal and the flash colors.
            if (mFlashActive && (block.getAttribute("smpteFlashTextColor").length() > 0)) {
                name = "smpteFlashTextColor";
            }
            try {
                color = parseSMPTEColour(block.getAttribute(name));
            } catch (IllegalArgumentException e) {
                NMPLog.e(TAG, "UNABLE TO SET FONT COL " +
                        block.getAttribute("color") +
                        " Using Default " + curData.getDefaultRegionAttribute("color"));
                color = parseSMPTEColour(curData.getDefaultRegionAttribute("color"));
            }
            int textColor = mSettings.getText().getColor();
            SubtitleOpacity textOpacity = mSettings.getText().getOpacity();
            if (textColor == SubtitleColor.DEFAULT.getValue()) {
                if (textOpacity != SubtitleOpacity.OPACITY_DEFAULT) {
                    color = (color & 0xffffff) | (textOpacity.getValue() & ~0xffffff);
                }
            } else {
                if (textOpacity == SubtitleOpacity.OPACITY_DEFAULT) {
                    color = (color & ~0xffffff) | (textColor & 0xffffff);
                } else {
                    color = (textColor & 0xffffff) | (textOpacity.getValue() & ~0xffffff);
                }
            }
            // With a uniform edge, the foreground span takes the edge colour, the real text colour
            // travels in the TextAttribute, and underline is carried there too instead of as a
            // span.
            if (edgeSettings.getAttribute() == SubtitleEdgeAttribute.EDGE_UNIFORM) {
                attrs.underline = false;
                // Update text color/edge color accordingly
                attrs.color = color;
                color = edgeSettings.getColor();
            }
            theText.setSpan(new ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The same choice for the block background: the flash background only during a flash
            // redraw and only when the block defines one.
            if (mFlashActive && (block.getAttribute("smpteFlashTextBackgroundColor").length() > 0)) {
                name = "smpteFlashTextBackgroundColor";
            } else {
                name = "backgroundColor";
            }
            try {
                color = parseSMPTEColour(block.getAttribute(name));
            } catch (IllegalArgumentException e) {
                NMPLog.e(TAG, "UNABLE TO SET BG COL " +
                                block.getAttribute(name) +
                                " Using Default " + curData.getDefaultRegionAttribute("backgroundColor"));
                color = parseSMPTEColour(curData.getDefaultRegionAttribute("backgroundColor"));
            }
            int backgroundColor = mSettings.getBackground().getColor();
            SubtitleOpacity backgroundOpacity = mSettings.getBackground().getOpacity();
            if (backgroundColor == SubtitleColor.DEFAULT.getValue()) {
                if (backgroundOpacity != SubtitleOpacity.OPACITY_DEFAULT) {
                    color = (color & 0xffffff) | (backgroundOpacity.getValue() & ~0xffffff);
                }
            } else {
                if (backgroundOpacity == SubtitleOpacity.OPACITY_DEFAULT) {
                    color = (color & ~0xffffff) | (backgroundColor & 0xffffff);
                } else {
                    color = (backgroundColor & 0xffffff) | (backgroundOpacity.getValue() & ~0xffffff);
                }
            }
            theText.setSpan(new BackgroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            if ("italic".equalsIgnoreCase(block.getAttribute("fontStyle"))) {
                attrs.italic = true;
                theText.setSpan(new StyleSpan(Typeface.ITALIC), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if ("bold".equalsIgnoreCase(block.getAttribute("fontWeight"))) {
                attrs.bold = true;
                theText.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if ("underline".equalsIgnoreCase(block.getAttribute("textDecoration"))) {
                if (edgeSettings.getAttribute() == SubtitleEdgeAttribute.EDGE_UNIFORM) {
                    attrs.underline = true;
                } else {
                    theText.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            ((SubtitleView)view).addTextAttribute(attrs);
        }

        // Only when the user font is left at default does the region's fontFamily choose the
        // typeface; an unknown family falls back to the default style, and an empty one leaves the
        // typeface unchanged.
        if (mSettings.getText().getFont() == SubtitleFontStyle.STYLE_DEFAULT) {
            NMPLog.d(TAG, "fontFamily=" +
                            curData.getRegionAttribute("fontFamily"));
            String font_family_str = curData.getRegionAttribute("fontFamily");
            if (font_family_str.length() > 0) {
                SubtitleFontStyle fontStyle = null;
                if (SubtitleFontStyle.fromName(font_family_str) != null) {
                    fontStyle = SubtitleFontStyle.fromName(font_family_str);
                } else {
                    NMPLog.e(TAG, "UNABLE TO SET FONT FAMILY " +
                                    curData.getRegionAttribute("fontFamily") +
                                    " Using Default " + SubtitleFontStyle.STYLE_DEFAULT);
                    fontStyle = SubtitleFontStyle.STYLE_DEFAULT;
                }
                view.setTypeface(Typeface.create(fontStyle.getValue(), Typeface.NORMAL));
            }
        } else {
            SubtitleFontStyle fontStyle = mSettings.getText().getFont();
            view.setTypeface(Typeface.create(fontStyle.getValue(), Typeface.NORMAL));
        }

        // SPANNABLE keeps the spans editable in the view's buffer.
        view.setText(theText, TextView.BufferType.SPANNABLE);
    }

    /**
     * Changes the view's own TextPaint. A uniform edge turns its style into a stroke in the edge
     * colour at the outline width, while shadow styles add a shadow layer: drop offsets 4,4 with
     * radius 2, raised offsets +2,+2, and depressed -2,-2. Other edge values leave the paint as it
     * is.
     */
    private void updateTextEdge(TextView view) {
        TextPaint paint;
        paint = view.getPaint();
        SubtitleEdge edgeSettings = mSettings.getEdge();
        NMPLog.d(TAG, "edge=" + edgeSettings.getAttribute());
        switch (edgeSettings.getAttribute()) {
            case EDGE_UNIFORM:
                paint.setAntiAlias(true);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(edgeSettings.getColor());
                paint.setStrokeWidth(mOutlineWidth);
                NMPLog.i(TAG, "edge color " + Integer.toHexString(edgeSettings.getColor()));
                break;
            case EDGE_DROP_SHADOW:
                paint.setShadowLayer(mShadowRadius, mShadowOffsetX, mShadowOffsetY, edgeSettings.getColor());
                break;
            case EDGE_RAISED:
                paint.setShadowLayer(mShadowRadius, mShadowRadius, mShadowRadius, edgeSettings.getColor());
                break;
            case EDGE_DEPRESSED:
                paint.setShadowLayer(mShadowRadius, -mShadowRadius, -mShadowRadius, edgeSettings.getColor());
                break;
            default:
                break;
        }
    }

    /**
     * With smpteCustLineHeightCalc "lineHeight", the line height is a percentage of video height
     * times the line scaling factor, and a fontSize in "c" multiplies it, times the text scaling
     * factor. E.g. a 1080 px video, lineHeight 5% and factor 1 give 54 px, then fontSize "2c" with
     * factor 0.4 gives 43.2 px, leaving 10.8 px of extra spacing. Otherwise the font height is the
     * video height times the text factor over the cellResolution row count, e.g. 1080*0.75/15 =
     * 54, with no extra spacing.
     */
    private void updateTextHeight(TextView view, SMPTECueData curData) {
        // height must be represented as characters
        float fontHeight = 0;
        float lineHeight = 0;
        float attribDefaultH = Float.parseFloat(curData.getDefaultRegionAttribute("smpteCustTextSizeScalingFactor"));
        float attribDefaultL = Float.parseFloat(curData.getDefaultRegionAttribute("smpteCustLineHeightScalingFactor"));
        if ("lineHeight".equals(curData.getRegionAttribute("smpteCustLineHeightCalc"))) {
            float fontSize = 0;
            try {
                String[] lineHeightValueStr = curData.getRegionAttribute("lineHeight").split("[%]");
                // "5%" and "5" both split into one element; out-of-range values become 0 instead
                // of throwing, while parse errors use the default lineHeight.
                if (lineHeightValueStr.length != 1) {
                    throw new IllegalArgumentException("Illegal Attribute " + curData.getRegionAttribute("lineHeight"));
                }
                if ((Float.parseFloat(lineHeightValueStr[0]) > 100.f) || (Float.parseFloat(lineHeightValueStr[0]) < 0.f)) {
                    lineHeight = 0;
                } else {
                    lineHeight = Float.parseFloat(lineHeightValueStr[0]);
                }
            } catch (Exception e) {
                NMPLog.e(TAG, "Could not extract lineHeight value " + curData.getRegionAttribute("lineHeight") +
                        " error=" + e.toString());
                String[] lineHeightValueStr = curData.getDefaultRegionAttribute("lineHeight").split("[%]");
                lineHeight = Float.parseFloat(lineHeightValueStr[0]);
            }
            lineHeight = (mDisplayHeight * lineHeight / 100) * attribDefaultL;
            if (curData.getRegionAttribute("fontSize").contains("c")) {
                // if set in character
                try {
                    String[] fontSizeValueStr = curData.getRegionAttribute("fontSize").split("[c]");
                    if (fontSizeValueStr.length != 1) {
                        throw new IllegalArgumentException("Illegal Attribute " + curData.getRegionAttribute("fontSize"));
                    }
                    if ((Float.parseFloat(fontSizeValueStr[0]) > 100.f) || (Float.parseFloat(fontSizeValueStr[0]) < 0.f)) {
                        fontSize = 0;
                    } else {
                        fontSize = Float.parseFloat(fontSizeValueStr[0]);
                        // A font taller than the line raises the line height to match, so the
                        // spacing left after the subtraction below is never negative on this path.
                        fontSize = lineHeight * fontSize;
                        fontSize = fontSize * attribDefaultH; // the transform between em and the actual font size is needed.
                        if (lineHeight < fontSize) {
                            // expand the line height to prevent cut the subtitle
                            lineHeight = fontSize;
                        }
                    }
                } catch (Exception e) {
                    NMPLog.e(TAG, "Could not extract fontSize value " + curData.getRegionAttribute("fontSize") +
                                  " error=" + e.toString());
                    fontSize = lineHeight * attribDefaultH;
                }
            } else {
                fontSize = lineHeight * attribDefaultH;
            }
            fontHeight = fontSize;
            // From here lineHeight is only the spacing added between lines, not the full line
            // pitch.
            lineHeight = lineHeight - fontSize;
        } else {
            int fontResHeight = 0;
            try {
                // "32 15" splits on the space into two values, and the second, 15, is the number
                // of text rows.
                String[] cellResStr = curData.getRegionAttribute("cellResolution").split("[ ]");
                if (cellResStr.length != 2) {
                    throw new IllegalArgumentException("Illegal Attribute " + curData.getRegionAttribute("cellResolution"));
                }
                fontResHeight = Integer.parseInt(cellResStr[1]);
            } catch (Exception e) {
                NMPLog.e(TAG, "Could not extract cell resolution " + curData.getRegionAttribute("cellresolution") +
                              "using default resolution" + " error=" + e.toString());
                String[] cellResStr = curData.getDefaultRegionAttribute("cellResolution").split("[ ]");
                fontResHeight = Integer.parseInt(cellResStr[1]);
            }
            // font height is based on number of vertical character/lines displayed
            // this is derived from the height of the video area
            fontHeight = mDisplayHeight * attribDefaultH / fontResHeight;
        }
        // The user's size setting scales the computed pixel height, truncated to whole pixels.
        int textSize = (int)(fontHeight * mSettings.getText().getSize());
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The first argument adds pixels and the multiplier of 1 keeps the font's own spacing.
        view.setLineSpacing(lineHeight, 1);
        // The inter-character/inter-lines black area (edge) should be same
        mWindowSideWidth = (int) lineHeight;
    }

    /**
     * Clears the views and flash timer, then cancels the caption timer, leaving the renderer empty
     * until the next setData.
     */
    @Override
    public void clean() {
        clearText();
        mCaptionTimer.cancel();
    }

    /**
     * Only the caption timer pauses; the flash timer is left running.
     */
    @Override
    public void pause() {
        mCaptionTimer.pause();
    }

    /**
     * Runs on the Timer thread and posts each tick to the UI thread, so the view's Context must be
     * an Activity or the cast throws. The task's own flag flips every tick, so the first tick
     * shows flash colours, the next the normal ones, and so on. The shared mFlashActive is set
     * only around the synchronous redraw and reset afterwards, so other updates always see false.
     */
    private class FlashTextTimerTask extends TimerTask {
        private TextView view = null;
        private SMPTECueData curData = null;
        private boolean flashActive = false;

        FlashTextTimerTask(TextView v, SMPTECueData data) {
            curData = data;
            view = v;
        }

        @Override
        public void run() {
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    flashActive = !flashActive;
                    if ((view != null) && (curData != null)) {
                        mFlashActive = flashActive;
                        updateTextAttributes(view, curData);
                        mFlashActive = false;
                    }
                }
            });
        }
    }

    /**
     * One Timer is created lazily and serves all flashing regions; it is cancelled and nulled in
     * clearText and updateRegionAreas because a cancelled Timer cannot take new tasks.
     */
    FlashTextTimerTask flashTimerTask = null;
    Timer flashTimer = null;

    /**
     * Built in init around mClearRunnable and given the caption duration in setData, so the
     * renderer clears itself when the caption expires.
     */
    protected CaptionTimer mCaptionTimer = null;
    private Runnable mClearRunnable = new Runnable() {
        @Override
        public void run() {
            clearText();
        }
    };

    /**
     * Old views and both timers are stopped before the new caption is read; a null caption or an
     * empty cue array leaves nothing displayed. Text and edge are applied to every view before
     * updateRegionAreas, because the region layout measures the text set here. A caption that is
     * not an SMPTEParser makes the cast throw ClassCastException.
     */
    @Override
    public void setData(NMPTimedText caption) {
        clearText();
        mCaptionTimer.cancel();
        mCaption = (SMPTEParser)caption;
        if (caption == null)
            return;

        mCurDatas = mCaption.getCueDataArray();
        if ((mCurDatas == null) || (mCurDatas.length <= 0))
            return;
        mCurViews = new TextView[mCurDatas.length];
        // Create the text views
        int i = 0;
        for (SMPTECueData curData : mCurDatas) {
            TextView view = new SubtitleView(getContext());
            // Each view fills the renderer, leaving its padding to place the region.
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(view);
            mCurViews[i] = view;
            updateTextAttributes(view, curData);
            updateTextEdge(view);
            ++i;
        }
        updateRegionAreas();
        mCaptionTimer.setDuration(mCaption.getDuration(), true);
    }

    @Override
    public void setVideoDisplayArea(int x, int y, int width, int height) {
        mDisplayX = x;
        mDisplayY = y;
        mDisplayWidth = width;
        mDisplayHeight = height;
        if (mCurDatas != null) {
            updateRegionAreas();
        }
    }

    @Override
    public void start() {
        // Starts the caption timer that will clear the current caption; setData has already set
        // its duration.
        mCaptionTimer.start();
    }
}
