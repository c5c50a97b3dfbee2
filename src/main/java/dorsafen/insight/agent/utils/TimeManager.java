/*
 * Tracks playback timing. View time follows the wall clock and can be paused and resumed.
 * Buffering and seek durations are summed from start and stop timestamps, and a last-reported
 * timestamp is kept. Callers supply timestamps; each stop setter adds its start-to-stop span to
 * the total and clears both ends. Most methods synchronize on the instance as well as using atomic
 * fields.
 */
package dorsafen.insight.agent.utils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import dorsafen.nmp.sdk.NMPLog;

public class TimeManager {

    private static final String TAG = "InsightTimeManager";
    private final AtomicLong lastReportedValue = new AtomicLong();
    private final AtomicLong seekTimeStart = new AtomicLong();
    private final AtomicLong seekTimeStop = new AtomicLong();
    private final AtomicLong totalSeekTime = new AtomicLong();
    private final AtomicLong totalBufferingTime = new AtomicLong();
    private final AtomicLong bufferingTimeStart = new AtomicLong();
    private final AtomicLong bufferingTimeStop = new AtomicLong();
    private final AtomicLong mAccumulatedViewTime = new AtomicLong();
    private final AtomicLong mAccumulatedTimeOffset = new AtomicLong();
    private AtomicBoolean mIsPaused = new AtomicBoolean();

    /**
     * Adds the time since the offset, then moves the offset to now, so repeated calls never count
     * the same span twice. With offset 1000, now 1500 and 200 already accumulated, the total
     * becomes 700 and the offset 1500. While paused, nothing is added.
     */
    private synchronized void accumulateViewTime() {
        if (!mIsPaused.get()) {
            long now = System.currentTimeMillis();
            mAccumulatedViewTime.set(now - mAccumulatedTimeOffset.getAndSet(now)
                    + mAccumulatedViewTime.get());
        }
    }

    private synchronized void calculateBufferingTime() {
        // Zero means "not set". A stop with no start adds nothing, but both ends are still
        // cleared.
        if (bufferingTimeStart.get() != 0 && bufferingTimeStop.get() != 0) {
            totalBufferingTime.set(totalBufferingTime.get()
                    + (bufferingTimeStop.get() - bufferingTimeStart.get()));
        }
        bufferingTimeStop.set(0);
        bufferingTimeStart.set(0);
    }

    public synchronized void calculateSeekTime() {
        // As with buffering, zero means "not set", so a stop with no matching start adds nothing.
        if (seekTimeStart.get() != 0 && seekTimeStop.get() != 0) {
            totalSeekTime.getAndSet(totalSeekTime.get()
                    + (seekTimeStop.get() - seekTimeStart.get()));
        }
        seekTimeStart.getAndSet(0);
        seekTimeStop.getAndSet(0);
    }

    /**
     * Also advances the offset to now, and returns the milliseconds as a double.
     */
    public synchronized double getAccumulatedViewTime() {
        accumulateViewTime();
        NMPLog.v(TAG, "Getting Accumulated View Time(Acc:)" + mAccumulatedViewTime.get());
        return mAccumulatedViewTime.get();
    }

    /**
     * Not synchronized; it reads the atomic total directly.
     */
    public long getBufferingTime() {
        return totalBufferingTime.get();
    }

    public synchronized long getLastReportedValue() {
        return lastReportedValue.get();
    }

    public synchronized long getSeekTime() {
        return totalSeekTime.get();
    }

    public synchronized void initTime() {
        lastReportedValue.getAndSet(System.currentTimeMillis());
    }

    /**
     * Accumulating before setting the flag counts the time up to the pause.
     */
    public synchronized void pauseViewTime() {
        accumulateViewTime();
        NMPLog.v(TAG, "Pause View Time (Acc:)" + mAccumulatedViewTime.get());
        mIsPaused.set(true);
    }

    /**
     * Unlike resetSeekTime, this also clears a pending start and stop.
     */
    public void resetBufferingTime() {
        totalBufferingTime.set(0);
        bufferingTimeStop.set(0);
        bufferingTimeStart.set(0);
    }

    public void resetSeekTime() {
        totalSeekTime.getAndSet(0);
    }

    /**
     * Moving the offset to now skips the paused span: paused at 2000 and resumed at 5000, those
     * 3000 ms are never counted.
     */
    public synchronized void resumeViewTime() {
        mAccumulatedTimeOffset.set(System.currentTimeMillis());
        NMPLog.v(TAG, "Resume View Time (Acc:)" + mAccumulatedViewTime.get());
        mIsPaused.set(false);
    }

    public synchronized void setBufferingTimeStart(long time) {
        bufferingTimeStart.set(time);
    }

    public synchronized void setBufferingTimeStop(long time) {
        bufferingTimeStop.set(time);
        calculateBufferingTime();
    }

    public synchronized void setSeekTimeStart(long time) {
        seekTimeStart.getAndSet(time);
    }

    public synchronized void setSeekTimeStop(long time) {
        seekTimeStop.getAndSet(time);
        calculateSeekTime();
    }

    /**
     * Resets the total and the offset but leaves the paused flag alone. If the tracker was paused,
     * nothing accumulates until resumeViewTime.
     */
    public synchronized void startViewTime() {
        NMPLog.v(TAG, "Start View Time");
        mAccumulatedViewTime.getAndSet(0);
        mAccumulatedTimeOffset.getAndSet(System.currentTimeMillis());
    }

    public synchronized void updateLastReportedValue(long time) {
        lastReportedValue.getAndSet(time);
    }
}
