package dorsafen.nmp.sdk.watermarking;

/**
 * An interface used to get messages from this watermark
 */
public interface WatermarkMessageListener {
    /**
     * @param msg The message from QuickMark.
     */
    void onMessage(String msg);
}
