package com.oblazo.cordova;

import android.Manifest;
import android.content.Intent;

import com.oblazo.android.commons.utils.Preferences;
import com.oblazo.server.PushServer;
import com.renfe.playrenfe.Bridge;
import com.renfe.playrenfe.MainActivity;
import dorsafen.nmp.sdk.TestStreams;
import playservices.FusedLocationProvider;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the CordovaOblazo plugin through the page's side of the bridge, against a local
 * PushServer whose stored devices each test can read back.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaOblazoTest {

    private static final String INIT = "[{\"appKey\":\"k1\",\"senderId\":\"s1\",\"productName\":\"PlayRenfe\"}]";

    private PushServer server;
    private MainActivity main;
    private Bridge bridge;

    @Before
    public void start() throws Exception {
        server = new PushServer();
        // The API URL is saved before the activity is built, so the app starts out pointed at this
        // test's server.
        Preferences.saveApiUrl(RuntimeEnvironment.getApplication(), server.url());
        open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    @After
    public void stop() {
        server.stop();
    }

    private void open(Intent intent) throws Exception {
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // A Bridge is tied to one activity's engine and its secret, so every newly opened activity
        // needs a new one.
        bridge = new Bridge(main);
    }

    /** Sends the call as the page does and waits for its first answer. */
    private Bridge.Answer call(String action, String args) throws Exception {
        bridge.exec("CordovaOblazo", action, args);
        List<Bridge.Answer> answers = new ArrayList<>();
        // addAll is true only once a poll brings at least one answer, so the wait ends on the
        // first non-empty poll.
        TestStreams.await(() -> answers.addAll(bridge.poll()));
        // Only the first answer counts; later answers on a kept callback are dropped.
        return answers.get(0);
    }

    private JSONObject ok(String action, String args) throws Exception {
        Bridge.Answer answer = call(action, args);
        // The payload is the failure message, so an ERROR answer shows its text.
        assertEquals(answer.payload, PluginResult.Status.OK, answer.status);
        return new JSONObject(answer.payload);
    }

    /**
     * Joins the codes of the subscribed topics in list order: with a and b subscribed the result
     * is "ab".
     */
    private String subscribed(JSONArray topics) throws Exception {
        StringBuilder codes = new StringBuilder();
        for (int i = 0; i < topics.length(); i++) {
            if (topics.getJSONObject(i).getBoolean("subscribed")) codes.append(topics.getJSONObject(i).getString("code"));
        }
        return codes.toString();
    }

    @Test
    public void initializeRegistersTheDevice() throws Exception {
        JSONObject device = ok("initialize", INIT);
        assertEquals("1", device.getString("deviceId"));
        assertEquals("android", device.getString("platform"));
        assertEquals("Android", device.getString("osName"));
        assertEquals("PlayRenfe", device.getString("productName"));
        assertTrue(device.getBoolean("enable"));
        // The locale is checked against what the server stored rather than a fixed value, since it
        // follows the test's default locale.
        assertEquals(device.getString("locale"), server.device("1").getString("locale"));
        // Initialized again, the app keeps its device.
        assertEquals("1", ok("initialize", INIT).getString("deviceId"));
    }

    @Test
    public void initializeWithoutAppKeyIsAnErrorAndMakesNoCall() throws Exception {
        assertEquals(PluginResult.Status.ERROR, call("initialize", "[{\"senderId\":\"s1\"}]").status);
        // No device "1" on the server shows that initialize never reached it.
        assertNull(server.device("1"));
    }

    @Test
    public void packageNameAnswersTheApp() throws Exception {
        assertEquals("com.renfe.playrenfe", call("packageName", "[]").payload);
    }

    @Test
    public void deviceAnswersTheEnabledFlagTheServerHolds() throws Exception {
        ok("initialize", INIT);
        // Each answer is the device as the server holds it after the change.
        assertFalse(ok("deviceDisable", "[]").getBoolean("enable"));
        assertFalse(ok("deviceGet", "[]").getBoolean("enable"));
        assertTrue(ok("deviceEnable", "[]").getBoolean("enable"));
        // The server stores the flag as "enabled"; the answer calls it "enable".
        assertTrue(server.device("1").getBoolean("enabled"));
    }

    @Test
    public void deviceBeforeInitializeIsAnError() throws Exception {
        Bridge.Answer answer = call("deviceGet", "[]");
        assertEquals(PluginResult.Status.ERROR, answer.status);
        assertEquals("Unknown device", answer.payload);
    }

    @Test
    public void topicsAnswerTheSubscriptionsTheServerHolds() throws Exception {
        ok("initialize", INIT);
        assertEquals("ab", subscribed(new JSONArray(call("topicsSubscribe", "[\"a\",\"b\"]").payload)));
        assertEquals("b", subscribed(new JSONArray(call("topicsUnsubscribe", "[\"a\"]").payload)));
        JSONArray topics = new JSONArray(call("topicsList", "[]").payload);
        assertEquals("b", subscribed(topics));
        assertEquals("b", topics.getJSONObject(2).getString("parentCode"));
    }

    @Test
    public void setExternalCodeIsHeldByTheServer() throws Exception {
        ok("initialize", INIT);
        JSONObject device = ok("setExternalCode", "[{\"externalCode\":\"x\"}]");
        assertEquals("x", device.getJSONArray("externalApps").getJSONObject(0).getString("code"));
        assertEquals("x", server.device("1").getString("externalCode"));
    }

    @Test
    public void sendCustomEventIsRecorded() throws Exception {
        ok("initialize", INIT);
        assertEquals("1", ok("sendCustomEvent", "[{\"event\":\"e\"}]").getString("deviceId"));
        assertEquals("e", server.recorded("custom").get(0).getString("event"));
    }

    @Test
    public void getPushAnswersThePushWithAllItsButtons() throws Exception {
        String push = "{\"id\":7,\"appKey\":\"k1\",\"title\":\"T\",\"body\":\"B\","
                + "\"action\":{\"type\":\"url\",\"url\":\"https://x.example\"},"
                + "\"buttons\":[{\"label\":\"one\",\"action\":{\"type\":\"app\"}},"
                + "{\"label\":\"two\",\"action\":{\"type\":\"url\"},\"topics\":[\"a\"]}]}";
        // The push comes as an extra of the opening intent, so the activity is reopened with one.
        open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.oblazo.android.EXTRA_PUSH", push));
        JSONObject json = ok("getPush", "[]");
        assertEquals(7, json.getInt("id"));
        assertEquals("https://x.example", json.getJSONObject("action").getString("url"));
        JSONArray buttons = json.getJSONArray("buttons");
        assertEquals(2, buttons.length());
        assertEquals("one", buttons.getJSONObject(0).getString("label"));
        assertEquals("a", buttons.getJSONObject(1).getJSONArray("topics").getString(0));
    }

    @Test
    public void getPushAnswersAPushWithoutAction() throws Exception {
        open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.oblazo.android.EXTRA_PUSH", "{\"id\":8,\"appKey\":\"k1\",\"title\":\"T\"}"));
        JSONObject json = ok("getPush", "[]");
        assertEquals(8, json.getInt("id"));
        // A push without an action has no "action" key at all, not a null one.
        assertFalse(json.has("action"));
    }

    @Test
    public void grantingTheLocationPermissionStartsLocationUpdates() throws Exception {
        ok("initialize", "[{\"appKey\":\"k1\",\"senderId\":\"s1\",\"requestLocation\":true}]");
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);
        // Nothing is requested before the user grants the permission.
        assertTrue(FusedLocationProvider.requests().isEmpty());
        shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
        // A one-element int array holds 0, PERMISSION_GRANTED.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[1]);
        assertEquals("LocationReceiver.Action.LOCATION_UPDATE", shadowOf(FusedLocationProvider.requests().get(0)).getSavedIntent().getAction());
    }
}
