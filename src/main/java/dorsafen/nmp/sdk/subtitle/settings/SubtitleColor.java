package dorsafen.nmp.sdk.subtitle.settings;

/**
 * Color name with its corresponding value in a integer ARGB format as would be returned by the
 * {@link android.graphics.Color#argb(int, int, int, int)}
 */
public enum SubtitleColor {
    /**
     * Lookup by name returns the first match, so entries sharing a value (MAGENTA and FUCHSIA,
     * CYAN and AQUA) stay distinct only by name.
     */
    DORSAFEN_DEFAULT("dorsafenDefault", 0x7F000000),
    DEFAULT("Default", 0x00FFFFFF),
    TRANSPARENT("transparent", 0x00000000),
    WHITE("white", 0xFFFFFFFF),
    CYAN("cyan", 0xFF00FFFF),
    BLUE("blue", 0xFF0000FF),
    GREEN("green", 0xFF008000),
    YELLOW("yellow", 0xFFFFFF00),
    MAGENTA("magenta", 0xFFFF00FF),
    RED("red", 0xFFFF0000),
    BLACK("black", 0xFF000000),
    SILVER("silver", 0xFFC0C0C0),
    GRAY("gray", 0xFF808080),
    MAROON("maroon", 0xFF800000),
    PURPLE("purple", 0xFF800080),
    FUCHSIA("fuchsia", 0xFFFF00FF),
    LIME("lime", 0xFF00FF00),
    OLIVE("olive", 0xFF808000),
    NAVY("navy", 0xFF000080),
    TEAL("teal", 0xFF008080),
    AQUA("aqua", 0xFF00FFFF);

    private final String mName;
    private final int mValue;

    SubtitleColor(String name, int value) {
        mName = name;
        mValue = value;
    }

    /**
     * Matching is case-sensitive and exact; an unknown or null name returns null rather than a
     * default.
     */
    public static SubtitleColor fromName(String name) {
        for (SubtitleColor color : SubtitleColor.values()) {
            if (color.getName().equals(name)) {
                return color;
            }
        }
        return null;
    }

    public String getName() { return mName; }
    public int getValue() { return mValue; }
}
