/*
 * PlaybackStatistics calls these only when the stored resolution or stream bitrate actually
 * changes.
 */
package dorsafen.nmp.sdk.statistics;

public interface IPlaybackStatisticsListener {

    void resolutionChanged();

    void streamBitrateChanged();
}
