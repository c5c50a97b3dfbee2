package com.oblazo.android;

import android.content.Context;

import com.oblazo.android.commons.utils.Preferences;
import com.oblazo.android.model.Device;
import com.oblazo.android.model.Push;
import com.oblazo.android.models.NotificationBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The SDK's options, as the app gives them to initialize, or the server's init answer: the
 * registered device and the pushes still held for it.
 */
public class PushNotification {

    public static final String EXTRA_PUSH = "com.oblazo.android.EXTRA_PUSH";

    private String appKey;
    private String senderId;
    private String activityClassName;
    private boolean requestLocation;
    private String productName;
    private String productVersion;
    private boolean wifiFilterEnabled;
    private Device device;
    /**
     * Empty rather than null, so show can loop without a check.
     */
    private Push[] pushes = new Push[0];

    private PushNotification() {
    }

    /**
     * Only the device and pushes are read; the options fields stay unset. A missing "pushes" array
     * gives no pushes.
     */
    public PushNotification(JSONObject response) {
        device = new Device(response);
        JSONArray array = response.optJSONArray("pushes");
        pushes = new Push[array == null ? 0 : array.length()];
        for (int i = 0; i < pushes.length; i++) {
            // An element that isn't an object is passed to Push as null.
            pushes[i] = new Push(array.optJSONObject(i));
        }
    }

    /**
     * Keeps the answer's device and, when notify is set, shows its pushes as notifications
     * (NotificationBuilder).
     */
    public void show(Context context, boolean notify) {
        // device is set only by the JSON constructor, so calling this on a Builder-made instance
        // throws. The id is kept even when notify is false.
        Preferences.saveDeviceId(context, device.getDeviceId());
        if (!notify) return;
        for (Push push : pushes) {
            new NotificationBuilder(push).show(context);
        }
    }

    public String getAppKey() {
        return appKey;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getActivityClassName() {
        return activityClassName;
    }

    public boolean isRequestLocation() {
        return requestLocation;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public boolean isWifiFilterEnabled() {
        return wifiFilterEnabled;
    }

    public Device getDevice() {
        return device;
    }

    public Push[] getPushes() {
        return pushes;
    }

    public static class Builder {

        /**
         * build returns this same instance each time, so setters called after build change what
         * was built.
         */
        private final PushNotification options = new PushNotification();

        /**
         * Neither value is checked for null here.
         */
        public Builder(String appKey, String senderId) {
            options.appKey = appKey;
            options.senderId = senderId;
        }

        public Builder setActivityClassName(String activityClassName) {
            options.activityClassName = activityClassName;
            return this;
        }

        public Builder setRequestLocation(boolean requestLocation) {
            options.requestLocation = requestLocation;
            return this;
        }

        public Builder setProductName(String productName) {
            options.productName = productName;
            return this;
        }

        public Builder setProductVersion(String productVersion) {
            options.productVersion = productVersion;
            return this;
        }

        public Builder setWifiFilterEnabled(boolean wifiFilterEnabled) {
            options.wifiFilterEnabled = wifiFilterEnabled;
            return this;
        }

        public PushNotification build() {
            return options;
        }
    }
}
