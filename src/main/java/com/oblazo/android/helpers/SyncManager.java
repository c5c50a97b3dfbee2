package com.oblazo.android.helpers;

import android.content.Context;

import com.oblazo.android.PushNotification;
import com.oblazo.android.api.ApiClient;
import com.oblazo.android.api.requests.InitRequest;
import com.oblazo.android.commons.callbacks.ApiCallback;

import org.json.JSONObject;

/** Syncs the device with the server, as BootReceiver does, and shows what the answer holds. */
public class SyncManager {

    public static void sync(final Context context) {
        // Built from Preferences each time, so it relies on options that initialize saved before.
        ApiClient.init(new InitRequest(context), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // A null callback here means the pushes are only shown.
                NotificationHelper.handle(context, null, new PushNotification(response));
            }

            @Override
            public void onError(int error, String message) {
            }
        });
    }
}
