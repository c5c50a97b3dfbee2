/*
 * Rewrites an HLS media playlist so that each segment URI becomes a numbered file name inside the
 * folder given as MediaFolder, copies the other lines and drops byte-range tags. EXTINF sets
 * beforeChunk, and rewriting the segment line that follows clears it. segmentnumber counts
 * rewritten segments from 0, so names stay unique and in playlist order. Output lines end in CRLF.
 */
package dorsafen.nmp.sdk.download;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Map;

/**
 *
 * Class MediaPlaylistModifierImpl is responsible for modifying Media Playlist
 * and rewriting segment URL as a local path.
 *
 *
 **/
public class MediaPlaylistModifierImpl implements IPlaylistModifier {

    @Override
    public StringBuffer modifyPlayListContent(BufferedReader reader,Map<String,String> qualityInfo) throws IOException {
        StringBuffer content;

        content = new StringBuffer();

        // An unready reader yields an empty buffer.
        if (reader.ready()) {
            boolean beforeChunk = false;
            String line;
            int segmentnumber = 0;
            while (null != (line = reader.readLine())) {
                line = Parser.trim(line);
                if (line.isEmpty()) continue;

                int tagType = Parser.tagType(line);

                switch (tagType) {
                    case 1: // #EXTINF
                    {beforeChunk = true;break;}
                    case 2: // #EXT-X-BYTERANGE lines are dropped
                    continue;
                    case 3: // #EXT-X-TARGETDURATION
                    case 4: // #EXT-X-MEDIA-SEQUENCE
                    // Key lines are copied unchanged, so any key URI in them is not made local.
                    case 5: // #EXT-X-KEY
                    case 6: // #EXT-X-PROGRAM-DATE-TIME
                    case 8: // #EXT-X-PLAYLIST-TYPE
                    case 9: // #EXT-X-ENDLIST
                    case 12: // #EXT-X-DISCONTINUITY
                    break;

                    default: {
                        // Without a MediaFolder entry no URI is rewritten, and every default line
                        // is copied as read.
                        if (qualityInfo.get("MediaFolder") == null) {
                            break;
                        }
                        String localPath = qualityInfo.get("MediaFolder");
                        // Only a line after EXTINF that contains a dot counts as a segment. Other
                        // lines fall through and are copied, and beforeChunk stays set.
                        if (beforeChunk && Parser.isSegmentUrl(line)) {
                            String urlPrefix = "";

                            if (localPath != null && !localPath.isEmpty()) {
                                urlPrefix = localPath + "/";
                            }

                            int index = line.lastIndexOf("/");
                            if (index != -1) {
                                line = line.substring(index + 1);
                            }
                            index = line.indexOf("?");
                            if (index != -1) {
                                line = line.substring(0, index);
                            }
                            content.append(urlPrefix + segmentnumber + "_" + line);
                            content.append("\r\n");
                            segmentnumber++;
                            beforeChunk = false;
                            continue;
                        }
                    }
                }

                content.append(line);
                content.append("\r\n");
            }
        }


        return content;
    }
}
