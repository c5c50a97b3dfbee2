package com.oblazo.android.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.oblazo.android.PushNotification;
import com.oblazo.android.api.ApiClient;
import com.oblazo.android.api.requests.InitRequest;
import com.oblazo.android.api.requests.SubscriptionRequest;
import com.oblazo.android.commons.callbacks.ApiCallback;
import com.oblazo.android.commons.utils.Logger;

import org.json.JSONObject;

public class NightService extends IntentService {

    public NightService() {
        super("NightService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground at once with id 1; from Android 8.0 its notification needs a channel, and
        // always a small icon.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("oblazo_sync", "Sync", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(this, "oblazo_sync")
                .setSmallIcon(getResources().getIdentifier("oblazo_notification", "drawable", getPackageName())).build();
        startForeground(1, notification);

    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final Context context = getApplicationContext();
        final Logger LOGGER = new Logger("NightService", context);
        LOGGER.debug("NightService started").send();

        ApiClient.init(new InitRequest(context), new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {

                final PushNotification pushNotification = new PushNotification(response);
                // The second argument to show is true on this path.
                pushNotification.show(context, true);

                SubscriptionRequest request = new SubscriptionRequest(context, response);
                // Subscription is built from the same init response, and its result is ignored
                // with a null callback.
                ApiClient.subscribe(request, null);

            }

            @Override
            public void onError(int error, String message) {

            }
        });
    }
}
