package com.oblazo.android.commons.callbacks;

import org.json.JSONObject;

/** The push server's answer to one request: its JSON, or the HTTP status and message. */
public interface ApiCallback {

    void onSuccess(JSONObject response);

    /**
     * error is the HTTP status. A success status can arrive here when the body isn't a JSON
     * object.
     */
    void onError(int error, String message);
}
