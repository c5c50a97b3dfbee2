package com.oblazo.android.inapp.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.oblazo.android.inapp.api.InAppApi;
import com.oblazo.android.inapp.api.requests.InAppRequest;

public class StatisticInAppService extends IntentService {

    public static final String CLASS_TAG = "StatisticInAppService";

    public static final String EXTRA_INAPP_ID = CLASS_TAG + ".EXTRA_INAPP_ID";
    public static final String EXTRA_LAST_VERSION_ID =  CLASS_TAG + ".EXTRA_LAST_VERSION_ID";
    public static final String EXTRA_EVENT_TYPE = CLASS_TAG + ".EXTRA_EVENT_TYPE";
    public static final String EXTRA_CLICKED_BUTTON = CLASS_TAG + ".EXTRA_CLICKED_BUTTON";
    public static final String EXTRA_INTENT_ACTION = CLASS_TAG + ".EXTRA_INTENT_ACTION";

    public StatisticInAppService(){
        super(CLASS_TAG);
    }

    /**
     * Only exported activities pass; an unresolvable intent yields null and counts as not
     * exported.
     */
    private boolean resolvesToExportedActivity(Intent target) {
        ActivityInfo info = target.resolveActivityInfo(getPackageManager(), 0);
        return info != null && info.exported;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent == null) return;
        if (intent.hasExtra(EXTRA_INAPP_ID)) {
            // A missing id would default to 0, but hasExtra above already requires it.
            int inAppId = intent.getIntExtra(EXTRA_INAPP_ID, 0);
            String eventType = "click";
            if(intent.hasExtra(EXTRA_EVENT_TYPE)){
                eventType = intent.getStringExtra(EXTRA_EVENT_TYPE);
            }
            int lastVersionId = 0;
            if(intent.hasExtra(EXTRA_LAST_VERSION_ID)){
                lastVersionId = intent.getIntExtra(EXTRA_LAST_VERSION_ID, 0);
            }
            // "content" is the button id reported when no button extra was given.
            String buttonId = "content";
            if(intent.hasExtra(EXTRA_CLICKED_BUTTON)){
                buttonId = intent.getStringExtra(EXTRA_CLICKED_BUTTON);
            }
            InAppRequest request = new InAppRequest(getApplicationContext());
            request.setInAppId(inAppId);
            request.setLastVersionId(lastVersionId);
            request.setEventType(eventType);
            request.setClickedButton(buttonId);
            // The statistic is sent before any navigation, so a failed launch below never drops
            // it.
            InAppApi.sendStatistic(request);

            if (intent.hasExtra(EXTRA_INTENT_ACTION)) {
                try {
                    Intent resultIntent = intent.getParcelableExtra(EXTRA_INTENT_ACTION);
                    // Grant flags are stripped so the forwarded intent cannot pass URI permissions
                    // held by this app.
                    resultIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                    // Needed because startActivity is called from a service, which has no task of
                    // its own.
                    resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if (resolvesToExportedActivity(resultIntent)) {
                        startActivity(resultIntent);
                    } else {
                        Context context = getApplicationContext();
                        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(getPackageName());
                        if (launchIntent != null) {
                            launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        }
                        // If the package has no launch intent, launchIntent is null and
                        // startActivity throws; the catch below absorbs it.
                        context.startActivity(launchIntent);
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

}
