package com.oblazo.android.model;

import org.json.JSONObject;

/** A push that the server still holds for the device, as its init answer lists it. */
public class Push extends PushData {

    /**
     * Parsed exactly as PushData; nested values may be objects or JSON text.
     */
    public Push(JSONObject json) {
        super(json);
    }
}
