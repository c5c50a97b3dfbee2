package com.renfe.playrenfe.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import dorsafen.nmp.sdk.calibration.DeviceCalibration;

/**
 * Stands in for the native side of the player SDK's device calibration (its native library isn't
 * to be had here): it keeps the calibration bitrate, by which ShadowNMPMediaPlayer caps the played
 * variant; the other native settings do nothing here, as Robolectric leaves unshadowed natives.
 */
@Implements(value = DeviceCalibration.class, isInAndroidSdk = false)
public class ShadowDeviceCalibration {

    /** Max bitrate in bit/s, 0 for no cap. */
    static int calibrationBitrate;

    @Implementation
    protected static void setCalibrationBitrate(int bitrate) {
        calibrationBitrate = bitrate;
    }
}
