/*
 * Process-wide, all-static store of network statistics: callers push events in (available and
 * selected bitrates, URL changes, HTTP status, finished requests), counters are updated, and
 * listeners are told. There are two kinds of receivers: one INetworkStatisticsListener set by
 * setNetworkListener, and a list of objects added by addEventListener, which are told only of
 * selected-bitrate and URL changes. Live figures come from an INetworkInnerListener through the
 * ContentServer and NetworkUsage singletons, which return empty or zero until one is set. Calling
 * availableBitratesChanged resets the switch counters, so averages and downgrade counts cover only
 * selections made since the last bitrate list.
 */
package dorsafen.nmp.sdk.statistics;

import java.util.ArrayList;

import dorsafen.nmp.sdk.NMPLog;

public class NetworkStatistics {

    private static int mBitrateDowngrades;
    private static int mBitrateSwitches;
    private static int mError;
    private static int mHttpCode;
    private static String mHttpMessage = "";
    private static int mLastBitrate;
    private static long mTotalBitrates;
    /**
     * Each entry must implement INetworkStatisticsListener, because selectedBitrateChanged and
     * urlChanged cast every entry to it.
     */
    private static ArrayList<Object> mListenerObj = new ArrayList<>();
    private static INetworkInnerListener networkInnerListener;
    private static INetworkStatisticsListener networkStatisticsListener;

    public static void addEventListener(Object listener) {
        // contains uses equals, so an equal listener is added at most once.
        if (mListenerObj.contains(listener)) {
            NMPLog.i("NetworkStatistics", "Listener object already exists");
        } else {
            mListenerObj.add(listener);
        }
    }

    public static void availableBitratesChanged(int[] bitrates) {
        AdaptiveStreaming.mAvailableBitrates = bitrates;
        // A new bitrate list restarts the counters; with mLastBitrate at 0, the next selection
        // can't count as a downgrade unless it is negative.
        mBitrateSwitches = 0;
        mBitrateDowngrades = 0;
        mLastBitrate = 0;
        mTotalBitrates = 0;

        if (networkStatisticsListener != null) {
            networkStatisticsListener.availableBitratesChanged();
        }
    }

    public static void errorChanged() {
        if (networkStatisticsListener != null) {
            networkStatisticsListener.errorChanged();
        }
    }

    public static AdaptiveStreaming getAdaptiveStreaming() {
        return AdaptiveStreaming.getInstance();
    }

    public static long getAverageBitrate() {
        // mTotalBitrates only grows together with the switch count, so here it is 0; returning it
        // avoids a division by zero.
        if (mBitrateSwitches == 0) {
            return mTotalBitrates;
        }
        // Integer mean of the selected bitrates since the last reset, e.g. selections 1000, 2000
        // and 1500 give 4500 / 3 = 1500.
        return mTotalBitrates / mBitrateSwitches;
    }

    public static int getBitrateDowngrades() {
        return mBitrateDowngrades;
    }

    public static int getBitrateSwitches() {
        return mBitrateSwitches;
    }

    public static ContentServer getContentServer() {
        return ContentServer.getInstance();
    }

    public static int getError() {
        return mError;
    }

    public static int getHttpError() {
        return mHttpCode;
    }

    public static String getHttpMessage() {
        return mHttpMessage;
    }

    public static NetworkUsage getUsage() {
        return NetworkUsage.getInstance();
    }

    public static void httpProcessingEnded(HTTPProcessing httpProcessing) {
        if (networkStatisticsListener != null) {
            networkStatisticsListener.httpProcessingEnded(httpProcessing);
        }
    }

    public static void removeEventListener(Object listener) {
        // Removes the first equal entry; a listener that is not in the list is ignored.
        mListenerObj.remove(listener);
    }

    public static void resetHttpError() {
        NMPLog.i("NetworkStatistics", "resetHttpError()");
        // Puts back the defaults for everything setHttpStatus stores.
        mHttpCode = 0;
        mError = 0;
        mHttpMessage = "";
    }

    public static void selectedBitrateChanged(int bitrate) {
        AdaptiveStreaming.mCurBitrate = bitrate;
        mBitrateSwitches++;
        mTotalBitrates += bitrate;
        // Only a value strictly lower than the previous selection counts; in the trace 1000, 2000,
        // 1500 only the last one does, giving 1 downgrade.
        if (bitrate < mLastBitrate) {
            mBitrateDowngrades++;
        }
        mLastBitrate = bitrate;

        // The single listener is told first, then each registered object in the order it was
        // added.
        if (networkStatisticsListener != null) {
            networkStatisticsListener.selectedBitrateChanged();
        }
        if (mListenerObj.size() > 0) {
            for (int i = 0; i < mListenerObj.size(); i++) {
                ((INetworkStatisticsListener) mListenerObj.get(i)).selectedBitrateChanged();
            }
        }
    }

    public static void setHttpStatus(int error, int httpCode, String msg) {
        mError = error;
        mHttpCode = httpCode;
        mHttpMessage = msg;
    }

    /**
     * Replaces any earlier inner listener; passing null makes ContentServer and NetworkUsage
     * return their defaults.
     */
    public static void setINetworkInnerListener(INetworkInnerListener listener) {
        networkInnerListener = listener;
    }

    /**
     * Only one such listener is held; a new call replaces the old one, and null turns these
     * callbacks off.
     */
    public static void setNetworkListener(INetworkStatisticsListener listener) {
        networkStatisticsListener = listener;
    }

    public static void urlChanged(String url) {
        if (networkStatisticsListener != null) {
            networkStatisticsListener.urlChanged();
        }
        // Same order as in selectedBitrateChanged: the single listener, then the registered
        // objects in insertion order.
        if (mListenerObj.size() > 0) {
            for (int i = 0; i < mListenerObj.size(); i++) {
                ((INetworkStatisticsListener) mListenerObj.get(i)).urlChanged();
            }
        }
    }

    /**
     * NetworkStatistics writes this bitrate snapshot directly through its package-visible static
     * fields; the singleton only reads them out.
     */
    public static class AdaptiveStreaming {
        static int[] mAvailableBitrates;
        /**
         * Created eagerly; getInstance is private, so outside code reaches it only through
         * NetworkStatistics.getAdaptiveStreaming.
         */
        private static AdaptiveStreaming instance = new AdaptiveStreaming();
        static int mCurBitrate;

        private AdaptiveStreaming() {
        }

        private static AdaptiveStreaming getInstance() {
            return instance;
        }

        /**
         * Returns the array stored by availableBitratesChanged itself, so callers share it; it is
         * null before the first call.
         */
        public int[] getAvailableBitrates() {
            return mAvailableBitrates;
        }

        public int getAveragePlaylistBitrate() {
            return 0;
        }

        public int getSelectedBitrate() {
            return mCurBitrate;
        }
    }

    /**
     * Asks the inner listener each time it is called and returns an empty string while none is
     * set.
     */
    public static class ContentServer {
        private static ContentServer instance = new ContentServer();

        private ContentServer() {
        }

        private static ContentServer getInstance() {
            return instance;
        }

        public String getFinalIPAddress() {
            if (networkInnerListener != null) {
                return networkInnerListener.getFinalIPAddress();
            } else{
                return "";
            }
        }

        public String getFinalUrl() {
            if (networkInnerListener != null) {
                return networkInnerListener.getFinalUrl();
            } else{
                return "";
            }
        }

        public String getUrl() {
            if (networkInnerListener != null) {
                return networkInnerListener.getContentUrl();
            } else{
                return "";
            }
        }
    }

    /**
     * Same pattern for download figures, returning 0 while no inner listener is set.
     */
    public static class NetworkUsage {
        private static NetworkUsage instance = new NetworkUsage();

        private NetworkUsage() {
        }

        private static NetworkUsage getInstance() {
            return instance;
        }

        public int getBytesDownloaded() {
            if (networkInnerListener != null) {
                return networkInnerListener.getBytesDownloaded();
            } else{
                return 0;
            }
        }

        public int getDownloadBitrate() {
            if (networkInnerListener != null) {
                return networkInnerListener.getDownloadBitrate();
            } else{
                return 0;
            }
        }

        public int getDownloadBitrateAverage() {
            if (networkInnerListener != null) {
                return networkInnerListener.getDownloadBitrateAverage();
            } else{
                return 0;
            }
        }
    }
}
