package com.oblazo.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationResult;
import com.oblazo.android.api.ApiClient;
import com.oblazo.android.api.requests.EventRequest;
import com.oblazo.android.commons.utils.Logger;
import com.oblazo.android.commons.utils.Preferences;

public class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        final Logger LOGGER = new Logger("LocationReceiver", context);

        if (intent != null) {
            final String action = intent.getAction();
            if ("LocationReceiver.Action.LOCATION_UPDATE".equals(action)) {
                LocationResult result = LocationResult.extractResult(intent);
                if(result != null) {

                    int minDistance = 100;
                    // A stored distance of 0 means unset and falls back to 100 metres.
                    if(Preferences.getMinDistance(context) != 0) minDistance = Preferences.getMinDistance(context);

                    // The previous position is rebuilt from saved preferences; before any save it
                    // may be read as 0,0.
                    Location oldLocation = new Location("");
                    oldLocation.setLatitude(Preferences.getLatitude(context));
                    oldLocation.setLongitude(Preferences.getLongitude(context));

                    Location newLocation = result.getLastLocation();

                    // The threshold only decides whether the position is logged remotely; the
                    // event below is sent either way.
                    if (newLocation.distanceTo(oldLocation) >= minDistance) {
                        LOGGER.info("Latitude: " + newLocation.getLatitude() + " Longitude: " + newLocation.getLongitude()).send();
                    }else{
                        LOGGER.info("Location change is not significant");
                    }

                    EventRequest eventRequest = new EventRequest(context);
                    eventRequest.setLocation(newLocation.getLatitude(), newLocation.getLongitude());
                    ApiClient.sendLocationEvent(eventRequest);

                    // Stored as float, so the saved coordinates lose precision compared with the
                    // double values.
                    Preferences.saveLatitude(context, (float) newLocation.getLatitude());
                    Preferences.saveLongitude(context, (float) newLocation.getLongitude());
                }
            }
        }
        // The next update is scheduled even when the intent is null or not a location update.
        Preferences.scheduleNextUpdate(context);

    }
}
