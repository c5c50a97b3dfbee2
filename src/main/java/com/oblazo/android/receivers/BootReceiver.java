package com.oblazo.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblazo.android.PushNotification;
import com.oblazo.android.api.ApiClient;
import com.oblazo.android.api.requests.InitRequest;
import com.oblazo.android.commons.callbacks.ApiCallback;
import com.oblazo.android.helpers.NotificationHelper;

import org.json.JSONObject;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {

		// Runs init on any broadcast delivered here without checking the action.
		ApiClient.init(new InitRequest(context), new ApiCallback() {
			@Override
			public void onSuccess(JSONObject response) {

				PushNotification pushNotification = new PushNotification(response);
				// A null second argument is passed to the helper here; errors from init are
				// ignored.
				NotificationHelper.handle(context, null, pushNotification);

			}

			@Override
			public void onError(int error, String message) {
			}
		});

	}
}
