/*
 * Mutable holder for one payload size, set by HTTPProcessing's constructor and read through its
 * getResponse.
 */
package dorsafen.nmp.sdk.statistics;

public class HTTPTransfer {
    private int mPayloadSize;

    public int getPayloadSize() {
        return this.mPayloadSize;
    }

    public void setPayloadSize(int payloadSize) {
        this.mPayloadSize = payloadSize;
    }
}
