/*
 * Periodically sends a playback session's pending events to a Dispatcher. start() launches a Timer
 * whose AnalyticsTask fires after the initial delay and then reschedules itself with a jittered
 * period. Each firing that finds pending events posts sendPlaybackEvents() to the Handler's
 * thread. createPlaybackEvents() moves the session's events into the session items and then resets
 * them, so each event goes into one payload. stop() cancels the Timer under the object lock and
 * flushes the remaining events on the caller's thread.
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

import org.json.JSONException;
import org.json.JSONObject;

public class EventsReporter {
	private static final String TAG = "InsightEventsReporter";
	
	private static final Integer DEFAULT_REPORTING_PERIOD_SEC = 30; //seconds
	private static final double REPORT_DELAY_RANDOMNESS = 0.2;

	/**
	 * Both values are in milliseconds, since they go straight to Timer.schedule; a non-positive
	 * period becomes 30 000 ms.
	 */
	private int mReportingPeriod;
	private int mReportingPeriodInitialDelay;

	private PlaybackSession mPlaybackSession;
	
	/**
	 * Handler() binds to the Looper of the constructing thread, so the reporter must be built on a
	 * Looper thread, and the posted sends run there.
	 */
	private final Handler mUpdateHandler = new Handler();
	                                             
	private TimeManager mViewingSecondsManager = null;
	private Dispatcher mDispatcher;

	private Timer mEventsReporterTimer = null;
	private TimerTask mEventsReporterTimerTask = null;
	
	private JSONObject mSessionItems = new JSONObject();
	private Random mRandom = new Random();
	
	public EventsReporter(int reportingPeriodInitialDelay, int reportingPeriod, Dispatcher dispatcher, PlaybackSession playbackSession) {
		mDispatcher = dispatcher;
		mReportingPeriodInitialDelay = reportingPeriodInitialDelay;
		mReportingPeriod = reportingPeriod;
		mPlaybackSession = playbackSession;
		mSessionItems = mPlaybackSession.getSessionItems();
		
		if (mReportingPeriod <= 0) {
			// The reporting period is kept in milliseconds
			mReportingPeriod = DEFAULT_REPORTING_PERIOD_SEC * 1000;
		}
	}
	
	class AnalyticsTask extends TimerTask {
		public void run() {
			// Jitter of up to 20% either way: with a 30 000 ms period, nextInt(6000) gives 0 to
			// 5999, so the next run comes 24 001 to 35 999 ms later.
			int nextInterval = mReportingPeriod + (mRandom.nextInt(2) == 1 ? -1 : 1) * mRandom.nextInt((int) (mReportingPeriod * REPORT_DELAY_RANDOMNESS)); 

			// sendPlaybackEvents() checks for events again, because stop() may flush them before
			// the posted call runs.
			if (mPlaybackSession.getEvents().length() != 0) {
				refreshEvents(); 
			}
			
			// Each run schedules its successor on the same Timer, so the chain ends only when
			// stop() cancels the Timer. It is scheduled under the lock that stop() holds, so a
			// stopped reporter schedules nothing more.
			synchronized (EventsReporter.this) {
				if (mEventsReporterTimer != null) {
					mEventsReporterTimer.schedule(new AnalyticsTask(), nextInterval);
				}
			}
			
			NMPLog.v(TAG,"Schedule next report after: " + nextInterval);
		}
	}
	
	private void refreshEvents() {
        // Send the events on the handler's thread
    	mUpdateHandler.post(new Runnable() {
            @Override
			public void run() {
    			sendPlaybackEvents();
            }
        });
    }
	
	public JSONObject createPlaybackEvents() {
		JSONObject globalProperties = new JSONObject();
		Timestamp timestamp = new Timestamp(System.currentTimeMillis());
		
		try {
			mSessionItems = mPlaybackSession.getSessionItems();
			mSessionItems.put("timestamp", timestamp.getTime());
			mSessionItems.put("events", mPlaybackSession.getEvents());
			// The reset comes after the list is put, so events that arrive later go into the next
			// payload.
			mPlaybackSession.resetEvents();
			mSessionItems.put("globalProperties", globalProperties);
		} catch (JSONException e) {
			NMPLog.e(TAG, "Error whilst building json metrics payload: " + e.getMessage());
		}
		
		// On a JSONException the partly filled items are still returned.
		return mSessionItems;
	}
	
	public void sendPlaybackEvents() {
		if (mPlaybackSession.getEvents().length() != 0) {
			mDispatcher.toPlaybackEvents(createPlaybackEvents());
		}
	}
	
    public void start() {
    	NMPLog.v(TAG,"Enter");

    	// Both are set below, so a second start() without stop() leaves the running Timer alone.
    	if(mEventsReporterTimer == null || mEventsReporterTimerTask == null) {
    		mViewingSecondsManager = mPlaybackSession.getTimeManager();
    		mViewingSecondsManager.initTime();

    		mEventsReporterTimer = new Timer();
    		mEventsReporterTimerTask = new AnalyticsTask();
    		mEventsReporterTimer.schedule( mEventsReporterTimerTask, mReportingPeriodInitialDelay );
    	}
    	
    	NMPLog.v(TAG,"Leave");
    }
    
    public synchronized void stop() {
    	NMPLog.v(TAG,"Enter");
    	
    	if(mEventsReporterTimer != null) {
    		// AnalyticsTask checks for this null, under the same lock, before it schedules again.
    		mEventsReporterTimer.cancel();
    		mEventsReporterTimer = null;
    	}
    	
    	if(mEventsReporterTimerTask != null) {
    		mEventsReporterTimerTask.cancel();
    		mEventsReporterTimerTask = null;
    	}
    	
    	// Flush out the pending events
    	sendPlaybackEvents();

    	NMPLog.v(TAG,"Leave");    	
    }
}
