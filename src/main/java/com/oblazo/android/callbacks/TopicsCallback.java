package com.oblazo.android.callbacks;

import com.oblazo.android.model.Topic;

/**
 * The listener that ApiClient.subscribeTopics adapts to a callback.TopicsCallback.
 */
public interface TopicsCallback {

    void onTopicsSubscribeSucceeded(Topic[] topics);

    void onTopicsSubscribeFailed(int error, String message);
}
