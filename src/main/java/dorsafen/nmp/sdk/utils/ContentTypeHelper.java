package dorsafen.nmp.sdk.utils;

import dorsafen.nmp.sdk.NMPContentType;

/**
 * Tells the content type of a stream from its path's extension.
 */
public class ContentTypeHelper {

    /**
     * @return an NMPContentType value, CONTENT_TYPE_UNKNOWN (-1) when the extension can't tell
     */
    public static int getContentType(String path) {
        // A null path reads as unknown.
        String lower = path == null ? "" : path.toLowerCase();
        // Only the path's end counts: "x.m3u8?t=1" reads as unknown.
        if (lower.endsWith(".m3u8") || lower.endsWith(".m3u")) {
            return NMPContentType.CONTENT_TYPE_HLS;
        }
        if (lower.endsWith(".mpd")) {
            return NMPContentType.CONTENT_TYPE_DASH;
        }
        return NMPContentType.CONTENT_TYPE_UNKNOWN;
    }
}
