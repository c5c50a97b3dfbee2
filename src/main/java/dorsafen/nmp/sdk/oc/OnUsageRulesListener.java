package dorsafen.nmp.sdk.oc;

/**
 * OnUsageRulesListener is the interface to handle the callback of usage
 * rules setting by controlling the video playing.
 *
 *
 */
public interface OnUsageRulesListener {

    /*
     * Usage rules setting for media content
     *
     * @param xControlInfo represent the ControlInfo data
     */
    public void onNativeOutputControlAccessStatusChanged(ControlInfo xControlInfo);
}
