package dorsafen.nmp.sdk.thumbnails;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.nmp.sdk.NMPLog;

/**
 * Reads the cues of a thumbnail WebVTT file, e.g.
 * "00:05.000 --> 00:10.000" followed by "sprite1.jpg#xywh=160,0,160,90".
 */
class ThumbnailWebVTTParser {
    private static final String TAG = "ThumbnailWebVTTParser";
    /**
     * Allows a leading byte-order mark and text after "WEBVTT" only when a space or tab follows.
     */
    private static final Pattern HEADER = Pattern.compile("\uFEFF?WEBVTT([ \t].*)?");
    /**
     * Hours are optional; minutes and seconds take two digits, milliseconds three.
     */
    private static final String TIME = "(?:(\\d+):)?(\\d{2}):(\\d{2})\\.(\\d{3})";
    private static final Pattern TIMING = Pattern.compile(TIME + "[ \t]+-->[ \t]+" + TIME + "(?:[ \t].*)?");
    /**
     * The greedy name takes everything up to the last "#xywh=", so names may contain '#'.
     */
    private static final Pattern PAYLOAD = Pattern.compile("(.+)#xywh=(\\d+),(\\d+),(\\d+),(\\d+)");

    /**
     * Returns the cues in file order; empty, never null, when the data is not a thumbnail
     * WebVTT file.
     */
    public List<ThumbnailData> parse(byte[] data) {
        List<ThumbnailData> thumbnails = new ArrayList<ThumbnailData>();
        if (data == null) {
            return thumbnails;
        }
        // split always returns at least one element, so lines[0] exists; empty data fails the
        // header check.
        String[] lines = new String(data, Charset.forName("UTF-8")).split("\r\n|\r|\n");
        if (!HEADER.matcher(lines[0]).matches()) {
            NMPLog.e(TAG, "Missing WEBVTT header");
            return thumbnails;
        }
        try {
            for (int i = 1; i < lines.length; i++) {
                // The payload is the line after the timing, so it is skipped. Lines without "-->",
                // such as cue ids or notes, are ignored.
                if (lines[i].contains("-->")) {
                    thumbnails.add(parseCue(lines[i], i + 1 < lines.length ? lines[i + 1] : ""));
                    i++;
                }
            }
        } catch (InvalidWEBVTTParse | NumberFormatException e) {
            NMPLog.e(TAG, e.getMessage());
            thumbnails.clear();
        }
        return thumbnails;
    }

    private ThumbnailData parseCue(String timing, String payload) throws InvalidWEBVTTParse {
        Matcher times = TIMING.matcher(timing.trim());
        Matcher image = PAYLOAD.matcher(payload.trim());
        if (!times.matches() || !image.matches()) {
            throw new InvalidWEBVTTParse("Invalid thumbnail cue: " + timing + " " + payload);
        }
        // E.g. "01:02:03.004" gives (1*3600 + 2*60 + 3) * 1000 + 4 = 3723004 ms.
        long start = ((times.group(1) == null ? 0 : Long.parseLong(times.group(1))) * 3600
                + Long.parseLong(times.group(2)) * 60 + Long.parseLong(times.group(3))) * 1000
                + Long.parseLong(times.group(4));
        // A coordinate too large for an int throws NumberFormatException, which parse catches.
        return new ThumbnailData(start, image.group(1), Integer.parseInt(image.group(2)),
                Integer.parseInt(image.group(3)), Integer.parseInt(image.group(4)),
                Integer.parseInt(image.group(5)));
    }
}
