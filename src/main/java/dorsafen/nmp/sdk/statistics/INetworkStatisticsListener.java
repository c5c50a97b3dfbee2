/*
 * Callbacks fired by NetworkStatistics after it updates state; only httpProcessingEnded carries
 * data.
 */
package dorsafen.nmp.sdk.statistics;

public interface INetworkStatisticsListener {

    void availableBitratesChanged();

    void errorChanged();

    void httpProcessingEnded(HTTPProcessing httpProcessing);

    void selectedBitrateChanged();

    void urlChanged();
}
