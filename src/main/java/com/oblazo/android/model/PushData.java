package com.oblazo.android.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A push as the server sends it. In a Firebase data message every value is a string, so nested
 * objects and arrays may come as JSON text.
 */
public class PushData {

    /**
     * Kept so that toString hands on the push as received, including fields not read here.
     */
    private final JSONObject json;
    private final int id;
    private final String appKey;
    private final String title;
    private final String body;
    private final String icon;
    private final String image;
    private final String gif;
    private final String layout;
    private final JSONObject data;
    private final boolean silent;
    private final Action action;
    private final PushButton[] buttons;

    /**
     * Throws JSONException when the text is not a JSON object.
     */
    public PushData(String json) throws JSONException {
        this(new JSONObject(json));
    }

    public PushData(JSONObject json) {
        this.json = json;
        // 0 when absent; the same id names the shown notification.
        id = json.optInt("id");
        appKey = json.optString("appKey", null);
        title = json.optString("title", null);
        body = json.optString("body", null);
        icon = json.optString("icon", null);
        image = json.optString("image", null);
        gif = json.optString("gif", null);
        layout = json.optString("layout", null);
        // A data message delivers "data" as JSON text, so it is parsed here rather than read
        // directly.
        data = object(json, "data");
        silent = json.optBoolean("silent");
        JSONObject actionJson = object(json, "action");
        action = actionJson == null ? null : new Action(actionJson);
        JSONArray buttonsJson = array(json, "buttons");
        // No buttons, or unparsable ones, give an empty array, never null.
        buttons = new PushButton[buttonsJson == null ? 0 : buttonsJson.length()];
        for (int i = 0; i < buttons.length; i++) {
            // Each button element must be a JSON object.
            buttons[i] = new PushButton(buttonsJson.optJSONObject(i));
        }
    }

    /**
     * A string value is parsed as JSON; any other value must already be an object. Bad text gives
     * null instead of an exception, so one broken field does not lose the whole push.
     */
    static JSONObject object(JSONObject json, String key) {
        Object value = json.opt(key);
        try {
            // Valid JSON text that is not an object also throws here and so gives null.
            return value instanceof String ? new JSONObject((String) value) : json.optJSONObject(key);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Same rules as object(), for arrays.
     */
    static JSONArray array(JSONObject json, String key) {
        Object value = json.opt(key);
        try {
            return value instanceof String ? new JSONArray((String) value) : json.optJSONArray(key);
        } catch (JSONException e) {
            return null;
        }
    }

    public int getId() {
        return id;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getTitle() {
        return title;
    }

    public String getBody() {
        return body;
    }

    public String getIcon() {
        return icon;
    }

    public String getImage() {
        return image;
    }

    public String getGif() {
        return gif;
    }

    public String getLayout() {
        return layout;
    }

    public JSONObject getData() {
        return data;
    }

    public boolean isSilent() {
        return silent;
    }

    public Action getAction() {
        return action;
    }

    public PushButton[] getButtons() {
        return buttons;
    }

    /** The push's JSON, as it travels in the "com.oblazo.android.EXTRA_PUSH" extra. */
    @Override
    public String toString() {
        return json.toString();
    }
}
