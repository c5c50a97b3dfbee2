package com.oblazo.android.helpers;

import android.content.Context;

import com.oblazo.android.commons.utils.Preferences;

public class NotificationHelper {

    /** Starts the location updates once the app holds the location permission. */
    public static void onLocationPermissionGranted(Context context) {
        Preferences.scheduleNextUpdate(context);
    }
}
