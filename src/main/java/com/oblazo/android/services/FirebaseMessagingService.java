package com.oblazo.android.services;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.oblazo.android.commons.utils.Logger;
import com.oblazo.android.commons.utils.Preferences;
import com.oblazo.android.helpers.NotificationHelper;
import com.oblazo.android.models.NotificationBuilder;
import com.oblazo.android.model.PushData;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    PushData pushData;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Context context = getApplicationContext();

        final Logger LOGGER = new Logger("[IND][FCM]Message", context);
        LOGGER.info("From: " + remoteMessage.getFrom() + "\nTo: " + remoteMessage.getTo()).send();

        // Check if message contains a data payload.
        Map<String, String> messageData = remoteMessage.getData();
        if (messageData != null) {

            // The string map becomes a flat JSON object, so every value stays a string.
            JSONObject data = new JSONObject(messageData);

            try {
                // toString(4) pretty-prints with four-space indentation, and it can throw
                // JSONException.
                LOGGER.debug("Data: " + data.toString(4)).send();

                //Create push notification
                pushData = new PushData(data);

                LOGGER.info("appKey: " + pushData.getAppKey()).send();

                //:: Check appKey
                if (pushData != null && pushData.getAppKey() != null && pushData.getAppKey().equals(Preferences.getAppKey(context))) {
                    //:: Create notification
                    new NotificationBuilder(pushData).show(getApplicationContext());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("[IND][FCM]Message", "Refreshed token: " + token);

        Context context = getApplicationContext();

        // The helper is called when no token is stored yet or when the new token differs from the
        // stored one.
        if (Preferences.getToken(context) == null || (token != null && !token.equals(Preferences.getToken(context)))) {
            NotificationHelper.handleToken(context, token);
        }
        // The token is saved in every case, after the comparison above has used the old value.
        Preferences.saveToken(context, token);

    }
}
