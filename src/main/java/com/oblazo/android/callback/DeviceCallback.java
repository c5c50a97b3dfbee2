package com.oblazo.android.callback;

import android.content.Context;

import com.oblazo.android.commons.callbacks.ApiCallback;
import com.oblazo.android.commons.utils.Preferences;
import com.oblazo.android.model.Device;

import org.json.JSONObject;

/** Answers with the device as the server holds it, kept in Preferences first. */
public abstract class DeviceCallback implements ApiCallback {

    private final Context context;

    public DeviceCallback(Context context) {
        this.context = context;
    }

    @Override
    public void onSuccess(JSONObject response) {
        Device device = new Device(response);
        // Saved before the subclass hears, so a request it makes at once uses the new id. A null
        // id clears the saved one.
        Preferences.saveDeviceId(context, device.getDeviceId());
        onSuccess(device);
    }

    public abstract void onSuccess(Device device);
}
