package com.oblazo.android.inapp.api;

import com.oblazo.android.api.ApiClient;
import com.oblazo.android.inapp.api.requests.InAppRequest;

/** The push server's in-app statistics. */
public class InAppApi {

    public static void sendStatistic(InAppRequest request) {
        // Posts to the device's "/events/inapp" with no callback, so the answer is not heard.
        ApiClient.sendInAppStatistic(request);
    }
}
