package dorsafen.nmp.sdk.subtitle.settings;

/**
 * Opacity with their corresponding value in a integer ARGB format as would be returned by the
 * {@link android.graphics.Color#argb(int, int, int, int)}
 */
public enum  SubtitleOpacity {
    /**
     * This is zero, the same bits as a fully transparent black, and unlike the other entries it
     * carries no white RGB part.
     */
    OPACITY_DEFAULT(0x000000),
    /**
     * Only the top byte differs between these entries, so they act as alpha masks: 0xC0, 0x80 and
     * 0x40 are roughly 75, 50 and 25 percent.
     */
    OPACITY_OPAQUE(0xFFFFFFFF),
    OPACITY_SEMI_TRANSPARENT_75(0xC0FFFFFF),
    OPACITY_SEMI_TRANSPARENT_50(0x80FFFFFF),
    OPACITY_SEMI_TRANSPARENT_25(0x40FFFFFF),
    OPACITY_TRANSPARENT(0x00FFFFFF);

    private final int mValue;

    SubtitleOpacity(int value) {
        mValue = value;
    }

    public int getValue() { return mValue; }

    /**
     * An int that matches no entry exactly returns null.
     */
    public static SubtitleOpacity fromValue(int value) {
        for (SubtitleOpacity opacity : SubtitleOpacity.values()) {
            if (opacity.getValue() == value) {
                return opacity;
            }
        }
        return null;
    }
}
