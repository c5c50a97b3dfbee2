package com.oblazo.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingEvent;
import com.oblazo.android.commons.utils.Logger;
import com.oblazo.android.models.NotificationBuilder;
import com.oblazo.android.model.PushData;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceTransitionsReceiver extends BroadcastReceiver {


    private static String TAG = "GeofenceTransitionsReceiver";
    public static final String ACTION_GEOFENCE = TAG + ".Action.GEOFENCE";

    /**
     * Gets the appropriate error message for the ErrorCode supplied
     * The message can then be used in Logging
     * @param errorCode the error code passed beck from GeofenceStatusCodes
     * @return error message as String
     */
    private static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            // Maps the three known status codes to log text; any other code becomes "Unknown
            // error".
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                return "Geofences not available";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                return "Too many Geofences";
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                return "Too many pending intents";
            default:
                return "Unknown error";
        }
    }

    /**
     * Builds available transition names for a Geofence
     * @param geofenceTransition the event fired by the Geofence
     * @param triggeringGeofences the Geofences that registered the transition
     * @return a format String to be used in messaging when a geofence transitions.
     */
    private static String buildTransitionMessage(int geofenceTransition, List<Geofence> triggeringGeofences) {
        // Collects request ids of every triggering geofence in order.
        List<String> triggeringGeofencesIdsList = new ArrayList<>();
        for (Geofence geofence : triggeringGeofences ) {
            triggeringGeofencesIdsList.add(geofence.getRequestId() );
        }
        // Stays null for any other transition, which would then be concatenated as the text
        // "null".
        String transitionPrefix = null;
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER ) {
            transitionPrefix = "Estás cerca de";
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT ){
            transitionPrefix = "Has salido de";
        }else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_DWELL ){
            transitionPrefix = "Llevas 10 minutos dentro de";
        }
        // The prefix, a space, then the ids separated by " y de ", e.g. ids A and B give
        // "Estás cerca de A y de B".
        return transitionPrefix+ " " + TextUtils.join(" y de ", triggeringGeofencesIdsList);
    }

    private void sendTransitionNotification(String message, Context context) {
        try {
            // Random id from 1 to 100 inclusive, so two notifications can collide and replace each
            // other.
            int id =(int)(Math.random() * 100) + 1;
            // The message is inserted with JSONObject.quote so quotes or newlines in ids keep the
            // JSON valid.
            PushData push = new PushData(new JSONObject("{\n" +
                    "    \"appKey\": \"1234\",\n" +
                    "    \"id\": "+id+",\n" +
                    "    \"title\": \"Notifix te vigila\",\n" +
                    "    \"body\": " + JSONObject.quote(message + ".") + ",\n" +
                    "    \"action\": {\n" +
                    "        \"destroy\": \"true\",\n" +
                    "        \"type\": \"url\",\n" +
                    "        \"url\": \"https://notifix.example\"\n" +
                    "    }\n" +
                    "}"));

            new NotificationBuilder(push).show(context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        final String action = intent.getAction();

        if (ACTION_GEOFENCE.equals(action)){

            final Logger LOGGER = new Logger(TAG, context);

            GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

            // Errored events are logged and dropped without a notification.
            if (geofencingEvent.hasError() ) {
                String error = getErrorMessage(geofencingEvent.getErrorCode());
                LOGGER.warning("Geofence Onreceive" + error);
                return;
            }

            int transition = geofencingEvent.getGeofenceTransition();

            // Only enter, exit and dwell transitions produce a notification; others are logged as
            // errors.
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER
                    || transition == Geofence.GEOFENCE_TRANSITION_EXIT
                    || transition == Geofence.GEOFENCE_TRANSITION_DWELL ) {

                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                String transitionMessage = buildTransitionMessage(transition, triggeringGeofences );

                sendTransitionNotification(transitionMessage, context);

                LOGGER.info("Geofence SendNotification "+ transitionMessage);

            } else {
                LOGGER.error("Geofence Error: " + String.valueOf(transition));
            }

        }
    }
}
