package com.oblazo.android.api;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.oblazo.android.api.requests.ApiRequest;
import com.oblazo.android.api.requests.EventRequest;
import com.oblazo.android.api.requests.InitRequest;
import com.oblazo.android.api.requests.SubscriptionRequest;
import com.oblazo.android.callbacks.TopicsCallback;
import com.oblazo.android.commons.callbacks.ApiCallback;
import com.oblazo.android.commons.utils.Preferences;
import com.oblazo.android.model.Topic;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON over HTTP to the push server, at the base URL that Preferences.getApiUrl gives. Every
 * request names the app by its key; those about the device carry the id that init returned.
 * Answers come back on the main thread.
 */
public class ApiClient {

    private static final String TAG = "ApiClient";
    /**
     * One client is shared by every request.
     */
    private static final AsyncHttpClient CLIENT = new AsyncHttpClient();

    static {
        // One retry, and a 10000 ms (10 s) timeout.
        CLIENT.setMaxRetriesAndTimeout(1, 10000);
    }

    public static void init(InitRequest request, ApiCallback callback) {
        // The only path without a device id, since init is what yields it.
        send(request.getContext(), "devices", request.toJson(), callback);
    }

    public static void getDevice(Context context, ApiCallback callback) {
        // A null body makes this a GET.
        send(context, device(context), null, callback);
    }

    public static void setEnabled(Context context, boolean enabled, ApiCallback callback) {
        // An empty body still makes this a POST and not a GET.
        send(context, device(context) + (enabled ? "/enable" : "/disable"), new JSONObject(), callback);
    }

    public static void setExternalCode(Context context, String externalCode, ApiCallback callback) {
        send(context, device(context) + "/externalCode", json("externalCode", externalCode), callback);
    }

    public static void getTopics(Context context, ApiCallback callback) {
        send(context, device(context) + "/topics", null, callback);
    }

    /** Adds the request's topics to the device's subscriptions, or removes them. */
    public static void changeTopics(SubscriptionRequest request, boolean subscribe, ApiCallback callback) {
        Context context = request.getContext();
        send(context, device(context) + (subscribe ? "/topics/subscribe" : "/topics/unsubscribe"), request.toJson(), callback);
    }

    /**
     * Adapts the callbacks.TopicsCallback listener to an ApiCallback that parses the topics,
     * sending success and failure to its subscribe methods.
     */
    public static void subscribeTopics(SubscriptionRequest request, final TopicsCallback callback) {
        changeTopics(request, true, new com.oblazo.android.callback.TopicsCallback() {
            @Override
            public void onSuccess(Topic[] topics) {
                callback.onTopicsSubscribeSucceeded(topics);
            }

            @Override
            public void onError(int error, String message) {
                callback.onTopicsSubscribeFailed(error, message);
            }
        });
    }

    /** Makes the request's topics the device's whole set of subscriptions. */
    public static void subscribe(SubscriptionRequest request, ApiCallback callback) {
        // Unlike changeTopics, this posts to "/topics" itself.
        post(request, "/topics", callback);
    }

    public static void sendEvent(EventRequest request) {
        // The null callback means the answer is logged on failure, otherwise ignored.
        post(request, "/events/push", null);
    }

    public static void sendLocationEvent(EventRequest request) {
        post(request, "/events/location", null);
    }

    public static void sendInAppStatistic(ApiRequest request) {
        post(request, "/events/inapp", null);
    }

    /** The server answers with the device, holding the new token. */
    public static void sendToken(Context context, String token) {
        send(context, device(context) + "/token", json("pushToken", token), null);
    }

    /** The Wi-Fi network the device is on; the callback hears when the server has it. */
    public static void sendWifiStatus(Context context, String ssid, String bssid, ApiCallback callback) {
        JSONObject body = json("ssid", ssid);
        try {
            body.put("bssid", bssid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(context, device(context) + "/wifi", body, callback);
    }

    /** The server answers with the device. */
    public static void sendCustomEvent(Context context, String event, ApiCallback callback) {
        send(context, device(context) + "/events/custom", json("event", event), callback);
    }

    public static void log(Context context, String tag, String level, String message) {
        JSONObject line = json("tag", tag);
        try {
            line.put("level", level).put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(context, device(context) + "/logs", line, null);
    }

    /**
     * Before an id is saved, the concatenation gives "devices/null".
     */
    private static String device(Context context) {
        return "devices/" + Preferences.getDeviceId(context);
    }

    /**
     * With org.json, a null value removes the key, so a null argument leaves it out of the body.
     */
    private static JSONObject json(String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static void post(ApiRequest request, String path, ApiCallback callback) {
        send(request.getContext(), device(request.getContext()) + path, request.toJson(), callback);
    }

    /** A GET without a body, else a POST of it. A null callback ignores the answer. */
    private static void send(Context context, final String path, JSONObject body, final ApiCallback callback) {
        String url = Preferences.getApiUrl(context) + path;
        // Before the options are saved, String.valueOf sends the text "null" as the key.
        Header[] headers = {new BasicHeader("X-App-Key", String.valueOf(Preferences.getAppKey(context)))};
        // The main looper puts every callback on the UI thread.
        AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (callback == null) return;
                try {
                    // A body that isn't a JSON object goes to onError, even with a success status.
                    callback.onSuccess(new JSONObject(new String(responseBody, StandardCharsets.UTF_8)));
                } catch (JSONException e) {
                    callback.onError(statusCode, e.getMessage());
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                String message = error.getMessage();
                // A null or non-JSON body throws inside this try, so any failure is caught and the
                // transport message is kept.
                try {
                    message = new JSONObject(new String(responseBody, StandardCharsets.UTF_8)).getString("error");
                } catch (Exception e) {
                    // No JSON error from the server: the transport's message stands.
                }
                // Failures are logged even with no callback.
                Log.w(TAG, path + ": " + statusCode + " " + message);
                if (callback != null) callback.onError(statusCode, message);
            }
        };
        if (body == null) {
            CLIENT.get(context, url, headers, null, handler);
        } else {
            // The body is serialized once, at send time; later changes to the JSONObject are not
            // sent.
            CLIENT.post(context, url, headers, new StringEntity(body.toString(), ContentType.APPLICATION_JSON), "application/json", handler);
        }
    }
}
