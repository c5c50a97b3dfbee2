/*
 * Holds the record of one finished HTTP request, which NetworkStatistics.httpProcessingEnded
 * passes on to its listener. The constructor splits its arguments: times go into a TimeRange,
 * payload size into an HTTPTransfer, and the rest into fields that the getters read back
 * unchanged.
 */
package dorsafen.nmp.sdk.statistics;

public class HTTPProcessing {

    private final String TAG = "HTTPProcessing";

    private String mUrl;
    private String mMimeType;
    private TimeRange mTimeRange;

    private int mHttpStatus = 0;

    private HTTPTransfer mHttpTransfer;

    public HTTPProcessing(long start_time, long end_time, long duration, int final_payload_size, String url, int http_status, String mime_type) {
        this.mTimeRange = new TimeRange();
        this.mHttpTransfer = new HTTPTransfer();
        this.mTimeRange.setStartTime(start_time);
        this.mTimeRange.setEndTime(end_time);
        // Duration is stored as passed and is not worked out from end_time minus start_time, so
        // the three values need not agree.
        this.mTimeRange.setDuration(duration);
        this.mUrl = url;
        this.mHttpTransfer.setPayloadSize(final_payload_size);
        this.mHttpStatus = http_status;
        this.mMimeType = mime_type;
    }

    public long getDuration() {
        return this.mTimeRange.getDuration();
    }

    public long getEndTime() {
        return this.mTimeRange.getEndTime();
    }

    public String getMimeType() {
        return this.mMimeType;
    }

    /**
     * Returns the payload size given to the constructor; the HTTP status comes from getStatus.
     */
    public int getResponse() {
        return this.mHttpTransfer.getPayloadSize();
    }

    public long getStartTime() {
        return this.mTimeRange.getStartTime();
    }

    /**
     * Autoboxes the int field, so the result is never null.
     */
    public Integer getStatus() {
        return mHttpStatus;
    }

    public String getUrl() {
        return mUrl;
    }
}
