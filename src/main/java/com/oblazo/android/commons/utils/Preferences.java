package com.oblazo.android.commons.utils;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.oblazo.android.PushNotification;
import com.oblazo.android.receivers.LocationReceiver;

/**
 * What the SDK keeps between runs: the options given to initialize, the registered device, the
 * push token and the last known position, so that receivers and services work from a Context.
 */
public class Preferences {

    /**
     * The file is private to the app, and all keys below live in it.
     */
    private static final String NAME = "com.oblazo.android";
    private static final String API_URL = "apiUrl";
    private static final String APP_KEY = "appKey";
    private static final String SENDER_ID = "senderId";
    private static final String ACTIVITY_CLASS_NAME = "activityClassName";
    private static final String REQUEST_LOCATION = "requestLocation";
    private static final String PRODUCT_NAME = "productName";
    private static final String PRODUCT_VERSION = "productVersion";
    private static final String WIFI_FILTER_ENABLED = "wifiFilterEnabled";
    private static final String DEVICE_ID = "deviceId";
    private static final String TOKEN = "token";
    private static final String MIN_DISTANCE = "minDistance";
    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";
    private static final String ACTION_LOCATION_UPDATE = "LocationReceiver.Action.LOCATION_UPDATE";
    /**
     * 15 * 60 * 1000 = 900000 ms, so 15 minutes.
     */
    private static final long LOCATION_INTERVAL = 15 * 60 * 1000;

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The push server's base URL: this preference, else the app's "oblazo_api_url" string. */
    public static String getApiUrl(Context context) {
        // getIdentifier returns 0 when the app defines no such string, and the fallback is then
        // "", leaving URLs as bare paths.
        int id = context.getResources().getIdentifier("oblazo_api_url", "string", context.getPackageName());
        // A saved URL wins over the resource.
        return get(context).getString(API_URL, id == 0 ? "" : context.getString(id));
    }

    public static void saveApiUrl(Context context, String url) {
        get(context).edit().putString(API_URL, url).apply();
    }

    /**
     * apply writes to disk later but updates memory now, so InitRequest in the next line already
     * reads these values.
     */
    public static void save(Context context, PushNotification options) {
        get(context).edit()
                .putString(APP_KEY, options.getAppKey())
                .putString(SENDER_ID, options.getSenderId())
                .putString(ACTIVITY_CLASS_NAME, options.getActivityClassName())
                .putBoolean(REQUEST_LOCATION, options.isRequestLocation())
                .putString(PRODUCT_NAME, options.getProductName())
                .putString(PRODUCT_VERSION, options.getProductVersion())
                .putBoolean(WIFI_FILTER_ENABLED, options.isWifiFilterEnabled())
                .apply();
    }

    public static String getAppKey(Context context) {
        // null until save has run, and every request's key header depends on it.
        return get(context).getString(APP_KEY, null);
    }

    public static String getActivityClassName(Context context) {
        return get(context).getString(ACTIVITY_CLASS_NAME, null);
    }

    public static String getProductName(Context context) {
        return get(context).getString(PRODUCT_NAME, null);
    }

    public static String getProductVersion(Context context) {
        return get(context).getString(PRODUCT_VERSION, null);
    }

    public static boolean isWifiFilterEnabled(Context context) {
        return get(context).getBoolean(WIFI_FILTER_ENABLED, false);
    }

    public static String getDeviceId(Context context) {
        return get(context).getString(DEVICE_ID, null);
    }

    /**
     * A null id removes the key, so the next init registers without one.
     */
    public static void saveDeviceId(Context context, String deviceId) {
        get(context).edit().putString(DEVICE_ID, deviceId).apply();
    }

    public static String getToken(Context context) {
        return get(context).getString(TOKEN, null);
    }

    public static void saveToken(Context context, String token) {
        get(context).edit().putString(TOKEN, token).apply();
    }

    /** Metres a move must reach to be logged; 0 when unset. */
    public static int getMinDistance(Context context) {
        return get(context).getInt(MIN_DISTANCE, 0);
    }

    /**
     * A missing value reads as 0, which can't be told apart from a real 0. As a float, near 48°
     * the steps are about 3.8e-6 degrees, under half a metre.
     */
    public static float getLatitude(Context context) {
        return get(context).getFloat(LATITUDE, 0);
    }

    public static float getLongitude(Context context) {
        return get(context).getFloat(LONGITUDE, 0);
    }

    public static void saveLatitude(Context context, float latitude) {
        get(context).edit().putFloat(LATITUDE, latitude).apply();
    }

    public static void saveLongitude(Context context, float longitude) {
        get(context).edit().putFloat(LONGITUDE, longitude).apply();
    }

    /**
     * Asks the fused location provider for the next updates, delivered to LocationReceiver. The
     * same PendingIntent replaces an earlier request. Nothing is asked without the permission.
     */
    public static void scheduleNextUpdate(Context context) {
        // Without the permission nothing is requested, and an earlier request is left as it was.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Intent intent = new Intent(ACTION_LOCATION_UPDATE).setClass(context, LocationReceiver.class);
        // From API 31 the intent must be mutable so the provider can add the location result;
        // earlier versions were mutable by default.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
        // Balanced power with a 15 minute interval. The provider may deliver more or less often.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, LOCATION_INTERVAL).build();
        LocationServices.getFusedLocationProviderClient(context).requestLocationUpdates(request, pendingIntent);
    }
}
