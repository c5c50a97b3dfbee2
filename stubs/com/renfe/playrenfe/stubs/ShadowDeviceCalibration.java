package com.renfe.playrenfe.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import dorsafen.nmp.sdk.calibration.DeviceCalibration;

/**
 * Stands in for the native side of the player SDK's device calibration (its native library isn't
 * to be had here): the engine keeps what it is given; ShadowNMPMediaPlayer caps the played variant
 * by the calibration bitrate.
 */
@Implements(value = DeviceCalibration.class, isInAndroidSdk = false)
public class ShadowDeviceCalibration {

    /** Max bitrate in bit/s, 0 for no cap. */
    static int calibrationBitrate;
    static boolean hardwareDecoding;
    static int enabledCodecs;
    static String videoDecoderName;

    @Implementation
    protected static void setCalibrationBitrate(int bitrate) {
        calibrationBitrate = bitrate;
    }

    @Implementation
    protected static void setHardwareDecoding(boolean enabled) {
        hardwareDecoding = enabled;
    }

    @Implementation
    protected static void setEnabledCodecs(int codecMask) {
        enabledCodecs = codecMask;
    }

    @Implementation
    protected static void setVideoDecoderName(String decoderName) {
        videoDecoderName = decoderName;
    }
}
