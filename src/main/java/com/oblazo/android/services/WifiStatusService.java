package com.oblazo.android.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.oblazo.android.api.ApiClient;
import com.oblazo.android.commons.callbacks.ApiCallback;
import com.oblazo.android.commons.utils.Preferences;

import org.json.JSONObject;

/** Reports the Wi-Fi network the device is on, when the Wi-Fi filter option is on. */
public class WifiStatusService extends JobService {

    @Override
    public boolean onStartJob(final JobParameters params) {
        Context context = getApplicationContext();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // false ends the job at once with nothing left to do.
        if (!Preferences.isWifiFilterEnabled(context) || wifi == null) return false;
        WifiInfo info = wifi.getConnectionInfo();
        // The SSID comes quoted when it is a name.
        ApiClient.sendWifiStatus(context, info.getSSID().replace("\"", ""), info.getBSSID(), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                jobFinished(params, false);
            }

            @Override
            public void onError(int error, String message) {
                jobFinished(params, false);
            }
        });
        // true keeps the job running until a callback calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false: a job stopped by the system is not rescheduled.
        return false;
    }
}
