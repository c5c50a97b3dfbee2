package com.oblazo.android.model;

import org.json.JSONArray;
import org.json.JSONObject;

/** An app in which the device is known by an external code. */
public class ExternalApp {

    private final int id;
    private final String name;
    private final String code;

    public ExternalApp(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name", null);
        code = json.optString("code", null);
    }

    /**
     * A null array gives an empty array, never null.
     */
    static ExternalApp[] fromJson(JSONArray array) {
        ExternalApp[] apps = new ExternalApp[array == null ? 0 : array.length()];
        for (int i = 0; i < apps.length; i++) {
            // Each element must be a JSON object; optJSONObject gives null for any other value.
            apps[i] = new ExternalApp(array.optJSONObject(i));
        }
        return apps;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
