/*
 * Plain mutable holder for a start time, end time and duration. Nothing ties the three together,
 * so each keeps whatever value and unit the caller gave it.
 */
package dorsafen.nmp.sdk.statistics;

public class TimeRange {
    private long mDuration;
    private long mEndTime;
    private long mStartTime;

    public long getDuration() {
        return this.mDuration;
    }

    public long getEndTime() {
        return this.mEndTime;
    }

    public long getStartTime() {
        return this.mStartTime;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public void setEndTime(long endTime) {
        this.mEndTime = endTime;
    }

    public void setStartTime(long startTime) {
        this.mStartTime = startTime;
    }
}
