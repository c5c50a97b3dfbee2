package dorsafen.nmp.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import dorsafen.nmp.sdk.caption.external.Downloader;
import dorsafen.nmp.sdk.caption.external.OnDownLoadCompleteListener;
import dorsafen.nmp.sdk.caption.external.SRTParser;
import dorsafen.nmp.sdk.caption.external.SubtitleController;
import dorsafen.nmp.sdk.oc.ControlInfo;
import dorsafen.nmp.sdk.oc.OnUsageRulesListener;
import dorsafen.nmp.sdk.statistics.HTTPProcessing;
import dorsafen.nmp.sdk.statistics.INetworkInnerListener;
import dorsafen.nmp.sdk.statistics.IPlaybackInnerListener;
import dorsafen.nmp.sdk.statistics.IRenderingInnerListener;
import dorsafen.nmp.sdk.statistics.NetworkStatistics;
import dorsafen.nmp.sdk.statistics.PlaybackStatistics;
import dorsafen.nmp.sdk.statistics.RenderingStatistics;
import dorsafen.nmp.sdk.statistics.StatisticHelper;
import dorsafen.nmp.sdk.utils.ContentTypeHelper;
import dorsafen.nmp.sdk.utils.QueryStreamTypeTask;

/**
 * MediaPlayer subclass whose playback runs in native code. Native events arrive through
 * postEventFromNative and are re-posted to mEventHandler, so every listener runs on the handler's
 * looper thread, not on the thread that raised the event.
 */
public class NMPMediaPlayer extends MediaPlayer {

    private final static String TAG = "NMPMediaPlayer";

    /**
     * Holds the native player's handle. Java code never reads or writes it, so its name and type
     * must stay as the native side expects.
     */
    private long mNativeContext; // accessed by native methods

    private OnUsageRulesListener mOnUsageRulesListener;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnNMPTimedMetadataAvailableListener mOnTimedMetadataAvailableListener;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    private MediaPlayer.OnInfoListener mOnInfoListener;
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private NMPVideoView.SourceMetadataListener mOnSourceMetadataListener;
    private MediaPlayer.OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnTimedTextListener mOnTimedTextListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;

    private Context mContext = null;
    private SurfaceHolder mSurfaceHolder = null;
    private EventHandler mEventHandler = null;
    private PowerManager.WakeLock mWakeLock = null;
    private boolean mScreenOnWhilePlaying;
    private boolean mStayAwake;
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private String mOfflineUuid = "";
    private QueryStreamTypeTask mStreamTypeTask = null;
    private SubtitleController mSubtitleController = null;
    private NMPTrackInfo[] mTracks = new NMPTrackInfo[] {};
    /**
     * The constructor overwrites this with the result of NMPAudioSpecifications.getAudioInfo, and
     * that map is passed to _nativeSetup.
     */
    Map<String, String> mAudioDeviceInfo = new HashMap<String, String>();

    public native int _getSourceTimeout();

    private native void _setMaxBandwidth(int bitRate);

    private native void _setMaxResolution(int w, int h);

    private native void _setSourceTimeout(int timeout);

    private native void _pause();

    private native void _release();

    private native void _reset();

    private native void _selectOrDeselectTrack(int trackId, boolean select);

    private native void _setDataSource(String path, int preferredStreamType, String[] headerKeys,
            String[] headerValues);

    private native void _setTrackDown(boolean enable);

    private native void _setTrackDownThreshold(float ratio);

    private native void _setVideoSurface(Surface surface);

    private native void _start();

    private native void _stop();

    private native void _getTrackInfo();

    private native void _getSeekableRangeInfo(long[] range);

    private native void _resetVideoSurface();

    private native void _nativeFinalize();

    private native void _nativeSetup(Object playerRef, Object audioInfo);

    private native String _getProgramDateTime();

    private native void _seekTo(int msec);

    private native void _routerStatusNotify(int state, boolean had_hdcp, boolean has_mst_enabled);

    private native void _surfaceChanged(int width, int height);

    private native String _getStatisticString(int statistic);

    private native int _getStatisticNumber(int statistic);

    public native int setDebugLogs(int enabledLevel, int enabledComponnets, int enabledOutput);

    public NMPMediaPlayer(Context context) {
        NMPLog.i(TAG, "Enter");
        mContext = context;

        // The handler goes on the caller's looper if it has one. If it has none, it falls back to
        // the main looper, so a player made on a plain worker thread still delivers its events.
        Looper looper = Looper.myLooper();
        if (looper == null || looper.getThread().getName().contains("zutubi")) {
            // thread ZutubiTestThread.Instance will not work with handler,
            // because there are no message on its MessageQueue.
            looper = Looper.getMainLooper();
        }
        if (looper != null) {
            mEventHandler = new EventHandler(this, looper);
        }

        // This must be read before _nativeSetup, which takes the audio info as its second
        // argument.
        mAudioDeviceInfo = NMPAudioSpecifications.getAudioInfo(mContext);

        /*
         * Native setup requires a weak reference to our object. It's easier to
         * create it here than in C++.
         */
        _nativeSetup(new WeakReference<NMPMediaPlayer>(this), mAudioDeviceInfo);

        // Built after _nativeSetup because the bridge reads the position through the native
        // getCurrentPosition.
        mSubtitleController = new SubtitleController(mMediaPlayerBridge);

        // These statistics listeners are static slots. A newer player replaces the previous
        // player's listeners, and release() on any player clears them all to null.
        NetworkStatistics.setINetworkInnerListener(mNetworkInnerListener);
        PlaybackStatistics.setPlaybackInnerListener(mPlaybackInnerListener);
        RenderingStatistics.setRenderingInnerListener(mRenderingInnerListener);
        NMPLog.i(TAG, "Leave");
    }

    @Override
    public native int getCurrentPosition();

    @Override
    public native int getDuration();

    @Override
    public native boolean isPlaying();

    @Override
    public native void prepare();

    @Override
    public native void prepareAsync();

    public int getSourceTimeout() {
        NMPLog.d(TAG, "Enter");
        int timeout = _getSourceTimeout();
        NMPLog.d(TAG, "Leave with timeout: " + timeout + " seconds.");
        return timeout;
    }

    public void setMaxBandwidth(int bandWidth) {
        NMPLog.i(TAG, "Enter with bandWidth " + bandWidth);
        _setMaxBandwidth(bandWidth);
        NMPLog.i(TAG, "Leave");
    }

    public void setMaxResolution(int width, int height) {
        NMPLog.i(TAG, "Enter with max resolution: " + width + "x" + height);
        // Zero is accepted and passed on. Only negative values are logged and dropped, and then
        // the "Leave" log is skipped.
        if (width < 0 || height < 0) {
            NMPLog.e(TAG, "Invalid width:" + width + " or height: " + height);
        } else {
            _setMaxResolution(width, height);
            NMPLog.i(TAG, "Leave");
        }
    }

    public void setSourceTimeout(int timeout) {
        NMPLog.d(TAG, "Enter with timeout " + timeout);
        _setSourceTimeout(timeout);
        NMPLog.d(TAG, "Leave");
    }

    /*
     * Construct an NMPMediaPlayer from an URI
     */
    public static NMPMediaPlayer create(Context context, Uri uri) {
        return create(context, uri, null);
    }

    /**
     * On any of the caught exceptions, the half-built player is released and null is returned, so
     * callers must check for null. Exceptions of other types propagate and leave mp unreleased.
     */
    public static NMPMediaPlayer create(Context context, Uri uri, SurfaceHolder holder) {
        NMPLog.i(TAG, "Enter");
        NMPMediaPlayer mp = null;
        try {
            // The dead branch is there only so the compiler allows the IOException catch clause
            // below. Removing it while keeping that catch will not compile.
            if (false) {
                // the native calls below may raise IOException
                throw new IOException();
            }
            mp = new NMPMediaPlayer(context);
            if (holder != null) {
                mp.setDisplay(holder);
            }
            mp.setDataSource(context, uri);
            // Synchronous prepare, so this blocks until the native prepare returns. If
            // setDataSource took the asynchronous content-type query path, the native source may
            // not be set yet.
            mp.prepare();
            NMPLog.i(TAG, "Leave");
            return mp;
        } catch (IllegalArgumentException e) {
            NMPLog.e(TAG, "IllegalArgumentException: " + e.getMessage());
        } catch (SecurityException e) {
            NMPLog.e(TAG, "SecurityException: " + e.getMessage());
        } catch (IllegalStateException e) {
            NMPLog.e(TAG, "IllegalStateException: " + e.getMessage());
        } catch (IOException ioe) {
            NMPLog.e(TAG, "IOException: " + ioe.getMessage());
        }
        if (mp != null) {
            mp.release();
        }
        NMPLog.e(TAG, "Leave with null");
        return null;
    }

    /**
     * Not supported; does nothing.
     *
     * @see MediaPlayer#setNextMediaPlayer(MediaPlayer)
     *
     * @param next MediaPlayer the next MediaPlayer to be played.
     */
    @Override
    public void setNextMediaPlayer(MediaPlayer next) {
    }

    @Override
    public void setAudioSessionId(int sessionId) {
    }

    /**
     * The audio session is not supported. This always returns 0 and setAudioSessionId ignores its
     * argument.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void setAudioStreamType(int type) {
    }

    @Override
    public void setLooping(boolean looping) {
    }

    @Override
    public boolean isLooping() {
        return false;
    }

    /**
     * Unlike MediaPlayer, this changes the device-wide music stream volume, not a per-player gain.
     * Both channels are averaged, scaled to the stream's max step and truncated to an int step,
     * then clamped to [0, max]. For example, 0.5 and 1.0 average to 0.75, which gives step 11 of
     * 15.
     */
    @Override
    public void setVolume(float leftVolume, float rightVolume) {

        AudioManager manager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The float-to-int cast truncates toward zero before clamping.
        int volume = (int) ((leftVolume + rightVolume) / 2 * maxVolume);
        if (volume > maxVolume) {
            volume = maxVolume;
        }
        if (volume < 0) {
            volume = 0;
        }

        // A flags value of 0 means no volume UI is shown.
        manager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    @Override
    public void setAuxEffectSendLevel(float level) {

    }

    @Override
    public void attachAuxEffect(int effectId) {

    }

    /*
     * Sets data source. Ensures that it works for local files and http requests
     * 
     * @param uri the URI of the content you want to play.
     */
    @Override
    public void setDataSource(Context context, Uri uri) {
        setDataSource(context, uri, null);
    }

    /*
     * Sets data source. Ensures that it works for local files and http requests
     * 
     * @param uri the URI of the content you want to play.
     */
    @Override
    public void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        NMPLog.i(TAG, "Enter with URI: " + uri);
        setDataSource(uri.toString(), headers);
        NMPLog.i(TAG, "Leave");
    }

    public void setDataSource(Context context, Uri uri, Map<String, String> headers,
            int preferredStreamType) {
        NMPLog.i(TAG, "Enter with URI: " + uri);
        setDataSource(uri.toString(), headers, preferredStreamType);
        NMPLog.i(TAG, "Leave");
    }

    /*
     * Sets data source for file descriptor Called with method from MediaPlayer
     * API. Now is not implemented
     */
    @Override
    public void setDataSource(FileDescriptor fd) {

    }

    /*
     * Sets data source for file descriptor Called with method from MediaPlayer
     * API. Now is not implemented
     */
    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length) {

    }

    /*
     * Sets data source. Ensures that required path is valid.
     * 
     * @param path data source
     */
    @Override
    public void setDataSource(String path) {
        // Null arrays mean no request headers. A type of -1 means the stream type is inferred from
        // the path or queried asynchronously.
        setDataSource(path, null, null, NMPContentType.CONTENT_TYPE_UNKNOWN);
    }

    /*
     * Sets data source and request headers. Ensures that required path is
     * valid.
     * 
     * @param path data source
     * 
     * @param headers request headers which will enclosed by HTTP request.
     */
    @Override
    public void setDataSource(String path, Map<String, String> headers) {
        setDataSource(path, headers, NMPContentType.CONTENT_TYPE_UNKNOWN);
    }

    /**
     * Stream type -1 means detect it and 0 means use the supported type directly. Any other value
     * fires a MEDIA_ERROR with MEDIA_ERROR_UNSUPPORTED.
     */
    public void setDataSource(String path, Map<String, String> headers, int preferredStreamType) {
        Object[] headersPairArray = convertHeaderMapToArrays(headers);
        // Index 0 holds the keys and index 1 the values, in the same order. Both are null when
        // headers is null.
        setDataSource(path, (String[]) headersPairArray[0], (String[]) headersPairArray[1],
                preferredStreamType);
    }

    private void setDataSource(String path, String[] keys, String[] values, int preferredStreamType) {
        NMPLog.i(TAG, "path: " + path);
        // A null path throws IllegalArgumentException. An empty path reports MEDIA_ERROR_IO to the
        // error listener directly, without going through the handler, and sets nothing.
        if (isPathValid(path)) {
            // The HTTP error state is cleared before each new source, so errors from an earlier
            // source are not reported for this one.
            NetworkStatistics.resetHttpError();
            // This must run before any branch, so mOfflineUuid always matches the latest path.
            // getSeekableRangeInfo depends on it.
            storeOfflineUUID(path);
            if (preferredStreamType == NMPContentType.CONTENT_TYPE_UNKNOWN) {
                setDataSourceNoContentType(path, keys, values);
            } else if (preferredStreamType == NMPContentType.CONTENT_TYPE_HLS) {
                _setDataSource(path, preferredStreamType, keys, values);
            } else {
                fireContentUnsupportedEvent();
            }
        }
    }

    private boolean isPathValid(String path) {
        boolean ret = true;
        if (path == null) {
            throw new IllegalArgumentException();
        } else if (path.isEmpty()) {
            ret = false;
            NMPLog.w(TAG, "The Path is empty");
            if (mOnErrorListener != null) {
                mOnErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
            }
        }
        return ret;
    }

    private void setDataSourceNoContentType(String path, String[] keys, String[] values) {
        int streamType = getContentTypeFromExtension(path);
        // -1 means the extension did not decide the type. The request headers are not passed to
        // the asynchronous query, so the later _setDataSource in handleStreamContentTypeMessage
        // gets null headers.
        if (streamType == NMPContentType.CONTENT_TYPE_UNKNOWN) {
            requestContentTypeAndSetDataSourceAsync(path);
        } else if (streamType == NMPContentType.CONTENT_TYPE_HLS) {
            _setDataSource(path, streamType, keys, values);
        } else {
            fireContentUnsupportedEvent();
        }
    }

    /**
     * Keys and values are copied in one pass over entrySet, so index i of both arrays belongs to
     * the same entry.
     */
    private Object[] convertHeaderMapToArrays(Map<String, String> headers) {
        String[] keys = null;
        String[] values = null;
        if (headers != null) {
            keys = new String[headers.size()];
            values = new String[headers.size()];
            int i = 0;
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                keys[i] = entry.getKey();
                values[i] = entry.getValue();
                i++;
            }
        }
        return new Object[] {
                keys, values
        };
    }

    private void requestContentTypeAndSetDataSourceAsync(String path) {
        NMPLog.i(TAG, "Enter");
        // The query runs as a background task. The result comes back through
        // mOnStreamTypeReportedListener and is re-posted to mEventHandler, so _setDataSource
        // happens later, on the handler thread.
        mStreamTypeTask = new QueryStreamTypeTask(mOnStreamTypeReportedListener);
        mStreamTypeTask.execute(path);
        NMPLog.i(TAG, "Leave");
    }

    private void storeOfflineUUID(String path) {
        mOfflineUuid = "";
        boolean isMedia = path.endsWith("m3u8") || path.endsWith("m3u");
        boolean isFile = path.startsWith("file://");
        if (isMedia && isFile) {
            int i = path.lastIndexOf('/');
            // the 36 characters before the last '/' hold the uuid
            if (i > 42) {
                mOfflineUuid = path.substring(i - 36, i);
                NMPLog.i(TAG, "Offline uuid: " + mOfflineUuid);
            }
        }
    }

    /*
     * Called by Native code to pass all necessary environment to Java
     * NMPMediaPlayer instance
     */
    @SuppressWarnings("unused")
    private void postEventFromNative(Object nmpMediaPlayer_ref, int what, int arg1,
            int arg2, Object obj) {
        NMPLog.d(TAG, "Enter with " + what);

        NMPMediaPlayer mp = (NMPMediaPlayer) ((WeakReference) nmpMediaPlayer_ref).get();
        // If the weak reference has already been cleared, the event is still delivered to this
        // instance instead of being lost.
        if (mp == null) {
            NMPLog.e(TAG, "mp == null, assigning to 'this'");
            mp = this;
        }
        if (mp.mEventHandler != null) {
            Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            mp.mEventHandler.sendMessage(m);
        }

        NMPLog.d(TAG, "Leave");
    }

    /*
     * Calls by native code to reset java variables for particular manager after
     * call reset method.
     */
    private void copyTrackInfo(NMPTrackInfo[] tracks) {
        mTracks = tracks;
    }

    /**
     * Uses reference equality, not equals(). An external subtitle track is never in mTracks, so it
     * gives -1.
     */
    private int getInternalTrackIndex(NMPTrackInfo selectedTrack) {
        for (int i = 0; i < mTracks.length; i++) {
            if (selectedTrack == mTracks[i]) {
                return i;
            }
        }

        return -1;
    }

    private void selectOrDeselectTrack(int index, boolean select) {
        // The index refers to the filtered-plus-external list from getNMPTrackInfo, not to
        // mTracks. Here it is mapped back to the native index, or -1 for external tracks.
        NMPTrackInfo track = getNMPTrackInfo()[index];

        int internalTrackIndex = getInternalTrackIndex(track);
        if (internalTrackIndex == -1) {
            // The change is only announced when the subtitle controller reports that the selection
            // took effect.
            if (mSubtitleController.selectOrDeselectTrack(track, select)) {
                if (mEventHandler != null) {
                    /*
                     * Report the track change for external subtitles the same
                     * way as for embedded tracks: an INFO message
                     * MEDIA_INFO_METADATA_UPDATE with extra
                     * MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED.
                     */
                    Message msg = mEventHandler.obtainMessage(MEDIA_INFO,
                            MEDIA_INFO_METADATA_UPDATE,
                            MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED, null);
                    mEventHandler.sendMessage(msg);
                }
            }
        } else {
            _selectOrDeselectTrack(internalTrackIndex, select);
        }
    }

    @Override
    public void selectTrack(int index) {
        NMPLog.d(TAG, "Enter with ( " + index + " )");
        // Bounds are checked against the same list that selectOrDeselectTrack indexes, so the
        // lookup there cannot go out of range.
        if (index >= 0 && index < getNMPTrackInfo().length) {
            selectOrDeselectTrack(index, true);
            NMPLog.d(TAG, "Leave");
        } else {
            NMPLog.e(TAG, "Leave with invalid track index");
        }
    }

    @Override
    public void deselectTrack(int index) {
        NMPLog.d(TAG, "Enter with ( " + index + " )");
        if (index >= 0 && index < getNMPTrackInfo().length) {
            selectOrDeselectTrack(index, false);
            NMPLog.d(TAG, "Leave");
        } else {
            NMPLog.e(TAG, "Leave with invalid track index");
        }
    }

    /*
     * Sets surface to display video content related to current data source
     * 
     * @param sh surface holder
     */
    @Override
    public void setDisplay(SurfaceHolder sh) {
        NMPLog.i(TAG, "Enter with SurfaceHolder " + sh);
        // The holder is kept so that updateSurfaceScreenOn can toggle keep-screen-on. A null
        // holder, or a holder without a surface, resets the native surface.
        mSurfaceHolder = sh;
        Surface surface = null;
        if (sh != null) {
            surface = sh.getSurface();
        }

        if (surface != null) {
            NMPLog.i(TAG, "Set display with valid surface.");
            _setVideoSurface(surface);
            updateSurfaceScreenOn();
        } else {
            NMPLog.i(TAG, "Reset surface.");
            _resetVideoSurface();
        }
        NMPLog.i(TAG, "Leave");
    }

    /**
     * Scaling modes are never supported. setVideoScalingMode only logs and changes nothing.
     */
    private boolean isVideoScalingModeSupported(int mode) {
        NMPLog.d(TAG, "User try to use scaling mode: " + mode);
        return false;
    }

    @Override
    public void setVideoScalingMode(int mode) {
        if (!isVideoScalingModeSupported(mode)) {
            NMPLog.e(TAG, "Scaling mode " + mode + " is not supported");
        }
    }

    /*
     * Sets surface which will be used by the SurfaceFlinger to reflect data
     * content
     * 
     * @param surface
     */
    @Override
    public void setSurface(Surface surface) {
        NMPLog.i(TAG, "Enter with surface " + surface);
        // With a bare Surface there is no holder, so setScreenOnWhilePlaying has no effect from
        // here on.
        mSurfaceHolder = null;

        if (surface != null) {
            _setVideoSurface(surface);
            updateSurfaceScreenOn();
        } else {
            _resetVideoSurface();
        }
        NMPLog.i(TAG, "Leave");
    }

    /*
     * Gets width of video content
     * 
     * @return video width
     */
    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    /*
     * Gets height of video content
     * 
     * @return video height
     */
    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }

    /*
     * Gets available ranges to seek within player. NB: Seek available range
     * could be updated while content is played
     * 
     * @return available range for seek operation
     */
    public long[] getSeekableRangeInfo() {
        long[] seekableInfo = new long[] {
                0, 0
        };
        String log;
        // For offline content the range comes from a shared-preferences value stored in seconds
        // under the uuid, not from native code. The start is always 0. If no value is stored, the
        // end is 0, so every seek clamps to 0.
        if (!mOfflineUuid.isEmpty()) {
            SharedPreferences store = mContext.getSharedPreferences("DownloadManagerImp", Context.MODE_MULTI_PROCESS);
            // The value is widened to long before multiplying, so large second counts do not
            // overflow int. For example, 7200 s gives 7,200,000 ms.
            seekableInfo[1] = 1000 * (long)store.getInt(mOfflineUuid, 0); //from secs to ms
            log = "offline seekable range " + seekableInfo[1];
        } else {
            _getSeekableRangeInfo(seekableInfo);
            log = "online seekable range: " + seekableInfo[0] + " - " + seekableInfo[1];
        }
        NMPLog.i(TAG, log);
        return seekableInfo;
    }

    @Override
    public void seekTo(int msec) {
        NMPLog.i(TAG, "Enter with milliseconds: " + msec);
        // The target is clamped into [start, end] of the seekable range. For example, a range of
        // 5000..60000 turns seekTo(90000) into 60000 and seekTo(1000) into 5000.
        long[] seekableRangeInfo = this.getSeekableRangeInfo();
        int position = msec;
        if (msec < seekableRangeInfo[0]) {
            position = (int)seekableRangeInfo[0];
        } else if (msec > seekableRangeInfo[1]) {
            position = (int)seekableRangeInfo[1];
        }
        _seekTo(position);
        mSubtitleController.seekTo(position);
        NMPLog.i(TAG, "Leave");
    }

    /**
     * Starts playback of content which is selected via SetDataSource method.
     */
    @Override
    public void start() {
        NMPLog.i(TAG, "Enter");
        // The wake lock and keep-screen-on are taken before native playback starts.
        stayAwake(true);
        _start();
        mSubtitleController.start();
        NMPLog.i(TAG, "Leave");
    }

    @Override
    public void stop() {
        NMPLog.i(TAG, "Enter");
        // The size is cleared here. The next MEDIA_SET_VIDEO_SIZE event from native code sets it
        // again.
        mVideoWidth = 0;
        mVideoHeight = 0;
        stayAwake(false);
        _stop();
        mSubtitleController.reset();
        NMPLog.i(TAG, "Leave");
    }

    @Override
    public void pause() {
        NMPLog.i(TAG, "Enter");
        stayAwake(false);
        _pause();
        mSubtitleController.pause();
        NMPLog.i(TAG, "Leave");
    }

    /*
     * This function does final player object normalization.
     *
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() {
        // Native resources are freed from the finalizer as well as from release(), so
        // _nativeFinalize must tolerate a player that has already been released.
        _nativeFinalize();
        super.finalize();
    }

    /**
     * Resets current NMPMediaPlayer to initial state and enables it use with
     * another data source.
     */
    @Override
    public void reset() {
        NMPLog.i(TAG, "Enter");
        stayAwake(false);// updateSurfaceScreenOn
        _reset();
        mSubtitleController.reset();
        // The cached tracks are emptied so that getNMPTrackInfo lists no stale native tracks until
        // the next prepare.
        mTracks = new NMPTrackInfo[0];

        StatisticHelper.dataClear();

        if (mStreamTypeTask != null) {
            // A content-type query still running for the old source must not set it afterwards.
            mStreamTypeTask.cancel(true);
        }
        if (mEventHandler != null) {
            // Drops native events that were queued for the old source, so they are not delivered
            // after the reset.
            mEventHandler.removeCallbacksAndMessages(null); // remove pending messages
        }
        NMPLog.i(TAG, "Leave");
    }

    /**
     * After release, mSubtitleController and mTracks are null. Later calls to track, seek or start
     * methods will throw NullPointerException.
     */
    @Override
    public void release() {
        NMPLog.i(TAG, "Enter");
        stayAwake(false);
        // Called again explicitly even though stayAwake already called it. It leaves the surface
        // without keep-screen-on before the holder is abandoned.
        updateSurfaceScreenOn();
        mOnPreparedListener = null;
        mOnBufferingUpdateListener = null;
        mOnCompletionListener = null;
        mOnSeekCompleteListener = null;
        mOnErrorListener = null;
        mOnInfoListener = null;
        mOnVideoSizeChangedListener = null;
        if (mSubtitleController != null) {
            // Stops its caption updates, which would go on posting to the handler.
            mSubtitleController.reset();
        }
        mSubtitleController = null;
        mTracks = null;

        NetworkStatistics.setINetworkInnerListener(null);
        PlaybackStatistics.setPlaybackInnerListener(null);
        RenderingStatistics.setRenderingInnerListener(null);
        StatisticHelper.dataClear();

        // super.release() runs before _release(), so the base MediaPlayer state is torn down
        // before the native player is freed.
        super.release();

        _release();
        if (mStreamTypeTask != null) {
            mStreamTypeTask.cancel(true);
        }
        if (mEventHandler != null) {
            // Drops queued native and subtitle events, so no listener hears of them and no native
            // call runs on the freed player.
            mEventHandler.removeCallbacksAndMessages(null);
        }
        NMPLog.i(TAG, "Leave");
    }

    @Override
    public void setScreenOnWhilePlaying(boolean screenOn) {
        // Only a real change to the setting updates the surface.
        if (mScreenOnWhilePlaying != screenOn) {
            if (screenOn && mSurfaceHolder == null) {
                NMPLog.w(TAG,
                        "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
            }
            mScreenOnWhilePlaying = screenOn;
            updateSurfaceScreenOn();
        }
    }

    /**
     * The flag is recorded even without a wake lock, because keep-screen-on depends on mStayAwake
     * and not on the lock.
     */
    private void stayAwake(boolean awake) {
        if (mWakeLock != null) {
            if (awake && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            } else if (!awake && mWakeLock.isHeld()) {
                mWakeLock.release();
            }
        }
        mStayAwake = awake;
        updateSurfaceScreenOn();
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        boolean washeld = false;
        if (mWakeLock != null) {
            if (mWakeLock.isHeld()) {
                washeld = true;
                mWakeLock.release();
            }
            mWakeLock = null;
        }

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ON_AFTER_RELEASE is always added to the caller's mode.
        mWakeLock = pm.newWakeLock(mode | PowerManager.ON_AFTER_RELEASE, NMPMediaPlayer.class.getName());
        // The lock is not reference-counted, so one release() undoes any number of acquire()
        // calls. stayAwake also checks isHeld.
        mWakeLock.setReferenceCounted(false);
        if (washeld) {
            mWakeLock.acquire();
        }
    }

    private void updateSurfaceScreenOn() {
        if (mSurfaceHolder != null) {
            NMPLog.i(TAG, "mScreenOnWhilePlaying: " + mScreenOnWhilePlaying
                    + " , mStayAwake " + mStayAwake);
            // The screen stays on only while both the app setting and the playing state are true.
            mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
        }
    }

    /*
     * Passes the router status to the native player.
     */
    public void routerStatusChanged(int state, boolean had_hdcp, boolean has_mst_enabled) {
        _routerStatusNotify(state, had_hdcp, has_mst_enabled);
    }

    // ==============================
    // Listener
    // ==============================

    /**
     * Register a callback to be invoked when the status of a network stream's buffer has changed.
     *
     * @see MediaPlayer#setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener)
     *
     * @param listener the callback that will be run.
     */
    @Override
    public void setOnBufferingUpdateListener(
            MediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    /**
     * Register a callback to be invoked when the end of a media source has been reached during playback.
     *
     * @see MediaPlayer#setOnCompletionListener(MediaPlayer.OnCompletionListener)
     *
     * @param listener the callback that will be run.
     */
    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    /**
     * Register a callback to be invoked when an error has happened during an asynchronous operation.
     *
     * @see MediaPlayer#setOnErrorListener(MediaPlayer.OnErrorListener)
     *
     * @param listener the callback that will be run.
     */
    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * Register a callback to be invoked when an info or warning is available.
     *
     * @see MediaPlayer#setOnInfoListener(MediaPlayer.OnInfoListener)
     *
     * @param listener the callback that will be run.
     */
    @Override
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * Register a callback to be invoked when the media source is ready to start playback.
     *
     * @see MediaPlayer#setOnPreparedListener(MediaPlayer.OnPreparedListener)
     *
     * @param listener the callback that will be run.
     */
    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /**
     * Register a callback to be invoked when a seek operation has been completed.
     *
     * @see MediaPlayer#setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener)
     *
     * @param listener the callback that will be run.
     */
    @Override
    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    /**
     * Register a callback to be invoked when the video size is known or updated.
     *
     * @see MediaPlayer#setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener)
     *
     * @param listener the callback that will be run.
     */
    @Override
    public void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    /**
     * Handle onUsageRulesListener callback on the specified listener
     * 
     * @param listener the callback that will be run
     */
    public void setOnUsageRulesListener(OnUsageRulesListener listener) {
        mOnUsageRulesListener = listener;
    }

    /**
     * Handle SourceMetadataListener callback on the specified listener
     * 
     * @param listener the callback that will be run
     */
    public void setSourceMetadataListener(NMPVideoView.SourceMetadataListener listener) {
        mOnSourceMetadataListener = listener;
    }

    /**
     * Handle OnTimedTextListener callback on the specified listener
     * 
     * @param listener the callback that will be run
     */
    public void setOnTimedTextListener(OnTimedTextListener listener) {
        mOnTimedTextListener = listener;
    }

    /**
     * Handle OnNMPTimedMetadataAvailableListener callback on the specified listener
     * 
     * @param listener the callback that will be run
     */
    public void setOnTimedMetaDataAvailableListener(OnNMPTimedMetadataAvailableListener listener) {
        mOnTimedMetadataAvailableListener = listener;
    }

    // ==============================
    // External subtitles
    // ==============================

    /**
     * Adds an external subtitle source file
     * <p>
     * Currently supported format: application/x-subrip, which is SubRip
     * <p>
     * Use {@link #getNMPTrackInfo()} to view the track list.
     *
     * @param uri
     *            the url of the subtitle file.
     * @param mimeType
     *            the mimeType of the subtitle file.
     * @param xLanguage
     *            the language code of the subtitle file.
     */
    public boolean addSubtitleSource(String uri, String mimeType, String xLanguage) {
        NMPLog.d(TAG, "Enter with xLanguage: " + xLanguage + " , mimeType:" + mimeType);
        // Only SubRip is accepted, compared without case. The result only says whether the
        // download started. Parsing happens later, in mOnDownLoadCompleteListener.
        if (mimeType != null && "application/x-subrip".equalsIgnoreCase(mimeType)) {
            boolean isDownloadStarted = Downloader
                    .start(uri, mOnDownLoadCompleteListener, xLanguage);
            NMPLog.d(TAG, "Leave with " + isDownloadStarted);
            return isDownloadStarted;
        } else {
            NMPLog.e(TAG, "Leave with invalid mimeType");
            return false;
        }
    }

    /**
     * Adds an external subtitle source byte stream
     * <p>
     * Currently supported format: application/x-subrip, which is SubRip
     * <p>
     * Use {@link #getNMPTrackInfo()} to view the track list.
     *
     * @param data
     *            the byte steam of the subtitle file.
     * @param mimeType
     *            the mimeType of the subtitle file.
     * @param xLanguage
     *            the language code of the subtitle file.
     */
    public boolean addSubtitleSource(byte[] data, String mimeType, String xLanguage) {
        NMPLog.d(TAG, "Enter with xLanguage: " + xLanguage + " , mimeType:" + mimeType);
        if (mimeType != null && "application/x-subrip".equalsIgnoreCase(mimeType)) {
            boolean isParseSucess = handleSRTContent(xLanguage, data);
            NMPLog.e(TAG, "Leave with " + isParseSucess);
            return isParseSucess;
        } else {
            NMPLog.e(TAG, "Leave with invalid mimeType");
            return false;
        }
    }

    /**
     * Runs on the Downloader's callback thread. The token is the language given to
     * Downloader.start, and the language parameter is not used.
     */
    private OnDownLoadCompleteListener mOnDownLoadCompleteListener = new OnDownLoadCompleteListener() {

        /**
         * Invoked when the subtitle file has been downloaded; the token is the
         * language passed to the downloader.
         */
        @Override
        public void onDownLoadComplete(int statusCode, byte[] responseBody, int contentLength,
                String language, Object objtoken) {
            String xLanguage = (String) objtoken;
            handleSRTContent(xLanguage, responseBody);
        }

        /**
         * this method will be invoked when file downLoading has encountered
         * with error
         */
        @Override
        public void onDownloadError(int statusCode, Object objtoken) {
            NMPLog.e(TAG, "Subtitle Download Error with responseCode: " + statusCode);
        }
    };

    /**
     * Returns false when nothing parses or when the player has been released, that is, when
     * mSubtitleController is null. Otherwise the samples become an external track, and a
     * tracks-changed INFO is posted.
     */
    private boolean handleSRTContent(String language, byte[] responseBody) {
        NMPLog.d(TAG, "Enter with language: " + language);
        NMPTimedText[] textSamples = SRTParser.parseCaptions(responseBody);
        boolean parseSucess = false;
        if (textSamples.length > 0 && mSubtitleController != null) {
            mSubtitleController.addTimedTexts(language, textSamples);
            parseSucess = true;
            if (mEventHandler != null) {
                /*
                 * Report the track change for external subtitles the same way
                 * as for embedded tracks: an INFO message with 802.
                 */
                Message msg = mEventHandler.obtainMessage(MEDIA_INFO,
                        MEDIA_INFO_METADATA_UPDATE,
                        MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED, null);
                mEventHandler.sendMessage(msg);
            }
        }
        NMPLog.d(TAG, "Leave with " + parseSucess);
        return parseSucess;

    }

    /**
     * Lets SubtitleController read the playback position and post cues without holding the player.
     * Cues come back as MEDIA_SUBTITLE_DATA with arg1 set to MEDIA_METADATA_TIMED_TEXT, and
     * handleSubtitleMessage sends them to mOnTimedTextListener.
     */
    private SubtitleController.MediaPlayerBridge mMediaPlayerBridge = new SubtitleController.MediaPlayerBridge() {

        @Override
        public int getCurrentPosition() {
            return NMPMediaPlayer.this.getCurrentPosition();
        }

        @Override
        public void postTimedText(NMPTimedText timedText) {
            if (mEventHandler != null) {
                Message msg = mEventHandler.obtainMessage(MEDIA_SUBTITLE_DATA,
                        MEDIA_METADATA_TIMED_TEXT, 0, timedText);
                mEventHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Order matters: native tracks that pass the filter come first, then external subtitle tracks.
     * selectTrack and deselectTrack index into this combined list.
     */
    public NMPTrackInfo[] getNMPTrackInfo() {
        NMPLog.d(TAG, "Enter");
        ArrayList<NMPTrackInfo> trackInfos = removeUnsupportedTracks(mTracks);

        ArrayList<NMPTrackInfo> externalTracks = mSubtitleController.getTracks();
        if (!externalTracks.isEmpty()) {
            NMPLog.i(TAG, "add external tracks");
            trackInfos.addAll(externalTracks);
        }

        NMPTrackInfo[] trackInfosResultArray = trackInfos
                .toArray(new NMPTrackInfo[trackInfos.size()]);

        NMPLog.d(TAG, "Leave with track infos: " + trackInfosResultArray);
        return trackInfosResultArray;

    }

    /*
     * Keeps all tracks that are not timed text, and the timed-text tracks
     * whose encode type is between EIA_608 (1) and SMPTE (6).
     */
    private ArrayList<NMPTrackInfo> removeUnsupportedTracks(NMPTrackInfo[] trackInfos) {
        boolean isSupported = false;
        ArrayList<NMPTrackInfo> trackInfosResult = new ArrayList<NMPTrackInfo>();

        for (int i = 0; i < trackInfos.length; i++) {
            NMPTrackInfo track = trackInfos[i];
            int trackType = track.getTrackType();

            if (trackType == NMPTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                switch (track.getEncodeType()) {
                    case NMPTrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_EIA_608:
                    case NMPTrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_EIA_708:
                    case NMPTrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_ID3:
                    case NMPTrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_WEBVTT:
                    case NMPTrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_SRT:
                    case NMPTrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_SMPTE:
                        isSupported = true;
                        break;
                    default:
                        isSupported = false;
                        break;
                }
            } else {
                isSupported = true;
            }
            if (isSupported) {
                trackInfosResult.add(track);
            }
        }
        return trackInfosResult;
    }

    private QueryStreamTypeTask.OnStreamTypeReportedListener mOnStreamTypeReportedListener = new QueryStreamTypeTask.OnStreamTypeReportedListener() {
        @Override
        public void onStreamTypeReported(QueryStreamTypeTask.StreamTypeData data) {
            NMPLog.i(TAG, "Enter with Content-Type = " + data.getStreamType());
            if (mEventHandler != null) {
                Message msg = mEventHandler.obtainMessage(MEDIA_STREAM_CONTENT_TYPE, data);
                mEventHandler.sendMessage(msg);
            }
            NMPLog.d(TAG, "Leave");
        }
    };

    private void fireContentUnsupportedEvent() {
        if (mEventHandler != null) {
            int what = MediaPlayer.MEDIA_ERROR_UNKNOWN;
            int extra = MEDIA_ERROR_UNSUPPORTED;
            Message msg = mEventHandler.obtainMessage(MEDIA_ERROR, what, extra, null);
            mEventHandler.sendMessage(msg);
        }
    }

    /**
     * The scheme and query are stripped, so only the path decides the type. A -1 result leads to
     * the asynchronous query.
     */
    private int getContentTypeFromExtension(String path) {
        String pathWithoutScheme = Uri.parse(path).getPath();
        return ContentTypeHelper.getContentType(pathWithoutScheme);
    }

    /**
     * The format is chosen by whether there is a literal 'Z' and whether there is a fractional
     * part. For example, "2000-01-01T00:00:00.000Z" uses the quoted-Z format with millis, parsed
     * as UTC. Returns null when parsing fails.
     */
    protected Date generateDatebyFormat(String sdate) {
        Date date = null;
        int indexZ = sdate.indexOf('Z');
        int indexDot = sdate.indexOf('.');
        String string_format;

        if (indexZ == -1) {
            if (indexDot == -1) {
                string_format = "yyyy-MM-dd'T'HH:mm:ssZ";
            } else {
                string_format = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
            }
        } else {
            if (indexDot == -1) {
                string_format = "yyyy-MM-dd'T'HH:mm:ss'Z'";
            } else {
                string_format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
            }
        }

        SimpleDateFormat format = new SimpleDateFormat(string_format);

        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            date = format.parse(sdate);
        } catch (ParseException e) {
        }
        return date;
    }

    // ==============================
    // Interface Classes
    // ==============================

    public interface OnTimedTextListener {
        void onTimedText(MediaPlayer mp, NMPTimedText text);
    }

    public interface OnNMPTimedMetadataAvailableListener {
        void onTimedMetaDataAvailable(MediaPlayer mp, NMPTimedMetaData timedMetaData);
    }

    /**
     * A native value of null or "0" means there is no program date-time, so null is returned.
     */
    public Date getCurrentDate() {
        String date = _getProgramDateTime();
        if (date != null && !"0".equals(date)) {
            return generateDatebyFormat(date);
        } else {
            return null;
        }
    }

    // ==============================
    // EventHandler
    // ==============================

    // Message IDs
    private static final int MEDIA_NOP = 0; // System message
    private static final int MEDIA_PREPARED = 1;
    private static final int MEDIA_PLAYBACK_COMPLETE = 2;
    private static final int MEDIA_BUFFERING_UPDATE = 3;
    private static final int MEDIA_SEEK_COMPLETE = 4;
    private static final int MEDIA_SET_VIDEO_SIZE = 5;
    private static final int MEDIA_STARTED = 6;
    private static final int MEDIA_PAUSED = 7;
    private static final int MEDIA_STOPPED = 8;
    private static final int MEDIA_SKIPPED = 9; // System message
    private static final int MEDIA_TIMED_TEXT = 99; // System message
    private static final int MEDIA_ERROR = 100;
    private static final int MEDIA_ENCRYPTED = 300;
    private static final int MEDIA_INFO = 200;
    private static final int MEDIA_SOURCE_METADATA = 310; // Software component
                                                          // internal message
    private static final int MEDIA_OUTPUT_ACCESS_STATUS = 202; // Software
                                                               // component
                                                               // internal
                                                               // message
    private static final int MEDIA_STREAM_CONTENT_TYPE = 400; // Software
                                                               // component
                                                               // internal
                                                               // message
    private static final int MEDIA_STATISTIC = 199; // Software component
                                                    // internal message
    private static final int MEDIA_SUBTITLE_DATA = 201;

    private static final int MEDIA_METADATA_TIMED_TEXT = 1;
    private static final int MEDIA_METADATA_ID3_TAG = 2;

    // Statistics message IDs
    private static final int MEDIA_STATISTIC_AVAILABLE_BITRATES_CHANGE = 10; // Software
                                                                             // component
                                                                             // internal
                                                                             // message
    private static final int MEDIA_STATISTIC_SELECTED_BITRATE_CHANGE = 11; // Software
                                                                           // component
                                                                           // internal
                                                                           // message
    private static final int MEDIA_STATISTIC_URL_CHANGE = 12; // Software
                                                              // component
                                                              // internal
                                                              // message
    private static final int MEDIA_STATISTIC_HTTP_PROCESSING = 35;

    private static final int MEDIA_STATISTIC_GET_URL = 13;
    private static final int MEDIA_STATISTIC_GET_FINAL_URL = 14;
    private static final int MEDIA_STATISTIC_GET_FINAL_IP = 15;
    private static final int MEDIA_STATISTIC_GET_BYTES_DOWNLOADED = 16;
    private static final int MEDIA_STATISTIC_GET_DOWNLOAD_BITRATE = 17;
    private static final int MEDIA_STATISTIC_GET_DOWNLOAD_BITRATE_AVG = 18;
    private static final int MEDIA_STATISTIC_STREAM_BITRATE_CHANGE = 20; // Software
                                                                         // component
                                                                         // internal
                                                                         // message
    private static final int MEDIA_STATISTIC_GET_BUFFERED_DURATION = 21;
    private static final int MEDIA_STATISTIC_GET_FRAMES_PER_SECOND = 30;
    private static final int MEDIA_STATISTIC_GET_FRAMES_PER_SECOND_NOMINAL = 31;
    private static final int MEDIA_STATISTIC_GET_FRAME_DROPS = 32;
    private static final int MEDIA_STATISTIC_GET_FRAME_DROPS_PER_SECOND = 33;

    private static final int MEDIA_STATISTIC_ERROR_CHANGED = 34; // Software
                                                                 // component
                                                                 // internal
                                                                 // message

    /**
     * Unspecified media player info.
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_UNKNOWN = 1;

    /**
     * The media cannot be seeked (e.g live stream)
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

    /**
     * A new set of metadata is available.
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    /**
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_STALLED = 799;

    /**
     * Bad interleaving means that a media has been improperly interleaved or not interleaved at all, e.g has all the
     * video samples first then all the audio ones. Video is playing but a lot of disk seek may be happening.
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;

    /**
     * Indicate that there are changes in metadata tracks <br>
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_EXTERNAL_METADATA_UPDATE = 803;

    /**
     * Extra value of MEDIA_INFO_METADATA_UPDATE message that signal the tracks changes.
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED = 1;
    /**
     * Extra value that signals a change on the current date in time sequence.
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_METADATA_EXTRA_CURRENT_DATE = 2;

    /**
     * Indicate that subtitle is failed to add.
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_UNSUPPORTED_SUBTITLE = 901;

    /**
     * Indicate a subtitle track times-out
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_SUBTITLE_TIMED_OUT = 902;

    /**
     * The player was started as the next player.
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_STARTED_AS_NEXT = 2;

    /**
     * The first video frame has been rendered.
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_VIDEO_RENDERING_START = 3;

    /**
     * The embedded subtitle driver error.
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_TIMED_TEXT_ERROR = 900;

    /**
     * The video is too complex for the decoder: it can't decode frames fast
     * enough. Possibly only the audio plays fine at this stage.
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

    /**
     * MediaPlayer is temporarily pausing playback internally in order to
     * buffer more data.
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_BUFFERING_START = 701;

    /**
     * MediaPlayer is resuming playback after filling buffers.
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    /**
     * Bandwidth in recent past
     *
     * @see android.media.MediaPlayer.OnInfoListener
     */
    public static final int MEDIA_INFO_NETWORK_BANDWIDTH = 703;

    /**
     * Unspecified media player error.
     *
     * @see android.media.MediaPlayer.OnErrorListener
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    /**
     * Media server died.
     *
     * @see android.media.MediaPlayer.OnErrorListener
     */
    public static final int MEDIA_ERROR_SERVER_DIED = 100;

    /**
     * The video is streamed and its container is not valid for progressive
     * playback i.e the video's index (e.g moov atom) is not at the start of the
     * file.
     *
     * @see android.media.MediaPlayer.OnErrorListener
     */
    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    public static final int MEDIA_ERROR_TIMED_OUT = -110; // timed out

    public static final int MEDIA_ERROR_IO = -1004; // I/O error

    public static final int MEDIA_ERROR_MALFORMED = -1007; // parser error

    public static final int MEDIA_ERROR_UNSUPPORTED = -1010; // unsupported

    public static final int MEDIA_ERROR_SSL_UNKNOWN = -1301; // internal error

    public static final int MEDIA_ERROR_SSL_CONNECT = -1302; // ssl connect error

    // cacert error
    public static final int MEDIA_ERROR_SSL_CACERT = -1303;

    public static final int MEDIA_ERROR_SSL_CACERT_BADFILE = -1304; // invalid
                                                                    // cacert
                                                                    // file

    public static final int MEDIA_ERROR_OPY_LICENSE_INVALID = -1350;
    public static final int MEDIA_ERROR_OPY_LICENSE_EXPIRED = -1351;

    /**
     * All handler methods run on the looper chosen in the constructor. Listener fields are read
     * when the message is handled; release() drops the messages still queued.
     */
    private class EventHandler extends Handler {
        private NMPMediaPlayer mMediaPlayer;

        public EventHandler(NMPMediaPlayer mp, Looper looper) {
            super(looper);
            mMediaPlayer = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            NMPLog.d(TAG, "Enter with msg.what: " + msg.what);
            switch (msg.what) {
                // Tracks are fetched before onPrepared, so the listener already sees
                // getNMPTrackInfo filled in.
                case MEDIA_PREPARED:
                    handleMediaPreparedMessage();
                    break;
                case MEDIA_SEEK_COMPLETE:
                    handleSeekCompleteMessage();
                    break;
                case MEDIA_SET_VIDEO_SIZE:
                    handleSetVideoSizeMessage(msg);
                    break;
                case MEDIA_STARTED:
                case MEDIA_PAUSED:
                case MEDIA_STOPPED:
                case MEDIA_SKIPPED:
                case MEDIA_NOP:
                    break;
                case MEDIA_TIMED_TEXT:
                case MEDIA_SUBTITLE_DATA:
                    handleSubtitleMessage(msg);
                    break;
                case MEDIA_BUFFERING_UPDATE:
                    handleBufferingUpdateMessage(msg);
                    break;
                case MEDIA_PLAYBACK_COMPLETE:
                    handlePlaybackCompleteMessage();
                    break;
                case MEDIA_ERROR:
                    handleMediaErrorMessage(msg);
                    break;
                case MEDIA_INFO:
                    handleMediaInfoMessage(msg);
                    break;
                case MEDIA_SOURCE_METADATA:
                    handleMediaMetadataMessage(msg);
                    break;
                case MEDIA_OUTPUT_ACCESS_STATUS:
                    handleMediaOutputAccessStatusMessage(msg);
                    break;
                case MEDIA_STREAM_CONTENT_TYPE:
                    handleStreamContentTypeMessage(msg);
                    break;
                case MEDIA_STATISTIC:
                    handleMediaStatisticMessage(msg);
                    break;
                default:
                    NMPLog.e(TAG, "Unknown message type " + msg.what);
            }
            NMPLog.d(TAG, "Leave");
        }

        private void handleMediaPreparedMessage() {
            _getTrackInfo();
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mMediaPlayer);
            }
        }

        private void handleMediaStatisticMessage(Message msg) {
            NMPLog.d(TAG, "Statistics (" + msg.arg1 + ")");
            switch (msg.arg1) {
                case MEDIA_STATISTIC_AVAILABLE_BITRATES_CHANGE:
                    // For this sub-event, obj must be an int array. A null obj throws here.
                    int[] bitrates = (int[])msg.obj;
                    NMPLog.d(TAG, "bitrates number: " + bitrates.length);
                    for (int bitrate : bitrates) {
                        NMPLog.w(TAG, "bitrate: "+ bitrate);
                    }
                    NetworkStatistics.availableBitratesChanged(bitrates);
                    break;
                case MEDIA_STATISTIC_SELECTED_BITRATE_CHANGE:
                    NMPLog.d(TAG, "bitrate " + msg.arg2);
                    NetworkStatistics.selectedBitrateChanged(msg.arg2);
                    break;
                case MEDIA_STATISTIC_URL_CHANGE:
                    NMPLog.d(TAG, msg.obj.toString());
                    NetworkStatistics.urlChanged(msg.obj.toString());
                    break;
                case MEDIA_STATISTIC_ERROR_CHANGED:
                    NMPLog.d(TAG, "MEDIA_STATISTIC_ERROR_CHANGED ");
                    NetworkStatistics.errorChanged();
                    break;
                case MEDIA_STATISTIC_HTTP_PROCESSING:
                    NMPLog.d(TAG, "MEDIA_STATISTIC_HTTP_PROCESSING ");
                    NetworkStatistics.httpProcessingEnded((HTTPProcessing)msg.obj);
                    break;
                case MEDIA_STATISTIC_STREAM_BITRATE_CHANGE:
                    PlaybackStatistics.streamBitrateChanged(msg.arg2);
                    break;
                default:
                    break;
            }

        }

        private void handleMediaOutputAccessStatusMessage(Message msg) {
            NMPLog.d(TAG, "MEDIA_OUTPUT_ACCESS_STATUS: ");
            ControlInfo controlInfo = (ControlInfo)msg.obj;
            if (mOnUsageRulesListener != null) {
                mOnUsageRulesListener.onNativeOutputControlAccessStatusChanged(controlInfo);
            }
        }

        private void handleMediaMetadataMessage(Message msg) {
            if (mOnSourceMetadataListener != null) {
                mOnSourceMetadataListener.onMetadataChanged((String)msg.obj);
            }
        }

        private void handleMediaInfoMessage(Message msg) {
            NMPLog.i(TAG, "Info (" + msg.arg1 + "," + msg.arg2 + ")");
            // Native track changes refresh mTracks before onInfo, so the listener sees the new
            // list.
            if (msg.arg1 == MEDIA_INFO_METADATA_UPDATE) {
                if (msg.arg2 == MEDIA_INFO_METADATA_EXTRA_TRACKS_CHANGED) {
                    _getTrackInfo();
                }
            }

            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(mMediaPlayer, msg.arg1, msg.arg2);
            }
        }

        private void handleMediaErrorMessage(Message msg) {
            NMPLog.e(TAG, "Error (" + msg.arg1 + "," + msg.arg2 + ")");
            boolean error_was_handled = false;
            // As in MediaPlayer, an unhandled error, or one with no error listener, also triggers
            // onCompletion.
            if (mOnErrorListener != null) {
                error_was_handled = mOnErrorListener.onError(mMediaPlayer, msg.arg1,
                        msg.arg2);
            }
            if (mOnCompletionListener != null && !error_was_handled) {
                mOnCompletionListener.onCompletion(mMediaPlayer);
            }
            stayAwake(false);
        }

        private void handleBufferingUpdateMessage(Message msg) {
            if (mOnBufferingUpdateListener != null)
                mOnBufferingUpdateListener.onBufferingUpdate(mMediaPlayer, msg.arg1);
        }

        private void handlePlaybackCompleteMessage() {
            if (mSubtitleController != null) {
                mSubtitleController.reset();
            }
            if (mOnCompletionListener != null)
                mOnCompletionListener.onCompletion(mMediaPlayer);
            stayAwake(false);
        }

        private void handleSubtitleMessage(Message msg) {
            switch (msg.arg1) {
                case MEDIA_METADATA_TIMED_TEXT:
                    if (mOnTimedTextListener != null) {
                        NMPTimedText timeText = (NMPTimedText)msg.obj;
                        mOnTimedTextListener.onTimedText(mMediaPlayer, timeText);
                    }
                    break;
                case MEDIA_METADATA_ID3_TAG:
                    // For ID3 metadata, arg2 carries the frame type and obj the raw tag bytes.
                    byte[] data = (byte[])msg.obj;
                    long frameType = msg.arg2;
                    NMPLog.i(TAG, "MEDIA_METADATA_ID3_TAG size " +data.length);
                    NMPTimedMetaData timedMetaData = new NMPTimedMetaData(data,frameType);
                    if (mOnTimedMetadataAvailableListener != null) {
                        mOnTimedMetadataAvailableListener.onTimedMetaDataAvailable(mMediaPlayer, timedMetaData);
                    }
                    break;
                default:
                    break;
            }
        }

        private void handleStreamContentTypeMessage(Message msg) {
            NMPLog.i(TAG, "MEDIA_STREAM_CONTENT_TYPE");
            // This is the result of the asynchronous content-type query. Only type 0 is accepted,
            // and the source is set without headers.
            QueryStreamTypeTask.StreamTypeData data = (QueryStreamTypeTask.StreamTypeData)msg.obj;
            int contentType = data.getStreamType();
            if (contentType == NMPContentType.CONTENT_TYPE_HLS) {
                _setDataSource(data.getPath(), contentType, null, null);
            } else {
                fireContentUnsupportedEvent();
            }
        }

        private void handleSetVideoSizeMessage(Message msg) {
            // The size is stored before the listener runs, so getVideoWidth and getVideoHeight
            // already return the new values inside it.
            mVideoWidth = msg.arg1;
            mVideoHeight = msg.arg2;

            if (mOnVideoSizeChangedListener != null) {
                mOnVideoSizeChangedListener.onVideoSizeChanged(mMediaPlayer, msg.arg1,
                        msg.arg2);
            }

            PlaybackStatistics.resolutionChanged(msg.arg1, msg.arg2);
        }

        private void handleSeekCompleteMessage() {
            // Subtitles are resumed only when a seek listener is registered. Without one, they
            // stay as they were after a seek.
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(mMediaPlayer);

                if (isPlaying()) {
                    mSubtitleController.start();
                }
            }
        }
    }

    private INetworkInnerListener mNetworkInnerListener = new INetworkInnerListener() {

        @Override
        public String getContentUrl() {
            return _getStatisticString(MEDIA_STATISTIC_GET_URL);
        }

        @Override
        public String getFinalUrl() {
            return _getStatisticString(MEDIA_STATISTIC_GET_FINAL_URL);
        }

        @Override
        public String getFinalIPAddress() {
            return _getStatisticString(MEDIA_STATISTIC_GET_FINAL_IP);
        }

        @Override
        public int getDownloadBitrate() {
            return _getStatisticNumber(MEDIA_STATISTIC_GET_DOWNLOAD_BITRATE);
        }

        @Override
        public int getBytesDownloaded() {
            return _getStatisticNumber(MEDIA_STATISTIC_GET_BYTES_DOWNLOADED);
        }

        @Override
        public int getDownloadBitrateAverage() {
            return _getStatisticNumber(MEDIA_STATISTIC_GET_DOWNLOAD_BITRATE_AVG);
        }

    };

    private IPlaybackInnerListener mPlaybackInnerListener = new IPlaybackInnerListener() {

        @Override
        public int getBufferedDuration() {
            return _getStatisticNumber(MEDIA_STATISTIC_GET_BUFFERED_DURATION);
        }

    };

    private IRenderingInnerListener mRenderingInnerListener = new IRenderingInnerListener() {

        @Override
        public int getFramesPerSecond() {
            return _getStatisticNumber(MEDIA_STATISTIC_GET_FRAMES_PER_SECOND);
        }

        @Override
        public int getFramesPerSecondNominal() {
            return _getStatisticNumber(MEDIA_STATISTIC_GET_FRAMES_PER_SECOND_NOMINAL);
        }

        @Override
        public int getFrameDrops() {
            return _getStatisticNumber(MEDIA_STATISTIC_GET_FRAME_DROPS);
        }

        @Override
        public int getFrameDropsPerSecond() {
            return _getStatisticNumber(MEDIA_STATISTIC_GET_FRAME_DROPS_PER_SECOND);
        }

    };

    public void surfaceChanged(int width, int height) {
        _surfaceChanged(width, height);
    }

    public void setTrackDownThreshold(float thresholdInSeconds) {
        NMPLog.d(TAG, "Enter with ratio : " + thresholdInSeconds);
        _setTrackDownThreshold(thresholdInSeconds);
        NMPLog.d(TAG, "Leave");
    }

    public void setTrackDown(boolean enable) {
        NMPLog.i(TAG, "Enter with enable : " + enable);
        _setTrackDown(enable);
        NMPLog.i(TAG, "Leave");
    }

}
