package dorsafen.nmp.sdk;

import android.util.Log;

/** The SDK's log: android.util.Log under the caller's tag; a null message logs as "null". */
public class NMPLog {

    public static void v(String tag, String msg) {
        // android.util.Log rejects a null message, so null is logged as the text "null".
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /** Logged whatever the level: at the highest priority that isn't an assertion. */
    public static void always(String tag, String msg) {
        Log.println(Log.ERROR, tag, String.valueOf(msg));
    }
}
