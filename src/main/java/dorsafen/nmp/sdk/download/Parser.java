/*
 * Static text helpers for HLS playlists: they classify a line by its leading tag, extract
 * attribute values from EXT-X-STREAM-INF, EXT-X-MEDIA, EXT-X-KEY, EXTINF and EXT-X-BYTERANGE
 * lines, clean raw lines, and make rough checks on URL shapes. Each parser compiles its pattern on
 * every call. When a non-null line has no match, the result is an empty map, 0 or an empty string.
 * The numbers returned by tagType are the values the playlist modifiers switch on.
 */
package dorsafen.nmp.sdk.download;

import android.util.Patterns;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.nmp.sdk.NMPLog;

/**
 * Playlist Parser
 */
public class Parser {

    private static final String TAG = "Parser";

    /**
     * A tag's position in this array is its tag number. tagType returns the first prefix match, so
     * #EXT-X-MEDIA-SEQUENCE (4) must stay ahead of #EXT-X-MEDIA (10), and any reordering changes
     * the numbers both modifiers rely on.
     */
    private static final String[] G_TAGS = {
            "#EXTM3U",                      // 0
            "#EXTINF",                      // 1
            "#EXT-X-BYTERANGE",             // 2
            "#EXT-X-TARGETDURATION",        // 3
            "#EXT-X-MEDIA-SEQUENCE",        // 4
            "#EXT-X-KEY",                   // 5
            "#EXT-X-PROGRAM-DATE-TIME",     // 6
            "#EXT-X-ALLOW-CACHE",           // 7
            "#EXT-X-PLAYLIST-TYPE",         // 8
            "#EXT-X-ENDLIST",               // 9

            // Variants
            "#EXT-X-MEDIA",                 // 10
            "#EXT-X-STREAM-INF",            // 11
            "#EXT-X-DISCONTINUITY",         // 12
            "#EXT-X-I-FRAMES-ONLY",         // 13
            "#EXT-X-I-FRAME-STREAM-INF",    // 14

            "#EXT-X-VERSION"                // 15
    };

    // Do not create instance of class
    private Parser() {
        throw new IllegalStateException("Parser is a static class and cannot be instantiated");
    }


    /**
     *
     * @param url
     * @return absolute path or not
     */
    public static boolean isAbsolutePath(final String url) {
        boolean result = false;

        if (url != null) {
            result = url.matches("^(?i)https?://.*");
        }

        return result;
    }

    public static boolean isMp4Url(final String url){
       // The match is whole-string and case-sensitive: "clip.mp4" is true, while "clip.MP4" and
       // "clip.mp4?x=1" are false.
       return  (url != null && (
                url.matches(".*.mp4$")
                || url.matches(".*.mov$")
        ));
    }





    /* Playlist Management Support */

    public static String getFirstSequenceNumber(final String content) {
        String mediasequence = "";

        // Takes the first occurrence only. "#EXT-X-MEDIA-SEQUENCE:42" yields "42", and content
        // without the tag yields "".
        final Pattern myPattern = Pattern.compile("#EXT-X-MEDIA-SEQUENCE:\\d+");
        final Matcher myMatcher = myPattern.matcher(content);
        if ( myMatcher.find() ) {
            final String fulltag = myMatcher.group();

            final String[] parts = fulltag.split(":");
            if (parts.length > 1) {
                mediasequence = parts[1];
            }
        }
        return mediasequence;
    }

    /**
     * Cleans up a playlist line: removes leading whitespace and all backslashes.
     * If line starts with '##' it is a comment and becomes empty.
     *
     * @return cleaned string, empty for a comment, or null if input is null.
     */
    public static String trim(final String input) {
        String result = null;

        if(input != null) {
            // Whitespace is stripped before the '##' test, so "  ## note" also becomes empty.
            // Trailing whitespace is kept.
            result = input.replaceFirst("^\\s+", "").replaceAll("\\\\", "");
            if(result.startsWith("##")) {
                result = "";
            }
        }

        return result;
    }

    /**
     * Simple check whether the url looks like a playlist or an mp4/mov file.
     */
    public static boolean isMediaUrl(final String url) {
        // Any URL containing "m3u" anywhere, including in a query string, passes.
        boolean res = url != null && (url.matches(".*.m3u8?$") ||
                url.matches(".*.mp4$") ||
                url.matches(".*.mov$") ||
                url.contains("m3u8") ||
                url.contains("m3u")
        );
        if (!res) {
            NMPLog.w(TAG, "return false with " + url);
        }
        return res;
    }

    public static boolean isSegmentUrl(final String url) {
        // Any line with a dot counts, e.g. "seg1.ts".
        return url != null && url.contains(".");
    }

    public static boolean isValidUrl(CharSequence url) {
        // Uses Android's WEB_URL pattern and requires the whole text to match.
        return Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Parses number in EXTINF purposefully ignoring the title.
     */
    public static int parseINF(final String line) {
        int ret = 0;

        // Reads only the leading whole seconds: "#EXTINF:9.009," gives 9, and a line without
        // digits after the colon gives 0.
        final Pattern pattern = Pattern.compile("#EXTINF:(\\d+)");

        final Matcher matcher = pattern.matcher(line);
        if ( matcher.find()) {
            ret = Integer.parseInt(matcher.group(1));
        }

        return ret;
    }

    public static Map<String,String> parseStreamInf(final String line) {

        if(line == null) return null;

        // Quoted values are tried first, so commas inside quotes stay in the value. For example,
        // 'BANDWIDTH=800000,CODECS="avc1,mp4a"' gives BANDWIDTH "800000" and CODECS "avc1,mp4a". A
        // key must be followed directly by '=', so the tag name before ':' is never taken as a
        // key. A repeated key keeps its last value.
        final Pattern pattern = Pattern.compile("([A-Z0-9\\-]+)=(?:(?:\"([^\"]+)\")|([^,]+))");
        final Matcher matcher = pattern.matcher(line);

        final Map<String,String> attributes = new HashMap<>();

        while(matcher.find()) {
            final String key = matcher.group(1);
            final int index = (matcher.group(2) != null) ? 2 : 3;
            final String value = matcher.group(index);
            if (value.isEmpty()) continue;
            NMPLog.d(TAG, "key: "+key+" , value= "+value);
            attributes.put(key, value);
        }
        return attributes;
    }

    public static Map<String, String> parseKEY(final String line) {
        final Map<String,String> args = new HashMap<String,String>();
        // Takes the first contentID= or key= value in any letter case, up to '&', '|', '^' or a
        // quote, and stores it under contentID. For example, "?contentID=abc&prm=xyz" gives
        // contentID "abc" and prmSyntax "xyz".
        final Pattern pattern = Pattern.compile("((?i)contentID|(?i)key)=([^&|^\"]+)");
        final Matcher matcher = pattern.matcher(line);
        if ( matcher.find()) {
            NMPLog.d(TAG, "contentID count "+matcher.groupCount());
            NMPLog.d(TAG, "key "+matcher.group(1));
            NMPLog.d(TAG, "contentID value "+matcher.group(2));
            args.put("contentID",matcher.group(2));
        }
        // prm takes everything up to the next quote, so any query parameters after it stay in
        // prmSyntax.
        final Pattern prmPattern = Pattern.compile("(?i)prm=([^\"]+)");
        final Matcher prmMatcher = prmPattern.matcher(line);
        if ( prmMatcher.find()) {
            NMPLog.d(TAG, "prmSyntax "+prmMatcher.group(1));
            args.put("prmSyntax",prmMatcher.group(1));
        }
        return args;
    }

    public static Map<String,String> parseMEDIA(final String line) {
        if(line == null) return null;

        final Map<String,String> args = new HashMap<String,String>();

        //try to collect the TYPE of the Rendition
        Pattern pattern = Pattern.compile("TYPE=(AUDIO|VIDEO|SUBTITLES)");
        Matcher matcher = pattern.matcher(line);
        if ( matcher.find()) {
            args.put("TYPE", matcher.group(1));
        }
        //try to collect the GROUP-ID of the Rendition
        pattern = Pattern.compile("GROUP-ID=\"([^\"]+)\"");
        matcher = pattern.matcher(line);
        if ( matcher.find()) {
            args.put("GROUP-ID", matcher.group(1));
        }
        //try to collect the NAME of the Rendition
        pattern = Pattern.compile("NAME=\"([^\"]+)\"");
        matcher = pattern.matcher(line);
        if ( matcher.find()) {
            args.put("NAME", matcher.group(1));
        }
        //try to collect the URI of the Rendition
        pattern = Pattern.compile("URI=\"([^\"]+)\"");
        matcher = pattern.matcher(line);
        if ( matcher.find()) {
            args.put("URI", matcher.group(1));
        }
        return args;
    }

    public static int tagType(final String line) {
        // Compares by prefix in table order. URIs, unknown tags and null give -1, and
        // "#EXT-X-MEDIA-SEQUENCE:5" gives 4.
        if(line != null) {
            for (int i = 0;i<G_TAGS.length;i++) {
                if (line.startsWith(G_TAGS[i])) return i;
            }
        }
        return -1;
    }

    //#EXT-X-BYTERANGE:3628254@521684
    public static Map<String,String> parseBYTERANGE(final String line) {
        // Both numbers are optional, so "#EXT-X-BYTERANGE:1000" gives n "1000" and o "". For the
        // example above, n is the length 3628254 and o is the offset 521684.
        Pattern pattern = Pattern.compile("#EXT-X-BYTERANGE:(\\d*)[@]?(\\d*)");
        Matcher matcher = pattern.matcher(line);
        Map<String,String> byteRangeValues = new HashMap<String,String>();
        if (matcher.find()) {
            byteRangeValues.put("n", matcher.group(1));
            byteRangeValues.put("o", matcher.group(2));
        }
        return byteRangeValues;
    }
}
