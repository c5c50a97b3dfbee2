package dorsafen.nmp.sdk.watermarking;

/**
 * An interface used to get error callbacks from this watermark.
 */
public interface WatermarkErrorListener {
    /**
     * Called when QuickMark reports an error.
     *
     * @param errorId The enumerated value of the ErrorID, or null if it is not known.
     * @param msg The error message that was thrown.
     */
    void onError(WatermarkErrorId errorId, String msg);
}
