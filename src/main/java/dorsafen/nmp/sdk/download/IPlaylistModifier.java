package dorsafen.nmp.sdk.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

/**
 * Rewrites a playlist read from the reader, with the given parameters, into its local form.
 */
public interface IPlaylistModifier {
    /**
     * Reading errors propagate as IOException; the returned buffer holds the whole rewritten
     * playlist.
     */
    StringBuffer modifyPlayListContent(BufferedReader reader, Map<String, String> qualityInfo) throws IOException;
}
