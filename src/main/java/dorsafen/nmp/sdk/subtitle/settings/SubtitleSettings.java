/*
 * Groups the text, edge, background and window style objects into one process-wide settings
 * object, reached through getInstance.
 */
package dorsafen.nmp.sdk.subtitle.settings;

/**
 * Subtitle styling options
 */
public class SubtitleSettings {

    private SubtitleText mText;
    private SubtitleEdge mEdge;
    private SubtitleBackground mBackground;
    private SubtitleWindow mWindow;

    private static SubtitleSettings sNMPSubtitleSettings = null;

    SubtitleSettings(SubtitleText text, SubtitleEdge edge, SubtitleBackground background, SubtitleWindow window) {
        mText = text;
        mEdge = edge;
        mBackground = background;
        mWindow = window;
    }

    /**
     * The first call builds the instance from default-valued parts, and later calls return that
     * object; the getters hand out the live parts, so changing a part changes the shared settings.
     */
    public static SubtitleSettings getInstance() {
        if (sNMPSubtitleSettings == null) {
            sNMPSubtitleSettings = new SubtitleSettings(new SubtitleText(), new SubtitleEdge(),
                    new SubtitleBackground(),  new SubtitleWindow());
        }
        return sNMPSubtitleSettings;
    }

    public SubtitleBackground getBackground() {
        return mBackground;
    }

    public SubtitleEdge getEdge() {
        return mEdge;
    }

    public SubtitleText getText() {
        return mText;
    }

    public SubtitleWindow getWindow() {
        return mWindow;
    }
}
