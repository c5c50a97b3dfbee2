/*
 * Holds one set of output usage rules: a restriction value, the current and previous access state,
 * and a resolution or bitrate cap. The four-argument constructor picks which cap to fill from the
 * access state. OutputController keeps the latest instance it receives through
 * OnUsageRulesListener and forwards its state and caps to its listener.
 */
package dorsafen.nmp.sdk.oc;

import dorsafen.nmp.sdk.NMPLog;

/**
 * This class is to keep all the usage rules for a media content
 *
 *
 */
public class ControlInfo {

    private final static String TAG = "ControlInfo";
    private int mRestriction                = 0;
    /**
     * Previous access state, written only by setAccessState just before the current state is
     * replaced.
     */
    private int mAccessOldState             = 0;
    private int mAccessState                = 0;
    /**
     * Caps stay 0 unless the access state selects them.
     */
    private int mResolutionLimitW           = 0;
    private int mResolutionLimitH           = 0;
    private int mBitrateLimit               = 0;

    /**
     * All fields start at 0, which equals ACCESS_STATE_NO_LIMITATION.
     */
    public ControlInfo() {
    }

    public ControlInfo(
            int xRestriction,
            int xAccessState,
            int xWidthOrBitrate,
            int xHeight) {

        // Resetting first makes setAccessState below record NO_LIMITATION as the old state.
        resetControlInfo();

        setRestriction(xRestriction);
        setAccessState(xAccessState);

        // State 2 with 1280 and 720 gives a 1280x720 cap, state 1 with 4000000 gives that bitrate,
        // and other states ignore both size arguments.
        if (mAccessState == OutputController.ACCESS_STATE_RESOLUTION_LIMIT) {
            setResolutionLimitW(xWidthOrBitrate);
            setResolutionLimitH(xHeight);
        }
        else if (mAccessState == OutputController.ACCESS_STATE_BITRATE_LIMIT) {
            setBitrateLimit(xWidthOrBitrate);
        }
    }

    public int getAccessState() {
        return mAccessState;
    }

    public int getBitrateLimit() {
        return mBitrateLimit;
    }

    public int getOldAccessState() {
        return mAccessOldState;
    }

    public int getResolutionLimitH() {
        return mResolutionLimitH;
    }

    public int getResolutionLimitW() {
        return mResolutionLimitW;
    }

    public int getRestriction() {
        return mRestriction;
    }

    /**
     * mRestriction is left as it was.
     */
    public void resetControlInfo() {
        mAccessOldState     = OutputController.ACCESS_STATE_NO_LIMITATION;
        mAccessState        = OutputController.ACCESS_STATE_NO_LIMITATION;
        mResolutionLimitW   = 0;
        mResolutionLimitH   = 0;
        mBitrateLimit       = 0;
    }

    public void setAccessState(int xAccessState) {
        // Copy before overwriting, so that setting the same value twice makes the old and current
        // states equal.
        mAccessOldState = mAccessState;
        mAccessState    = xAccessState;
        NMPLog.i(TAG, "update accesstate from " + mAccessOldState + " to " + mAccessState);
    }

    public void setBitrateLimit(int xBitrate) {
        mBitrateLimit = xBitrate;
    }

    public void setResolutionLimitH(int xHeight) {
        mResolutionLimitH = xHeight;
    }

    public void setResolutionLimitW(int xWidth) {
        mResolutionLimitW = xWidth;
    }

    public void setRestriction(int xRestriction) {
        mRestriction = xRestriction;
    }


}
