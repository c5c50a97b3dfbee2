package com.renfe.playrenfe;

import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.webkit.WebView;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ClearBrowserCacheTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private List<Bridge.Answer> send(String... actions) throws Exception {
        // Each send opens a fresh activity and bridge, so no state carries over between tests.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Bridge bridge = new Bridge(main);
        for (String action : actions) bridge.exec("ClearBrowserCache", action, "[]");
        // Work posted to the main looper must run before the poll, or its answer would be missed.
        shadowOf(main.getMainLooper()).idle();
        return bridge.poll();
    }

    @Test
    public void clearCacheAnswersOk() throws Exception {
        List<Bridge.Answer> answers = send("clearCache");
        assertEquals(1, answers.size());
        assertEquals(PluginResult.Status.OK, answers.get(0).status);
    }

    @Test
    public void unknownActionIsRefused() throws Exception {
        List<Bridge.Answer> answers = send("nosuch");
        assertEquals(1, answers.size());
        assertEquals(PluginResult.Status.INVALID_ACTION, answers.get(0).status);
    }

    @Test
    public void wifiReconnectedClearsTheCacheAgainUntilTheAppStops() throws Exception {
        send("clearCache", "clearCache");
        CordovaWebView appView = ReflectionHelpers.getField(main, "appView");
        ShadowWebView page = shadowOf((WebView) appView.getView());
        assertTrue(page.wasClearCacheCalled());
        // The shadow's flag is reset so the next check sees only clears made after this point.
        ReflectionHelpers.setField(page, "clearCacheCalled", false);
        Intent intent = new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        // SCANNING is not a completed connection and must not clear the cache.
        main.sendBroadcast(intent.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.SCANNING));
        shadowOf(main.getMainLooper()).idle();
        assertFalse(page.wasClearCacheCalled());
        main.sendBroadcast(intent.putExtra(WifiManager.EXTRA_NEW_STATE, (Parcelable) SupplicantState.COMPLETED));
        shadowOf(main.getMainLooper()).idle();
        assertTrue(page.wasClearCacheCalled());
        // putExtra changed the same intent, so the broadcast below still carries COMPLETED; once
        // the activity is stopped it must no longer clear.
        controller.pause().stop();
        ReflectionHelpers.setField(page, "clearCacheCalled", false);
        main.sendBroadcast(intent);
        shadowOf(main.getMainLooper()).idle();
        assertFalse(page.wasClearCacheCalled());
    }
}
