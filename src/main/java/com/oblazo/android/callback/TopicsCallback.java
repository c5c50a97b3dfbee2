package com.oblazo.android.callback;

import com.oblazo.android.commons.callbacks.ApiCallback;
import com.oblazo.android.model.Topic;

import org.json.JSONObject;

/** Answers with the topics and whether the device is subscribed to each. */
public abstract class TopicsCallback implements ApiCallback {

    @Override
    public void onSuccess(JSONObject response) {
        // A missing "topics" array is passed on as null.
        onSuccess(Topic.fromJson(response.optJSONArray("topics")));
    }

    public abstract void onSuccess(Topic[] topics);
}
