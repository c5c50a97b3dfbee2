package com.renfe.playrenfe;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.oblazo.android.commons.utils.Preferences;
import com.oblazo.server.PushServer;

import dorsafen.insight.server.CollectorServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app under Robolectric and plays the page's part of the bridge with the
 * calls in the file named by -Dcalls (one a line: service action JSON-arguments), printing every
 * answer sent back to JavaScript. Each activity the app starts runs until it finishes (at most
 * -Dseconds; its clock keeps pace with real time), and its result goes back as Android would
 * hand it. A permission the app asks for is granted. The stand-in servers of stubs/ run on 127.0.0.1. Each -Dextra.NAME=value
 * is a string extra of the intent that opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // A started activity runs for at most 120 seconds unless -Dseconds says otherwise.
        long seconds = Long.getLong("seconds", 120);
        Preferences.saveApiUrl(RuntimeEnvironment.getApplication(), new PushServer().url());
        // The server is started on the port the app is configured with; the object itself is not
        // kept.
        new CollectorServer(CollectorServer.configuredPort(RuntimeEnvironment.getApplication()));
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (String name : System.getProperties().stringPropertyNames()) {
            // "extra." is six characters, so -Dextra.foo=bar becomes the string extra foo with
            // value bar.
            if (name.startsWith("extra.")) launch.putExtra(name.substring(6), System.getProperty(name));
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Bridge bridge = new Bridge(main);
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Splitting into at most three keeps JSON arguments that contain spaces in one piece.
            String[] call = line.trim().split("\\s+", 3);
            // Blank lines split to a single empty element and are skipped, as are lines starting
            // with "#".
            if (call.length < 2 || call[0].startsWith("#")) continue;
            System.out.println("> " + line.trim());
            bridge.exec(call[0], call[1], call.length > 2 ? call[2] : "[]");
            settle();
            print(bridge.poll());
            ShadowActivity.IntentForResult started;
            // Loops until nothing else was started for a result, since a granted permission or a
            // finished activity can lead to another start.
            while ((started = shadowOf(main).getNextStartedActivityForResult()) != null) {
                // A permission request shows up as a started activity with this action; it is
                // answered in place, not run.
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.intent.getAction())) {
                    grant(main, bridge);
                } else {
                    runToFinish(main, started, bridge, seconds);
                }
            }
        }
    }

    /** Grants the permissions that the app asked for, as the user would, and hands the answer back. */
    private static void grant(Activity caller, Bridge bridge) throws Exception {
        ShadowActivity.PermissionsRequest asked = shadowOf(caller).getLastRequestedPermission();
        System.out.println("granted " + String.join(" ", asked.requestedPermissions));
        shadowOf(caller.getApplication()).grantPermissions(asked.requestedPermissions);
        // All PERMISSION_GRANTED (0).
        caller.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]);
        settle();
        print(bridge.poll());
    }

    /** Runs a started activity until it finishes, printing answers as they come; returns them. */
    public static List<Bridge.Answer> runToFinish(Activity caller, ShadowActivity.IntentForResult started,
                                    Bridge bridge, long seconds) throws Exception {
        Intent intent = started.intent;
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("started " + type.getSimpleName());
        List<Bridge.Answer> answers = new ArrayList<>();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        // Each 100 ms step advances the looper clock and also sleeps 100 ms, so the clock keeps
        // pace with real time; 120 seconds allows 1200 steps.
        for (long ms = 0; !activity.isFinishing() && ms < seconds * 1000; ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
            answers.addAll(print(bridge.poll()));
        }
        ShadowActivity shadow = shadowOf(activity);
        System.out.println("finished " + type.getSimpleName() + " result " + shadow.getResultCode());
        // The activity is destroyed before its result reaches the caller, matching the order
        // Android follows.
        controller.pause().stop().destroy();
        shadowOf(caller).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        settle();
        answers.addAll(print(bridge.poll()));
        return answers;
    }

    /** Lets the main looper run what is due, and gives background threads a moment to answer. */
    public static void settle() throws InterruptedException {
        // Twenty rounds of 25 ms give background threads about half a second; the last idle runs
        // whatever they posted during the final sleep.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Bridge.Answer> print(List<Bridge.Answer> answers) {
        for (Bridge.Answer answer : answers) {
            System.out.println("< " + answer);
        }
        return answers;
    }
}
