package com.oblazo.android.model;

import org.json.JSONArray;
import org.json.JSONObject;

/** A button of a push: its label, its action and the topics it subscribes. */
public class PushButton {

    private final String label;
    private final Action action;
    private final JSONArray topics;

    public PushButton(JSONObject json) {
        label = json.optString("label", null);
        // The action may be a nested object or its JSON text; unparsable text leaves it null.
        JSONObject actionJson = PushData.object(json, "action");
        action = actionJson == null ? null : new Action(actionJson);
        // The button's own topics, kept apart from its action's topics.
        topics = PushData.array(json, "topics");
    }

    public String getLabel() {
        return label;
    }

    public Action getAction() {
        return action;
    }

    public JSONArray getTopics() {
        return topics;
    }
}
