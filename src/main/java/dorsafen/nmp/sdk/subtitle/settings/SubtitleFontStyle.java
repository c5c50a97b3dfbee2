/*
 * Pairs each subtitle font style name with a font family string; fromName turns a stored name back
 * into its constant.
 */
package dorsafen.nmp.sdk.subtitle.settings;

/**
 * Font style name with its corresponding font family value
 */
public enum SubtitleFontStyle {
    STYLE_DEFAULT("default", ""),
    STYLE_MONOSPACE("monospace", "monospace"),
    STYLE_MONOSPACE_SERIF("monospaceSerif", "serif-monospace"),
    STYLE_PROPORTIONAL_SERIF("proportionalSerif", "serif"),
    STYLE_MONOSPACE_SANS_SERIF("monospaceSansSerif", "sans-serif-monospace"),
    STYLE_PROPORTIONAL_SANS_SERIF("proportionalSansSerif", "sans-serif"),
    STYLE_CASUAL("casual", "casual"),
    STYLE_CURSIVE("cursive", "cursive"),
    STYLE_SMALL_CAPITALS("smallCaps", "sans-serif-smallcaps");

    private final String mName;
    private final String mValue;

    SubtitleFontStyle(String name, String value) {
        mName = name;
        mValue = value;
    }

    /**
     * Compares names exactly and case-sensitively in declaration order, so "smallCaps" finds
     * STYLE_SMALL_CAPITALS, but "smallcaps" or a null name returns null and callers must handle
     * that null.
     */
    public static SubtitleFontStyle fromName(String name) {
        for (SubtitleFontStyle font : SubtitleFontStyle.values()) {
            if (font.getName().equals(name)) {
                return font;
            }
        }
        return null;
    }

    public String getName() { return mName; }
    public String getValue() { return mValue; }
}
