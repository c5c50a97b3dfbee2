/*
 * Holds the subtitle window's ARGB color and opacity, which start at SubtitleColor.DEFAULT and
 * OPACITY_DEFAULT; the setters store any value given, including a null opacity.
 */
package dorsafen.nmp.sdk.subtitle.settings;

/**
 * Style of subtitle window background
 */
public class SubtitleWindow {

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
