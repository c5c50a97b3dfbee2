package com.oblazo.android.models;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.oblazo.android.HiddenActivity;
import com.oblazo.android.PushNotification;
import com.oblazo.android.commons.utils.Preferences;
import com.oblazo.android.model.Action;
import com.oblazo.android.model.PushButton;
import com.oblazo.android.model.PushData;
import com.oblazo.android.services.StatisticService;

/**
 * Shows a push as a notification whose id is the push's. Tapping it (button 0) or one of its
 * buttons (1, 2, ...) goes through HiddenActivity, which hands the click to StatisticService.
 */
public class NotificationBuilder {

    /**
     * Android keeps the user's settings per channel id, so a new id starts a separate channel.
     */
    private static final String CHANNEL = "oblazo";

    private final PushData push;

    public NotificationBuilder(PushData push) {
        this.push = push;
    }

    public void show(Context context) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        // Channels exist from API 26; creating one that already exists is allowed, so this runs on
        // every show.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // The app must ship a drawable named "oblazo_notification"; getIdentifier gives 0 when
        // there is none.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(context.getResources().getIdentifier("oblazo_notification", "drawable", context.getPackageName()))
                .setContentTitle(push.getTitle())
                .setContentText(push.getBody())
                .setAutoCancel(true)
                .setContentIntent(click(context, 0, push.getAction()));
        PushButton[] buttons = push.getButtons();
        for (int i = 0; i < buttons.length; i++) {
            // Buttons are numbered from 1 because 0 is the tap on the notification itself.
            builder.addAction(0, buttons[i].getLabel(), click(context, i + 1, buttons[i].getAction()));
        }
        // A second push with the same id replaces the notification already shown.
        manager.notify(push.getId(), builder.build());
    }

    /** HiddenActivity with the StatisticService extras of a click on the button. */
    private PendingIntent click(Context context, int button, Action action) {
        Intent intent = new Intent(context, HiddenActivity.class)
                .putExtra(StatisticService.EXTRA_APP_KEY, push.getAppKey())
                .putExtra(StatisticService.EXTRA_PUSH_ID, push.getId())
                .putExtra(StatisticService.EXTRA_CLICKED_BUTTON, button)
                .putExtra(StatisticService.EXTRA_INTENT_ACTION, open(context, action));
        if (action != null && action.getTopics() != null) {
            intent.putExtra(StatisticService.EXTRA_ACTION_TOPICS, action.getTopics().toString());
        }
        // Request codes differ per push and button (push 7, button 2 gives 219), so
        // FLAG_UPDATE_CURRENT cannot overwrite another button's extras. Android 12 and later
        // require the mutability flag.
        return PendingIntent.getActivity(context, 31 * push.getId() + button, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The action's url, else the activity given to initialize with the push. */
    private Intent open(Context context, Action action) {
        // Only a "url" action that has a url opens it; anything else opens the app's activity.
        if (action != null && "url".equals(action.getType()) && action.getUrl() != null) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(action.getUrl()));
        }
        // The push travels as JSON text, which the activity can read back with PushData(String).
        return new Intent().setClassName(context, Preferences.getActivityClassName(context))
                .putExtra(PushNotification.EXTRA_PUSH, push.toString());
    }
}
