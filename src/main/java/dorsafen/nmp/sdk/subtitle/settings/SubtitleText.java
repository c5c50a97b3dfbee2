/*
 * Holds the subtitle text style: an ARGB color, an opacity, a font style, an optional Typeface and
 * a size scale that setSize keeps within the range of the SIZE_ constants.
 */
package dorsafen.nmp.sdk.subtitle.settings;

import android.graphics.Typeface;

/**
 * Subtitle text style
 */
public class SubtitleText {
    /**
     * Size scale presets; SIZE_VERY_SMALL and SIZE_VERY_LARGE also serve as the lower and upper
     * bounds in setSize.
     */
    public static final float SIZE_NORMAL = 1.0f;
    public static final float SIZE_LARGE = 1.5f;
    public static final float SIZE_SMALL = 0.5f;
    public static final float SIZE_VERY_LARGE = 2.0f;
    public static final float SIZE_VERY_SMALL = 0.25f;

    private int mColor = SubtitleColor.DEFAULT.getValue();
    private SubtitleOpacity mOpacity = SubtitleOpacity.OPACITY_OPAQUE;
    private SubtitleFontStyle mFont = SubtitleFontStyle.STYLE_DEFAULT;
    /**
     * Null until setTypeface is called; the font style is kept separately in mFont.
     */
    private Typeface mTypeface = null;
    private float mSize = SIZE_NORMAL;

    public int getColor() {
        return mColor;
    }

    public SubtitleFontStyle getFont() {
        return mFont;
    }

    public SubtitleOpacity getOpacity() {
        return mOpacity;
    }

    public float getSize() { return mSize; }

    public Typeface getTypeface() {
        return mTypeface;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void setOpacity(SubtitleOpacity opacity) {
        mOpacity = opacity;
    }

    public void setFont(SubtitleFontStyle font) {
        mFont = font;
    }

    /**
     * Clamps out-of-range values: 3.0 becomes 2.0, 0.1 becomes 0.25, and 1.2 is stored unchanged.
     */
    public void setSize(float size) {
        // Clamp to the supported range
        if (size > SIZE_VERY_LARGE) {
            mSize = SIZE_VERY_LARGE;
            return;
        }
        if (size < SIZE_VERY_SMALL) {
            mSize = SIZE_VERY_SMALL;
            return;
        }
        mSize = size;
    }

    public void setTypeface(Typeface typeface) {
        mTypeface = typeface;
    }

}
