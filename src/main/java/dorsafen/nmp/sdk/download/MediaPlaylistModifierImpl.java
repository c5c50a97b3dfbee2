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
        StringBuffer p;

        p = new StringBuffer();

        // If the reader reports not ready, the result is an empty buffer.
        if (reader.ready()) {
            boolean beforeChunk = false;
            String l;
            int segmentnumber = 0;
            while (null != (l = reader.readLine())) {
                l = Parser.trim(l);
                if (l.isEmpty()) continue;

                int tagType = Parser.tagType(l);

                switch (tagType) {
                    case 1: // #EXTINF
                    {beforeChunk = true;break;}
                    // The continue skips output entirely, so byte ranges never appear in the
                    // rewritten playlist.
                    case 2: // #EXT-X-BYTERANGE lines are dropped
                    continue;
                    case 3: // #EXT-X-TARGETDURATION
                    case 4: // #EXT-X-MEDIA-SEQUENCE
                    case 5: // #EXT-X-KEY
                    case 6: // #EXT-X-PROGRAM-DATE-TIME
                    case 8: // #EXT-X-PLAYLIST-TYPE
                    case 9: // #EXT-X-ENDLIST
                    case 12: // #EXT-X-DISCONTINUITY
                    break;

                    default: {
                        // Without "MediaFolder", no segment is rewritten and every line is copied
                        // as is.
                        if (qualityInfo.get("MediaFolder") == null) {
                            break;
                        }
                        String localPath = qualityInfo.get("MediaFolder");
                        // Only the first line containing a dot after EXTINF is treated as the
                        // segment URL.
                        if (beforeChunk && Parser.isSegmentUrl(l)) {
                            String urlPrefix = "";

                            if (localPath != null && !localPath.isEmpty()) {
                                urlPrefix = localPath + "/";
                            }

                            int index = l.lastIndexOf("/");
                            if (index != -1) {
                                l = l.substring(index + 1);
                            }
                            index = l.indexOf("?");
                            if (index != -1) {
                                l = l.substring(0, index);
                            }
                            p.append(urlPrefix + segmentnumber + "_" + l);
                            p.append("\r\n");
                            // The number increments only for rewritten segments, so numbering
                            // follows the playlist order starting at 0.
                            segmentnumber++;
                            beforeChunk = false;
                            continue;
                        }
                    }
                }

                p.append(l);
                p.append("\r\n");
            }
        }


        return p;
    }
}
