package com.oblazo.android.api.requests;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** A request that the SDK sends to the push server for this app's device. */
public class ApiRequest {

    private final Context context;
    private final JSONObject body = new JSONObject();

    protected ApiRequest(Context context) {
        // Keeps the application context so the request can outlive an Activity that was passed in.
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }

    /**
     * Returns the live object, so later puts change what an earlier call returned.
     */
    public JSONObject toJson() {
        return body;
    }

    protected void put(String key, Object value) {
        try {
            // A repeated key overwrites; a null value removes the key.
            body.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
