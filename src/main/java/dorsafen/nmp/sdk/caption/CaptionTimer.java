/*
 * Runs one Runnable once after a pausable delay, on the Looper thread that created the Handler.
 * start posts the Runnable with the remaining time. pause removes it and subtracts the elapsed
 * time: for example, 3000 ms paused after 1000 ms leaves 2000 ms.
 */
package dorsafen.nmp.sdk.caption;

import android.os.Handler;

/**
 * Implements for timer functions
 *
 *@exclude
 */
public class CaptionTimer {
	private Handler mHandler = new Handler();
	private Runnable mRunnable;
	private long mStartTime = 0;
	private long mTimeRemaining = 0;
	
	public CaptionTimer( Runnable runnable) {
		mRunnable = runnable;
	}
	
	public void cancel() {
		mHandler.removeCallbacks(mRunnable);
	}
	
	public void pause() {
		cancel();
		long currentTime = System.currentTimeMillis();
		mTimeRemaining = mTimeRemaining - (currentTime - mStartTime);
	}
	
	public void setDuration(long duration, boolean reset) {
		mTimeRemaining = duration;
		if (reset) {
			cancel();
			start();
		}
	}
	
	public void start() {
		mHandler.postDelayed(mRunnable, mTimeRemaining);
		mStartTime =System.currentTimeMillis();
	}
}
