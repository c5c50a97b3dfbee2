package com.renfe.playrenfe.stubs;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.nmp.sdk.NMPMediaPlayer;
import dorsafen.nmp.sdk.NMPTrackInfo;
import dorsafen.nmp.sdk.oc.ControlInfo;
import dorsafen.nmp.sdk.oc.OutputController;
import dorsafen.nmp.sdk.statistics.HTTPProcessing;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stands in for the player SDK's native engine behind NMPMediaPlayer (its native library isn't to
 * be had here): a plain HLS engine that decodes nothing. _setDataSource fetches the playlist
 * (http, https or file) within the call, takes a master's variants and EXT-X-MEDIA renditions,
 * plays the highest variant within the caps (calibration bitrate, setMaxBandwidth,
 * setMaxResolution; a cap set while playing switches variant), times its media playlist's
 * segments by #EXTINF, is prepared once prepareAsync is asked (before or after the source is
 * set), and posts events through postEventFromNative (the first frame shown once it
 * first plays). The position moves with SystemClock while playing:
 * shadowOf(Looper.getMainLooper()).idleFor(...) advances it and delivers the events. It fetches
 * segments to keep BUFFER_MS ahead of the position (each request is reported as a statistic,
 * whatever its status), answers the statistics pulled for the played variant's URL and bitrate,
 * the buffered duration and the bytes fetched, sends each custom tag of the playlists as source
 * metadata when the position reaches the segment after it (a master's at the start), and answers
 * each router status: blocked, and paused, while an external display that isn't secure is
 * connected. Natives not implemented here keep Robolectric's default: they do nothing and return
 * 0, false or null.
 */
@Implements(value = NMPMediaPlayer.class, isInAndroidSdk = false)
public class ShadowNMPMediaPlayer extends ShadowMediaPlayer {

    // NMPMediaPlayer's message ids
    static final int MEDIA_PREPARED = 1;
    static final int MEDIA_PLAYBACK_COMPLETE = 2;
    static final int MEDIA_SEEK_COMPLETE = 4;
    static final int MEDIA_SET_VIDEO_SIZE = 5;
    static final int MEDIA_ERROR = 100;
    static final int MEDIA_INFO = 200;
    static final int MEDIA_STATISTIC = 199;
    static final int MEDIA_OUTPUT_ACCESS_STATUS = 202;
    static final int MEDIA_SOURCE_METADATA = 310;
    // its statistics, pushed (MEDIA_STATISTIC's arg1) and pulled
    static final int STATISTIC_AVAILABLE_BITRATES_CHANGE = 10;
    static final int STATISTIC_SELECTED_BITRATE_CHANGE = 11;
    static final int STATISTIC_URL_CHANGE = 12;
    static final int STATISTIC_STREAM_BITRATE_CHANGE = 20;
    static final int STATISTIC_HTTP_PROCESSING = 35;
    static final int STATISTIC_GET_URL = 13;
    static final int STATISTIC_GET_DOWNLOAD_BITRATE = 17;
    static final int STATISTIC_GET_BUFFERED_DURATION = 21;
    static final int STATISTIC_GET_BYTES_DOWNLOADED = 16;

    static final int BUFFER_MS = 30000;
    /** HLS's own tags; any other #EXT tag is a custom one. */
    static final Set<String> HLS_TAGS = Set.of("EXTM3U", "EXTINF", "EXT-X-VERSION", "EXT-X-BYTERANGE",
            "EXT-X-DISCONTINUITY", "EXT-X-KEY", "EXT-X-MAP", "EXT-X-PROGRAM-DATE-TIME", "EXT-X-DATERANGE",
            "EXT-X-TARGETDURATION", "EXT-X-MEDIA-SEQUENCE", "EXT-X-DISCONTINUITY-SEQUENCE", "EXT-X-ENDLIST",
            "EXT-X-PLAYLIST-TYPE", "EXT-X-I-FRAMES-ONLY", "EXT-X-MEDIA", "EXT-X-STREAM-INF",
            "EXT-X-I-FRAME-STREAM-INF", "EXT-X-SESSION-DATA", "EXT-X-SESSION-KEY",
            "EXT-X-INDEPENDENT-SEGMENTS", "EXT-X-START");

    private static final int DEFAULT_TIMEOUT_MS = 10000;
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    /** A variant of a master playlist, or the media playlist itself when there is no master. */
    static class Variant {
        Map<String, String> attributes = new HashMap<>();
        String uri;
        int bandwidth;
        int width;
        int height;
    }

    /** A segment of the played variant: its span in ms and the custom tags before it. */
    static class Segment {
        String uri;
        int start;
        int end;
        List<String> tags = new ArrayList<>();
    }

    @RealObject
    private NMPMediaPlayer realPlayer;
    private Object playerRef;
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable end = this::playbackComplete;
    private final Runnable tick = this::tick;

    // what the Java side set
    int maxBandwidth;
    int maxWidth;
    int maxHeight;
    int sourceTimeout = -1;
    String[] headerKeys;
    String[] headerValues;

    // the source: its variants, the played one, that one's renditions (the engine's own copies)
    List<Variant> variants = new ArrayList<>();
    Variant variant;
    List<NMPTrackInfo> renditions = new ArrayList<>();
    List<String> masterTags = new ArrayList<>();
    List<Segment> segments = new ArrayList<>();
    boolean prepared;
    boolean prepareAsked;
    int duration;
    // segments fetched (the buffer ends where the next one starts), and reached by the position
    int fetched;
    int reached;

    // external outputs that the Java side reported connected, by category: secure or not
    Map<Integer, Boolean> outputs = new HashMap<>();
    boolean heldForOutput;

    // whether the first frame was shown, and the bytes fetched
    boolean rendered;
    int bytesDownloaded;

    // playback: the position held, and since when it runs
    boolean playing;
    int position;
    long startedAt;

    @Implementation
    protected void _nativeSetup(Object playerRef, Object audioInfo) {
        this.playerRef = playerRef;
    }

    @Implementation
    protected void _setDataSource(String path, int preferredStreamType, String[] headerKeys,
            String[] headerValues) {
        boolean asked = prepareAsked; // asked while the content type was queried
        _reset();
        prepareAsked = asked;
        this.headerKeys = headerKeys;
        this.headerValues = headerValues;
        try {
            List<String> master = fetch(path);
            List<Map<String, String>> media = readMaster(master, path);
            variant = pickVariant();
            takeRenditions(media);
            segments = segmentsOf(variant.uri.equals(path) ? master : fetch(variant.uri), variant.uri);
            duration = segments.get(segments.size() - 1).end;
        } catch (IOException e) {
            post(MEDIA_ERROR, NMPMediaPlayer.MEDIA_ERROR_UNKNOWN, NMPMediaPlayer.MEDIA_ERROR_IO);
            return;
        } catch (RuntimeException e) { // a playlist it can't read
            post(MEDIA_ERROR, NMPMediaPlayer.MEDIA_ERROR_UNKNOWN, NMPMediaPlayer.MEDIA_ERROR_MALFORMED);
            return;
        }
        prepared = true;
        post(MEDIA_STATISTIC, STATISTIC_AVAILABLE_BITRATES_CHANGE, 0,
                variants.stream().mapToInt(v -> v.bandwidth).filter(b -> b > 0).toArray());
        selected();
        tick();
        post(MEDIA_SET_VIDEO_SIZE, variant.width, variant.height);
        if (prepareAsked) {
            post(MEDIA_PREPARED, 0, 0);
        }
    }

    @Override
    @Implementation
    protected void prepareAsync() {
        prepareAsked = true;
        if (prepared) {
            post(MEDIA_PREPARED, 0, 0);
        }
    }

    private URLConnection open(String location) throws IOException {
        URLConnection connection = new URL(location).openConnection();
        int timeout = sourceTimeout > 0 ? sourceTimeout * 1000 : DEFAULT_TIMEOUT_MS;
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        for (int i = 0; headerKeys != null && i < headerKeys.length; i++) {
            connection.setRequestProperty(headerKeys[i], headerValues[i]);
        }
        return connection;
    }

    /** The playlist's lines without blanks. */
    private List<String> fetch(String location) throws IOException {
        URLConnection connection = open(location);
        List<String> lines = new ArrayList<>();
        try (InputStream in = connection.getInputStream()) {
            byte[] bytes = in.readAllBytes();
            bytesDownloaded += bytes.length;
            for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        }
        if (lines.isEmpty() || !lines.get(0).equals("#EXTM3U")) {
            throw new IllegalArgumentException("not a playlist: " + location);
        }
        return lines;
    }

    /** Fills the variants and a master's custom tags, and returns the EXT-X-MEDIA entries. */
    private List<Map<String, String>> readMaster(List<String> lines, String path) throws IOException {
        List<Map<String, String>> media = new ArrayList<>();
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (custom(line) != null) {
                tags.add(custom(line));
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                media.add(attributes(line));
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                Variant v = new Variant();
                v.attributes = attributes(line);
                v.bandwidth = Integer.parseInt(v.attributes.getOrDefault("BANDWIDTH", "0"));
                String[] size = v.attributes.getOrDefault("RESOLUTION", "0x0").split("x");
                v.width = Integer.parseInt(size[0]);
                v.height = Integer.parseInt(size[1]);
                do {
                    i++; // the variant's URI is the next line that isn't a tag
                } while (lines.get(i).startsWith("#"));
                v.uri = new URL(new URL(path), lines.get(i)).toString();
                variants.add(v);
            }
        }
        if (variants.isEmpty()) {
            Variant v = new Variant();
            v.uri = path;
            variants.add(v);
        } else {
            masterTags = tags;
        }
        return media;
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1));
        while (m.find()) {
            attributes.put(m.group(1), m.group(2).replace("\"", ""));
        }
        return attributes;
    }

    /** The highest variant within the caps, else the lowest one. */
    private Variant pickVariant() {
        int calibrated = ShadowDeviceCalibration.calibrationBitrate;
        int cap = calibrated > 0 && (maxBandwidth <= 0 || calibrated < maxBandwidth) ? calibrated : maxBandwidth;
        Variant best = null;
        Variant lowest = null;
        for (Variant v : variants) {
            if (lowest == null || v.bandwidth < lowest.bandwidth) {
                lowest = v;
            }
            boolean fits = (cap <= 0 || v.bandwidth <= cap) && (maxWidth <= 0 || v.width <= maxWidth)
                    && (maxHeight <= 0 || v.height <= maxHeight);
            if (fits && (best == null || v.bandwidth > best.bandwidth)) {
                best = v;
            }
        }
        return best != null ? best : lowest;
    }

    /** The audio and subtitle renditions of the played variant's groups. */
    private void takeRenditions(List<Map<String, String>> media) {
        for (Map<String, String> m : media) {
            String type = m.get("TYPE");
            String group = variant.attributes.get(type);
            if (group != null && !group.equals(m.get("GROUP-ID"))) {
                continue;
            }
            boolean active = "YES".equals(m.get("DEFAULT"));
            String characteristics = m.getOrDefault("CHARACTERISTICS", NMPTrackInfo.DEFAULT_TRACK_NAME);
            if ("AUDIO".equals(type)) {
                renditions.add(new NMPTrackInfo(NMPTrackInfo.MEDIA_TRACK_TYPE_AUDIO,
                        NMPTrackInfo.AUDIO_TRACK_ENCODING_TYPE_AAC, m.get("NAME"), m.get("LANGUAGE"),
                        characteristics, active));
            } else if ("SUBTITLES".equals(type)) {
                renditions.add(new NMPTrackInfo(NMPTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT,
                        NMPTrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_WEBVTT, m.get("NAME"), m.get("LANGUAGE"),
                        characteristics, active));
            }
        }
    }

    /** A media playlist's segments timed by their #EXTINF, with the master's tags before the first. */
    private List<Segment> segmentsOf(List<String> lines, String path) throws IOException {
        List<Segment> list = new ArrayList<>();
        Segment next = new Segment();
        next.tags.addAll(masterTags);
        double seconds = 0;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0]);
            } else if (custom(line) != null) {
                next.tags.add(custom(line));
            } else if (!line.startsWith("#")) {
                next.uri = new URL(new URL(path), line).toString();
                next.end = (int) Math.round(seconds * 1000);
                list.add(next);
                next = new Segment();
                next.start = list.get(list.size() - 1).end;
            }
        }
        if (list.isEmpty()) {
            throw new IllegalArgumentException("no segments");
        }
        return list;
    }

    /** A custom tag as source metadata, "TYPE data"; null for HLS's own tags and other lines. */
    private static String custom(String line) {
        int colon = line.indexOf(':');
        String name = line.substring(1, colon < 0 ? line.length() : colon);
        return line.startsWith("#EXT") && !HLS_TAGS.contains(name)
                ? name + " " + (colon < 0 ? "" : line.substring(colon + 1)) : null;
    }

    @Implementation
    protected void _getTrackInfo() {
        NMPTrackInfo[] tracks = new NMPTrackInfo[renditions.size()];
        for (int i = 0; i < tracks.length; i++) {
            NMPTrackInfo r = renditions.get(i);
            tracks[i] = new NMPTrackInfo(r.getTrackType(), r.getEncodeType(), r.getName(),
                    r.getLanguage(), r.getCharacteristics(), r.isActive());
        }
        reflector(Player.class, realPlayer).copyTrackInfo(tracks);
    }

    /** One rendition of a type is active at a time. */
    @Implementation
    protected void _selectOrDeselectTrack(int trackId, boolean select) {
        if (trackId < 0 || trackId >= renditions.size()) {
            return;
        }
        NMPTrackInfo chosen = renditions.get(trackId);
        for (NMPTrackInfo r : renditions) {
            if (select && r.getTrackType() == chosen.getTrackType()) {
                r.setActive(false);
            }
        }
        chosen.setActive(select);
        post(MEDIA_INFO, NMPMediaPlayer.MEDIA_INFO_METADATA_UPDATE,
                NMPMediaPlayer.MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED);
    }

    @Override
    @Implementation
    protected int getCurrentPosition() {
        return playing ? (int) Math.min(duration, position + SystemClock.uptimeMillis() - startedAt) : position;
    }

    @Override
    @Implementation
    protected int getDuration() {
        return duration;
    }

    @Override
    @Implementation
    protected boolean isPlaying() {
        return playing;
    }

    @Implementation
    protected void _getSeekableRangeInfo(long[] range) {
        range[0] = 0;
        range[1] = duration;
    }

    @Implementation
    protected void _start() {
        if (prepared && !playing && !blocked()) {
            if (position >= duration) {
                moveTo(0);
            }
            playing = true;
            run();
            if (!rendered) {
                rendered = true;
                post(MEDIA_INFO, NMPMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
        }
    }

    @Override
    @Implementation
    protected void _pause() {
        hold();
        heldForOutput = false;
    }

    @Override
    @Implementation
    protected void _stop() {
        _pause();
    }

    @Implementation
    protected void _seekTo(int msec) {
        moveTo(Math.max(0, Math.min(duration, msec)));
        if (playing) {
            run();
        } else {
            tick();
        }
        post(MEDIA_SEEK_COMPLETE, 0, 0);
    }

    /** Keeps the buffer if msec lies in it, else fetches again from msec's segment. */
    private void moveTo(int msec) {
        int from = segmentAt(getCurrentPosition());
        int at = segmentAt(msec);
        if (at < from || at >= fetched) {
            fetched = at;
        }
        reached = at;
        position = msec;
    }

    /** The index of the segment playing at msec (the count of segments at the end). */
    private int segmentAt(int msec) {
        int i = 0;
        while (i < segments.size() && segments.get(i).end <= msec) {
            i++;
        }
        return i;
    }

    /**
     * Sends the tags of the segments the position reached while playing, fetches the segments
     * that start before it or end within BUFFER_MS of it, and comes back for the next of these.
     */
    private void tick() {
        int now = getCurrentPosition();
        while (playing && reached < segments.size() && segments.get(reached).start <= now) {
            for (String tag : segments.get(reached).tags) {
                post(MEDIA_SOURCE_METADATA, 0, 0, tag);
            }
            reached++;
        }
        while (fetched < segments.size() && (segments.get(fetched).start <= now
                || segments.get(fetched).end <= now + BUFFER_MS)) {
            fetchSegment(segments.get(fetched++));
        }
        clock.removeCallbacks(tick);
        int next = duration;
        if (reached < segments.size()) {
            next = Math.min(next, segments.get(reached).start);
        }
        if (fetched < segments.size()) {
            next = Math.min(next, segments.get(fetched).end - BUFFER_MS);
        }
        if (playing && next < duration) {
            clock.postDelayed(tick, next - now);
        }
    }

    /** Fetches a segment as a player buffers it, and reports the request. */
    private void fetchSegment(Segment segment) {
        long begin = System.currentTimeMillis();
        int status = 0;
        int size = 0;
        String type = null;
        try {
            URLConnection connection = open(segment.uri);
            type = connection.getContentType();
            if (connection instanceof HttpURLConnection) {
                status = ((HttpURLConnection) connection).getResponseCode();
            }
            try (InputStream in = connection.getInputStream()) {
                size = in.readAllBytes().length;
                bytesDownloaded += size;
            }
        } catch (IOException e) {
            // reported with the status it got
        }
        long done = System.currentTimeMillis();
        post(MEDIA_STATISTIC, STATISTIC_HTTP_PROCESSING, 0,
                new HTTPProcessing(begin, done, done - begin, size, segment.uri, status, type));
    }

    /** The played variant's statistics, as on a switch to it. */
    private void selected() {
        post(MEDIA_STATISTIC, STATISTIC_SELECTED_BITRATE_CHANGE, variant.bandwidth);
        post(MEDIA_STATISTIC, STATISTIC_STREAM_BITRATE_CHANGE, variant.bandwidth);
        post(MEDIA_STATISTIC, STATISTIC_URL_CHANGE, 0, variant.uri);
    }

    /** Plays on in the variant that the caps now pick, fetching from where the buffer ends. */
    private void switchVariant() {
        Variant picked = prepared ? pickVariant() : variant;
        if (picked == variant) {
            return;
        }
        try {
            segments = segmentsOf(fetch(picked.uri), picked.uri);
        } catch (IOException | RuntimeException e) {
            return; // stays on the variant it has
        }
        variant = picked;
        selected();
        post(MEDIA_SET_VIDEO_SIZE, variant.width, variant.height);
        tick();
    }

    @Implementation
    protected String _getStatisticString(int statistic) {
        return statistic == STATISTIC_GET_URL && variant != null ? variant.uri : null;
    }

    @Implementation
    protected int _getStatisticNumber(int statistic) {
        if (statistic == STATISTIC_GET_DOWNLOAD_BITRATE && variant != null) {
            return variant.bandwidth;
        } else if (statistic == STATISTIC_GET_BUFFERED_DURATION && prepared) {
            int bufferEnd = fetched < segments.size() ? segments.get(fetched).start : duration;
            return Math.max(0, bufferEnd - getCurrentPosition());
        } else if (statistic == STATISTIC_GET_BYTES_DOWNLOADED) {
            return bytesDownloaded;
        }
        return 0;
    }

    /** device is an OutputController.OUTPUT_DEVICE_* category. */
    @Implementation
    protected void _routerStatusNotify(int device, boolean connected, boolean secure) {
        if (connected) {
            outputs.put(device, secure);
        } else {
            outputs.remove(device);
        }
        boolean blocked = blocked();
        if (blocked && playing) {
            hold();
            heldForOutput = true;
        } else if (!blocked && heldForOutput) {
            heldForOutput = false;
            _start();
        }
        post(MEDIA_OUTPUT_ACCESS_STATUS, 0, 0, new ControlInfo(0, blocked
                ? OutputController.ACCESS_STATE_BLOCKED : OutputController.ACCESS_STATE_NO_LIMITATION, 0, 0));
    }

    /** An external display that isn't secure is connected. */
    private boolean blocked() {
        for (Map.Entry<Integer, Boolean> output : outputs.entrySet()) {
            if (output.getKey() != OutputController.OUTPUT_DEVICE_LOCAL && !output.getValue()) {
                return true;
            }
        }
        return false;
    }

    @Override
    @Implementation
    protected void _reset() {
        hold();
        variants.clear();
        variant = null;
        renditions.clear();
        masterTags = new ArrayList<>();
        segments = new ArrayList<>();
        prepared = false;
        prepareAsked = false;
        duration = 0;
        position = 0;
        fetched = 0;
        reached = 0;
        heldForOutput = false;
        rendered = false;
    }

    @Override
    @Implementation
    protected void _release() {
        _reset();
    }

    @Implementation
    protected void _setMaxBandwidth(int bitRate) {
        maxBandwidth = bitRate;
        switchVariant();
    }

    @Implementation
    protected void _setMaxResolution(int w, int h) {
        maxWidth = w;
        maxHeight = h;
        switchVariant();
    }

    @Implementation
    protected void _setSourceTimeout(int timeout) {
        sourceTimeout = timeout;
    }

    @Implementation
    protected int _getSourceTimeout() {
        return sourceTimeout;
    }

    /** Runs the clock from the held position and posts completion for the end. */
    private void run() {
        startedAt = SystemClock.uptimeMillis();
        clock.removeCallbacks(end);
        clock.postDelayed(end, duration - position);
        tick();
    }

    private void hold() {
        position = getCurrentPosition();
        playing = false;
        clock.removeCallbacks(end);
        clock.removeCallbacks(tick);
    }

    private void playbackComplete() {
        position = duration;
        playing = false;
        post(MEDIA_PLAYBACK_COMPLETE, 0, 0);
    }

    private void post(int what, int arg1, int arg2) {
        post(what, arg1, arg2, null);
    }

    private void post(int what, int arg1, int arg2, Object obj) {
        reflector(Player.class, realPlayer).postEventFromNative(playerRef, what, arg1, arg2, obj);
    }

    @ForType(NMPMediaPlayer.class)
    interface Player {
        void postEventFromNative(Object playerRef, int what, int arg1, int arg2, Object obj);

        void copyTrackInfo(NMPTrackInfo[] tracks);
    }
}
