package dorsafen.nmp.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.SurfaceHolder;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import dorsafen.nmp.sdk.calibration.DeviceCalibration;
import dorsafen.nmp.sdk.caption.CaptionRenderer;
import dorsafen.nmp.sdk.oc.OnUsageRulesListener;
import dorsafen.nmp.sdk.oc.OutputControlListener;
import dorsafen.nmp.sdk.oc.OutputController;
import dorsafen.nmp.sdk.utils.HLSCustomDataExtractor;

/**
 * Video view that owns one NMPMediaPlayer, a surface view and a caption renderer. It keeps two
 * states: mCurrentState is what the player is doing now, and mTargetState is what the app last
 * asked for. The target state lets a start() call made before preparation take effect once
 * onPrepared fires.
 */
public class NMPVideoView extends RelativeLayout implements MediaController.MediaPlayerControl, PlayerInterface {

    private static final String TAG = "NMPVideoView";

    private static final String FILE_TYPE = "file";

    private static final String LEAVE_INVALID_MEDIAPLAYER = "Leave with invalid mMediaPlayer";

    // all possible internal states
    private static final int STATE_ERROR = -1;

    private static final int STATE_IDLE = 0;

    private static final int STATE_PREPARING = 1;

    private static final int STATE_PREPARED = 2;

    private static final int STATE_PLAYING = 3;

    private static final int STATE_PAUSED = 4;

    private static final int STATE_PLAYBACK_COMPLETED = 5;

    // player state
    private int mCurrentState = STATE_IDLE;

    private int mTargetState = STATE_IDLE;

    // NMP media player
    private NMPMediaPlayer mMediaPlayer = null;

    // scaling mode
    private int mScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;

    // event listeners
    private MediaPlayer.OnPreparedListener mOnPreparedListener = null;

    private MediaPlayer.OnCompletionListener mOnCompletionListener = null;

    private MediaPlayer.OnErrorListener mOnErrorListener = null;

    private MediaPlayer.OnInfoListener mOnInfoListener = null;

    public static interface OnPlaybackListener {
        /**
         * Called to indicate playback event.
         * 
         * @param event the playback event
         * @param arg event argument
         * @return true if the method handled the event
         */
        public boolean onPlayback(int event, int arg);
    };
    /**
     * Generic listeners keyed by NMP_EVENT_TYPE_*. Each list holds objects of the listener type
     * that matches its key, and the dispatchers cast them blindly, so adding the wrong type fails
     * with ClassCastException when that event fires.
     */
    private Map<Integer, ArrayList<Object>> mEventMap = new HashMap<Integer, ArrayList<Object>>();

    public static final int NMP_EVENT_TYPE_INFO = 1;

    public static final int NMP_EVENT_TYPE_ERROR = 2;

    public static final int NMP_EVENT_TYPE_COMPLETION = 3;

    public static final int NMP_EVENT_TYPE_SEEK_COMPLETE = 4;

    public static final int NMP_EVENT_TYPE_PLAYBACK = 5;

    public static final int NMP_EVENT_TYPE_SCALINGMODE = 6;

    private OnUsageRulesListener mOnUsageRulesListener = null;

    private NMPMediaPlayer.OnNMPTimedMetadataAvailableListener mOnTimedMetadataAvailableListener = null;

    private OutputControlListener mOnOutputControlListener = null;

    // Listener to handle video seeking
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = null;

    // Listener to handle video size changed
    private ArrayList<MediaPlayer.OnVideoSizeChangedListener> mOnVideoSizeChangedListenerList = new ArrayList<>();

    private ArrayList<Pair<List<String>, NMPTagListener>> mMetadataListenersList = new ArrayList<>();

    // video size
    private int mVideoWidth = 0;

    private int mVideoHeight = 0;

    private int mCurrentBufferPercent = 0;

    // state flags for 3 control operations
    private boolean mCanPause = false;

    private boolean mCanSeekBack = false;

    private boolean mCanSeekForward = false;

    // position to seek to once the media player is prepared
    private int mSeekWhenPrepared;

    // application context
    private Context mContext;

    // dorsafen output control instance
    private OutputController mOCInstance;

    // media controller
    private MediaController mMediaController = null;

    // URI for video content
    private Uri mUri;

    private Map<String, String> mHeaders;

    // surface holder instance to generated from mSurfaceView
    private SurfaceHolder mSurfaceHolder = null;

    // video surface view
    private NMPVideoSurfaceView mSurfaceView = null;

    // NMP log level set
    private int mProtocolLog = 1;

    private int mCoreLog = 1;

    private int mRendererLog = 1;

    // the max bandwidth that the player supports, default is 0
    private int mMaxBandWidth = 0;

    // maximum resolution that the player should support/download/show
    private Pair<Integer, Integer> mMaxResolution = new Pair<Integer, Integer>(0, 0);

    // player source timeout in seconds. negative value means player source
    // timeout function is disabled. default is -1
    private int mSourceTimeout = -1;

    // Used to render subtitle
    private CaptionRenderer mCaptionRenderer = null;

    private int mSubtitleTrack = -1;

    // indicate if track down is enabled, default is false
    private boolean mTrackDownEnabled = false;

    // track down ratio
    private float mTrackDownRatio = 1.0f;

    private boolean mWatermarkSet = false;

    // t0 signals the time when content URL is set for rendering via setVideoURI().
    private long mTimeSetUrl;

    // t1 signals the time when the first video frame is rendered.
    private long mTimeFirstFrameRendered;

    private int mBufferSize = 60;

    // content type passed to the data source when opening a content
    private int mContentType = NMPContentType.CONTENT_TYPE_UNKNOWN;

    // handle holder callback
    private SurfaceHolder.Callback mSHCallback = new SurfaceHolder.Callback() {

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            NMPLog.w(TAG, "surface width:" + width + " , height:" + height);
            if (mMediaPlayer != null) {
                mMediaPlayer.surfaceChanged(width, height);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            NMPLog.i(TAG, "Enter with SurfaceHolder object " + holder);
            mSurfaceHolder = holder;
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
            } else {
                // make note of the new surface view object and expect it be cached to mSurfaceHolder object
                NMPLog.w(TAG, "mMediaPlayer is not created yet, to call setDisPlay later.");
            }
            NMPLog.i(TAG, "Leave");
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            NMPLog.i(TAG, "Enter");
            // after we return from this we can't use the surface any more
            mSurfaceHolder = null;
            if (mMediaPlayer != null) {
                // pause the playback since the surface went away
                pause();
                // detach the current surface from the player
                mMediaPlayer.setSurface(null);
                if (DeviceCalibration.isHardwareDecodingEnabled() && mCaptionRenderer != null) {
                    // Caption rendering is independent of play/pause in case of hardware video decoder.
                    mCaptionRenderer.clean();
                    NMPLog.i(TAG, "Clean up the subtitle when lose surface with hardware decoder.");
                }
            }
            NMPLog.i(TAG, "Leave");
        }
    };

    private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {

        public void onPrepared(MediaPlayer mp) {
            NMPLog.v(TAG, "Enter");
            // Set PREPARED before the callbacks below so that isInPlaybackState() is already true
            // for the app's onPrepared and for the start() call further down.
            mCurrentState = STATE_PREPARED;

            // a live stream and cannot be paused, seeked back or seeked forward
            if ((mMediaPlayer.getDuration() == -1) && (mMediaPlayer.getSeekableRangeInfo() == null)) {
                mCanSeekForward = false;
                mCanPause = false;
                mCanSeekBack = false;
            } else {
                mCanPause = true;
                mCanSeekBack = true;
                mCanSeekForward = true;
            }

            // notify callback
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mMediaPlayer);
            }
            if (mMediaController != null) {
                mMediaController.setEnabled(true);
            }

            mVideoWidth = mp.getVideoWidth();
            mVideoHeight = mp.getVideoHeight();
            NMPLog.i(TAG, "video size: " + mVideoWidth + "/" + mVideoHeight);
            // seek to correct position
            if (mSeekWhenPrepared > 0) {
                mMediaPlayer.seekTo(mSeekWhenPrepared);
                mSeekWhenPrepared = 0;
            }
            // start or pause according to flag from app when stopped
            if (mTargetState == STATE_PLAYING) {
                start();
                if (mMediaController != null) {
                    mMediaController.show();
                }
            }

            NMPLog.v(TAG, "Leave");
        }
    };

    private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {

        public void onCompletion(MediaPlayer mp) {
            NMPLog.v(TAG, "Enter");
            mCurrentState = STATE_PLAYBACK_COMPLETED;
            // The target also becomes COMPLETED, so a later prepare of the same player does not
            // auto-start.
            mTargetState = STATE_PLAYBACK_COMPLETED;
            mCanPause = false;
            mCanSeekForward = false;
            mCanSeekBack = false;

            if (mMediaController != null) {
                mMediaController.hide();
            }
            // notify event cache
            if (mEventMap.containsKey(NMP_EVENT_TYPE_COMPLETION)) {
                // Iterate over a copy so that listeners can add or remove themselves during the
                // callback without a ConcurrentModificationException.
                for (Object objCompListener : new ArrayList<Object>(mEventMap.get(NMP_EVENT_TYPE_COMPLETION))) {
                    MediaPlayer.OnCompletionListener compListener = (MediaPlayer.OnCompletionListener) objCompListener;
                    compListener.onCompletion(mp);
                }
            }

            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
            NMPLog.v(TAG, "Leave");
        }
    };

    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            mCurrentBufferPercent = percent;
        }
    };

    private MediaPlayer.OnVideoSizeChangedListener mVideoSizeChangedListener =
            new MediaPlayer.OnVideoSizeChangedListener() {

                public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    NMPLog.d(TAG, "Enter with Size: w: " + width + " h: " + height);
                    mVideoWidth = width;
                    mVideoHeight = height;
                    // mCaptionRenderer and mSurfaceView are created in initVideoView, so this
                    // throws if the view was built with the no-arg constructor.
                    mSurfaceView.setVideoSize(width, height);
                    if (mSurfaceHolder != null) {
                        mSurfaceHolder.setSizeFromLayout();
                    }
                    mCaptionRenderer.updateVideoDisplayArea(width, height);

                    if (!mOnVideoSizeChangedListenerList.isEmpty()) {
                        Iterator<MediaPlayer.OnVideoSizeChangedListener> iterator = new ArrayList<>(mOnVideoSizeChangedListenerList).iterator();
                        while (iterator.hasNext()) {
                            MediaPlayer.OnVideoSizeChangedListener listener = iterator.next();
                            listener.onVideoSizeChanged(mp, width, height);
                        }
                    }
                    NMPLog.v(TAG, "Leave");
                }
            };

    private MediaPlayer.OnSeekCompleteListener mSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener() {

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            NMPLog.v(TAG, "Enter");
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(mp);
            }
            // notify event cache
            if (mEventMap.containsKey(NMP_EVENT_TYPE_SEEK_COMPLETE)) {
                for (Object objSeekListener : new ArrayList<Object>(mEventMap.get(NMP_EVENT_TYPE_SEEK_COMPLETE))) {
                    MediaPlayer.OnSeekCompleteListener seekListener = (MediaPlayer.OnSeekCompleteListener) objSeekListener;
                    seekListener.onSeekComplete(mp);
                }
            }
            NMPLog.v(TAG, "Leave");
        }
    };

    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {

        public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
            NMPLog.e(TAG, "Enter with what:" + framework_err + ",extra:" + impl_err);
            // Both states become ERROR so a pending start() is dropped and isInPlaybackState()
            // stays false until the content is opened again.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;

            if (mMediaController != null) {
                mMediaController.hide();
            }

            // If an error handler has been supplied, use it and finish.
            boolean handled = false;

            // The app listener is handed mMediaPlayer, not mp. These are the same object except
            // when this is called directly with mMediaPlayer from checkAndStartPlay or
            // handleOpenVideoError.
            if (mOnErrorListener != null) {
                if (mOnErrorListener.onError(mMediaPlayer, framework_err, impl_err)) {
                    handled = true;
                }
            }
            // notify event cache
            if (mEventMap.containsKey(NMP_EVENT_TYPE_ERROR)) {
                for (Object objErrorListener : new ArrayList<Object>(mEventMap.get(NMP_EVENT_TYPE_ERROR))) {
                    MediaPlayer.OnErrorListener errorListener = (MediaPlayer.OnErrorListener) objErrorListener;
                    errorListener.onError(mp, framework_err, impl_err);
                    // Any registered error listener marks the error as handled, whatever it
                    // returns.
                    handled = true;
                }
            }
            NMPLog.v(TAG, "Leave with return " + handled);
            return handled;
        }
    };

    private MediaPlayer.OnInfoListener mInfoListener = new MediaPlayer.OnInfoListener() {

        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(mp, what, extra);
            }

            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                // The first rendered frame gives t1 for getTimeToVideoStart(). It is overwritten
                // if rendering start is reported again.
                mTimeFirstFrameRendered = System.currentTimeMillis();
            }

            // notify event cache
            if (mEventMap.containsKey(NMP_EVENT_TYPE_INFO)) {
                for (Object objInfoListener : new ArrayList<Object>(mEventMap.get(NMP_EVENT_TYPE_INFO))) {
                    MediaPlayer.OnInfoListener infoListener = (MediaPlayer.OnInfoListener) objInfoListener;
                    infoListener.onInfo(mp, what, extra);
                }
            }
            // Always reports the info as consumed, even when no listener is set.
            return true;
        }

    };

    private NMPMediaPlayer.OnTimedTextListener mOnTimedTextListener = new NMPMediaPlayer.OnTimedTextListener() {
        public void onTimedText(MediaPlayer mp, NMPTimedText text) {
            mCaptionRenderer.renderCaption(text);
        }
    };

    private NMPMediaPlayer.OnNMPTimedMetadataAvailableListener mTimedMetadataAvailableListener =
            new NMPMediaPlayer.OnNMPTimedMetadataAvailableListener() {
                public void onTimedMetaDataAvailable(MediaPlayer mp, NMPTimedMetaData metaData) {
                    if (mOnTimedMetadataAvailableListener != null) {
                        mOnTimedMetadataAvailableListener.onTimedMetaDataAvailable(mp, metaData);
                    }
                }
            };

    private OutputControlListener mOutputControlListener = new OutputControlListener() {
        @Override
        public void onAccessStateChanged(int newState) {
            // Output-control changes can pause or resume the player underneath this view. Resync
            // the state from the real player, but only while in a play or pause state.
            if (mCurrentState == STATE_PLAYING || mCurrentState == STATE_PAUSED) {
                mCurrentState = mMediaPlayer.isPlaying() ? STATE_PLAYING : STATE_PAUSED;
            }
            if (mOnOutputControlListener != null) {
                mOnOutputControlListener.onAccessStateChanged(newState);
            }
        };

        @Override
        public void onResolutionLimitCapped(int width, int height) {
            // notify the event
            if (mOnOutputControlListener != null) {
                mOnOutputControlListener.onResolutionLimitCapped(width, height);
            }
        };

        @Override
        public void onBitrateLimitCapped(int bitrate) {
            // notify the event
            if (mOnOutputControlListener != null) {
                mOnOutputControlListener.onBitrateLimitCapped(bitrate);
            }
        };

        @Override
        public void onDeviceConnected(int router_id) {
            if (mCurrentState == STATE_PLAYING || mCurrentState == STATE_PAUSED) {
                mCurrentState = mMediaPlayer.isPlaying() ? STATE_PLAYING : STATE_PAUSED;
            }
            if (mOnOutputControlListener != null) {
                mOnOutputControlListener.onDeviceConnected(router_id);
            }
        };

        @Override
        public void onDeviceDisconnected(int router_id) {
            if (mCurrentState == STATE_PLAYING || mCurrentState == STATE_PAUSED) {
                mCurrentState = mMediaPlayer.isPlaying() ? STATE_PLAYING : STATE_PAUSED;
            }
            if (mOnOutputControlListener != null) {
                mOnOutputControlListener.onDeviceDisconnected(router_id);
            }
        }
    };

    private OnPlaybackListener mPlaybackListener = new OnPlaybackListener() {
        @Override
        public boolean onPlayback(int event, int arg) {
            NMPLog.i(TAG, "Enter");
            // notify event cache
            if (mEventMap.containsKey(NMP_EVENT_TYPE_PLAYBACK)) {
                for (Object objPlaybackListener : new ArrayList<Object>(mEventMap.get(NMP_EVENT_TYPE_PLAYBACK))) {
                    OnPlaybackListener playbackListener = (OnPlaybackListener) objPlaybackListener;
                    playbackListener.onPlayback(event, arg);
                }
            }
            NMPLog.i(TAG, "Leave");
            return true;
        }
    };

    public static final int PLAYBACK_EVENT_PLAY = 100;

    public static final int PLAYBACK_EVENT_PAUSE = 101;

    public static final int PLAYBACK_EVENT_SEEKING = 102;

    public static final int PLAYBACK_EVENT_ABORT = 103;

    /**
     * Calls no initVideoView, so every field built there stays null. Any method that touches the
     * surface, the caption renderer or mContext fails on an instance made this way.
     */
    public NMPVideoView() {
        super(null);
    }

    /**
     * Constructor
     */
    public NMPVideoView(Context context) {
        super(context);
        NMPLog.d(TAG, "Enter");
        initVideoView(context, null);
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Constructor
     */
    public NMPVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        NMPLog.d(TAG, "Enter");
        initVideoView(context, attrs);
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Constructor
     */
    public NMPVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        NMPLog.d(TAG, "Enter");
        initVideoView(context, attrs);
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Set the media controller
     */
    private void attachMediaController() {
        if (mMediaPlayer != null && mMediaController != null) {
            mMediaController.setMediaPlayer(this);
            mMediaController.setAnchorView(this);
            mMediaController.setEnabled(isInPlaybackState());
        }
    }

    /**
     * Check permission and start playback if permitted
     * 
     * @return true if playback started; otherwise false
     */
    private boolean checkAndStartPlay() {
        // Reading the content has to be permitted for this URI. If it is not, report an error and
        // do not start, using extra code MEDIA_ERROR_IO.
        if (DevicePermissions.isReadPermissionGranted(mContext, mUri.toString())) {
            mMediaPlayer.start();
            mCaptionRenderer.start();
            mCurrentState = STATE_PLAYING;
            return true;
        } else {
            // Report error to user and don't start to play the content.
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            // This goes through the internal error handler so app listeners and event-map
            // listeners are told, and the states end up ERROR.
            mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, NMPMediaPlayer.MEDIA_ERROR_IO);
            return false;
        }
    }

    private boolean checkTagsListenerExist(NMPTagListener listener) {
        if (!mMetadataListenersList.isEmpty()) {
            for (Pair<List<String>, NMPTagListener> pair : mMetadataListenersList) {
                if (pair.second == listener) {
                    return true;
                }
            }
        }

        return false;
    }

    private void handleOpenVideoError(Exception ex) {
        NMPLog.w(TAG, "Unable to open content: " + mUri);
        NMPLog.w(TAG, "Error message: " + ex.getMessage());
        NMPLog.w(TAG, "Error: " + ex.toString());
        mCurrentState = STATE_ERROR;
        mTargetState = STATE_ERROR;
        // Passed as MEDIA_ERROR_UNKNOWN with extra 0, so open failures differ from the permission
        // failure, which uses MEDIA_ERROR_IO.
        mErrorListener.onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }

    private void initVideoView(Context context, AttributeSet attrs) {
        NMPLog.d(TAG, "Enter");
        NMPLog.always(TAG, "OS : Android version: " + Build.VERSION.RELEASE);
        NMPLog.always(TAG, "Device model : " + Build.MODEL + ", Manufacturer : " + Build.MANUFACTURER);
        NMPLog.always(TAG, "Powered by Dorsafen Core SDK, version : " + NMPSDK.getSdkVersion());

        mContext = context;
        mVideoWidth = 0;
        mVideoHeight = 0;
        setBackgroundColor(Color.BLACK);
        LayoutParams lp = (LayoutParams) generateDefaultLayoutParams();
        lp.width = LayoutParams.MATCH_PARENT;
        lp.height = LayoutParams.MATCH_PARENT;
        lp.addRule(CENTER_IN_PARENT);

        // video surface view
        mSurfaceView = new NMPVideoSurfaceView(context, attrs);
        // The secure surface flag and the output controller are set up only on API 17 and later.
        // On older releases mOCInstance stays null, and every output-control check below is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Set the secure flag.
            mSurfaceView.setSecure(true);

            // Set up the output control instance
            mOCInstance = new OutputController(mContext, this);
            mOCInstance.setOutputControlListener(mOutputControlListener);
            NMPLog.d(TAG, "output control instance created.");
        }

        mSurfaceView.setLayoutParams(lp);
        mSurfaceView.getHolder().addCallback(mSHCallback);
        // Kept invisible until the first onSizeChanged, which shows it and sends the first
        // scaling-mode notification.
        mSurfaceView.setVisibility(INVISIBLE);
        // Index 0 puts the video at the bottom of the stack, so captions and the watermark added
        // later draw on top of it.
        addView(mSurfaceView, 0);
        requestFocus();
        // Caption renderer
        mCaptionRenderer = new CaptionRenderer(context, this);
        mCurrentState = STATE_IDLE;
        mTargetState = STATE_IDLE;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set the video decoder name if needed.
            if (!DeviceCalibration.setVideoDecoderName()) {
                NMPLog.w(TAG, "Set video codec name failed.");
            }
        }

        NMPLog.d(TAG, "Leave");
    }

    private boolean isInPlaybackState() {
        // PREPARED, PLAYING, PAUSED and PLAYBACK_COMPLETED count as playback states. ERROR, IDLE,
        // PREPARING and a missing player do not.
        return (mMediaPlayer != null && mCurrentState != STATE_ERROR && mCurrentState != STATE_IDLE && mCurrentState != STATE_PREPARING);
    }

    private void notifyScalingModeChanged() {
        // Nothing is sent while the surface is hidden. onSizeChanged makes it visible and sends
        // the notification then.
        if (mEventMap.containsKey(NMP_EVENT_TYPE_SCALINGMODE) && mSurfaceView.getVisibility() == VISIBLE) {
            for (Object objCompListener : new ArrayList<Object>(mEventMap.get(NMP_EVENT_TYPE_SCALINGMODE))) {
                OnScalingModeChangedListener listener = (OnScalingModeChangedListener) objCompListener;
                listener.onScalingModeChanged(mScalingMode);
            }
        }
    }

    private void notifySourceMetadataChanged(String metaData) {
        NMPLog.i(TAG, "Got source metadata changed event");
        if (!mMetadataListenersList.isEmpty() && !metaData.isEmpty()) {
            // example metadata: "DATA \"Id=23211231A\""
            int firstSpaceIndex = metaData.indexOf(' ');
            // metadataType = "DATA";
            String metadataType = metaData.substring(0, firstSpaceIndex).trim();
            // dataString = "\"Id=23211231A\"";
            String dataString = metaData.substring(firstSpaceIndex).trim();
            for (Pair<List<String>, NMPTagListener> pair : mMetadataListenersList) {
                NMPTagListener listener = pair.second;
                List<String> tags = pair.first;
                String parsedTags = new HLSCustomDataExtractor(metadataType, dataString, tags).parse();
                if (!parsedTags.isEmpty()) {
                    listener.onTags(parsedTags);
                }
            }
        }
    }

    /**
     * Open a given content and prepare for playback
     */
    private void openVideo() {
        NMPLog.d(TAG, "Enter");
        AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // Audio focus is requested with no listener, so focus loss is never reported back to this
        // view.
        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        try {
            // The player is reused if one exists. It is stopped and reset, and its listeners stay
            // registered, so it can accept a new data source.
            setupMediaPlayer();
            mCurrentBufferPercent = 0;
            mSubtitleTrack = -1;
            // set NMP debug/error logs level
            mMediaPlayer.setDebugLogs(mProtocolLog, mCoreLog, mRendererLog);
            // set bandwidth
            mMediaPlayer.setMaxBandwidth(mMaxBandWidth);
            // set max resolution
            mMediaPlayer.setMaxResolution(mMaxResolution.first, mMaxResolution.second);

            // set source timeout if applicable
            if (mSourceTimeout >= 0) {
                mMediaPlayer.setSourceTimeout(mSourceTimeout);
            }

            // set the start time as source URL is set
            mTimeSetUrl = System.currentTimeMillis();

            mMediaPlayer.setDataSource(mContext, mUri, mHeaders, mContentType);

            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            mMediaPlayer.prepareAsync();
            // Only a data source set without error moves the state to PREPARING. On an exception
            // the error handler has already set ERROR.
            mCurrentState = STATE_PREPARING;
            attachMediaController();
        } catch (RuntimeException ex) {
            handleOpenVideoError(ex);
        }

        if (!NMPSDK.isProductionBuild()) {
            setupWatermark();
        }

        // Detection starts even when opening failed.
        if (mOCInstance != null) {
            mOCInstance.startDetection();
            NMPLog.i(TAG, "OutputControl->startDetection");
        }
        NMPLog.d(TAG, "Leave");
    }

    /**
     * 
     * Sets the path of the File to render. This method open the file.
     * 
     * @param uri The Uri for the content
     * @param headers The headers for the content request.
     * @param contentType The content type of the file
     */
    private void setVideoURI(Uri uri, Map<String, String> headers, int contentType) {
        NMPLog.d(TAG, "Enter with URI: " + uri);
        mUri = uri;
        mHeaders = headers;
        // A new URI drops any seek stored for the previous content.
        mSeekWhenPrepared = 0;

        // Save the content type to pass it to the data source
        mContentType = contentType;

        openVideo();
        NMPLog.d(TAG, "Leave");
    }

    /**
     * setup media player
     */
    private void setupMediaPlayer() {
        NMPLog.d(TAG, "Enter");
        if (mMediaPlayer == null) {
            try {
                mMediaPlayer = new NMPMediaPlayer(mContext);

                // register media player listener
                NMPLog.d(TAG, "register listeners to NMPMediaPlayer instance");
                mMediaPlayer.setOnPreparedListener(mPreparedListener);
                mMediaPlayer.setOnCompletionListener(mCompletionListener);
                mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
                mMediaPlayer.setOnSeekCompleteListener(mSeekCompleteListener);
                mMediaPlayer.setOnVideoSizeChangedListener(mVideoSizeChangedListener);
                mMediaPlayer.setOnTimedTextListener(mOnTimedTextListener);
                // This uses whatever usage-rules listener was stored before the player existed.
                // Later calls to setOnUsageRulesListener go straight to the player.
                mMediaPlayer.setOnUsageRulesListener(mOnUsageRulesListener);
                mMediaPlayer.setOnErrorListener(mErrorListener);
                mMediaPlayer.setOnInfoListener(mInfoListener);
                mMediaPlayer.setOnTimedMetaDataAvailableListener(mTimedMetadataAvailableListener);
                mMediaPlayer.setSourceMetadataListener(mSourceMetadataListener);

            } catch (RuntimeException ex) {
                NMPLog.e(TAG, "Leave create NMPMediaPlayer failed... " + ex.getMessage());
                // The exception is rethrown and caught by openVideo as a RuntimeException, which
                // leaves mMediaPlayer null.
                throw ex;
            }
        } else {
            if (mOCInstance != null) {
                // Output detection is stopped before the reset, and openVideo restarts it once the
                // new source is set.
                mOCInstance.stopDetection();
                NMPLog.i(TAG, "Reset MediaPlayer instance & Stop OC Detection");
            }

            mMediaPlayer.stop();
            mMediaPlayer.reset();

            // Note: caption renderer should reset after media player reset
            mCaptionRenderer.reset();
            NMPLog.i(TAG, "mMediaPlayer instance is already created and try to reset...");
        }

        // Set current track down flag and ratio to mediaplayer
        mMediaPlayer.setTrackDown(mTrackDownEnabled);
        mMediaPlayer.setTrackDownThreshold(mTrackDownRatio);

        // Register new set surface view on the predetermined surface holder
        if (mSurfaceHolder != null) {
            mMediaPlayer.setDisplay(mSurfaceHolder);
            int width = mSurfaceHolder.getSurfaceFrame().width();
            int height = mSurfaceHolder.getSurfaceFrame().height();
            NMPLog.i(TAG, "surface width and height: " + width + " x " + height);
            // make sure the player has starting surface size
            mMediaPlayer.surfaceChanged(width, height);
        } else {
            NMPLog.w(TAG, "mSurfaceHolder is null instance and pass surface info later ...");
        }
        NMPLog.d(TAG, "Leave");
    }

    /**
     * setup watermark image
     */
    private void setupWatermark() {
        // Added only once per view instance, however many contents are opened.
        if (!mWatermarkSet) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageBitmap(WatermarkData.getImage());

            addView(imageView);

            LayoutParams watermarkParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            watermarkParams.addRule(ALIGN_PARENT_TOP);
            watermarkParams.addRule(ALIGN_PARENT_RIGHT);
            imageView.setLayoutParams(watermarkParams);

            mWatermarkSet = true;
        }
    }

    /**
     * Adds a listener for one NMP_EVENT_TYPE_* value. A listener already in that type's list is
     * not added twice; a null listener would be added and fail when the event is dispatched.
     */
    public void addEventListener(int type, Object listener) {
        NMPLog.i(TAG, "Enter");
        if (mEventMap.containsKey(type)) {
            if (!mEventMap.get(type).contains(listener)) {
                mEventMap.get(type).add(listener);
            }
        } else {
            ArrayList<Object> listeners = new ArrayList<Object>();
            listeners.add(listener);
            mEventMap.put(type, listeners);
        }
        NMPLog.i(TAG, "Leave");
    }

    /**
     * Adds the specified {@link MediaPlayer.OnVideoSizeChangedListener OnVideoSizeChangedListener} to the
     * {@code NMPVideoView}. The {@code OnVideoSizeChangedListener} provides information about changed video size
     * in the media source.
     * 
     * @param listener The {@link MediaPlayer.OnVideoSizeChangedListener OnVideoSizeChangedListener} to add
     *            to the {@code NMPVideoView}.
     * @see MediaPlayer.OnVideoSizeChangedListener
     * @see #removeOnVideoSizeChangedListener
     */
    public void addOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        if (!mOnVideoSizeChangedListenerList.contains(listener)) {
            mOnVideoSizeChangedListenerList.add(listener);
        } else {
            NMPLog.w(TAG, "Attempted to add previously registered listener to NMPVideoView.");
        }
    }

    /**
     * Adds the URL of an external subtitle source, that is retrieved either from the network or from a local file.
     * 
     * @param path The subtitle file URL
     * @param mimeType The mime type of the subtitle.
     * @param language The language of subtitle file.
     * @return <code>true</code> if the external subtitle has been successfully added to
     *         {@link dorsafen.nmp.sdk.NMPMediaPlayer NMPMediaPlayer} object.
     */
    public boolean addSubtitleSource(String path, String mimeType, String language) {
        NMPLog.d(TAG, "Enter with xLanguage: " + language + " , url:" + path);
        if (mMediaPlayer == null) {
            NMPLog.w(TAG, "Leave failed because mMediaPlayer is null.");
            return false;
        } else {
            return mMediaPlayer.addSubtitleSource(path, mimeType, language);
        }
    }

    /**
     * Adds the given byte array subtitle source to the media player
     * 
     * @param data the subtitle data to be added
     * @param mimeType the MIME type of the subtitle
     * @param language the language of the subtitle
     * @return true if no error occurs; otherwise false
     */
    public boolean addSubtitleSource(byte[] data, String mimeType, String language) {
        NMPLog.d(TAG, "Enter with xLanguage: " + language + " , mimeType:" + mimeType);
        if (mMediaPlayer == null) {
            NMPLog.w(TAG, "Leave failed because mMediaPlayer is null.");
            return false;
        } else {
            return mMediaPlayer.addSubtitleSource(data, mimeType, language);
        }
    }

    /**
     * add tag listener
     * 
     * @param tags the list of tags to listen
     * @param listener the object listens to
     */
    public void addTagListener(List<String> tags, NMPTagListener listener) {
        // Uniqueness is by listener identity only. Registering the same listener again with other
        // tags is silently ignored and keeps the first tags.
        if (!checkTagsListenerExist(listener)) {
            mMetadataListenersList.add(new Pair<List<String>, NMPTagListener>(tags, listener));
        }
    }

    /**
     * indicate playback content can be paused
     * 
     * @return true if content can be paused; otherwise false
     */
    public boolean canPause() {
        return mCanPause;
    }

    /**
     * indicate playback content can be seeked backward
     * 
     * @return true if content can be seeked backward; otherwise false
     */
    public boolean canSeekBackward() {
        return mCanSeekBack;
    }

    /**
     * indicate playback content can be seeked forward
     * 
     * @return true if content can be seeked forward; otherwise false
     */
    public boolean canSeekForward() {
        return mCanSeekForward;
    }

    public void clearTagListeners() {
        mMetadataListenersList.clear();
    }

    /**
     * deselect track
     * 
     * @param index of a track listed in the list returned from getNMPTrackInfo() method
     */
    @SuppressLint("NewApi")
    public void deselectTrack(int index) {
        NMPLog.v(TAG, "Enter");
        // Track indices come from getNMPTrackInfo(). An index that is negative or past the end is
        // ignored.
        if (index < 0) {
            NMPLog.e(TAG, "Leave with invalid track index");
            return;
        }

        if (mMediaPlayer == null) {
            NMPLog.w(TAG, LEAVE_INVALID_MEDIAPLAYER);
            return;
        }

        NMPTrackInfo[] tracks = mMediaPlayer.getNMPTrackInfo();
        if (tracks != null && index < tracks.length) {
            // Clear text from subtitle renderer for subtitle tracks, ignore audio tracks
            if (tracks[index].getTrackType() == NMPTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                mCaptionRenderer.reset();
                mSubtitleTrack = -1;
            } else if (tracks[index].getTrackType() == NMPTrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                NMPLog.w(TAG, "Leave with SDK ignore deselect audio track");
                return;
            }
            mMediaPlayer.deselectTrack(index);
        }
        NMPLog.v(TAG, "Leave");
    }

    public int getAudioSessionId() {
        if (mMediaPlayer == null) {
            return 0;
        } else {
            return mMediaPlayer.getAudioSessionId();
        }
    }

    public int getBufferPercentage() {
        if (mMediaPlayer == null) {
            return 0;
        } else {
            // Reports the last percent from the buffering callback. It is reset to 0 on each
            // openVideo.
            return mCurrentBufferPercent;
        }
    }

    /**
     * @return the pre-defined buffer size.
     */
    public int getBufferSize() {
        return mBufferSize;
    }

    /**
     * get the current date and time.
     * 
     * @return the Date,can be NULL if failed.
     */
    public Date getCurrentDate() {
        if (mMediaPlayer == null) {
            return null;
        }
        return mMediaPlayer.getCurrentDate();
    }

    /**
     * Returns the current playback position of the playback content.
     * 
     * @return the current playback position in milliseconds, or 0 if not in playback state.
     * 
     * @see #getDuration()
     * @see #getSeekableRangeInfo()
     */
    public int getCurrentPosition() {
        if (isInPlaybackState()) {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    /**
     * Returns the duration, in [ms] of the currently playing video.
     * 
     * @return the duration in [ms] or -1 if not in playback state.
     */
    public int getDuration() {
        if (isInPlaybackState()) {
            return mMediaPlayer.getDuration();
        }
        return -1;
    }

    /**
     * get max bandwidth
     * 
     * @return max bandwidth set by application
     */
    public int getMaxBandWidth() {
        return mMaxBandWidth;
    }

    /**
     * get NMP track info
     * 
     * @return an array of track information
     */
    public NMPTrackInfo[] getNMPTrackInfo() {
        NMPLog.v(TAG, "Enter");
        NMPTrackInfo[] list = null;
        if (mMediaPlayer != null) {
            NMPLog.v(TAG, "Player exists, retrieve NMPTrackInfo from media player.");
            list = mMediaPlayer.getNMPTrackInfo();
        }
        NMPLog.v(TAG, "Leave");
        return list;
    }

    /**
     * Gets the seek range info.
     * 
     * @return the milliseconds of the earliest and latest seek positions, or null if there is no media player
     */
    public long[] getSeekableRangeInfo() {
        return mMediaPlayer != null ? mMediaPlayer.getSeekableRangeInfo() : null;
    }

    /**
     * get source timeout
     * 
     * @return source timeout in seconds
     */
    @Override
    public int getSourceTimeout() {
        NMPLog.d(TAG, "Enter");
        if (mMediaPlayer != null) {
            // Refreshes the cached value from the player, which overwrites whatever the app set.
            mSourceTimeout = mMediaPlayer.getSourceTimeout();
        }
        NMPLog.d(TAG, "Leave with timeout: " + mSourceTimeout + " seconds.");
        return mSourceTimeout;
    }

    /**
     * Get latency which is defined as the difference between t0 (content URL set) and t1 (first video frame
     * rendered).
     * 
     * @return the time difference in ms between t0 and t1.
     */
    public long getTimeToVideoStart() {
        NMPLog.d(TAG, "Time to start :" + (mTimeFirstFrameRendered - mTimeSetUrl));
        // Gives 0 before both times are set. It can be negative, or stale from earlier content, if
        // no first frame has been reported since the last setVideoURI.
        return (mTimeFirstFrameRendered - mTimeSetUrl);
    }

    /**
     * Gets the current TrackDown threshold setting of the NMPMediaPlayer
     * 
     * @return the track down threshold just been set.
     * @see #setTrackDownThreshold(float)
     */
    public float getTrackDownThreshold() {
        return mTrackDownRatio;
    }

    /**
     * get the scaling mode
     * 
     * @return app applied scaling mode
     */
    public int getVideoScalingMode() {
        return mScalingMode;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && (mCurrentState == STATE_PLAYING);
    }

    /**
     * Gets the TrackDown enabled status of the NMPMediaPlayer.
     * 
     * @return if TrackDown is enabled.
     * @see #setTrackDown(boolean)
     */
    public boolean isTrackDownEnabled() {
        return mTrackDownEnabled;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        NMPLog.i(TAG, "surface w " + w + ", h" + h + ", oldw " + oldW + ", oldh " + oldH);
        // The caption area follows the view size. The first size change also makes the surface
        // visible, so the scaling-mode notification below can go out.
        mCaptionRenderer.updateVideoDisplayArea();
        mSurfaceView.setVisibility(VISIBLE);
        notifyScalingModeChanged();
    }

    /**
     * Pause playback of the current chunk.
     */
    public void pause() {
        NMPLog.i(TAG, "Enter");
        // The target becomes PAUSED and the PAUSE event is sent even when nothing was playing, so
        // a start() pending before preparation is cancelled.
        if (isInPlaybackState()) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mCaptionRenderer.pause();
                mCurrentState = STATE_PAUSED;
            }
        }
        // Set even when not in a playback state, so a later onPrepared does not auto-start.
        mTargetState = STATE_PAUSED;
        mPlaybackListener.onPlayback(PLAYBACK_EVENT_PAUSE, 0);
        NMPLog.i(TAG, "Leave");
    }

    public void removeEventListener(int type, Object listener) {
        NMPLog.i(TAG, "Enter");
        if (mEventMap.containsKey(type)) {
            // Removing from a type never registered, or a listener not present, does nothing.
            // Empty lists stay in the map.
            mEventMap.get(type).remove(listener);
        }
        NMPLog.i(TAG, "Leave");
    }

    /**
     * Removes the specified {@link MediaPlayer.OnVideoSizeChangedListener OnVideoSizeChangedListener} from the
     * {@code NMPVideoView}. The {@code OnVideoSizeChangedListener} provides information about changed video size in the
     * media source.
     * 
     * @param listener The {@link MediaPlayer.OnVideoSizeChangedListener OnVideoSizeChangedListener} to remove from the
     *            {@code NMPVideoView}.
     * @see MediaPlayer.OnVideoSizeChangedListener
     * @see #addOnVideoSizeChangedListener
     */
    public void removeOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        if (mOnVideoSizeChangedListenerList.contains(listener)) {
            mOnVideoSizeChangedListenerList.remove(listener);
        } else {
            NMPLog.w(TAG, "Attempted to remove non-existant listener from NMPVideoView.");
        }
    }

    /**
     * remove tag listener
     * 
     * @param listener to remove
     */
    public void removeTagListener(NMPTagListener listener) {
        Pair<List<String>, NMPTagListener> tagPairToRemove = null;
        if (!mMetadataListenersList.isEmpty()) {
            for (Pair<List<String>, NMPTagListener> pair : mMetadataListenersList) {
                // Matches by identity. addTagListener keeps at most one pair per listener, so the
                // last match is the only one.
                if (pair.second == listener) {
                    tagPairToRemove = pair;
                }
            }
        }

        if (tagPairToRemove != null) {
            mMetadataListenersList.remove(tagPairToRemove);
        }
    }

    /**
     * Resumes playback of the current chunk.
     */
    public void resume() {
        NMPLog.i(TAG, "Enter");
        mTargetState = STATE_PLAYING;
        // Unlike start(), this skips the permission check and sends no PLAY event.
        if (isInPlaybackState()) {
            // check current output state before start to play
            if ((mOCInstance != null) && (mOCInstance.getAccessState() == OutputController.ACCESS_STATE_BLOCKED)) {
                NMPLog.w(TAG, "Output is blocked, disconnect output device");
                mCurrentState = STATE_PAUSED;
            } else {
                mMediaPlayer.start();
                mCaptionRenderer.start();
                mCurrentState = STATE_PLAYING;
            }
        }
        NMPLog.i(TAG, "Leave");
    }

    /**
     * Called when router status changed, passes the status on to the media player
     * 
     * @param routerId the Id of router
     * @param isConnected indicates the status of the router is connected/disconnect
     * @param isSecured indicates the status of the router is secured or not
     */
    @Override
    public void routerStatusChanged(int routerId, boolean isConnected, boolean isSecured) {
        if (mMediaPlayer != null) {
            mMediaPlayer.routerStatusChanged(routerId, isConnected, isSecured);
        }
    }

    /**
     * Seeks the position to a given position for the current playing content.
     * 
     * @param msec The position to which you want to seek.
     */
    public void seekTo(int msec) {
        NMPLog.i(TAG, "Enter with msec : " + msec);
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            // Captions from the old position are cleared so they do not show after the seek.
            mCaptionRenderer.clean();
            mSeekWhenPrepared = 0;
            mPlaybackListener.onPlayback(PLAYBACK_EVENT_SEEKING, 0);
        } else {
            // Before preparation the position is stored and applied once in onPrepared. Values of
            // 0 or less are never applied.
            mSeekWhenPrepared = msec;
        }
        NMPLog.i(TAG, "Leave");
    }

    /**
     * Select a track
     * 
     * @param index of a track listed in the list returned from getNMPTrackInfo() method
     */
    @SuppressLint("NewApi")
    public void selectTrack(int index) {
        NMPLog.v(TAG, "Enter");
        if (index < 0) {
            NMPLog.e(TAG, "Leave with invalid track index");
            return;
        }
        if (mMediaPlayer == null) {
            NMPLog.w(TAG, LEAVE_INVALID_MEDIAPLAYER);
            return;
        }
        NMPTrackInfo[] tracks = mMediaPlayer.getNMPTrackInfo();
        if (tracks != null && index < tracks.length) {
            if (tracks[index].getTrackType() == NMPTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                // Only one subtitle track is kept active. The previous one is deselected first,
                // which also resets the caption renderer.
                if (mSubtitleTrack != -1) {
                    deselectTrack(mSubtitleTrack);
                }
                mSubtitleTrack = index;
            } else if (tracks[index].getTrackType() == NMPTrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                // Selecting an audio track that is already active is skipped, so it is not
                // selected again.
                if (tracks[index].isActive()) {
                    NMPLog.w(TAG, "Leave with SDK ignore select already actived audio track "
                            + tracks[index].getLanguage() + " " + tracks[index].getName());
                    return;
                }
            }
            mMediaPlayer.selectTrack(index);
        }
        NMPLog.v(TAG, "Leave");
    }

    public void setDebugLogs(int protocolLevel, int coreLevel, int rendererLevel) {
        // These log levels are only stored and take effect at the next openVideo.
        mProtocolLog = protocolLevel;
        mCoreLog = coreLevel;
        mRendererLog = rendererLevel;
    }

    /**
     * Defines the max bandwidth that the player supports.
     * <p>
     * Values less than or equal to 0 are stored as 0.
     * 
     * @param bandWidth - the maximum bandwidth
     */
    @Override
    public void setMaxBandwidth(int bandWidth) {
        NMPLog.d(TAG, "Enter with bandWidth " + bandWidth);
        // 0 is the stored default, so any value of 0 or less is stored as 0.
        mMaxBandWidth = (bandWidth <= 0) ? 0 : bandWidth;
        if (mMediaPlayer != null) {
            // set it immediately
            mMediaPlayer.setMaxBandwidth(mMaxBandWidth);
        }
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Set the preferred maximum video resolution. Negative values are rejected and logged.
     * 
     * @param maxWidth maximum width
     * @param maxHeight maximum height
     */
    @Override
    public void setMaxResolution(int maxWidth, int maxHeight) {
        NMPLog.d(TAG, "Enter with width: " + maxWidth + " height:" + maxHeight);
        if (maxWidth < 0 || maxHeight < 0) {
            NMPLog.e(TAG, "Invalid width:" + maxWidth + " or height: " + maxHeight);
            return;
        }
        mMaxResolution = new Pair<Integer, Integer>(maxWidth, maxHeight);
        if (mMediaPlayer != null) {
            mMediaPlayer.setMaxResolution(mMaxResolution.first, mMaxResolution.second);
        }
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Set the media controller object
     * 
     * @see android.widget.MediaController
     */
    public void setMediaController(MediaController controller) {
        if (mMediaController != null) {
            mMediaController.hide();
        }
        mMediaController = controller;
        attachMediaController();
    }

    /**
     * Register a listener for content playback completed event.
     * 
     * @param listener The {@link android.media.MediaPlayer.OnCompletionListener OnCompletionListener} that will be
     *            called when event occurs.
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        NMPLog.v(TAG, "Enter");
        mOnCompletionListener = listener;
        NMPLog.v(TAG, "Leave");
    }

    /**
     * set player error listener
     * 
     * @param listener media player error listener
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    /**
     * set player information listener
     * 
     * @param listener media player information listener
     */
    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * set output control listener
     * 
     * @param listener output control
     */
    public void setOnOutputControlListener(OutputControlListener listener) {
        mOnOutputControlListener = listener;
    }

    /**
     * Register a callback to be invoked when the content is ready for playback.
     * 
     * @param listener The {@link android.media.MediaPlayer.OnPreparedListener OnPreparedListener} to use.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    /**
     * set on seek complete listener
     * 
     * @param listener media player seek complete listener
     */
    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    /**
     * set new metadata available listener
     * 
     * @param listener media player new metadata available
     */
    public void setOnTimedMetaDataAvailableListener(NMPMediaPlayer.OnNMPTimedMetadataAvailableListener listener) {
        mOnTimedMetadataAvailableListener = listener;
    }

    /**
     * set usage rules listener
     * 
     * @param listener media player usage rules listener
     */
    public void setOnUsageRulesListener(OnUsageRulesListener listener) {
        if (mMediaPlayer == null) {
            // With no player yet, the listener is kept and registered in setupMediaPlayer. With a
            // player, it goes to the player and the stored copy is left unchanged.
            this.mOnUsageRulesListener = listener;
        } else {
            mMediaPlayer.setOnUsageRulesListener(listener);
        }
    }

    /**
     * set source timeout, in seconds
     * 
     * @param timeout to set
     */
    @Override
    public void setSourceTimeout(int timeout) {
        NMPLog.d(TAG, "Enter with timeout " + timeout);
        // Every negative value is folded to -1, which means disabled. Disabling is not pushed to
        // an existing player, which keeps its previous timeout.
        mSourceTimeout = (timeout < 0) ? -1 : timeout;
        if (mMediaPlayer != null && mSourceTimeout >= 0) {
            // set it immediately
            mMediaPlayer.setSourceTimeout(mSourceTimeout);
        }
        NMPLog.d(TAG, "Leave");
    }

    /**
     * enable track down for a media player, by default it's disabled(false)
     * 
     * @param enabled to set
     */
    public void setTrackDown(boolean enabled) {
        NMPLog.i(TAG, "Enter with eanbled: " + enabled);
        mTrackDownEnabled = enabled;
        if (mMediaPlayer != null) {
            mMediaPlayer.setTrackDown(enabled);
        }
        NMPLog.i(TAG, "Leave");
    }

    /**
     * set the track down threshold, when track down enabled, the value is used to determine whether a track should be
     * filter out
     * 
     * @param threshold to set, should be within range of [0.0, 1.0]
     */
    public void setTrackDownThreshold(float threshold) {
        // NaN becomes 1.0 and other values are clamped to [0.0, 1.0]. For example -0.5 becomes 0.0
        // and 3 becomes 1.0.
        mTrackDownRatio = Float.isNaN(threshold) ? 1.0f : threshold;

        if (mTrackDownRatio < 0.0f) {
            mTrackDownRatio = 0.0f;
        } else if (mTrackDownRatio > 1.0f) {
            mTrackDownRatio = 1.0f;
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.setTrackDownThreshold(mTrackDownRatio);
        }
    }

    /**
     * set content video url
     * 
     * @param path video path
     */
    public void setVideoPath(String path) {
        NMPLog.d(TAG, "Enter with URI: " + path);
        setVideoURI(Uri.parse(path));
        NMPLog.d(TAG, "Leave");
    }

    /**
     * 
     * Sets the path of the File to render. This method open the file.
     * 
     * @param path the path of the file, or the http URL
     * @param contentType The content type of the file, 0 or 1
     * @deprecated use {@link #setVideoPath(String)} instead.
     */
    @Deprecated
    public void setVideoPath(String path, int contentType) {
        NMPLog.d(TAG, "Enter with URI: " + path + " contentType:" + contentType);
        // Only content types 0 and 1 are accepted. Any other value sets ERROR without touching the
        // player and without calling the error listeners.
        if (contentType == NMPContentType.CONTENT_TYPE_HLS || contentType == NMPContentType.CONTENT_TYPE_DASH) {
            setVideoURI(Uri.parse(path), null, contentType);
        } else {
            mCurrentState = STATE_ERROR;
            mTargetState = STATE_ERROR;
            NMPLog.w(TAG, "The content type is not supported: " + contentType);
        }
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Set video scaling mode.
     * 
     * @param mode scaling mode, 1 or 2
     * @throws IllegalArgumentException if the argument is not one of the two valid modes
     */
    public void setVideoScalingMode(int mode) {
        // Only modes 1 and 2 are valid; the default is 1.
        if (mode == MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT || mode == MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING) {
            mScalingMode = mode;
            if (mSurfaceView != null) {
                mSurfaceView.setVideoScalingMode(mScalingMode);
                if (mCaptionRenderer != null) {
                    mCaptionRenderer.setVideoScalingMode(mScalingMode);
                }
                notifyScalingModeChanged();
            }
        } else {
            throw new IllegalArgumentException("Scaling mode " + mode + " is not supported");
        }
    }

    /**
     * set video URI
     * 
     * @param uri the content URI
     * @see #setVideoURI(android.net.Uri, Map, int)
     */
    public void setVideoURI(Uri uri) {
        // -1 means no explicit content type, which is also the field default.
        setVideoURI(uri, null, NMPContentType.CONTENT_TYPE_UNKNOWN);
    }

    /**
     * Start playback of the current chunk.
     */
    public void start() {
        NMPLog.i(TAG, "Enter");
        mTargetState = STATE_PLAYING;
        // Detection is started on every start() call, even if already playing or not yet prepared.
        if (mOCInstance != null) {
            mOCInstance.startDetection();
        } else {
            NMPLog.e(TAG, "Output controller has NOT be successfully initialized.");
        }
        if (isInPlaybackState()) {
            // Calling start() while already playing does nothing more and sends no second PLAY
            // event.
            if (mCurrentState != STATE_PLAYING) {
                // check current output state before start to play
                if (mOCInstance != null) {
                    if (mOCInstance.getAccessState() == OutputController.ACCESS_STATE_BLOCKED) {
                        NMPLog.w(TAG, "Output is blocked, disconnect output device");
                        mCurrentState = STATE_PAUSED;
                    } else {
                        if (!checkAndStartPlay()) {
                            return;
                        }
                        mPlaybackListener.onPlayback(PLAYBACK_EVENT_PLAY, 0);
                    }
                } else if (!checkAndStartPlay()) {
                    return;
                }
            }
        }
        NMPLog.i(TAG, "Leave");
    }

    /**
     * Stops to play the file. It will release the used resource.
     * <p>
     * Application should ensure to terminate the NMPVideoView with stopPlayback, especially when Activity onPause() is
     * called
     */
    public void stopPlayback() {
        NMPLog.i(TAG, "Enter");
        if (mMediaPlayer != null) {
            if (mOCInstance != null) {
                mOCInstance.stopDetection();
            } else {
                NMPLog.e(TAG, "Output controller has NOT be successfully initialized.");
            }
            // The player is stopped, released and dropped. The next setVideoURI builds a new
            // player and registers its listeners again.
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;

            // Note: caption renderer should reset after media player reset
            mCaptionRenderer.reset();

            AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Gives back the focus requested with a null listener in openVideo.
            am.abandonAudioFocus(null);
            mCurrentState = STATE_IDLE;
            mTargetState = STATE_IDLE;
            mSeekWhenPrepared = 0;
            // Sent only when a player existed, so calling stopPlayback twice gives one ABORT.
            mCanPause = mCanSeekForward = mCanSeekBack = false;
            mPlaybackListener.onPlayback(PLAYBACK_EVENT_ABORT, 0);
        }
        NMPLog.i(TAG, "Leave");
    }

    @Override
    public String toString() {
        return "Dorsafen NMPVideoView - super=" + super.toString();
    }

    private SourceMetadataListener mSourceMetadataListener = new SourceMetadataListener() {
        @Override
        public void onMetadataChanged(String metaData) {
            notifySourceMetadataChanged(metaData);
        }
    };

    /**
     * Receives raw source metadata text of the form TYPE followed by a space and the data. It
     * feeds the tag listeners through notifySourceMetadataChanged.
     */
    interface SourceMetadataListener {
        void onMetadataChanged(String metaData);
    }

    public interface OnScalingModeChangedListener {
        void onScalingModeChanged(int scalingMode);
    }
}
