/*
 * Lists the text edge styles, each paired with an integer code, and maps a code back to its
 * constant.
 */
package dorsafen.nmp.sdk.subtitle.settings;

/**
 * Style of subtitle text edge: depth
 */
public enum SubtitleEdgeAttribute {
    EDGE_DEFAULT(-1),
    EDGE_NONE(0),
    EDGE_UNIFORM(1),
    EDGE_DROP_SHADOW(2),
    EDGE_RAISED(3),
    EDGE_DEPRESSED(4);

    private final int mValue;

    SubtitleEdgeAttribute(int value) {
        mValue = value;
    }

    public int getValue() { return mValue; }

    /**
     * Scans the constants in declaration order for an equal code; an unknown code such as 5
     * returns null, while -1 yields EDGE_DEFAULT.
     */
    public static SubtitleEdgeAttribute fromValue(int value) {
        for (SubtitleEdgeAttribute attribute : SubtitleEdgeAttribute.values()) {
            if (attribute.getValue() == value) {
                return attribute;
            }
        }
        return null;
    }
}
