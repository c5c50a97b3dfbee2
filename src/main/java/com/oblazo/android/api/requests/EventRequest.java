package com.oblazo.android.api.requests;

import android.content.Context;

/** A push event (e.g. a click on it or one of its buttons) or a position of the device. */
public class EventRequest extends ApiRequest {

    public EventRequest(Context context) {
        super(context);
    }

    public void setEventType(String eventType) {
        put("eventType", eventType);
    }

    public void setPushId(String pushId) {
        put("pushId", pushId);
    }

    /**
     * The key is absent unless this is called.
     */
    public void setClickedButton(int clickedButton) {
        put("clickedButton", clickedButton);
    }

    /**
     * Both coordinates are set together, so a request never carries just one.
     */
    public void setLocation(double latitude, double longitude) {
        put("latitude", latitude);
        put("longitude", longitude);
    }
}
