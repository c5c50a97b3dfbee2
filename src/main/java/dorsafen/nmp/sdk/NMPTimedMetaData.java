package dorsafen.nmp.sdk;

/**
 *  NMPTimedMetaData will hold timed metadata during a video streaming time.
 */
public class NMPTimedMetaData {
    private byte[] mMetaData = null;
    private long mTimeStamp = 0;

    /**
     * This constructor will create a timed meta data with metadata value and timestamp
     * @param   metaData   metadata value in this streaming timestamp.
     * @param   timestamp  timestamp of video while the input data has been decoded.
     *
     * @hide
     */
    NMPTimedMetaData(byte[] metaData, long timestamp) {
        // The array is stored as given, not copied, and getMetaData returns that same array.
        mMetaData = metaData;
        mTimeStamp = timestamp;
    }

    /**
     * Get metadata in this timestamp
     * @return   metadata
     */
    public byte[] getMetaData() {
        return mMetaData;
    }

    /**
     * Get timestamp of video while the metadata input.
     * @return   timestamp
     */
    public long getTimeStamp() {
        return mTimeStamp;
    }
}
