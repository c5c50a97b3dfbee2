/*
 * Holds the subtitle background's ARGB color and opacity as mutable fields that start at
 * SubtitleColor.DEFAULT and OPACITY_DEFAULT; the setters store any value given.
 */
package dorsafen.nmp.sdk.subtitle.settings;

/**
 * Subtitle window background
 */
public class SubtitleBackground {

    private int mColor = SubtitleColor.DEFAULT.getValue();
    private SubtitleOpacity mOpacity = SubtitleOpacity.OPACITY_DEFAULT;

    public int getColor() { return mColor; }
    public SubtitleOpacity getOpacity() { return mOpacity; }

    public void setColor(int color) {
        mColor = color;
    }

    public void setOpacity(SubtitleOpacity opacity) {
        mOpacity = opacity;
    }
}
