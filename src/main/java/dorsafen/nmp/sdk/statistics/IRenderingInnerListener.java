/*
 * Supplies frame figures that RenderingStatistics forwards, or replaces with 0 while none is set.
 */
package dorsafen.nmp.sdk.statistics;

public interface IRenderingInnerListener {
    int getFrameDrops();
    int getFrameDropsPerSecond();
    int getFramesPerSecond();
    int getFramesPerSecondNominal();
}
