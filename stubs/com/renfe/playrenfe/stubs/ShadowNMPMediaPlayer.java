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
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dorsafen.nmp.sdk.NMPMediaPlayer;
import dorsafen.nmp.sdk.NMPTrackInfo;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stands in for the player SDK's native engine behind NMPMediaPlayer (its native library isn't to
 * be had here): a plain HLS engine that decodes nothing. _setDataSource fetches the playlist
 * (http, https or file) within the call, takes a master's variants and EXT-X-MEDIA renditions,
 * plays the highest variant within the caps (calibration bitrate, setMaxBandwidth,
 * setMaxResolution), sums its media playlist's #EXTINF durations, and posts events through
 * postEventFromNative (the first frame shown once it first plays). It counts the bytes it fetched
 * for the bytes-downloaded statistic. The position moves with SystemClock while playing:
 * shadowOf(Looper.getMainLooper()).idleFor(...) advances it and delivers the events. Natives not
 * implemented here keep Robolectric's default: they do nothing and return 0, false or null.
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
    static final int MEDIA_STATISTIC_GET_BYTES_DOWNLOADED = 16;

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

    @RealObject
    private NMPMediaPlayer realPlayer;
    private Object playerRef;
    private final Handler clock = new Handler(Looper.getMainLooper());
    private final Runnable end = this::playbackComplete;

    // what the Java side set
    int maxBandwidth;
    int maxWidth;
    int maxHeight;
    int sourceTimeout = -1;
    String[] headerKeys;
    String[] headerValues;

    // the source: its variants, the played one, that one's renditions (the engine's own copies)
    String url;
    List<Variant> variants = new ArrayList<>();
    Variant variant;
    List<NMPTrackInfo> renditions = new ArrayList<>();
    boolean prepared;
    int duration;

    // playback: the position held, and since when it runs
    boolean playing;
    int position;
    long startedAt;
    // whether the first frame was shown, and the bytes fetched
    boolean rendered;
    int bytesDownloaded;

    @Implementation
    protected void _nativeSetup(Object playerRef, Object audioInfo) {
        this.playerRef = playerRef;
    }

    @Implementation
    protected void _setDataSource(String path, int preferredStreamType, String[] headerKeys,
            String[] headerValues) {
        _reset();
        url = path;
        this.headerKeys = headerKeys;
        this.headerValues = headerValues;
        try {
            List<String> master = fetch(path);
            List<Map<String, String>> media = readMaster(master, path);
            variant = pickVariant();
            takeRenditions(media);
            duration = durationOf(variant.uri.equals(path) ? master : fetch(variant.uri));
        } catch (IOException e) {
            post(MEDIA_ERROR, NMPMediaPlayer.MEDIA_ERROR_UNKNOWN, NMPMediaPlayer.MEDIA_ERROR_IO);
            return;
        } catch (RuntimeException e) { // a playlist it can't read
            post(MEDIA_ERROR, NMPMediaPlayer.MEDIA_ERROR_UNKNOWN, NMPMediaPlayer.MEDIA_ERROR_MALFORMED);
            return;
        }
        prepared = true;
        post(MEDIA_SET_VIDEO_SIZE, variant.width, variant.height);
        post(MEDIA_PREPARED, 0, 0);
    }

    /** The playlist's lines without blanks. */
    private List<String> fetch(String location) throws IOException {
        URLConnection connection = new URL(location).openConnection();
        int timeout = sourceTimeout > 0 ? sourceTimeout * 1000 : DEFAULT_TIMEOUT_MS;
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        for (int i = 0; headerKeys != null && i < headerKeys.length; i++) {
            connection.setRequestProperty(headerKeys[i], headerValues[i]);
        }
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

    /** Fills the variants and returns the EXT-X-MEDIA entries. */
    private List<Map<String, String>> readMaster(List<String> lines, String path) throws IOException {
        List<Map<String, String>> media = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("#EXT-X-MEDIA:")) {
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

    /** The sum of a media playlist's #EXTINF durations, in ms. */
    private static int durationOf(List<String> lines) {
        double seconds = 0;
        boolean segments = false;
        for (String line : lines) {
            if (line.startsWith("#EXTINF:")) {
                seconds += Double.parseDouble(line.substring(8).split(",")[0]);
                segments = true;
            }
        }
        if (!segments) {
            throw new IllegalArgumentException("no segments");
        }
        return (int) Math.round(seconds * 1000);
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
        if (prepared && !playing) {
            if (position >= duration) {
                position = 0;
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
    }

    @Override
    @Implementation
    protected void _stop() {
        hold();
    }

    @Implementation
    protected void _seekTo(int msec) {
        position = Math.max(0, Math.min(duration, msec));
        if (playing) {
            run();
        }
        post(MEDIA_SEEK_COMPLETE, 0, 0);
    }

    @Override
    @Implementation
    protected void _reset() {
        hold();
        url = null;
        variants.clear();
        variant = null;
        renditions.clear();
        prepared = false;
        duration = 0;
        position = 0;
        rendered = false;
    }

    @Override
    @Implementation
    protected void _release() {
        _reset();
    }

    /** Of the statistics, only the bytes downloaded are kept. */
    @Implementation
    protected int _getStatisticNumber(int statistic) {
        return statistic == MEDIA_STATISTIC_GET_BYTES_DOWNLOADED ? bytesDownloaded : 0;
    }

    @Implementation
    protected void _setMaxBandwidth(int bitRate) {
        maxBandwidth = bitRate;
    }

    @Implementation
    protected void _setMaxResolution(int w, int h) {
        maxWidth = w;
        maxHeight = h;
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
    }

    private void hold() {
        position = getCurrentPosition();
        playing = false;
        clock.removeCallbacks(end);
    }

    private void playbackComplete() {
        position = duration;
        playing = false;
        post(MEDIA_PLAYBACK_COMPLETE, 0, 0);
    }

    private void post(int what, int arg1, int arg2) {
        reflector(Player.class, realPlayer).postEventFromNative(playerRef, what, arg1, arg2, null);
    }

    @ForType(NMPMediaPlayer.class)
    interface Player {
        void postEventFromNative(Object playerRef, int what, int arg1, int arg2, Object obj);

        void copyTrackInfo(NMPTrackInfo[] tracks);
    }
}
