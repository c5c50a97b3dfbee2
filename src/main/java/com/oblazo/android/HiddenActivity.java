package com.oblazo.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.oblazo.android.services.StatisticService;

public class HiddenActivity extends AppCompatActivity{


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Forwards only when both the app key and push id are present; other launches just close.
        if(intent != null && intent.hasExtra(StatisticService.EXTRA_APP_KEY) && intent.hasExtra(StatisticService.EXTRA_PUSH_ID)){
            Intent serviceIntent = new Intent(getApplicationContext(),StatisticService.class);
            serviceIntent.putExtra(StatisticService.EXTRA_APP_KEY, intent.getStringExtra(StatisticService.EXTRA_APP_KEY));
            serviceIntent.putExtra(StatisticService.EXTRA_PUSH_ID, intent.getIntExtra(StatisticService.EXTRA_PUSH_ID, 0));
            serviceIntent.putExtra(StatisticService.EXTRA_CLICKED_BUTTON, intent.getIntExtra(StatisticService.EXTRA_CLICKED_BUTTON, 0));
            serviceIntent.putExtra(StatisticService.EXTRA_ACTION_TOPICS, intent.getStringExtra(StatisticService.EXTRA_ACTION_TOPICS));
            Bundle bundle = new Bundle();
            // The action intent goes in through a Bundle so it travels as a nested parcelable; it
            // may be null if absent.
            bundle.putParcelable(StatisticService.EXTRA_INTENT_ACTION, intent.getParcelableExtra(StatisticService.EXTRA_INTENT_ACTION));
            serviceIntent.putExtras(bundle);
            startService(serviceIntent);
        }

        // Always finishes, so this activity never stays on screen whether or not a statistic was
        // sent.
        finish();

    }

}
