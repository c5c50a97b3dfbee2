package tv.accedo.player.drm;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import dorsafen.cpak.api.IPakCoreNotifListener;
import dorsafen.cpak.api.IPakCorePakState;
import dorsafen.cpak.api.PakCore;
import dorsafen.cpak.api.PakCoreAndroidPlatformParameters;
import dorsafen.cpak.api.PakCoreDrmAgent;
import dorsafen.cpak.api.PakCorePlatformParameters;
import dorsafen.nmp.sdk.NMPLog;

import tv.accedo.player.model.DrmConfig;

/**
 * Brings up the DRM core once for the app, and initializes its DRM agent with a stream's licence
 * server before playback.
 */
public class PakInitializer {

    private static final String TAG = "PakInitializer";
    private static final String USER_STORE_FILE = "pak_user_store";

    /**
     * Created and released only under the class lock in getInstance and setActive.
     */
    private static PakInitializer sInstance;

    public interface InitializeCallback {
        void onInitializeComplete(boolean xResult);
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private PakCoreDrmAgent mDrmAgent;
    private IPakCoreNotifListener mStateListener;
    private InitializeCallback mCallback;

    public static synchronized PakInitializer getInstance() {
        if (sInstance == null) {
            sInstance = new PakInitializer();
        }
        return sInstance;
    }

    /**
     * False, when the plugin is destroyed, releases the instance and the core; true does nothing.
     */
    public static synchronized void setActive(boolean active) {
        if (!active && sInstance != null) {
            sInstance.release();
            // The agent listener is dropped before the core it belongs to is released.
            PakCore.releaseInstance();
            sInstance = null;
        }
    }

    /**
     * Creates the core, hands it the application context and the user store path, and starts it.
     */
    public boolean initialize(Activity activity) {
        // A null instance afterwards means the core could not be created.
        PakCore.createInstance();
        PakCore core = PakCore.getInstance();
        if (core == null) {
            NMPLog.e(TAG, "no PAK core instance");
            return false;
        }
        PakCorePlatformParameters parameters = core.getPlatformParameters();
        if (parameters instanceof PakCoreAndroidPlatformParameters) {
            ((PakCoreAndroidPlatformParameters) parameters).setContext(activity.getApplicationContext());
        }
        // The user store lives in the app's private files directory.
        parameters.setUserStoreFilePath(new File(activity.getFilesDir(), USER_STORE_FILE).getAbsolutePath());
        return core.start();
    }

    /**
     * Initializes the DRM agent with the config's licence server; the callback hears once, on the
     * main thread, whether the agent became READY (true) or reached an error state (false).
     */
    public void start(DrmConfig config, InitializeCallback callback) {
        // Drops any earlier callback and listener, so an earlier start cannot report into this
        // one.
        release();
        mCallback = callback;
        // Needs a core that initialize created and setActive(false) has not released.
        mDrmAgent = PakCore.getInstance().getDrmAgent();
        mStateListener = new IPakCoreNotifListener() {
            @Override
            public void onNotification() {
                // A local copy, since release may clear the field between the check and the use.
                PakCoreDrmAgent agent = mDrmAgent;
                if (agent != null) {
                    report(agent.getState());
                }
            }
        };
        // Listens before initializing, so no state change is missed.
        mDrmAgent.addPakStateChangedListener(mStateListener);
        mDrmAgent.initialize(config.getLicenseUrl());
    }

    private void report(IPakCorePakState state) {
        NMPLog.i(TAG, "PAK state: " + state);
        // INITIALIZING is a passing state. Any other state ends the wait, and any state but READY
        // reports false.
        if (state == PakCoreDrmAgent.EPakState.INITIALIZING) {
            return;
        }
        final boolean ready = state == PakCoreDrmAgent.EPakState.READY;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                InitializeCallback callback = mCallback;
                // Cleared before the call, so only the first final state reaches the callback. A
                // release before this runs drops it.
                mCallback = null;
                if (callback != null) {
                    callback.onInitializeComplete(ready);
                }
            }
        });
    }

    /**
     * Drops the callback and stops listening to the agent; safe to call more than once.
     */
    public void release() {
        mCallback = null;
        if (mDrmAgent != null && mStateListener != null) {
            mDrmAgent.removePakStateChangedListener(mStateListener);
        }
        mStateListener = null;
        mDrmAgent = null;
    }
}
