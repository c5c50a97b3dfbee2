package com.oblazo.android.helpers;

import android.content.Context;

import com.oblazo.android.PushNotification;
import com.oblazo.android.api.ApiClient;
import com.oblazo.android.callback.InitCallback;
import com.oblazo.android.commons.utils.Preferences;

public class NotificationHelper {

    /** Starts the location updates once the app holds the location permission. */
    public static void onLocationPermissionGranted(Context context) {
        // The permission is checked again there, so a call without it does nothing.
        Preferences.scheduleNextUpdate(context);
    }

    /**
     * Does what an init answer asks for: keeps its device and shows the pushes it holds, then
     * hands them to the callback, if any.
     */
    public static void handle(Context context, InitCallback callback, PushNotification answer) {
        // Unlike InitCallback, true shows the pushes. The callback's onSuccess is never called
        // from here.
        answer.show(context, true);
        if (callback != null) {
            callback.onInitialized(answer.getPushes(), answer.getDevice());
        }
    }

    /** Sends a new push token to the server for the registered device. */
    public static void handleToken(Context context, String token) {
        // No callback is given. The path uses the saved device id, so this needs a registered
        // device.
        ApiClient.sendToken(context, token);
    }
}
