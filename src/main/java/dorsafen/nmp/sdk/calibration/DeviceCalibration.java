/*
 * Keeps process-wide calibration state (a calibrated bitrate, a hardware-decoding flag and a codec
 * bitmask) in static fields and forwards each change to native code through the native setters.
 * setConfiguration parses JSON into the shared preset, builds CPU info on first use, runs
 * calibrate and then enables the codecs the preset lists. The hardware-decoding toggles
 * recalculate the bitrate from the same preset and cached CPU info. Device capability comes from
 * MediaCodecList queries: a cached any-hardware-decoder check and a secure-decoder search that
 * supplies decoder names to native code.
 */
package dorsafen.nmp.sdk.calibration;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.os.Build;

import java.util.List;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPSDKCodec;
import dorsafen.nmp.sdk.info.DeviceCPU;

public class DeviceCalibration {
    private static final String AVC_VIDEO_MIMETYPE = "video/avc";
    private static final String TAG = "DeviceCalibration";
    private static final String HEVC_VIDEO_MIMETYPE = "video/hevc";
    /**
     * Codec names are lowercased before this prefix test, and decoders matching it count as
     * software, so both decoder searches skip them.
     */
    private static final String SOFTWARE_DECODER_PREFIX = "omx.google.";
    private static final String SECURE_PLAYBACK_SUFFIX = ".secure";

    /**
     * Shared by every calibration path; setConfiguration fills it from JSON before calibration can
     * produce a meaningful bitrate.
     */
    private static DeviceCalibrationPreset gDevCalPreset = new DeviceCalibrationPreset();
    /**
     * Stays 0 until the preset's calibrateDevice runs; enable() re-sends it only when it is above
     * 0.
     */
    private static int mCalibratedBitrate;

    /**
     * When false, the bitrate is still calculated and cached but not sent to native code;
     * disable() sends 0 instead.
     */
    static boolean mCalibrationEnabled = true;
    static boolean mHWDecodingEnabled;
    /**
     * Build values are copied into fields so the API-level and Humax checks read these fields
     * rather than Build directly.
     */
    static int mBuildVersion = Build.VERSION.SDK_INT;
    static String mManufacturer = Build.MANUFACTURER;
    static String mModel = Build.MODEL;
    /**
     * OR of NMPSDKCodec values; the whole mask is sent to native code after each change.
     */
    static int mCodecMask = 0;

    private static final String JSON_CONFIG_VIDEO_HEVC = "VIDEO_HEVC";

    /**
     * Makes isHWDecodeSupported probe the codec list only once; mCanHWDecode holds the cached
     * answer.
     */
    static boolean mHWDecodingCapabilityChecked;
    static boolean mCanHWDecode;

    /**
     * Created lazily by setConfiguration and reused by the hardware-decoding toggles.
     */
    static DeviceCPU mCPU;

    private static final String HUMAX = "humaxdigital";
    private static final String HUMAX_MODEL_TCC8935 = "TCC8935_HDMI_DONGLE";
    private static final String HUMAX_MODEL_H3 = "h3";

    private static native void setCalibrationBitrate(int bitrate);
    private static native void setHardwareDecoding(boolean enabled);
    private static native void setEnabledCodecs(int codecMask);
    private static native void setVideoDecoderName(String decoderName);

    /**
     * The field is set before the native call so isHardwareDecodingEnabled reports the value
     * native code received.
     */
    private static void _setHardwareDecoding (boolean hwDecoding) {
        NMPLog.i (TAG, "Enter - hwDecoding: " + hwDecoding);
        mHWDecodingEnabled = hwDecoding;
        setHardwareDecoding (mHWDecodingEnabled);
        NMPLog.i (TAG, "Leave");
    }

    private static void setCodecFromJsonConfiguration() {
        NMPLog.d(TAG, "Enter");
        if (mCalibrationEnabled) {
            // Only HEVC can be activated from the JSON configuration
            List<String> codecsToActivate = gDevCalPreset.getCodecList();
            // Names other than VIDEO_HEVC are ignored, and enableCodec can still refuse HEVC when
            // no hardware HEVC decoder exists.
            for (String codec : codecsToActivate) {
                switch (codec) {
                case JSON_CONFIG_VIDEO_HEVC:
                    DeviceCalibration.enableCodec (NMPSDKCodec.VIDEO_HEVC);
                    break;
                default:
                    break;
                }
            }
        }
        NMPLog.d(TAG, "Leave");
    }

    public static boolean setConfiguration(String jsonData) {
        // If parsing fails, nothing is recalibrated and the previous state stays in place.
        if (gDevCalPreset.parseJSONData(jsonData)) {
            // Calibrate & Set hardware decoding
            if (mCPU == null) {
                mCPU = new DeviceCPU();
                mCPU.populateInfo();
            }
            // Calibration runs before codec activation, and it pushes both the bitrate and the
            // hardware-decoding flag.
            DeviceCalibration.calibrate(mCPU);
            setCodecFromJsonConfiguration();
            return true;
        }
        return false;
    }

    public static String getDeviceIdentifiers() {
        // Builds nested JSON by concatenation, for example
        // {"DeviceIdentifiers":{"Manufacturer":"...","Model":"...",...}}, with the six Build
        // fields as string values.
        return "{" + "\"DeviceIdentifiers\":"
                + "{" + "\"Manufacturer\":\"" + Build.MANUFACTURER + "\","
                + "\"Model\":\"" + Build.MODEL + "\","
                + "\"Product\":\"" + Build.PRODUCT + "\","
                + "\"Device\":\"" + Build.DEVICE + "\","
                + "\"Board\":\"" + Build.BOARD + "\","
                + "\"Hardware\":\"" + Build.HARDWARE + "\""
                + "}" + "}";
    }

    @TargetApi (Build.VERSION_CODES.LOLLIPOP)
    private static String getBestDecoderForMimetype(String mimeType) {
        NMPLog.i(TAG, "Enter with mimeType = " + mimeType);
        // ALL_CODECS also lists codecs meant only for special uses, such as secure playback, which
        // REGULAR_CODECS leaves out.
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] allCodecInfos = mcl.getCodecInfos();
        // An empty result means no qualifying decoder, and setVideoDecoderName tests for that.
        String best = "";
        for (MediaCodecInfo codecInfo : allCodecInfos) {
            if (!codecInfo.isEncoder()
                && !codecInfo.getName().toLowerCase().startsWith(SOFTWARE_DECODER_PREFIX)
                && isMimeTypeSupported(codecInfo, mimeType)) {

                String codecName = codecInfo.getName();
                NMPLog.i(TAG, "codecName " + codecName + " support " + mimeType);
                CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
                // These capabilities are used only to log the maximum resolution.
                MediaCodecInfo.VideoCapabilities videoCap = capabilities.getVideoCapabilities();
                NMPLog.i(TAG, "Video Capabilites max resolution is "
                        + String.valueOf(videoCap.getSupportedWidths().getUpper()) + "x"
                        + String.valueOf(videoCap.getSupportedHeights().getUpper()));
                boolean isSecure = isFeatureSupported(codecInfo, mimeType, CodecCapabilities.FEATURE_SecurePlayback);
                boolean isAdaptive = isFeatureSupported(codecInfo, mimeType, CodecCapabilities.FEATURE_AdaptivePlayback);
                // Only secure decoders become candidates, and a later one overwrites an earlier
                // one; the first that is also adaptive stops the search. For A(secure), B(secure),
                // C(secure and adaptive) the result is C; for A(secure), B(secure) it is B.
                if (isSecure) {
                    NMPLog.i(TAG, "codec support secure playback");
                    best = codecName;
                    if (isAdaptive) {
                        NMPLog.i(TAG, "we love this codec, support both secure and adaptive....");
                        break;
                    }
                }
            }
        }
        NMPLog.i(TAG, "Leave mimeType = " + mimeType + ", codecName = " + best);
        return best;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean isMimeTypeSupported(MediaCodecInfo codecInfo, String mimeType) {
        boolean isSupported = false;
        for (String type : codecInfo.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mimeType)) {
                isSupported = true;
                break;
            }
        }
        return isSupported;
    }

    private static boolean isFeatureSupported(MediaCodecInfo codecInfo, String mimeType, String feature) {
        boolean isSupported = false;

        // Below KitKat this returns false without a query, so the secure-decoder search then finds
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
            isSupported = capabilities.isFeatureSupported(feature);
            NMPLog.i(TAG, "codecName = " + codecInfo.getName() + ",mimeType = " + mimeType + "," + feature + " " + isSupported);
        }
        return isSupported;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean setVideoDecoderName() {
        NMPLog.i(TAG, "Enter");
        // Both names come from the secure-decoder search; only a found AVC decoder leads to a
        // native call.
        String avcName = getBestDecoderForMimetype(AVC_VIDEO_MIMETYPE);
        String hevcName = getBestDecoderForMimetype(HEVC_VIDEO_MIMETYPE);
        boolean ret = false;
        if (!avcName.isEmpty()) {
            // Sends "avc;hevc" when both are found and "avc;" when only AVC is found; an HEVC name
            // alone is never sent, and the method then returns false.
            String codecNames = avcName + ";";
            if (!hevcName.isEmpty()) {
                codecNames += hevcName;
            }
            setVideoDecoderName(codecNames);
            ret = true;
        } else {
            NMPLog.w(TAG, "no avc/hevc decoder found, use mimeType to find codec ...");
        }

        NMPLog.i(TAG, "Leave with ret = " + ret);
        return ret;
    }

    public static int calibrate(DeviceCPU cpu) {
        NMPLog.always(TAG, "DeviceCalibrationEnabled : " + mCalibrationEnabled);

        // The bitrate is calculated and cached even when calibration is disabled, so
        // getMaximumBitrate still reports it.
        mCalibratedBitrate = gDevCalPreset.calibrateDevice(cpu);
        if (mCalibrationEnabled) {
            NMPLog.always(TAG, "Setting Calibrated Bitrate : " + mCalibratedBitrate);
            setCalibrationBitrate(mCalibratedBitrate);
            // Hardware decoding follows whether the preset found a hardware decoder profile for
            // this device.
            _setHardwareDecoding(gDevCalPreset.foundHardwareDecoderProfile());
            NMPLog.always(TAG, "Setting Decoder : " + (mHWDecodingEnabled ? "Hardware" : "Software") + " (via calibration)");
        }

        NMPLog.always(TAG, "Leave with : " + mCalibratedBitrate);
        return mCalibratedBitrate;
    }

    public static void enable() {
        mCalibrationEnabled = true;
        // Only the cached bitrate is re-sent; the hardware-decoding flag is left as it is.
        if (mCalibratedBitrate > 0) {
            setCalibrationBitrate(mCalibratedBitrate);
        }
        NMPLog.d(TAG, "leave with : " + mCalibrationEnabled);
    }

    /**
     * Disable device calibration.
     */
    public static void disable() {
        mCalibrationEnabled = false;

        // Native code gets 0, while mCalibratedBitrate is kept so enable() can restore it.
        setCalibrationBitrate(0);

        NMPLog.d(TAG, "leave with : " + mCalibrationEnabled);
    }

    /**
     * Check is HW Decode supported?
     * @return true if HW decode is supported, false otherwise.
     */
    public static boolean isHWDecodeSupported() {

        // The first call decides the result for the life of the process; later changes to the
        // build fields have no effect.
        if (!mHWDecodingCapabilityChecked) {
            mHWDecodingCapabilityChecked = true;
            // A KitKat Humax dongle counts as capable without a query, because the codec probe
            // needs Lollipop. Any other device below Lollipop stays false.
            if (isHumaxDongle()) {
                mCanHWDecode = true;
            } else {
                if (mBuildVersion >= Build.VERSION_CODES.LOLLIPOP) {
                    mCanHWDecode = isHWDecoderAvailable(AVC_VIDEO_MIMETYPE);
                }
            }
        }
        return mCanHWDecode;
    }

    public static boolean isEnabled() {
        return mCalibrationEnabled;
    }

    public static boolean isHardwareDecodingEnabled () {
        return mHWDecodingEnabled;
    }

    public static int getMaximumBitrate() {

        return mCalibratedBitrate;
    }
    /**
     * Enable hardware decoding if the device supports it.
     * The calibrated bitrate is applied only when calibration is enabled and a hardware
     * decoder profile was found; otherwise the bitrate is set to 0.
     */
    public static void enableHardwareDecoding() {
        if (isHWDecodeSupported()) {
            // Recalculates with the CPU info cached by setConfiguration.
            mCalibratedBitrate = gDevCalPreset.calibrateDevice(mCPU);
            int bitRate = 0;
            // The bitrate sent is 0 unless calibration is enabled and the preset found a hardware
            // decoder profile.
            if (mCalibrationEnabled && gDevCalPreset.foundHardwareDecoderProfile()) {
                NMPLog.i(TAG, "Setting Calibrated Bitrate : " + mCalibratedBitrate);
                bitRate = mCalibratedBitrate;
            } else {
                NMPLog.i(TAG, "Setting Bitrate : " + bitRate);
            }

            setCalibrationBitrate(bitRate);
            NMPLog.i(TAG, "Setting Decoder : Hardware (forced)");
            _setHardwareDecoding(true);
        } else {
            NMPLog.w(TAG, "Hardware decoding is not supported on this device");
        }
    }

    public static void disableHardwareDecoding() {
        // There is no capability check here, and the bitrate is sent only when calibration is
        // enabled.
        mCalibratedBitrate = gDevCalPreset.calibrateDevice(mCPU);
        if (mCalibrationEnabled) {
            NMPLog.i(TAG, "Setting Calibrated Bitrate : " + mCalibratedBitrate);
            setCalibrationBitrate(mCalibratedBitrate);
        }
        NMPLog.i(TAG, "Setting Decoder : Software (forced)");
        _setHardwareDecoding(false);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static boolean isHWDecoderAvailable(String mimeType) {
        boolean isSupportHWDecoder = false;

        NMPLog.i(TAG, "Enter with mime type: " + mimeType);
        MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] infoList = list.getCodecInfos();

        for (MediaCodecInfo codec : infoList) {
            // The first non-software decoder listing the MIME type ends both loops; unlike the
            // secure-decoder search, no feature is required.
            if (!codec.isEncoder() && !codec.getName().toLowerCase().startsWith(SOFTWARE_DECODER_PREFIX)) {
                String[] types = codec.getSupportedTypes();
                for (String type : types) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        isSupportHWDecoder = true;
                        break;
                    }
                }
                if (isSupportHWDecoder) {
                    break;
                }
            }
        }

        NMPLog.i(TAG, "Leave with return: " + isSupportHWDecoder);
        return isSupportHWDecoder;
    }

    private static boolean isHumaxDongle() {
        // All conditions must hold: API level exactly KitKat, the manufacturer, and one of the two
        // models, all compared case-insensitively.
        return ((mBuildVersion == Build.VERSION_CODES.KITKAT) && (mManufacturer.equalsIgnoreCase(HUMAX))
                && (mModel.equalsIgnoreCase(HUMAX_MODEL_TCC8935) || mModel.equalsIgnoreCase(HUMAX_MODEL_H3)));
    }

    public static boolean enableCodec(NMPSDKCodec nmpSdkCodec) {
        NMPLog.i(TAG, "Enter with codec: " + nmpSdkCodec);
        boolean ret = false;

        // Below Lollipop every codec is refused and false is returned.
        if (mBuildVersion >= Build.VERSION_CODES.LOLLIPOP) {
            switch (nmpSdkCodec) {
            case VIDEO_HEVC:
                if (isHWDecoderAvailable(HEVC_VIDEO_MIMETYPE)) {
                    // Enabling the same codec twice leaves the mask unchanged but sends it to
                    // native code again.
                    mCodecMask |= nmpSdkCodec.getValue();
                    ret = true;
                    NMPLog.d(TAG, "mCodecMask: " + mCodecMask);
                    setEnabledCodecs (mCodecMask);
                }
                break;
            default:
                NMPLog.w(TAG, "Codec " + nmpSdkCodec + " is not supported by this device");
                break;
            }
        }

        NMPLog.i(TAG, "Leave with return: " + ret);
        return ret;
    }
    /**
     * Disable codec support.
     */
    public static void disableCodec(NMPSDKCodec nmpSdkCodec) {
        NMPLog.i(TAG, "Enter with codec: " + nmpSdkCodec);

        // The native call happens only when the bit is currently set; otherwise nothing is sent.
        if ((mCodecMask & nmpSdkCodec.getValue()) > 0) {
            mCodecMask = mCodecMask & (~nmpSdkCodec.getValue());
            NMPLog.d(TAG, "mCodecMask: " + mCodecMask);
            setEnabledCodecs (mCodecMask);
        }

        NMPLog.i(TAG, "Leave");
    }

    public static boolean codecEnabled(NMPSDKCodec nmpSdkCodec) {
        NMPLog.i(TAG, "Enter with codec: " + nmpSdkCodec);
        // Any overlapping bit between the mask and the codec's value counts as enabled.
        boolean ret = (mCodecMask & nmpSdkCodec.getValue()) > 0;
        NMPLog.i(TAG, "Leave, codec enabled: " + (ret ? "true" : "false"));
        return ret;
    }
}
