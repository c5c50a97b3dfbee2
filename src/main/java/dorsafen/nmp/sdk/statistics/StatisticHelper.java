package dorsafen.nmp.sdk.statistics;

/**
 * Clears the figures that the statistics classes keep, when the player resets or releases.
 */
public class StatisticHelper {

    public static void dataClear() {
        NetworkStatistics.selectedBitrateChanged(0);
        // An empty array, not null, stands for no known bitrates.
        NetworkStatistics.availableBitratesChanged(new int[0]);
        NetworkStatistics.resetHttpError();
        PlaybackStatistics.streamBitrateChanged(0);
        PlaybackStatistics.resolutionChanged(0, 0);
    }
}
