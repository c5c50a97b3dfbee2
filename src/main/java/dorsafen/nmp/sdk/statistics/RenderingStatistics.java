/*
 * Static pass-through for frame statistics: each getter asks the registered
 * IRenderingInnerListener when called and returns 0 while none is set, so nothing is cached here.
 */
package dorsafen.nmp.sdk.statistics;

public class RenderingStatistics {
    private static IRenderingInnerListener mInnerListener;

    public static int getFrameDrops() {
        if (mInnerListener == null) {
            return 0;
        }
        return mInnerListener.getFrameDrops();
    }

    public static int getFrameDropsPerSecond() {
        if (mInnerListener == null) {
            return 0;
        }
        return mInnerListener.getFrameDropsPerSecond();
    }

    public static int getFramesPerSecond() {
        if (mInnerListener == null) {
            return 0;
        }
        return mInnerListener.getFramesPerSecond();
    }

    public static int getFramesPerSecondNominal() {
        if (mInnerListener == null) {
            return 0;
        }
        return mInnerListener.getFramesPerSecondNominal();
    }

    /**
     * Replaces any earlier source; passing null makes every getter return 0 again.
     */
    public static void setRenderingInnerListener(IRenderingInnerListener innerListener) {
        mInnerListener = innerListener;
    }
}
