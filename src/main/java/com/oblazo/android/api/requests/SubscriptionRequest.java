package com.oblazo.android.api.requests;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;

/** Topic codes to subscribe or unsubscribe; from an init answer, the device's subscriptions. */
public class SubscriptionRequest extends ApiRequest {

    public SubscriptionRequest(Context context) {
        super(context);
    }

    /**
     * The answer's topics list is used as given, or an empty list when the answer has none.
     */
    public SubscriptionRequest(Context context, JSONObject response) {
        super(context);
        JSONArray topics = response.optJSONArray("topics");
        put("topics", topics == null ? new JSONArray() : topics);
    }

    public void setTopics(String[] topics) {
        // Replaces any list set before. Null topics fail in Arrays.asList.
        put("topics", new JSONArray(Arrays.asList(topics)));
    }
}
