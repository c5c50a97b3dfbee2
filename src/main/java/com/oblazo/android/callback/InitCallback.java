package com.oblazo.android.callback;

import android.content.Context;

import com.oblazo.android.PushNotification;
import com.oblazo.android.commons.callbacks.ApiCallback;
import com.oblazo.android.model.Device;
import com.oblazo.android.model.Push;

import org.json.JSONObject;

/** Answers initialize: the registered device, then the pushes the init answer holds. */
public abstract class InitCallback implements ApiCallback {

    private final Context context;

    public InitCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(JSONObject response) {
        PushNotification answer = new PushNotification(response);
        // false keeps the device id without showing the pushes; the app gets them through
        // onInitialized instead.
        answer.show(context, false);
        // Always onSuccess first, then onInitialized, both with the same device.
        onSuccess(answer.getDevice());
        onInitialized(answer.getPushes(), answer.getDevice());
    }

    @Override
    public void onError(int error, String message) {
        // The HTTP status is dropped; only the message reaches the subclass.
        onError(message);
    }

    public abstract void onSuccess(Device device);

    public abstract void onError(String error);

    public abstract void onInitialized(Push[] pushes, Device device);
}
