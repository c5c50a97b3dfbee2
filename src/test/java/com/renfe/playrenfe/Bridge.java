package com.renfe.playrenfe;

import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The page's side of the Cordova bridge, as cordova.js drives it through prompt(): it sets the
 * polling bridge mode (0) to get the secret, sends each call with "gap:", and polls the answers.
 */
public class Bridge {

    private static final String ORIGIN = "https://localhost/index.html";

    private final CordovaBridge bridge;
    private final String secret;
    /**
     * Counts per Bridge, so callback ids run "CordovaOblazo1", "CordovaOblazo2" and so on.
     */
    private int nextCallbackId;

    public Bridge(MainActivity activity) throws ReflectiveOperationException {
        // appView is a field of CordovaActivity and bridge a field of the engine, so both are read
        // by reflection.
        Field appView = org.apache.cordova.CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        Object engine = ((CordovaWebView) appView.get(activity)).getEngine();
        Field bridgeField = engine.getClass().getDeclaredField("bridge");
        bridgeField.setAccessible(true);
        bridge = (CordovaBridge) bridgeField.get(engine);
        // "gap_init:0" selects polling mode and returns the secret that every later prompt must
        // carry.
        secret = bridge.promptOnJsPrompt(ORIGIN, "", "gap_init:0");
    }

    /** Sends one call as cordova.exec does and returns its callback id. */
    public String exec(String service, String action, String argsJson) {
        String callbackId = service + (++nextCallbackId);
        JSONArray head = new JSONArray().put(secret).put(service).put(action).put(callbackId);
        // Answers handed back by the call itself go to pending, so poll returns them ahead of
        // queued ones.
        pending.addAll(decode(bridge.promptOnJsPrompt(ORIGIN, argsJson, "gap:" + head)));
        return callbackId;
    }

    private final List<Answer> pending = new ArrayList<>();

    /** Every answer sent back to JavaScript since the last call, in order. */
    public List<Answer> poll() {
        List<Answer> answers = new ArrayList<>(pending);
        pending.clear();
        String encoded;
        do {
            encoded = bridge.promptOnJsPrompt(ORIGIN, "0", "gap_poll:" + secret);
            answers.addAll(decode(encoded));
        } while (encoded != null && encoded.endsWith("*"));
        return answers;
    }

    /** One message of the polling bridge: "<length> <message>" repeated. */
    static List<Answer> decode(String encoded) {
        List<Answer> answers = new ArrayList<>();
        int at = 0;
        // A "*" ends the list. For "3 abc" the length is 3, the message is "abc" and at moves to
        // 5.
        while (encoded != null && at < encoded.length() && encoded.charAt(at) != '*') {
            int space = encoded.indexOf(' ', at);
            int length = Integer.parseInt(encoded.substring(at, space));
            answers.add(new Answer(encoded.substring(space + 1, space + 1 + length)));
            at = space + 1 + length;
        }
        return answers;
    }

    /** A plugin result: callback id, status, whether the callback is kept, and the payload. */
    public static class Answer {
        public final String callbackId;
        public final PluginResult.Status status;
        public final boolean keep;
        public final String payload;

        Answer(String message) {
            // A message starting with 'J' is JavaScript to run, not a plugin result, so it has no
            // callback or status.
            if (message.charAt(0) == 'J') {
                callbackId = null;
                status = null;
                keep = false;
                payload = message.substring(1);
                return;
            }
            // Character 1 is the keep flag, the digits from index 2 up to the first space are the
            // PluginResult.Status ordinal, then comes the callback id and the body.
            keep = message.charAt(1) == '1';
            int space = message.indexOf(' ');
            status = PluginResult.Status.values()[Integer.parseInt(message.substring(2, space))];
            int next = message.indexOf(' ', space + 1);
            callbackId = message.substring(space + 1, next);
            String body = message.substring(next + 1);
            // Cordova's encoding: s string, n number, T/F boolean, N null; JSON otherwise.
            switch (body.isEmpty() ? ' ' : body.charAt(0)) {
                case 's': case 'n': payload = body.substring(1); break;
                case 'T': payload = "true"; break;
                case 'F': payload = "false"; break;
                case 'N': payload = "null"; break;
                default: payload = body;
            }
        }

        @Override
        public String toString() {
            return callbackId == null ? "js " + payload
                    : callbackId + " " + status + (keep ? " (kept) " : " ") + payload;
        }
    }
}
