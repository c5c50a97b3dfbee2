package com.oblazo.android.receivers;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.oblazo.android.commons.utils.Logger;
import com.oblazo.android.helpers.SyncManager;
import com.oblazo.android.services.WifiStatusService;

public class AlarmReceiver extends BroadcastReceiver {

	private static String TAG = "AlarmReceiver";
	public static final String ACTION_ALARM = TAG + ".Action.ALARM";
	public static final String ACTION_NETWORK_ALARM = TAG + ".Action.NETWORK_ALARM";

	@Override
	public void onReceive(final Context context, final Intent intent) {

		final Logger LOGGER = new Logger(TAG, context);

		final String action = intent.getAction();

		if (ACTION_ALARM.equals(action)) {
			LOGGER.debug("Intent: action " + intent.getAction());

			PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running until the sync call returns.
			PowerManager.WakeLock wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			wakeLock.acquire();

			SyncManager.sync(context);
			LOGGER.debug("AlarmReceiver ok");

			// Released on the same path; if sync throws, the lock is not released here.
			wakeLock.release();
		}

		if (ACTION_NETWORK_ALARM.equals(action)) {
			ComponentName serviceComp = new ComponentName(context, WifiStatusService.class);
			// Job id 0 is fixed, so scheduling again replaces any pending job with that id.
			JobInfo.Builder builder = new JobInfo.Builder(0, serviceComp);
			// Runs 30 to 60 seconds after the alarm: 30 * 1000 ms minimum, 60 * 1000 ms deadline.
			builder.setMinimumLatency(30 * 1000); // wait at least
			builder.setOverrideDeadline(60 * 1000); // maximum delay
			JobScheduler jobScheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
			jobScheduler.schedule(builder.build());
		}


	}
}
