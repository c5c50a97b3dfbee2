package com.oblazo.android;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.messaging.FcmBroadcastProcessor;
import com.oblazo.android.commons.utils.Preferences;
import com.oblazo.android.inapp.services.StatisticInAppService;
import com.oblazo.android.receivers.AlarmReceiver;
import com.oblazo.android.receivers.GeofenceTransitionsReceiver;
import com.oblazo.android.services.FirebaseMessagingService;
import com.oblazo.android.services.NightService;
import com.oblazo.android.services.StatisticService;
import com.oblazo.android.services.WifiStatusService;
import com.oblazo.server.PushServer;
import com.renfe.playrenfe.Bridge;
import com.renfe.playrenfe.MainActivity;
import playservices.FusedLocationProvider;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static dorsafen.nmp.sdk.TestStreams.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push SDK's notifications and background parts, each reached as Android or Play services would. */
@RunWith(RobolectricTestRunner.class)
public class PushComponentsTest {

    private static final String INIT = "[{\"appKey\":\"k1\",\"senderId\":\"s1\"}]";
    /**
     * Static, so every data message in the run gets its own message id: m1, m2, and so on.
     */
    private static int messages;

    private final Application app = RuntimeEnvironment.getApplication();
    private PushServer server;
    private Bridge bridge;

    @Before
    public void start() throws Exception {
        server = new PushServer();
        // Saved before the activity opens, so initialization talks to the local server.
        Preferences.saveApiUrl(app, server.url());
        open(new Intent(app, MainActivity.class));
    }

    @After
    public void stop() {
        server.stop();
    }

    private void open(Intent intent) throws Exception {
        bridge = new Bridge(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    /** A CordovaOblazo call as the page sends it; its first answer must be OK. */
    private JSONObject ok(String action, String args) throws Exception {
        bridge.exec("CordovaOblazo", action, args);
        List<Bridge.Answer> answers = new ArrayList<>();
        // Waits until the bridge has an answer. The assertion message shows the payload when it is
        // not OK.
        await(() -> answers.addAll(bridge.poll()));
        assertEquals(answers.get(0).payload, PluginResult.Status.OK, answers.get(0).status);
        return new JSONObject(answers.get(0).payload);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Starts the service that the manifest resolves the intent to, and lets it run until it stops itself. */
    private <T extends Service> T run(Class<T> type, Intent intent) throws Exception {
        // Fails when the manifest does not route the intent to this service.
        assertEquals(type.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
        // Flags 0, start id 1.
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    /** Hands an intent to the app's messaging service as Firebase does for a foreground delivery. */
    private void firebase(Intent intent) throws Exception {
        // The foreground flag marks it as a foreground delivery.
        new FcmBroadcastProcessor(app).process(intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND));
        // The processor only asks for the service to start; the test then runs it.
        await(() -> shadowOf(app).peekNextStartedService() != null);
        run(FirebaseMessagingService.class, shadowOf(app).getNextStartedService());
    }

    /** A data message: every value a string. */
    private static Intent message(String appKey, int id) {
        // The first button subscribes topics a and b1; the second opens a URL.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "s1").putExtra("google.message_id", "m" + ++messages)
                .putExtra("appKey", appKey).putExtra("id", String.valueOf(id))
                .putExtra("title", "Oferta").putExtra("body", "Madrid - Sevilla")
                .putExtra("action", "{\"type\":\"app\"}")
                .putExtra("buttons", "[{\"label\":\"Ver\",\"action\":{\"type\":\"app\",\"topics\":[\"a\",\"b1\"]}},"
                        + "{\"label\":\"Web\",\"action\":{\"type\":\"url\",\"url\":\"https://x.example\"}}]");
    }

    private static Intent token(String token) {
        return new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token);
    }

    /** A push as the server holds it. */
    private static JSONObject push(int id) throws Exception {
        return new JSONObject().put("id", id).put("appKey", "k1").put("title", "Held " + id)
                .put("action", new JSONObject().put("type", "app"));
    }

    @Test
    public void dataMessageOfTheAppShowsItsNotification() throws Exception {
        ok("initialize", INIT);
        // The app was initialized with k1, so a k2 message shows nothing. The notification id is
        // the push id.
        firebase(message("k2", 8));
        firebase(message("k1", 7));
        assertNull(notifications().getNotification(8));
        Notification shown = notifications().getNotification(7);
        assertEquals("Oferta", shadowOf(shown).getContentTitle().toString());
        assertEquals("Madrid - Sevilla", shadowOf(shown).getContentText().toString());
        assertEquals("Ver", shown.actions[0].title.toString());
        assertEquals("Web", shown.actions[1].title.toString());
    }

    @Test
    public void tappingAButtonCountsTheClickAndOpensThePush() throws Exception {
        ok("initialize", INIT);
        firebase(message("k1", 7));
        // actions[0] is the Ver button.
        notifications().getNotification(7).actions[0].actionIntent.send();
        // The tap goes through HiddenActivity, which starts the statistic service.
        Intent hidden = shadowOf(app).getNextStartedActivity();
        assertEquals(HiddenActivity.class.getName(), hidden.resolveActivityInfo(app.getPackageManager(), 0).name);
        Robolectric.buildActivity(HiddenActivity.class, hidden).create();
        run(StatisticService.class, shadowOf(app).getNextStartedService());
        // Device 1 is the one the server registered. The topics from the button reach it with the
        // click.
        await(() -> server.recorded("push").size() == 1 && server.device("1").getJSONArray("topics").length() == 2);
        JSONObject click = server.recorded("push").get(0);
        assertEquals("click", click.getString("eventType"));
        assertEquals("7", click.getString("pushId"));
        // Buttons count from 1: actions[0] reports 1.
        assertEquals(1, click.getInt("clickedButton"));
        assertEquals("[\"a\",\"b1\"]", server.device("1").getJSONArray("topics").toString());
        // The notification is dismissed once tapped.
        assertNull(notifications().getNotification(7));
    }

    @Test
    public void inAppClickIsCountedAndOpensItsIntent() throws Exception {
        ok("initialize", INIT);
        Intent target = new Intent(app, MainActivity.class).putExtra("inapp", "5");
        run(StatisticInAppService.class, new Intent(app, StatisticInAppService.class)
                .putExtra(StatisticInAppService.EXTRA_INAPP_ID, 5)
                .putExtra(StatisticInAppService.EXTRA_CLICKED_BUTTON, "ok")
                .putExtra(StatisticInAppService.EXTRA_INTENT_ACTION, target));
        await(() -> server.recorded("inapp").size() == 1);
        JSONObject statistic = server.recorded("inapp").get(0);
        assertEquals(5, statistic.getInt("inAppId"));
        assertEquals(0, statistic.getInt("lastVersionId"));
        assertEquals("click", statistic.getString("eventType"));
        assertEquals("ok", statistic.getString("clickedButton"));
        // After counting, the target intent is started with its extra.
        assertEquals("5", shadowOf(app).getNextStartedActivity().getStringExtra("inapp"));
    }

    @Test
    public void aNewTokenIsStoredAndSentWhenItChanged() throws Exception {
        ok("initialize", INIT);
        firebase(token("t1"));
        await(() -> server.recorded("token").size() == 1);
        // An unchanged token is not sent again, so the server holds only t1 and t2.
        firebase(token("t1"));
        firebase(token("t2"));
        await(() -> server.recorded("token").size() == 2);
        assertEquals("t2", server.recorded("token").get(1).getString("pushToken"));
        assertEquals("t2", server.device("1").getString("pushToken"));
        assertEquals("t2", Preferences.getToken(app));
    }

    @Test
    public void bootAndNightServiceSyncAndShowTheHeldPushes() throws Exception {
        ok("initialize", INIT);
        // Its answer is not checked; the test waits for the server side instead.
        bridge.exec("CordovaOblazo", "topicsSubscribe", "[\"a\"]");
        await(() -> server.device("1").getJSONArray("topics").length() == 1);
        server.hold("1", push(11));
        // Boot triggers a sync that shows the held push 11.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        await(() -> notifications().getNotification(11) != null);
        server.hold("1", push(12));
        // NightService runs in the foreground. That needs a small icon and, from Android 8, an
        // existing channel.
        Notification foreground = shadowOf(run(NightService.class, new Intent(app, NightService.class))).getLastForegroundNotification();
        assertNotNull(foreground.getSmallIcon());
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(foreground.getChannelId()));
        // The night sync also sends the subscribed topics once.
        await(() -> notifications().getNotification(12) != null && server.recorded("topics").size() == 1);
        assertEquals("Held 12", shadowOf(notifications().getNotification(12)).getContentTitle().toString());
        assertEquals("[\"a\"]", server.recorded("topics").get(0).getJSONArray("topics").toString());
    }

    @Test
    public void alarmsSyncAndReportTheWifiNetwork() throws Exception {
        ok("initialize", "[{\"appKey\":\"k1\",\"senderId\":\"s1\",\"wifiFilterEnabled\":true}]");
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        // With the wifi filter on, two alarms are set, one of them the network alarm.
        assertEquals(2, alarms.size());
        alarm(alarms, AlarmReceiver.ACTION_NETWORK_ALARM).send();
        // Lets the alarm receiver run and schedule the job.
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().get(0);
        // JobScheduler binds a job service only if it requires this permission.
        assertEquals(Manifest.permission.BIND_JOB_SERVICE, app.getPackageManager().getServiceInfo(job.getService(), 0).permission);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Renfe-WiFi");
        shadowOf(wifi).setBSSID("02:00:00:00:00:01");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The job runs as JobScheduler would start it.
        JobParameters params = JobParameters.class.getConstructor(android.os.IBinder.class, String.class, int.class,
                android.os.PersistableBundle.class, android.os.Bundle.class, android.content.ClipData.class, int.class,
                boolean.class, boolean.class, boolean.class, android.net.Uri[].class, String[].class, android.net.Network.class)
                .newInstance(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
        WifiStatusService service = Robolectric.buildService(WifiStatusService.class).create().get();
        // True means the work goes on in the background until jobFinished.
        assertTrue(service.onStartJob(params));
        await(() -> shadowOf(service).getIsJobFinished());
        JSONObject report = server.recorded("wifi").get(0);
        assertEquals("Renfe-WiFi", report.getString("ssid"));
        assertEquals("02:00:00:00:00:01", report.getString("bssid"));
    }

    /**
     * Picks the alarm by the action of its saved intent; the test fails when none matches.
     */
    private static PendingIntent alarm(List<ShadowAlarmManager.ScheduledAlarm> alarms, String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm.operation;
        }
        throw new AssertionError("no alarm " + action);
    }

    @Test
    public void locationResultIsSentStoredAndAsksForTheNext() throws Exception {
        // Granted before initialization, so requestLocation can register for updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ok("initialize", "[{\"appKey\":\"k1\",\"senderId\":\"s1\",\"requestLocation\":true}]");
        PendingIntent updates = FusedLocationProvider.requests().get(0);
        // Cleared so the check after the first result sees a fresh request.
        FusedLocationProvider.reset();
        locate(updates, 40.4065, -3.6895);
        await(() -> server.recorded("location").size() == 1 && server.recorded("logs").size() == 1);
        assertEquals(40.4065, server.recorded("location").get(0).getDouble("latitude"), 1e-9);
        assertEquals(-3.6895, server.recorded("location").get(0).getDouble("longitude"), 1e-9);
        // Stored as a float, hence the wider tolerance.
        assertEquals(40.4065f, Preferences.getLatitude(app), 1e-6);
        // The first fix is also logged, starting with its latitude.
        assertTrue(server.recorded("logs").get(0).getString("message").startsWith("Latitude: 40.4065"));
        // After a result, the next update is asked for with the same PendingIntent.
        assertEquals(updates, FusedLocationProvider.requests().get(0));
        // 11 m further on: sent and stored, but not logged.
        locate(updates, 40.4066, -3.6895);
        await(() -> server.recorded("location").size() == 2);
        assertEquals(1, server.recorded("logs").size());
        assertEquals(40.4066f, Preferences.getLatitude(app), 1e-6);
    }

    /** Fills the location result in, as the fused location provider does. */
    private void locate(PendingIntent updates, double latitude, double longitude) throws Exception {
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        Intent result = new Intent();
        // The result goes in the extra that LocationResult reads from an intent.
        SafeParcelableSerializer.serializeToIntentExtra(LocationResult.create(Collections.singletonList(location)),
                result, "com.google.android.gms.location.EXTRA_LOCATION_RESULT_BYTES");
        updates.send(app, 0, result);
        // Lets the receiver handle the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void geofenceEnterNamesThePlaces() throws Exception {
        // Each geofence is marshalled to bytes, and the list is sent as the geofence extra.
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String place : new String[] {"Atocha", "Chamartín"}) {
            Parcel parcel = Parcel.obtain();
            ((Parcelable) new Geofence.Builder().setRequestId(place).setCircularRegion(40.4, -3.7, 300)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE).build()).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        // The explicit class delivers the broadcast straight to the receiver.
        app.sendBroadcast(new Intent(GeofenceTransitionsReceiver.ACTION_GEOFENCE).setClass(app, GeofenceTransitionsReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences));
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = notifications().getAllNotifications().get(0);
        // Both places are named in one sentence, in the list's order.
        assertEquals("Estás cerca de Atocha y de Chamartín.", shadowOf(shown).getContentText().toString());
    }
}
