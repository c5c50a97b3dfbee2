package com.oblazo.android.model;

import org.json.JSONArray;
import org.json.JSONObject;

/** What opening a push or one of its buttons does, and the topics it subscribes. */
public class Action {

    private final boolean destroy;
    private final JSONArray topics;
    private final String type;
    private final String app;
    private final String url;
    private final String call;
    private final String market;
    private final String share;

    public Action(JSONObject json) {
        // optBoolean gives false when "destroy" is absent or not a boolean.
        destroy = json.optBoolean("destroy");
        // Topics may come as a nested array or as its JSON text; absent or unparsable gives null.
        topics = PushData.array(json, "topics");
        // The null fallback makes absent keys read as null, not as an empty string.
        type = json.optString("type", null);
        app = json.optString("app", null);
        url = json.optString("url", null);
        call = json.optString("call", null);
        market = json.optString("market", null);
        share = json.optString("share", null);
    }

    public boolean isDestroy() {
        return destroy;
    }

    public JSONArray getTopics() {
        return topics;
    }

    public String getType() {
        return type;
    }

    public String getApp() {
        return app;
    }

    public String getUrl() {
        return url;
    }

    public String getCall() {
        return call;
    }

    public String getMarket() {
        return market;
    }

    public String getShare() {
        return share;
    }
}
