package com.calrimex;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.safetynet.ShadowSafetyNetClient;
import com.renfe.playrenfe.Bridge;
import com.renfe.playrenfe.MainActivity;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecaptchaTest {

    /** Sends each verify call through the running app's bridge, as the page does. */
    private List<Bridge.Answer> verify(String... argsJson) throws Exception {
        // A new activity and bridge for each verify() call, so every test starts from a fresh app.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Bridge bridge = new Bridge(main);
        List<Bridge.Answer> answers = new ArrayList<>();
        for (String args : argsJson) {
            bridge.exec("Recaptcha", "verify", args);
            // The answer is posted to the main looper; idling delivers it before poll.
            shadowOf(main.getMainLooper()).idle();
            // One answer per call is expected, so the list lines up with the arguments.
            answers.addAll(bridge.poll());
        }
        return answers;
    }

    @After
    public void serviceAnswersAgain() {
        // The shadow's failure code is static and outlives the test; clearing it gives later tests
        // a success.
        ShadowSafetyNetClient.setFailureStatusCode(null);
    }

    @Test
    public void verifyAnswersAToken() throws Exception {
        List<Bridge.Answer> answers = verify("[\"6LeSiteKeyForTheTest\"]");
        assertEquals(1, answers.size());
        assertEquals(PluginResult.Status.OK, answers.get(0).status);
        assertFalse(answers.get(0).payload.isEmpty());
    }

    @Test
    public void verifyWithoutSiteKeyIsRefused() throws Exception {
        // An empty key and a missing key are both refused, with the same message.
        List<Bridge.Answer> answers = verify("[\"\"]", "[]");
        assertEquals(2, answers.size());
        for (Bridge.Answer answer : answers) {
            assertEquals(PluginResult.Status.ERROR, answer.status);
            assertEquals("Verify called without providing a Site Key", answer.payload);
        }
    }

    @Test
    public void serviceFailureAnswersTheStatusName() throws Exception {
        ShadowSafetyNetClient.setFailureStatusCode(CommonStatusCodes.NETWORK_ERROR);
        List<Bridge.Answer> answers = verify("[\"6LeSiteKeyForTheTest\"]");
        assertEquals(1, answers.size());
        assertEquals(PluginResult.Status.ERROR, answers.get(0).status);
        // The error payload is the status code's name.
        assertEquals("NETWORK_ERROR", answers.get(0).payload);
    }
}
