package dorsafen.cpak.wrapper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import dorsafen.cpak.api.IPakCoreNotifListener;
import dorsafen.cpak.api.IPakCorePakState;
import dorsafen.cpak.api.PakCore;
import dorsafen.cpak.api.PakCoreDrmAgent;
import dorsafen.cpak.api.PakCorePlatformParameters;

/**
 * Stand-in for the native DRM library (Robolectric shadows of the native methods that
 * tv.accedo.player.drm.PakInitializer reaches). There is no licence server here, and this stands
 * for one too: its licence exchange always refuses, so after initialize the agent reaches an error
 * state, never READY.
 */
public class DrmStandIn {

    @Implements(value = PakCore.class, isInAndroidSdk = false)
    public static class ShadowPakCore {
        private static PakCore sInstance;

        @Implementation
        protected static void createInstance() {
            if (sInstance == null) {
                sInstance = new PakCoreWrapper();
            }
        }

        @Implementation
        protected static void releaseInstance() {
            sInstance = null;
        }

        @Implementation
        protected static PakCore getInstance() {
            return sInstance;
        }

        @Resetter
        public static void reset() {
            sInstance = null;
        }
    }

    @Implements(value = PakCoreWrapper.class, isInAndroidSdk = false)
    public static class ShadowPakCoreWrapper {
        private final PakCorePlatformParametersWrapper mParameters = new PakCorePlatformParametersWrapper(1);
        private PakCoreDrmAgentWrapper mAgent;

        /** The core starts once it knows where its user store is. */
        @Implementation
        protected boolean start() {
            return ((ShadowPlatformParameters) org.robolectric.shadow.api.Shadow.extract(mParameters)).mUserStore != null;
        }

        @Implementation
        protected PakCorePlatformParameters getPlatformParameters() {
            return mParameters;
        }

        @Implementation
        protected synchronized PakCoreDrmAgent getDrmAgent() {
            if (mAgent == null) {
                mAgent = new PakCoreDrmAgentWrapper(2);
            }
            return mAgent;
        }

        @Implementation
        protected void releaseJniResource() {
        }
    }

    @Implements(value = PakCorePlatformParametersWrapper.class, isInAndroidSdk = false)
    public static class ShadowPlatformParameters {
        private String mUserStore;

        /** The library would keep the context for its own use; nothing here needs it. */
        @Implementation
        protected void setContext(Context context) {
        }

        @Implementation
        protected boolean setUserStoreFilePath(String path) {
            mUserStore = path;
            return path != null;
        }

        @Implementation
        protected void releaseJniResource() {
        }
    }

    @Implements(value = PakCoreDrmAgentWrapper.class, isInAndroidSdk = false)
    public static class ShadowDrmAgent {
        private final List<IPakCoreNotifListener> mListeners = new CopyOnWriteArrayList<>();
        private static final long ROUND_TRIP_MS = 200;
        private volatile IPakCorePakState mState = PakCoreDrmAgent.EPakState.INITIALIZING;

        @Implementation
        protected boolean addPakStateChangedListener(IPakCoreNotifListener listener) {
            return mListeners.add(listener);
        }

        @Implementation
        protected void removePakStateChangedListener(IPakCoreNotifListener listener) {
            mListeners.remove(listener);
        }

        @Implementation
        protected IPakCorePakState getState() {
            return mState;
        }

        /**
         * The licence exchange takes a round trip (on the main looper's clock, so that a run or
         * test decides when it ends) and is always refused.
         */
        @Implementation
        protected void initialize(String licenceServerUrl) {
            mState = PakCoreDrmAgent.EPakState.INITIALIZING;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    mState = PakCoreDrmAgent.EPakState.FATAL_ERROR_OPERATOR;
                    for (IPakCoreNotifListener listener : mListeners) {
                        listener.onNotification();
                    }
                }
            }, ROUND_TRIP_MS);
        }

        @Implementation
        protected void releaseJniResource() {
        }
    }
}
