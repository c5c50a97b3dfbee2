package com.oblazo.android.model;

import org.json.JSONArray;
import org.json.JSONObject;

/** A topic of the app's catalogue, and whether the device is subscribed to it. */
public class Topic {

    private final String code;
    private final String name;
    private final boolean visible;
    private final boolean subscribed;
    private final String parentCode;

    /**
     * Absent booleans read as false, so a missing "subscribed" means not subscribed.
     */
    public Topic(JSONObject json) {
        code = json.optString("code", null);
        name = json.optString("name", null);
        visible = json.optBoolean("visible");
        subscribed = json.optBoolean("subscribed");
        // null when the topic carries no "parentCode".
        parentCode = json.optString("parentCode", null);
    }

    /**
     * A null array gives an empty array; every element must be a JSON object.
     */
    public static Topic[] fromJson(JSONArray array) {
        Topic[] topics = new Topic[array == null ? 0 : array.length()];
        for (int i = 0; i < topics.length; i++) {
            topics[i] = new Topic(array.optJSONObject(i));
        }
        return topics;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public String getParentCode() {
        return parentCode;
    }
}
