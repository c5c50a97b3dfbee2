/*
 * Periodically builds a playback-metrics report for a session and sends it to a Dispatcher.
 * start() takes the session's TimeManager and launches a Timer whose AnalyticsTask first fires
 * after the initial delay and then reschedules itself with a jittered period. Each firing posts
 * sendPlaybackMetrics() to the Handler's thread. createPlaybackMetrics() fills the session items
 * with per-report differences of cumulative counters, plus viewing, buffering, bitrate and
 * dispatcher error figures, and keeps baselines between calls. stop() cancels the Timer under the
 * object lock and clears the dispatcher's submission errors, without sending a last report.
 */
package dorsafen.insight.agent.reporters;

import android.os.Handler;

import java.sql.Timestamp;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import dorsafen.insight.agent.PlaybackSession;
import dorsafen.insight.agent.utils.Dispatcher;
import dorsafen.insight.agent.utils.TimeManager;
import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPVideoView;
import dorsafen.nmp.sdk.statistics.NetworkStatistics;
import dorsafen.nmp.sdk.statistics.PlaybackStatistics;
import dorsafen.nmp.sdk.statistics.RenderingStatistics;

import org.apache.commons.math.util.MathUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetricsReporter {
	private final Object lock = new Object();
	private static final String TAG = "InsightMetricsReporter";
	
	private static final Integer DEFAULT_REPORTING_PERIOD_SEC = 30; //seconds
	private static final double REPORT_DELAY_RANDOMNESS = 0.2;

	private int mReportingPeriod;
	private int mReportingPeriodInitialDelay;

	/**
	 * Cumulative byte and frame-drop totals as of the last report; each report sends the
	 * difference from them.
	 */
	private int mBytesDownloaded = 0;
	private int mFrameDrops = 0;
	
	private long mCurrentTime = 0;

	private NMPVideoView mVideoView;
	private PlaybackSession mPlaybackSession;
	/**
	 * Null until start(), so createPlaybackMetrics() must not run before start().
	 */
	private TimeManager mViewingSecondsManager = null;
	private Dispatcher mDispatcher;
	/**
	 * Zero means no offset is reported; other threads set it through the synchronized setter.
	 */
	private Integer mOffsetFromLive = 0;
	
	private Timer mMetricsReporterTimer = null;
	private TimerTask mMetricsReporterTimerTask = null;
	private final Handler mUpdateHandler = new Handler();
	
	private JSONObject mSessionItems = new JSONObject();
	private Random mRandom = new Random();
	
	public MetricsReporter(int reportingPeriodInitialDelay, int reportingPeriod, Dispatcher dispatcher, PlaybackSession playbackSession) {
		mDispatcher = dispatcher;
		mReportingPeriodInitialDelay = reportingPeriodInitialDelay;
		mReportingPeriod = reportingPeriod;
		mPlaybackSession = playbackSession;
		mVideoView = mPlaybackSession.getVideoView();
		mSessionItems = mPlaybackSession.getSessionItems();
		
		if (mReportingPeriod <= 0) {
			// The reporting period is kept in milliseconds
			mReportingPeriod = DEFAULT_REPORTING_PERIOD_SEC * 1000;
		}
	}
	
	class AnalyticsTask extends TimerTask {
		public void run() {
			// This uses the same jitter as the event reporter: a 30 000 ms period gives 24 001 to
			// 35 999 ms.
			int nextInterval = mReportingPeriod + (mRandom.nextInt(2) == 1 ? -1 : 1) * mRandom.nextInt((int) (mReportingPeriod * REPORT_DELAY_RANDOMNESS)); 

			refreshStatistics();
			
			// Scheduled under the lock that stop() holds, so a stopped reporter schedules
			// nothing more.
			synchronized (MetricsReporter.this) {
				if (mMetricsReporterTimer != null) {
					mMetricsReporterTimer.schedule(new AnalyticsTask(), nextInterval);
				}
			}

			NMPLog.v(TAG,"Schedule next report after: " + nextInterval);
		}
	}
	
	private void refreshStatistics() {
        // Send the metrics on the handler's thread
    	mUpdateHandler.post(new Runnable(){
            @Override
			public void run() {
    			sendPlaybackMetrics();
            }
        });
    }
	
	public JSONObject createPlaybackMetrics() {
		JSONObject globalProperties = new JSONObject();
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		try {
			/* BYTES DOWNLOADED */
			int bytesDownloaded = NetworkStatistics.getUsage().getBytesDownloaded() - mBytesDownloaded;
			// Differences against the baselines: if the network total is 5 000 000 and
			// mBytesDownloaded is 4 400 000, this report carries 600 000 bytes.
			int frameDrops = RenderingStatistics.getFrameDrops() - mFrameDrops;
			
			mSessionItems = mPlaybackSession.getSessionItems();
			mSessionItems.put("timestamp", timestamp.getTime());
			
			// A duration of -1 selects the wall-clock branch below.
			if (mVideoView.getDuration() != -1) {
				// Position and duration are in milliseconds, so a position of 45 000 out of 180
				// 000 gives 25 percent.
				int currentPosition = mVideoView.getCurrentPosition();
				// Integer division truncates before rounding: 150 000 ms gives 150 / 60 = 2
				// minutes.
				mSessionItems.put("contentCompletionMinutes", MathUtils.round(currentPosition/1000/60, 0));
				NMPLog.v(TAG,"contentCompletionMinutes: " + mVideoView.getCurrentPosition());
				
				// Taken as a long, so a position of many hours does not overflow.
				mSessionItems.put("contentCompletionPercent", (currentPosition*100L)/mVideoView.getDuration());
				
				/* VIEWING SECONDS */
				mCurrentTime = System.currentTimeMillis();
				// The accumulated view time is read first, then view timing restarts so that the
				// next report counts from here.
				double viewingSeconds = mViewingSecondsManager.getAccumulatedViewTime()/1000.0;
				mViewingSecondsManager.startViewTime();
				
				mSessionItems.put("viewingSeconds", (int) MathUtils.round(viewingSeconds, 0));
				NMPLog.v(TAG,"Viewing Seconds: " + viewingSeconds);
				mViewingSecondsManager.updateLastReportedValue(mCurrentTime);
			
			} else {
				// org.json removes a key that is put with null, so these fields are absent when
				// there is no duration.
				mSessionItems.put("contentCompletionMinutes", null);
				mSessionItems.put("contentCompletionPercent", null);
				
				/* VIEWING SECONDS */
				mCurrentTime = System.currentTimeMillis();
				// Wall-clock time since the last report less seek time: 32 000 ms elapsed with 2
				// 000 ms of seeking gives 30 seconds.
				double viewingSeconds = (mCurrentTime - mViewingSecondsManager.getLastReportedValue() - mViewingSecondsManager.getSeekTime())/1000.0;
				mSessionItems.put("viewingSeconds", (int) MathUtils.round(viewingSeconds, 0));
				mViewingSecondsManager.updateLastReportedValue(mCurrentTime);
			}
			// Both branches reset seek time, so each report subtracts only the seeking done since
			// the previous one.
			mViewingSecondsManager.resetSeekTime();
			
			/* OFFSET FROM LIVE */
			if (mOffsetFromLive != 0) {
				mSessionItems.put("offsetFromLive", getOffsetFromLive());
			}
			
			/* BUFFERING SECONDS */
			mSessionItems.put("bufferingSeconds", mViewingSecondsManager.getBufferingTime()/1000);
			// The reset after reading makes buffering a per-report value.
			mViewingSecondsManager.resetBufferingTime();
			
			/* AVAILABLE BUFFER LEVEL */
			mSessionItems.put("availableBufferLevel", PlaybackStatistics.getBufferedDuration());				
	
			/* BYTES DOWNLOADED and DOWNLOAD SPEED */
			mSessionItems.put("bytesDownloaded", bytesDownloaded);
			// The rate uses the nominal period in whole seconds, not the jittered interval: 600
			// 000 bytes over 30 000 ms gives 20 000 per second.
			mSessionItems.put("downloadSpeed", bytesDownloaded/(mReportingPeriod/1000));
			
			/* FRAME DROPS and FRAME DROPS PER SECOND*/
			mSessionItems.put("frameDrops", frameDrops);
			mSessionItems.put("frameDropsPerSecond", frameDrops/(mReportingPeriod/1000));
			
			/* AVERAGE BITRATE */
			mSessionItems.put("averageBitrate", NetworkStatistics.getAverageBitrate());
			
			/* BITRATE SWITCHES */
			mSessionItems.put("bitrateSwitches", NetworkStatistics.getBitrateSwitches());
			
			/* BITRATE DOWNGRADES */
			mSessionItems.put("bitrateDowngrades", NetworkStatistics.getBitrateDowngrades());
			
			mSessionItems.put("globalProperties", globalProperties);
			
			/* SERVICE SUBMISSION FAILURES and ERRORS*/
			mSessionItems.put("submissionFailures", mDispatcher.getNumberOfSubmissionErrors());
			// The list is added only when the count is nonzero; only stop() clears the errors, so
			// the count carries across reports.
			if (mDispatcher.getNumberOfSubmissionErrors() != 0) {
				mSessionItems.put("submissionErrors", new JSONArray(mDispatcher.getSubmissionErrors()));
			}
	
			// The cumulative totals become the baseline for the next report's differences.
			mBytesDownloaded += bytesDownloaded;
			// Adding each difference makes the baseline equal the total read at the start of this
			// call.
			mFrameDrops += frameDrops;

			
		} catch (JSONException e) {
			NMPLog.e(TAG, "Error whilst building json metrics payload: " + e.getMessage());
		}
		// A JSONException skips the baseline update, so the next report's differences also cover
		// this interval.
		return mSessionItems;
	}
	
	public synchronized Integer getOffsetFromLive() {
		return mOffsetFromLive;
	}
	
	public void sendPlaybackMetrics() {
		mDispatcher.toPlaybackMetrics(createPlaybackMetrics());
	}
	
	public synchronized void setOffsetFromLive(Integer offsetFromLive) {
		this.mOffsetFromLive = offsetFromLive;
	}
	
    public void start() {
    	NMPLog.v(TAG,"Enter");

    	// Both are set below, so a second start() without stop() leaves the running Timer and
    	// the time base alone.
    	if(mMetricsReporterTimer == null || mMetricsReporterTimerTask == null) {
    		// initTime() is called before any report reads the manager.
    		mViewingSecondsManager = mPlaybackSession.getTimeManager();
    		mViewingSecondsManager.initTime();

    		mMetricsReporterTimer = new Timer();
    		mMetricsReporterTimerTask = new AnalyticsTask();
    		mMetricsReporterTimer.schedule( mMetricsReporterTimerTask, mReportingPeriodInitialDelay );
    	}
    	
    	NMPLog.v(TAG,"Leave");
    }
    
    public synchronized void stop() {
    	NMPLog.v(TAG,"Enter");
    	
    	// AnalyticsTask checks for this null, under the same lock, before it schedules again.
    	if(mMetricsReporterTimer != null) {
    		mMetricsReporterTimer.cancel();
    		mMetricsReporterTimer = null;
    	}
    	
    	if(mMetricsReporterTimerTask != null) {
    		mMetricsReporterTimerTask.cancel();
    		mMetricsReporterTimerTask = null;
    	}
    	
    	// The next start() therefore begins with no submission failures.
    	mDispatcher.clearSubmissionErrors();
    	
    	NMPLog.v(TAG,"Leave");    	
    }
    
    
}
