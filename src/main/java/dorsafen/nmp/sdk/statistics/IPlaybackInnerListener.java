package dorsafen.nmp.sdk.statistics;

/**
 * Pull source for PlaybackStatistics; when unset, the buffered duration is 0.
 */
public interface IPlaybackInnerListener {
    int getBufferedDuration();
}
