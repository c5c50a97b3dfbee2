/*
 * Static store of playback figures. Callers report resolution and stream bitrate, and the single
 * IPlaybackStatisticsListener is told only when a value differs from the stored one. Buffered
 * duration is read live from an inner listener instead, and is 0 while none is set.
 */
package dorsafen.nmp.sdk.statistics;

import android.util.Pair;

public class PlaybackStatistics {
    private static int mStreamBitrate;
    /**
     * Starts at (0, 0), so a first report of 0x0 triggers no callback.
     */
    private static Pair<Integer, Integer> mResolution = new Pair<>(0, 0);
    private static IPlaybackInnerListener playbackInnerListener;
    private static IPlaybackStatisticsListener playbackStatisticsListener;

    public static int getBufferedDuration() {
        if (playbackInnerListener == null) {
            return 0;
        }
        return playbackInnerListener.getBufferedDuration();
    }

    public static Pair<Integer, Integer> getResolution() {
        return mResolution;
    }

    public static int getStreamBitrate() {
        return mStreamBitrate;
    }

    public static void resolutionChanged(int width, int height) {
        // The Pair fields are Integer and are compared with int, so they unbox and compare by
        // value; a new Pair replaces the old one instead of changing it.
        if (mResolution.first != width || mResolution.second != height) {
            mResolution = new Pair<>(width, height);
            if (playbackStatisticsListener != null) {
                playbackStatisticsListener.resolutionChanged();
            }
        }
    }

    public static void setPlaybackInnerListener(IPlaybackInnerListener listener) {
        playbackInnerListener = listener;
    }

    public static void setPlaybackListener(IPlaybackStatisticsListener listener) {
        playbackStatisticsListener = listener;
    }

    public static void streamBitrateChanged(int bitrate) {
        // Repeating the current bitrate is ignored, e.g. reporting 3000 twice fires one callback.
        if (bitrate != mStreamBitrate) {
            mStreamBitrate = bitrate;
            if (playbackStatisticsListener != null) {
                playbackStatisticsListener.streamBitrateChanged();
            }
        }
    }
}
