/*
 * Rewrites an HLS master playlist so that only the variant whose BANDWIDTH equals the requested
 * bitrate remains, and points that variant and its alternate renditions at local file names. Lines
 * are read one by one and classified with Parser.tagType, and each line is then copied, rewritten
 * or dropped; every output line ends in CRLF. State carries across lines: beforeChunk marks that
 * the next untagged line belongs to the preceding STREAM-INF or EXTINF, bandwidth and
 * saveStreamInf remember the last variant, and renditionsMap maps original rendition URIs to their
 * new names.
 */
package dorsafen.nmp.sdk.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import dorsafen.nmp.sdk.NMPLog;

public class MasterPlaylistModifierImpl implements IPlaylistModifier {

    private static final String TAG = "MasterPlaylistModifierImpl";

    @Override
    public StringBuffer modifyPlayListContent(BufferedReader reader,Map<String,String> qualityInfo) throws IOException {
        StringBuffer content;
        content = new StringBuffer();

        // A missing Bitrate entry fails with an IOException that has no message, and a non-numeric
        // value makes parseInt throw NumberFormatException instead.
        if (qualityInfo.get("Bitrate") == null) {
            throw new IOException();
        }
        int selectedQuality = Integer.parseInt(qualityInfo.get("Bitrate"));

        // If the reader reports no buffered data, nothing is read and the empty buffer is
        // returned.
        if (reader.ready()) {
            boolean beforeChunk = false;
            int bandwidth = 0;
            boolean saveStreamInf = false;
            String line;
            // EXT-X-MEDIA lines fill this map, and it is read when the selected variant's URI
            // arrives. A lookup only hits if the rendition line comes earlier and its URI text is
            // identical.
            Map<String, String> renditionsMap = new HashMap<>();
            int renditionId=0;
            while (null != (line = reader.readLine())) {
                // Parser.trim turns '##' comment lines into empty strings, so they are skipped
                // along with blank lines.
                line = Parser.trim(line);
                if (line.isEmpty()) continue;

                int tagType = Parser.tagType(line);

                boolean copyLine = true;
                switch (tagType) {
                    // EXTINF is copied but also marks the next URI as owned, so a segment URI that
                    // follows it is dropped by the default branch unless the selected variant is
                    // still waiting for its URI.
                    case 1: // #EXTINF
                    {beforeChunk = true;break;}
                    case 2: // #EXT-X-BYTERANGE
                    case 3: // #EXT-X-TARGETDURATION
                    case 4: // #EXT-X-MEDIA-SEQUENCE
                    case 6: // #EXT-X-PROGRAM-DATE-TIME
                    case 8: // #EXT-X-PLAYLIST-TYPE
                    case 9: // #EXT-X-ENDLIST
                    case 12: // #EXT-X-DISCONTINUITY
                    break;

                    // Every rendition that Playlist takes as a track (known TYPE and a URI) gets a
                    // unique local name from its TYPE, GROUP-ID and running index among those, as
                    // Playlist numbers them. For example TYPE=AUDIO, GROUP-ID "aud", index 2 gives
                    // "AUDIO_aud_2.m3u8". Other EXT-X-MEDIA lines are copied as they are.
                    case 10: { // #EXT-X-MEDIA
                        Map<String,String> attrs =  Parser.parseMEDIA(line);
                        String mediaType=attrs.get("TYPE");
                        String groupId=attrs.get("GROUP-ID");
                        String name=attrs.get("NAME");
                        String URI=attrs.get("URI");
                        if (mediaType == null || URI == null) break;
                        String filename = mediaType+ "_" + groupId+"_"+renditionId+".m3u8";
                        renditionsMap.put(URI,filename);
                        // The running index is also appended to NAME, so NAME "English" at index 2
                        // becomes "English2". This keeps names distinct when renditions share one.
                        name=name+renditionId;
                        // quoteReplacement keeps any '$' or '\' in the new value literal for
                        // replaceAll.
                        line = line.replaceAll("NAME=\"[^\"]+\"", Matcher.quoteReplacement("NAME=\"" + name+"\""));
                        line = line.replaceAll("URI=\"[^\"]+\"", Matcher.quoteReplacement("URI=\"" + filename+"\""));
                        NMPLog.d(TAG,"modify EXT-X-MEDIA line: "+line);
                        renditionId++;
                        break;
                    }

                    // The tag line is appended here only for the selected bitrate and is never
                    // copied below. If BANDWIDTH is missing, bandwidth and saveStreamInf keep the
                    // values left by the previous variant.
                    case 11: { // #EXT-X-STREAM-INF
                        beforeChunk = true;
                        Map<String, String> args = Parser.parseStreamInf(line);
                        String bandwidthValue = args.get("BANDWIDTH");
                        if (bandwidthValue != null) {
                            bandwidth = Integer.parseInt(bandwidthValue);
                            saveStreamInf = true;
                            NMPLog.d(TAG, "bandwidth: " + bandwidth);
                        }
                        // The match must be exact: Bitrate "800000" selects only BANDWIDTH=800000,
                        // and no nearest value is chosen.
                        if (bandwidth == selectedQuality) {
                            NMPLog.i(TAG, "Save selected stream: " + bandwidth);
                            content.append(line);
                            content.append("\r\n");
                        }
                        continue;
                    }
                    // I-frame variants carry their URI inside the tag, so dropping this line
                    // removes them entirely.
                    case 14: { // #EXT-X-I-FRAME-STREAM-INF
                        copyLine = false;
                        break;
                    }
                    // Covers untagged lines and tags outside the cases above, such as #EXTM3U,
                    // #EXT-X-KEY and #EXT-X-VERSION. These are copied unless a URI is expected.
                    default: {
                        if (beforeChunk) {
                            // Only the URI of the selected variant is kept, rewritten to a local path
                            if (saveStreamInf && bandwidth==selectedQuality) {
                                String localPath = renditionsMap.get(line);
                                if(localPath==null){
                                    // A variant URI that is not a rendition URI is named from its
                                    // bandwidth, so 800000 gives "VIDEO_800000.m3u8".
                                    localPath="VIDEO_"+bandwidth+".m3u8";
                                }
                                NMPLog.i(TAG, "urlPath: " + localPath);
                                content.append(localPath);
                                content.append("\r\n");
                                // Resetting both means a following variant without BANDWIDTH does
                                // not inherit the selection.
                                saveStreamInf = false;
                                bandwidth = 0;
                            }
                            beforeChunk = false;
                            // URIs of unselected variants, and those after EXTINF, are consumed
                            // here and never written.
                            continue;
                        }
                        break;
                    }
                }

                if (copyLine) {
                    content.append(line);
                    content.append("\r\n");
                }
            }
        }


        return content;
    }
}
