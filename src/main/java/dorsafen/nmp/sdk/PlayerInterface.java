package dorsafen.nmp.sdk;

import dorsafen.nmp.sdk.oc.OnUsageRulesListener;

/**
 * Manages playback internal methods
 *
 * @hide
 */
public interface PlayerInterface {
    /**
     *  Plays an asset.
     */
    public abstract void start();

    /**
     *  Pauses playback.
     */
    public abstract void pause();

    /**
     * Allow set maximum resolution to adjust the video quality.
     * @param width width for scale, can be set to 0
     * @param height height for scale, can be set to 0(keep aspect ratio)
     */
    public abstract void setMaxResolution (int width, int height);

    /**
     * Allow set maximum bandwidth to adjust the video quality.
     */
    public abstract void setMaxBandwidth(int bitrate);

    /**
     * Allow to set a listener to manage events from the onUsageRules interface.
     * @param onUsageRulesListener the custom listener object
     */
    public abstract void setOnUsageRulesListener(OnUsageRulesListener onUsageRulesListener);

    /**
     *  Router status changed
     *  @param status
     *  @param isSCWebReachable
     *  @param isNMPWebReachable
     *  @hide
     */
    public abstract void routerStatusChanged(int status, boolean isSCWebReachable, boolean isNMPWebReachable);

    /**
     *  Allow to extend playback timeout (ms).
     *  @param timeout time in millisecond
     *  @hide
     */
    public abstract void setSourceTimeout(int timeout);

    /**
     *  Get the current playback timeout value.
     *  @return the timeout in milliseconds
     *  @hide
     */
    public abstract int getSourceTimeout();
}
