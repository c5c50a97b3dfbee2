/*
 * Source that NetworkStatistics' ContentServer and NetworkUsage query for server URLs and download
 * figures.
 */
package dorsafen.nmp.sdk.statistics;

public interface INetworkInnerListener {
    // ContentServer
    String getFinalIPAddress();
    String getFinalUrl();
    String getContentUrl();

    // Content Usage
    int getBytesDownloaded();
    int getDownloadBitrate();
    int getDownloadBitrateAverage();
}
