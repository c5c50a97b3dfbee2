/*
 * Holds the figures for one downloadable quality level: its bitrate, resolution, source URI,
 * estimated size, bytes and segments downloaded so far, and whether it is chosen. The read
 * accessors are public and final, while the constructors and setters are protected, so only this
 * package and subclasses can change the values.
 */
package dorsafen.nmp.sdk.download;

public class MediaInfo {

    protected int mBitrate = 0;
    protected String mResolution = "";

    protected long mTotalSizeInBytesEstimate = 0;
    protected long mTotalSizeInBytesDownloaded = 0;

    protected int mNumberOfSegmentsDownloaded = 0;
    protected boolean mSelected = false;

    protected String mURI = null;

    protected MediaInfo(int bitrate, String resolution, String url) {
        mBitrate = bitrate;
        mResolution = resolution;
        setUri(url);
    }

    /**
     * Copies every field, the URI through setUri. The copy therefore starts with the same progress
     * and selection as the source.
     */
    protected MediaInfo(final MediaInfo source) {
        mBitrate = source.mBitrate;
        mResolution = source.mResolution;
        mTotalSizeInBytesEstimate = source.mTotalSizeInBytesEstimate;
        mTotalSizeInBytesDownloaded = source.mTotalSizeInBytesDownloaded;
        mNumberOfSegmentsDownloaded = source.mNumberOfSegmentsDownloaded;
        mSelected = source.mSelected;
        setUri(source.mURI);
    }

    public final int getBitrate() {
        return mBitrate;
    }

    public final int getNumberOfSegmentsDownloaded() {
        return mNumberOfSegmentsDownloaded;
    }

    public final String getResolution() {
        return mResolution;
    }

    /**
     * Narrows the byte count to int. Values from 0 to 0x7FFFFFFF, which is Integer.MAX_VALUE, pass
     * through unchanged. Anything negative or larger, such as 3,000,000,000 bytes, returns -1, so
     * large downloads need the long variant.
     */
    public final int getTotalSizeDownload() {
        if(mTotalSizeInBytesDownloaded >= 0 && mTotalSizeInBytesDownloaded <= 0x07FFFFFFF) {
            return (int)mTotalSizeInBytesDownloaded;
        } else {
            return -1;
        }
    }

    public final long getTotalSizeDownloadWithLong() {
        return mTotalSizeInBytesDownloaded;
    }

    /**
     * Applies the same 0 to Integer.MAX_VALUE clamping to the estimate, returning -1 outside that
     * range.
     */
    public final int getTotalSizeEstimate() {
        if(mTotalSizeInBytesEstimate >= 0 && mTotalSizeInBytesEstimate <= 0x07FFFFFFF) {
            return (int)mTotalSizeInBytesEstimate;
        } else {
            return -1;
        }
    }

    public final long getTotalSizeEstimateWithLong() {
        return mTotalSizeInBytesEstimate;
    }

    protected void setNumberOfSegmentsDownloaded(int numberOfSegmentsDownloaded) {
        mNumberOfSegmentsDownloaded = numberOfSegmentsDownloaded;
    }

    protected void setSelected(boolean selected) {
        this.mSelected = selected;
    }

    protected void setTotalSizeInBytesEstimate(long totalSizeInBytesEstimate) {
        this.mTotalSizeInBytesEstimate = totalSizeInBytesEstimate;
    }

    protected void setUri(String uri) {
        this.mURI = uri;
    }

    @Override
    public final String toString() {
        // The URI is not included in this text.
        StringBuilder buffer = new StringBuilder();
        buffer.append("MediaInfo birate: ");
        buffer.append(mBitrate);
        buffer.append('\n');
        buffer.append("resolution: ");
        buffer.append(mResolution);
        buffer.append('\n');
        buffer.append("selected: ");
        buffer.append(mSelected);
        buffer.append('\n');
        buffer.append("totalSizeInBytesEstimate: ");
        buffer.append(mTotalSizeInBytesEstimate);
        buffer.append('\n');
        buffer.append("totalSizeInBytesDownloaded: ");
        buffer.append(mTotalSizeInBytesDownloaded);
        buffer.append('\n');
        buffer.append("numberOfSegmentsDownloaded: ");
        buffer.append(mNumberOfSegmentsDownloaded);
        return buffer.toString();
    }
}
