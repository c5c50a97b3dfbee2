package com.oblazo.android.inapp.api.requests;

import android.content.Context;

import com.oblazo.android.api.requests.ApiRequest;

/** An event on an in-app message (e.g. a click on it or one of its buttons). */
public class InAppRequest extends ApiRequest {

    public InAppRequest(Context context) {
        super(context);
    }

    public void setInAppId(int inAppId) {
        put("inAppId", inAppId);
    }

    public void setLastVersionId(int lastVersionId) {
        put("lastVersionId", lastVersionId);
    }

    public void setEventType(String eventType) {
        put("eventType", eventType);
    }

    /**
     * A string here, where EventRequest takes an int. An unset button leaves the key out.
     */
    public void setClickedButton(String clickedButton) {
        put("clickedButton", clickedButton);
    }
}
