package dorsafen.nmp.sdk;

import android.content.Context;

/**
 * Entry point of the SDK: loads its native libraries once per process and tells which build this
 * is.
 */
public class NMPSDK {

    private static final String TAG = "NMPSDK";
    private static final String SDK_VERSION = "4.2.0";
    /** An evaluation build: NMPVideoView shows the evaluation watermark. */
    private static final boolean PRODUCTION_BUILD = false;

    /**
     * Read and written only inside the synchronized load, so two threads cannot load twice.
     */
    private static boolean sLoaded;

    /**
     * Loads the player's and the DRM's native libraries; later calls do nothing.
     */
    public static synchronized void load(Context context) {
        if (!sLoaded) {
            // If a library fails to load, the error propagates and sLoaded stays false, so a later
            // call tries again.
            System.loadLibrary("cpak");
            System.loadLibrary("nmpsdk");
            sLoaded = true;
            NMPLog.i(TAG, "Native libraries loaded for " + context.getPackageName());
        }
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static boolean isProductionBuild() {
        return PRODUCTION_BUILD;
    }
}
