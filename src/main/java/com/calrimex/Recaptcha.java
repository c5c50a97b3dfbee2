/*
 * Exposes a reCAPTCHA check to Cordova JavaScript through the single action "verify". execute
 * reads the site key from the first argument and hands it to verifyRecaptcha, which asks SafetyNet
 * for a user response token. The result reaches JavaScript only through the callback context: the
 * token on success, or an error string on any failure.
 */
package com.calrimex;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class Recaptcha extends CordovaPlugin {

    private void verifyRecaptcha(String siteKey, final CallbackContext callbackContext) {
        // An empty key is rejected here, so SafetyNet is never called without one.
        if (siteKey.length() > 0) {
            // Both listeners are tied to the activity, so they are dropped if that activity stops
            // before the check finishes.
            SafetyNet.getClient(cordova.getActivity()).verifyWithRecaptcha(siteKey)
                    .addOnSuccessListener(cordova.getActivity(), new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>()
            {
                @Override
                public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
                    String userResponseToken = response.getTokenResult();
                    if (!userResponseToken.isEmpty()) {
                        callbackContext.success(userResponseToken);
                    }
                    else
                    {
                        callbackContext.error("Repsonse token was empty.");
                    }
                }
            }).addOnFailureListener(cordova.getActivity(), new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    // An ApiException carries a numeric status, reported to JavaScript as its
                    // readable CommonStatusCodes name; other exceptions report their own message.
                    if (exception instanceof ApiException) {
                        ApiException apiException = (ApiException) exception;
                        int statusCode = apiException.getStatusCode();
                        callbackContext.error(CommonStatusCodes.getStatusCodeString(statusCode));
                    } else {
                        callbackContext.error(exception.getMessage());
                    }
                }
            });
        }
        else
        {
            callbackContext.error("Verify called without providing a Site Key");
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) {
        // Returning false tells Cordova the action is unknown; true means the result comes later
        // through the callback.
        if (action.equals("verify")) {
            try {
                final String siteKey = args.getString(0);
                verifyRecaptcha(siteKey, callbackContext);
                return true;
            } catch (JSONException e) {
                callbackContext.error("Verify called without providing a Site Key");
                return true;
            }
        }
        return false;
    }
}
