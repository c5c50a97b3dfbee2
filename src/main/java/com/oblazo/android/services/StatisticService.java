package com.oblazo.android.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.oblazo.android.api.ApiClient;
import com.oblazo.android.api.requests.EventRequest;
import com.oblazo.android.api.requests.SubscriptionRequest;
import com.oblazo.android.callbacks.TopicsCallback;
import com.oblazo.android.commons.utils.Logger;
import com.oblazo.android.commons.utils.Preferences;
import com.oblazo.android.model.Topic;

import org.json.JSONArray;
import org.json.JSONException;

public class StatisticService extends IntentService {

    public static final String CLASS_TAG = "StatisticService";
    public static final String EXTRA_APP_KEY = CLASS_TAG + ".EXTRA_APP_KEY";
    public static final String EXTRA_PUSH_ID = CLASS_TAG +".EXTRA_PUSH_ID";
    public static final String EXTRA_EVENT_TYPE = CLASS_TAG +".EXTRA_EVENT_TYPE";
    public static final String EXTRA_CLICKED_BUTTON = CLASS_TAG + ".EXTRA_CLICKED_BUTTON";
    public static final String EXTRA_INTENT_ACTION = CLASS_TAG + ".EXTRA_INTENT_ACTION";
    public static final String EXTRA_ACTION_TOPICS = CLASS_TAG + ".EXTRA_ACTION_TOPICS";


    public StatisticService(){
        super(CLASS_TAG);
    }

    private boolean resolvesToExportedActivity(Intent target) {
        ActivityInfo info = target.resolveActivityInfo(getPackageManager(), 0);
        return info != null && info.exported;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        final Logger LOGGER = new Logger(CLASS_TAG, this);

        if(intent == null) return;
        // The app key must be non-null and equal the stored one, and a push id must be present;
        // otherwise nothing is sent or opened.
        if (intent.hasExtra(EXTRA_APP_KEY) && intent.getStringExtra(EXTRA_APP_KEY) != null
                && intent.getStringExtra(EXTRA_APP_KEY).equals(Preferences.getAppKey(getApplicationContext()))
                && intent.hasExtra(EXTRA_PUSH_ID)) {
            // The push id is also the notification id cancelled for clicks below.
            int pushId = intent.getIntExtra(EXTRA_PUSH_ID, 0);

            String eventType = "click";
            if(intent.hasExtra(EXTRA_EVENT_TYPE)){
                eventType = intent.getStringExtra(EXTRA_EVENT_TYPE);
            }

            // 0 is the button reported when no button extra was given.
            int buttonId = 0;
            if(intent.hasExtra(EXTRA_CLICKED_BUTTON)){
                buttonId = intent.getIntExtra(EXTRA_CLICKED_BUTTON, 0);
            }

            EventRequest request = new EventRequest(getApplicationContext());
            request.setEventType(eventType);
            request.setPushId(String.valueOf(pushId));
            request.setClickedButton(buttonId);
            ApiClient.sendEvent(request);

            if (intent.hasExtra(EXTRA_INTENT_ACTION)) {
                try {
                    Intent resultIntent = intent.getParcelableExtra(EXTRA_INTENT_ACTION);
                    // Grant flags are stripped so the forwarded intent cannot pass URI permissions
                    // held by this app.
                    resultIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    // Required to start an activity from a service context.
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (resolvesToExportedActivity(resultIntent)) {
                        startActivity(resultIntent);
                    } else {
                        Context context = getApplicationContext();
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(getPackageName());
                        if (launchIntent != null) {
                            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        }
                        // If the package has no launch intent, launchIntent is null and the call
                        // throws; the catch absorbs it.
                        context.startActivity(launchIntent);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

            if(intent.hasExtra(EXTRA_ACTION_TOPICS)){
                //Topics
                String actionTopics = intent.getStringExtra(EXTRA_ACTION_TOPICS);
                if(actionTopics != null){

                    // Stays empty if parsing fails, so an empty topic list is still submitted.
                    String[] topicsArray = {};
                    try {
                        JSONArray topicsJSONArray = new JSONArray(actionTopics);
                        // A parse error partway keeps a sized array with trailing null entries.
                        topicsArray = new String[topicsJSONArray.length()];
                        for(int i=0; i < topicsJSONArray.length(); i++){
                            topicsArray[i] = topicsJSONArray.getString(i);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    SubscriptionRequest subscriptionRequest = new SubscriptionRequest(this);
                    subscriptionRequest.setTopics(topicsArray);
                    ApiClient.subscribeTopics(subscriptionRequest, new TopicsCallback() {
                        @Override
                        public void onTopicsSubscribeSucceeded(Topic[] topics) {
                            LOGGER.debug("Topics Subscribe Success").send();
                        }

                        @Override
                        public void onTopicsSubscribeFailed(int error, String message) {
                            LOGGER.warning("Topics Subscribe Fail").send();
                        }
                    });

                }
            }

            // Only clicks dismiss the notification and close the shade; other event types leave it
            // showing.
            if(eventType.equals("click")) {
                NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(pushId);
                    // This broadcast collapses the notification shade after the click.
                    getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                }
            }

        }
    }
}
