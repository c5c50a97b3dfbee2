package com.oblazo.android.model;

import org.json.JSONObject;

/** A device as the push server registers it. */
public class Device {

    private final boolean enabled;
    private final String deviceId;
    private final String pushToken;
    private final String platform;
    private final String version;
    private final String productName;
    private final String productVersion;
    private final String osName;
    private final String osVersion;
    private final String deviceBrand;
    private final String deviceModel;
    private final String operator;
    private final String deviceType;
    private final String appVersion;
    private final String locale;
    private final String timeZone;
    private final int timeOffset;
    private final ExternalApp[] externalApps;

    /**
     * Every field is optional: absent strings stay null, booleans false and timeOffset 0.
     */
    public Device(JSONObject json) {
        enabled = json.optBoolean("enabled");
        deviceId = json.optString("deviceId", null);
        pushToken = json.optString("pushToken", null);
        platform = json.optString("platform", null);
        version = json.optString("version", null);
        productName = json.optString("productName", null);
        productVersion = json.optString("productVersion", null);
        osName = json.optString("osName", null);
        osVersion = json.optString("osVersion", null);
        deviceBrand = json.optString("deviceBrand", null);
        deviceModel = json.optString("deviceModel", null);
        operator = json.optString("operator", null);
        deviceType = json.optString("deviceType", null);
        appVersion = json.optString("appVersion", null);
        locale = json.optString("locale", null);
        timeZone = json.optString("timeZone", null);
        // An absent or non-numeric timeOffset reads as 0, the same as a real zero offset.
        timeOffset = json.optInt("timeOffset");
        // Never null: a missing "externalApps" array gives an empty array.
        externalApps = ExternalApp.fromJson(json.optJSONArray("externalApps"));
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getPushToken() {
        return pushToken;
    }

    public String getPlatform() {
        return platform;
    }

    public String getVersion() {
        return version;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public String getOsName() {
        return osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getDeviceBrand() {
        return deviceBrand;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getOperator() {
        return operator;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getLocale() {
        return locale;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public int getTimeOffset() {
        return timeOffset;
    }

    /**
     * Hands out the internal array itself, so changes to its elements show in this Device.
     */
    public ExternalApp[] getExternalApps() {
        return externalApps;
    }
}
