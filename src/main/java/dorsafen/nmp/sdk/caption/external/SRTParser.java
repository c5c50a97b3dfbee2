/*
 * Turns SRT subtitle bytes into an array of NMPTimedText cues, each wrapped in a TTML document
 * with one fixed region. parseCaptions reads line by line and uses the timed flag to track whether
 * a cue's time line has been seen. A number line resets the cue, and a "-->" line sets its times
 * through timeToLong. Text lines are escaped and collected as paragraphs, and a blank line or the
 * end of input emits the cue through generateXML.
 */
package dorsafen.nmp.sdk.caption.external;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;

public final class SRTParser {

	private static final String TAG = "SRTParser";

    /**
     * Only the static methods are usable, because construction always throws.
     */
    private SRTParser() {
        throw new IllegalStateException("SRTParser is a static class and cannot be instantiated");
    }

	/**
	 * Percent values for the region: orgX/orgY give the origin, extX/extY the extent; cueMarkup is
	 * inserted as markup, its cue text already escaped.
	 */
	private static String generateXML(int orgX, int orgY, int extX, int extY, String cueMarkup) {
		// parseCaptions passes 0, 10, 100, 80, giving a region that starts 10% down, spans the
		// full width and covers 80% of the height.
		String xmlstring = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:tts=\"http://www.w3.org/ns/ttml#styling\" xmlns:ttp=\"http://www.w3.org/ns/ttml#parameter\" ttp:cellResolution=\"32 19\">"
				+ "<head>" + "<layout>"
				+ "<region xml:id=\"4b7de2a5-cd60-4c5b-9ad7-eca5c26a24f8\">"
				+ "<style tts:origin=\"" + orgX + "% " + orgY + "%\"/>"
				+ "<style tts:extent=\"" + extX + "% " + extY + "%\"/>"
				+ "<style tts:lineHeight=\"125%\"/>"
				+ "<style tts:textAlign=\"center\"/>"
				+ "<style tts:backgroundColor=\"dorsafenDefault\"/>"
				+ "<style tts:color=\"white\"/>"
				+ "</region>"
				+ "</layout>" + "</head>";
		// The div names the region by the same id as the head, so the two ids must be changed
		// together.
		xmlstring = xmlstring
				+ "<body><div region=\"4b7de2a5-cd60-4c5b-9ad7-eca5c26a24f8\">"
				+ cueMarkup + "</div></body></tt>";
		return xmlstring;
	}

    /**
     * Never returns null: null input gives an empty array, and a read error returns the cues
     * collected before it.
     */
    public static NMPTimedText[] parseCaptions(byte[] data) {
        if (data == null) {
            NMPLog.e(TAG, "Invalid content");
            return new NMPTimedText[0];
        }

        BufferedReader reader = new BufferedReader(new UnicodeReader(new ByteArrayInputStream(data), Charset
                .defaultCharset().name()));
        String line;
        String captionText = "";
        int beginTime = 0;
        int endTime = 0;
        boolean timed = false;
        List<NMPTimedText> captions = new ArrayList<>();

        try {
            while ((line = reader.readLine()) != null) {
                // A line of digits only, e.g. "12", is taken as a cue number and discards any text
                // collected so far; after the cue's time line it is text of the cue.
                Pattern pattern = Pattern.compile("[0-9]*");
                Matcher matcher = pattern.matcher(line);
                // The pattern also matches an empty string, so the length check leaves blank lines
                // to the cue-ending branch below.
                if (matcher.matches() && line.length() > 0 && !timed) {
                    // a caption index line starts a new caption
                    captionText = "";
                    beginTime = 0;
                    endTime = 0;
                    continue;
                }
                if (line.indexOf("-->") > -1) {
                    timed = true;
                    String[] times = line.split("-->");
                    // The int cast holds times up to about 596 hours, the int limit in
                    // milliseconds.
                    beginTime = (int) timeToLong(times[0]);
                    // Text from "X1:" onward on the end side is cut off before the end time is
                    // parsed.
                    if (times[1].indexOf("X1:") > -1) {
                        times[1] = times[1].split("X1:")[0];
                    }
                    endTime = (int) timeToLong(times[1]);
                } else if (line == null || line.trim().length() == 0) {
                    timed = false;
                    // A cue with no text, or whose end time parsed as 0, is dropped without
                    // output.
                    if (!captionText.isEmpty() && endTime != 0) {
                        String xmlString = generateXML(0, 10, 100, 80, captionText);
                        captions.add(new NMPTimedText(NMPTimedText.TYPE_SRT, beginTime, endTime, xmlString));
                        captionText = "";
                    }
                } else {
                    // Each text line becomes its own paragraph with HTML escaping, so "a<b" is
                    // stored as "a&lt;b".
                    captionText += "<p " + "tts:backgroundColor=\"black\"" + ">" + TextUtils.htmlEncode(line) + "</p>";
                }
            }

            // Emits the last cue when the input does not end with a blank line.
            if (!captionText.isEmpty() && endTime != 0) {
                String xmlString = generateXML(0, 10, 100, 80, captionText);
                captions.add(new NMPTimedText(NMPTimedText.TYPE_SRT, beginTime, endTime, xmlString));
            }
        } catch (IOException e) {
            NMPLog.e(TAG, "parse SRT file error" + e.getMessage());
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                NMPLog.e(TAG, "IOException: " + e.getMessage());
            }
        }

        return captions.toArray(new NMPTimedText[captions.size()]);
    }

	/**
	 * Convert like 00:00:03,400 to long with millisecond
	 *
	 * @param time
	 *            The time string
	 * @return	The long value of the input time string
	 */
	protected static long timeToLong(String time) {
		// For "00:00:03,400" the spaces are removed, and the split gives "00", "00" and "03,400".
		time = time.replaceAll("\\s+","");
		String[] splitHeper = time.split(":");
		long result = 0;
		if(splitHeper == null)
			return result;
		// Fewer than three colon-separated parts, for example "03,400", give 0.
		if(splitHeper.length < 3)
			return result;
		try {
			int hours = Integer.parseInt(splitHeper[0]);
			int minutes = Integer.parseInt(splitHeper[1]);
			// Only a comma separates seconds from milliseconds, so "03,400" yields 3 seconds and
			// 400 ms. Any other separator makes parseInt fail, and the caught exception leaves the
			// result at 0.
			splitHeper = splitHeper[2].split(",");
			int seconds = (splitHeper != null) ? ((splitHeper.length > 1) ? Integer
					.parseInt(splitHeper[0]) : (splitHeper.length == 1) ? Integer
					.parseInt(splitHeper[0]) : 0)
					: 0;
			int millisecond = (splitHeper != null) ? ((splitHeper.length > 1) ? Integer
					.parseInt(splitHeper[1]) : 0) : 0;
			// Long factors keep the sum from overflowing. The example gives 3 * 1000 + 400 = 3400.
			result =( (3600000L * hours) + (60000L * minutes) + (seconds * 1000L) + millisecond );
		} catch (NumberFormatException e) {
			NMPLog.e(TAG, e.getMessage());
		}
		return result;
	}
}
