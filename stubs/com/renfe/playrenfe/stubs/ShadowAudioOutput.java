package com.renfe.playrenfe.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * Stands in for the device's primary audio output, which Robolectric leaves unknown (0): a
 * 48 kHz output with 240 frames per buffer, as phones commonly have. AudioManager.getProperty
 * reports them, and NMPMediaPlayer reads them when it is built.
 */
@Implements(className = "android.media.AudioSystem", isInAndroidSdk = false)
public class ShadowAudioOutput extends ShadowAudioSystem {

    /**
     * Fixed here; AudioSystem reads the device's output.
     */
    @Implementation
    protected static int getPrimaryOutputSamplingRate() {
        return 48000;
    }

    @Implementation
    protected static int getPrimaryOutputFrameCount() {
        return 240;
    }
}
