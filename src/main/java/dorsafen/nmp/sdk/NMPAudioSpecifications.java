package dorsafen.nmp.sdk;

import android.annotation.TargetApi;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 *  @hide
 *  NMPAudioSpecifications will try to discover system audio specifications in device, such
 *  as sample rate, buffer size and latency, and provide them along with a static called
 *  getAudioInfo, for use by other parts of a system.
 */
public class NMPAudioSpecifications {
    private static final String TAG = "NMPAudioSpecs";

    private static int sAudioLatency;
    private static int sSampleRate; // in Hertz
    private static int sFramesPerBuffer;
    private static int sBufferSize;

    /*
     * Make the constructor of NMPAudioSpecifications as private, so that no one can use it to
     * new a instance.
     */
    private NMPAudioSpecifications() {
        throw new IllegalStateException(
                "Doesn't allow instantiate this class, use static method getAudioInfo.");
    }

    /**
     * Clamps the enlarged minimum into the range from lower bound to upper bound; if the minimum
     * is an error code, the lower bound wins.
     */
    private static int calculateBufferSize() {
        // Four times the platform minimum for 16-bit stereo, which is 4 bytes per frame.
        int tempMinBufferSize = AudioTrack.getMinBufferSize(sSampleRate,
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT) * 4;

        // Bounds derived from the sample rate
        int sizeBySampleRate_lbound = sSampleRate / 4 * 4;
        // Bounds are a quarter second and three quarters of a second of stereo 16-bit data, in
        // bytes: at 48000 Hz, 48000 and 144000.
        int sizeBySampleRate_ubound = (sSampleRate * 3) / 4 * 4;

        // Minimum of requirements and above
        int temp = Math.min(tempMinBufferSize, sizeBySampleRate_ubound);
        // Maximum of requirements and above
        return Math.max(sizeBySampleRate_lbound, temp);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static AudioTrack generateTrack() {
        // Must run after the sample rate is known, because the size derives from it and getLatency
        // later reads it.
        sBufferSize = calculateBufferSize();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return new AudioTrack.Builder()
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                            .build())
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(sSampleRate)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
                            .build())
                    .setBufferSizeInBytes(sBufferSize)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .build();
        } else {
            return new AudioTrack(AudioManager.STREAM_MUSIC, sSampleRate,
                    AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, sBufferSize,
                    AudioTrack.MODE_STREAM);
        }
    }

    /**
     * getAudioInfo returns the audio specification, discovering it on the first call.
     * A temporary audio track is created to query the device and released afterwards.
     * @param context the app context used for polling devices' audio configuration
     * @return system audio specs: key attributes include: Sample_rate, Frames_per_buffer and Latency
     */
    public static Map<String, String> getAudioInfo(Context context) {
        NMPLog.i(TAG, "Enter");

        // A zero rate marks the values as undiscovered; if discovery leaves it zero, every call
        // repeats the probe.
        if (sSampleRate == 0) // Not initialized yet
        {
            getInfo(context);
            AudioTrack track = generateTrack();
            // Latency is only measured on Android TV devices.
            if (isAndroidTV(context)) {
                getLatency(track);
            }
            // Only the AudioManager path fills frames per buffer, so older devices fall back to
            // the track.
            if (sFramesPerBuffer == 0) {
                getFramesPerBufferFromTrack(track); // Get from AudioTrack if not get from AudioManager
            }
            releaseTrack(track);
        }

        Map<String, String> m = new HashMap<String, String>();
        m.put("Sample_rate", Integer.toString(sSampleRate));
        m.put("Frames_per_buffer", Integer.toString(sFramesPerBuffer));
        m.put("Latency", Integer.toString(sAudioLatency));

        NMPLog.i(TAG, "Leave with audio info: " + m.toString());
        return m;
    }

    private static void getFramesPerBufferFromTrack(AudioTrack track) {
        try {
            Method m = AudioTrack.class.getDeclaredMethod("getNativeFrameCount");
            m.setAccessible(true);
            // Divided by 8 to turn the native frame count into this value; if reflection fails it
            // stays 0.
            sFramesPerBuffer = (int) m.invoke(track) / 8;
            NMPLog.d(TAG, "fpb: " + sFramesPerBuffer);
        } catch (Exception e) {
            NMPLog.w(TAG, e.getMessage());
        }
    }

    private static void getInfo(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getInfoFromAudioManager(context);
        } else {
            getInfoFromAudioTrack();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void getInfoFromAudioManager(Context context) {

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // parseInt throws if the property is missing or non-numeric, and the exception leaves
        // getAudioInfo.
        sSampleRate = Integer
                .parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        sFramesPerBuffer = Integer
                .parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        NMPLog.d(TAG, "from audio manager: sr: " + sSampleRate + " fpb: " + sFramesPerBuffer);
    }

    private static void getInfoFromAudioTrack() {
        sSampleRate = AudioTrack.getNativeOutputSampleRate(AudioManager.STREAM_MUSIC);
        NMPLog.d(TAG, "From audio track: sr: " + sSampleRate);
    }

    private static void getLatency(AudioTrack track) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) // Count latency
        {
            try {
                Method m = AudioTrack.class.getMethod("getLatency");
                sAudioLatency = (Integer) m.invoke(track);
                // Subtract the delay contributed by the track's own buffer.
                int compensation = sBufferSize / 4 * 1000 / sSampleRate;
                sAudioLatency -= compensation;
                // Never reports negative latency when the compensation exceeds the measured value.
                sAudioLatency = Math.max(0, sAudioLatency);
                NMPLog.d(TAG, "Get latency from audio track, latency = " + sAudioLatency);
            } catch (Exception e) {
                NMPLog.w(TAG, e.getMessage());
            }
        } else {
            NMPLog.w(TAG,
                    "Current Android system can not support to get audio latency from Audio Track.");
        }

    }

    private static boolean isAndroidTV(Context context) {
        UiModeManager umm = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return umm.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    /**
     * Flush and release run on a separate thread so the caller does not block; failures are only
     * logged.
     */
    private static void releaseTrack(final AudioTrack toRelease) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    toRelease.flush();
                    toRelease.release();
                } catch (Exception e) {
                    NMPLog.w(TAG, e.getMessage());
                }
            }
        };
        thread.start();
    }
}
