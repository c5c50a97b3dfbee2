/*
 * Bridges Cordova JavaScript calls to the Oblazo Android push SDK. execute picks a handler by
 * action name. Each handler passes the application context and an anonymous SDK callback to an
 * OblazoSdk method, and that callback turns the returned Device, Topic or PushData into JSON with
 * the static converters before resolving the Cordova callback. Handlers return true at once, so
 * results reach JavaScript later through the callback. The plugin holds no fields of its own. The
 * only link between calls is request code 50001: initialize may ask for location permission with
 * it, and onRequestPermissionResult matches on it.
 */
package com.oblazo.cordova;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.oblazo.android.OblazoSdk;
import com.oblazo.android.PushNotification;
import com.oblazo.android.callback.DeviceCallback;
import com.oblazo.android.callback.InitCallback;
import com.oblazo.android.callback.TopicsCallback;
import com.oblazo.android.model.Action;
import com.oblazo.android.model.Device;
import com.oblazo.android.model.ExternalApp;
import com.oblazo.android.model.Push;
import com.oblazo.android.model.PushButton;
import com.oblazo.android.model.PushData;
import com.oblazo.android.model.Topic;
import com.oblazo.android.helpers.NotificationHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CordovaOblazo extends CordovaPlugin {

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callback) throws JSONException {
        Log.d("CordovaOblazo", "Action: " + action);
        // The application context, not the activity, is passed to every SDK call. It is fetched
        // before dispatch, so even an unknown action needs a live activity.
        Context context = cordova.getActivity().getApplicationContext();
        //initialize
        if ("initialize".equals(action)) {
            return initializeSdk(context, args, callback);
        }
        //packageName
        if ("packageName".equals(action)) {
            return sendPackageName(context, callback);
        }
        //deviceGet
        if ("deviceGet".equals(action)) {
            return deviceGet(context, callback);
        }
        //deviceEnable
        if ("deviceEnable".equals(action)) {
            return deviceEnable(context, callback);
        }
        //deviceDisable
        if ("deviceDisable".equals(action)) {
            return deviceDisable(context, callback);
        }
        //topicsList
        if ("topicsList".equals(action)) {

            return topicsList(context, callback);
        }
        //topicsSubscribe
        if ("topicsSubscribe".equals(action)) {
            return topicsSubscribe(context, args, callback);
        }
        //topicsUnsubscribe
        if ("topicsUnsubscribe".equals(action)) {

            return topicsUnsubscribe(context, args, callback);
        }
        //setExternalCode
        if ("setExternalCode".equals(action)) {
            return setExternalCode(context, args, callback);
        }
        //sendCustomEvent
        if ("sendCustomEvent".equals(action)) {
            return sendCustomEvent(context, args, callback);
        }
        //getPush
        if ("getPush".equals(action)) {
            return getPush(callback);
        }
        // Returning false tells Cordova that no handler matched the action, so the JavaScript
        // caller gets an error instead of a result.
        return false;
    }

    /**
     * Answers synchronously with the host app's package name and needs no arguments.
     */
    private boolean sendPackageName(Context context, CallbackContext callback) {
        if (context.getPackageName() != null) {
            callback.success(context.getPackageName());
        } else {
            callback.error(context.getPackageName());
        }
        return true;
    }

    /**
     * Reads an optional options object from args[0]. Any key left out keeps the default set here:
     * null for strings and false for the two flags. If args is empty or its first element is not
     * an object, every default stays, and the missing appKey and senderId then produce the error
     * reply below.
     */
    private boolean initializeSdk(Context context, JSONArray args, final CallbackContext callback) {
        String appKey = null;
        String senderId = null;
        boolean requestLocation = false;
        String productName = null;
        String productVersion = null;
        boolean wifiFilterEnabled = false;

        // A wrongly typed option throws inside the try; it is answered as an error and nothing is
        // initialized.
        try {
            if (args.length() > 0 && args.get(0) instanceof JSONObject) {
                JSONObject options = args.getJSONObject(0);
                if (options.has("appKey")) {
                    appKey = options.getString("appKey");
                }
                if (options.has("senderId")) {
                    senderId = options.getString("senderId");
                }
                if (options.has("requestLocation")) {
                    requestLocation = options.getBoolean("requestLocation");
                }
                if (options.has("productName")) {
                    productName = options.getString("productName");
                }
                if (options.has("productVersion")) {
                    productVersion = options.getString("productVersion");
                }
                if (options.has("wifiFilterEnabled")) {
                    wifiFilterEnabled = options.getBoolean("wifiFilterEnabled");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error(e.getMessage());
            return true;
        }

        //Request permission
        if (requestLocation && Build.VERSION.SDK_INT >= 23 && cordova.getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            cordova.requestPermission(this, 50001, Manifest.permission.ACCESS_FINE_LOCATION);
        }

        // If either key is missing, no SDK call is made and the answer is an error.
        if (appKey != null && senderId != null) {
            OblazoSdk.initialize(
                    context,
                    new PushNotification
                            .Builder(appKey, senderId)
                            .setActivityClassName(cordova.getActivity().getClass().getName())
                            .setRequestLocation(requestLocation)
                            .setProductName(productName)
                            .setProductVersion(productVersion)
                            .setWifiFilterEnabled(wifiFilterEnabled)
                            .build(),
                    new InitCallback(context) {
                        @Override
                        public void onSuccess(Device device) {
                            callback.success(deviceToJson(device));
                        }

                        @Override
                        public void onError(String error) {
                            callback.error(error);
                        }

                        @Override
                        public void onInitialized(Push[] pushes, Device device) {
                            callback.success(deviceToJson(device));
                        }
                    }
            );
        } else {
            callback.error("appKey and senderId are required");
        }
        return true;
    }

    /**
     * Looks only at the extras of the intent the activity currently holds. Nothing here removes
     * the push extra, so repeated calls return the same push until the activity's intent changes.
     */
    private boolean getPush(CallbackContext callback) throws JSONException {
        Activity activity = cordova.getActivity();
        if (activity.getIntent() != null && activity.getIntent().getExtras() != null) {
            Bundle extras = activity.getIntent().getExtras();
            // Notify the push
            if (extras != null && extras.containsKey("com.oblazo.android.EXTRA_PUSH")) {
                // The extra holds the push as a string, and PushData is built from it. pushToJson
                // then reshapes it into the object sent to JavaScript.
                PushData push = new PushData(extras.getString("com.oblazo.android.EXTRA_PUSH"));
                callback.success(pushToJson(push));
                return true;
            }
        }
        callback.error("No push");
        return true;
    }

    /**
     * A JSONException is only printed, so the caller gets whatever keys were written before the
     * failure rather than an error.
     */
    private static JSONObject pushToJson(PushData push) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", push.getId());
            json.put("appKey", push.getAppKey());
            json.put("title", push.getTitle());
            json.put("body", push.getBody());
            json.put("icon", push.getIcon());
            json.put("image", push.getImage());
            json.put("gif", push.getGif());
            json.put("layout", push.getLayout());
            json.put("data", push.getData());
            json.put("silent", push.isSilent());
            // A push without an action has no "action" key.
            json.put("action", actionToJson(push.getAction()));
            // When the push has no buttons the "buttons" key is omitted, not written as an empty
            // array. With two buttons it becomes an array of two objects, each built by
            // buttonToJson in the original order.
            if (push.getButtons() != null) {
                JSONArray buttons = new JSONArray();
                for (int i = 0; i < push.getButtons().length; i++) {
                    buttons.put(buttonToJson(push.getButtons()[i]));
                }
                json.put("buttons", buttons);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * A null action yields null. The callers put that result straight into their objects, so the
     * "action" key ends up absent instead of holding an empty object.
     */
    private static JSONObject actionToJson(Action action) {
        if (action == null) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("destroy", action.isDestroy());
            json.put("topics", action.getTopics());
            json.put("type", action.getType());
            json.put("app", action.getApp());
            json.put("url", action.getUrl());
            json.put("call", action.getCall());
            json.put("market", action.getMarket());
            json.put("share", action.getShare());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Each button has its own nested action, built with the same converter as the push action,
     * along with its label and topics.
     */
    private static JSONObject buttonToJson(PushButton button) {
        JSONObject json = new JSONObject();
        try {
            json.put("label", button.getLabel());
            json.put("action", actionToJson(button.getAction()));
            json.put("topics", button.getTopics());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Null or empty input gives a zero-length array, never null, so the SDK always receives an
     * array. For ["news","sports"] the result is {"news","sports"}. If reading an element throws,
     * the array is returned with the slots not yet filled still null.
     */
    private static String[] jsonToStringArray(JSONArray array) {
        String[] strings = new String[0];
        try {
            if (array != null && array.length() > 0) {
                strings = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    strings[i] = array.getString(i);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strings;
    }

    /**
     * A null array from the device becomes an empty JSON array, so "externalApps" is always
     * present in the device JSON.
     */
    private static JSONArray toJsonItems(ExternalApp[] items) {
        JSONArray jsonArray = new JSONArray();
        try {
            if (items != null) {
                for (ExternalApp item : items) {
                    JSONObject json = new JSONObject();
                    json.put("id", item.getId());
                    json.put("name", item.getName());
                    json.put("code", item.getCode());
                    jsonArray.put(json);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArray;
    }

    /**
     * The JSON key is "enable", while the value comes from isEnabled. JavaScript code reading the
     * device must use that key.
     */
    private static JSONObject deviceToJson(Device device) {
        JSONObject json = new JSONObject();
        try {
            json.put("enable", device.isEnabled());
            json.put("deviceId", device.getDeviceId());
            json.put("pushToken", device.getPushToken());
            json.put("platform", device.getPlatform());
            json.put("version", device.getVersion());
            json.put("productName", device.getProductName());
            json.put("productVersion", device.getProductVersion());
            json.put("osName", device.getOsName());
            json.put("osVersion", device.getOsVersion());
            json.put("deviceBrand", device.getDeviceBrand());
            json.put("deviceModel", device.getDeviceModel());
            json.put("operator", device.getOperator());
            json.put("deviceType", device.getDeviceType());
            json.put("appVersion", device.getAppVersion());
            json.put("locale", device.getLocale());
            json.put("timeZone", device.getTimeZone());
            json.put("timeOffset", device.getTimeOffset());
            json.put("externalApps", toJsonItems(device.getExternalApps()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    private static JSONObject topicToJson(Topic topic) {
        JSONObject json = new JSONObject();
        try {
            json.put("code", topic.getCode());
            json.put("name", topic.getName());
            json.put("visible", topic.isVisible());
            json.put("subscribed", topic.isSubscribed());
            json.put("parentCode", topic.getParentCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Keeps the order in which the SDK returned the topics. The array is read without a null
     * check.
     */
    private static JSONArray topicsToJsonArray(Topic[] topics) {
        JSONArray json = new JSONArray();
        for (Topic topic : topics) {
            json.put(topicToJson(topic));
        }
        return json;
    }

    /**
     * Asks the SDK for the current device record and answers with its JSON. Only the error message
     * reaches JavaScript; the numeric status is dropped.
     */
    private boolean deviceGet(Context context, final CallbackContext callback) {
        OblazoSdk.getDevice(context, new DeviceCallback(context) {
            @Override
            public void onSuccess(Device device) {
                callback.success(deviceToJson(device));
            }

            @Override
            public void onError(int status, String error) {
                callback.error(error);
            }
        });
        return true;
    }

    /**
     * Turns push delivery on for this device through the SDK and answers with the device as
     * updated.
     */
    private boolean deviceEnable(Context context, final CallbackContext callback) {
        OblazoSdk.enableDevice(context, new DeviceCallback(context) {
            @Override
            public void onSuccess(Device device) {
                callback.success(deviceToJson(device));
            }

            @Override
            public void onError(int status, String error) {
                callback.error(error);
            }
        });
        return true;
    }

    /**
     * The disable counterpart of deviceEnable. It also answers with the device as returned by the
     * SDK.
     */
    private boolean deviceDisable(Context context, final CallbackContext callback) {
        OblazoSdk.disableDevice(context, new DeviceCallback(context) {
            @Override
            public void onSuccess(Device device) {
                callback.success(deviceToJson(device));
            }

            @Override
            public void onError(int status, String error) {
                callback.error(error);
            }
        });
        return true;
    }

    /**
     * Answers with every topic the SDK returns, including the visible and subscribed flags that
     * let the JavaScript side build a subscription list.
     */
    private boolean topicsList(Context context, final CallbackContext callback) {
        OblazoSdk.getTopics(context, new TopicsCallback() {

            @Override
            public void onSuccess(Topic[] topics) {
                callback.success(topicsToJsonArray(topics));
            }

            @Override
            public void onError(int status, String error) {
                callback.error(error);
            }

        });
        return true;
    }

    private boolean topicsSubscribe(Context context, JSONArray args, final CallbackContext callback) {
        // Every element of args is treated as one topic string, not only the first. An empty args
        // sends an empty array to the SDK.
        OblazoSdk.subscribeTopics(context, jsonToStringArray(args), new TopicsCallback() {

            @Override
            public void onSuccess(Topic[] topics) {
                callback.success(topicsToJsonArray(topics));
            }

            @Override
            public void onError(int status, String error) {
                callback.error(error);
            }

        });
        return true;
    }

    private boolean topicsUnsubscribe(Context context, JSONArray args, final CallbackContext callback) {
        // Takes the same argument shape as topicsSubscribe, and the SDK's returned topic list is
        // what JavaScript receives.
        OblazoSdk.unsubscribeTopics(context, jsonToStringArray(args), new TopicsCallback() {

            @Override
            public void onSuccess(Topic[] topics) {
                callback.success(topicsToJsonArray(topics));
            }

            @Override
            public void onError(int status, String error) {
                callback.error(error);
            }

        });
        return true;
    }

    private boolean setExternalCode(Context context, JSONArray args, final CallbackContext callback) throws JSONException {
        // args[0] must be an object with an "externalCode" string. Otherwise the JSONException is
        // thrown before any SDK call and leaves execute for Cordova to answer.
        OblazoSdk.setExternalCode(context, args.getJSONObject(0).getString("externalCode"), new DeviceCallback(context) {
            @Override
            public void onSuccess(Device device) {
                callback.success(deviceToJson(device));
            }

            @Override
            public void onError(int status, String error) {
                callback.error(error);
            }
        });
        return true;
    }

    private boolean sendCustomEvent(Context context, JSONArray args, final CallbackContext callback) throws JSONException {
        // Expects args[0] to be an object holding an "event" string, with the same throwing
        // behaviour as setExternalCode. On success it answers with device JSON, not an
        // event-specific result.
        OblazoSdk.sendCustomEvent(context, args.getJSONObject(0).getString("event"), new DeviceCallback(context) {
            @Override
            public void onSuccess(Device device) {
                callback.success(deviceToJson(device));
            }

            @Override
            public void onError(int status, String error) {
                callback.error(error);
            }
        });
        return true;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
        // Only the code used in initializeSdk is handled, and an empty result, as when the prompt
        // is dismissed, does nothing.
        if (requestCode == 50001 && grantResults.length > 0) {
            for (int i = 0; i < permissions.length; i++) {
                // The SDK helper hears about the grant only for fine location. A denial, or any
                // other permission in the same result, is ignored.
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    NotificationHelper.onLocationPermissionGranted(cordova.getActivity().getApplicationContext());
                }
            }
        }
    }
}
