/*
 * Holds the subtitle text edge's ARGB color and edge attribute; the color starts transparent, the
 * attribute starts at EDGE_DEFAULT, and the setters store whatever they receive.
 */
package dorsafen.nmp.sdk.subtitle.settings;

/**
 * Style of subtitle text edge
 */
public class SubtitleEdge {

    private int mColor = SubtitleColor.TRANSPARENT.getValue();
    private SubtitleEdgeAttribute mAttribute = SubtitleEdgeAttribute.EDGE_DEFAULT;

    public SubtitleEdgeAttribute getAttribute() { return mAttribute; }
    public int getColor()    { return mColor; }

    public void setAttribute(SubtitleEdgeAttribute attribute) {
        mAttribute = attribute;
    }
    public void setColor(int color) {
        mColor = color;
    }
}
