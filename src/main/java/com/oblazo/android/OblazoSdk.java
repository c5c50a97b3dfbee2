package com.oblazo.android;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.oblazo.android.api.ApiClient;
import com.oblazo.android.api.requests.InitRequest;
import com.oblazo.android.api.requests.SubscriptionRequest;
import com.oblazo.android.callback.DeviceCallback;
import com.oblazo.android.callback.InitCallback;
import com.oblazo.android.callback.TopicsCallback;
import com.oblazo.android.commons.callbacks.ApiCallback;
import com.oblazo.android.commons.utils.Preferences;
import com.oblazo.android.helpers.NotificationHelper;
import com.oblazo.android.receivers.AlarmReceiver;

/** The push SDK as the app calls it. initialize must come first: it registers the device. */
public class OblazoSdk {

    public static final String VERSION = "1.0";

    /**
     * Keeps the options, registers the device, if asked and allowed starts location updates, and
     * sets the alarms.
     */
    public static void initialize(Context context, PushNotification pushNotification, InitCallback callback) {
        // The options go in first because InitRequest reads the app key, product name and version
        // back from Preferences. Swapping these lines would register with the previous run's
        // values, or with none on a first run.
        Preferences.save(context, pushNotification);
        // Only sends the request. The answer reaches the callback later on the main thread;
        // location and alarms don't wait for it.
        ApiClient.init(new InitRequest(context), callback);
        // Needs both the option and a fine location permission the app already holds. Nothing here
        // asks for the permission.
        if (pushNotification.isRequestLocation() && ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            NotificationHelper.onLocationPermissionGranted(context);
        }
        scheduleAlarms(context, pushNotification.isWifiFilterEnabled());
    }

    /**
     * AlarmReceiver's alarms: the daily sync and, with the Wi-Fi filter on, the hourly network
     * report. The same intents replace earlier alarms.
     */
    private static void scheduleAlarms(Context context, boolean wifiFilterEnabled) {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The first run is one day from now. Inexact lets the system batch it, and
        // ELAPSED_REALTIME_WAKEUP counts time asleep and wakes the device.
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY,
                AlarmManager.INTERVAL_DAY, alarm(context, AlarmReceiver.ACTION_ALARM));
        if (wifiFilterEnabled) {
            alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR,
                    AlarmManager.INTERVAL_HOUR, alarm(context, AlarmReceiver.ACTION_NETWORK_ALARM));
        }
    }

    /**
     * Both alarms use request code 0 but differ in action, so they stay two separate
     * PendingIntents. Immutable because the receiver needs nothing filled in.
     */
    private static PendingIntent alarm(Context context, String action) {
        return PendingIntent.getBroadcast(context, 0, new Intent(action).setClass(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void getDevice(Context context, DeviceCallback callback) {
        ApiClient.getDevice(context, callback);
    }

    public static void enableDevice(Context context, DeviceCallback callback) {
        ApiClient.setEnabled(context, true, callback);
    }

    public static void disableDevice(Context context, DeviceCallback callback) {
        ApiClient.setEnabled(context, false, callback);
    }

    public static void getTopics(Context context, TopicsCallback callback) {
        ApiClient.getTopics(context, callback);
    }

    public static void subscribeTopics(Context context, String[] topics, TopicsCallback callback) {
        ApiClient.changeTopics(request(context, topics), true, callback);
    }

    public static void unsubscribeTopics(Context context, String[] topics, TopicsCallback callback) {
        ApiClient.changeTopics(request(context, topics), false, callback);
    }

    public static void setExternalCode(Context context, String externalCode, DeviceCallback callback) {
        ApiClient.setExternalCode(context, externalCode, callback);
    }

    public static void sendCustomEvent(Context context, String event, ApiCallback callback) {
        ApiClient.sendCustomEvent(context, event, callback);
    }

    /**
     * topics must not be null, since Arrays.asList fails on a null array. An empty array sends an
     * empty list.
     */
    private static SubscriptionRequest request(Context context, String[] topics) {
        SubscriptionRequest request = new SubscriptionRequest(context);
        request.setTopics(topics);
        return request;
    }
}
