package dorsafen.nmp.sdk.watermarking;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.View;

import com.telritro.quickmark.ErrorID;
import com.telritro.quickmark.ErrorListener;
import com.telritro.quickmark.MessageListener;
import com.telritro.quickmark.QuickMarkView;

import java.util.ArrayList;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPVideoView;

/**
 * Creates a watermark to be displayed on the player view.
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class Watermark {
	public static final String TAG = "Watermark";

    // Index of the video surface within NMPVideoView; bind and setQuickMarkViewLayout copy that
    // child's layout params so the watermark covers exactly the surface.
    private static final int VIDEOVIEW_SURFACE_CHILD_INDEX = 0;

    // A list of listeners registered with this watermark to hear callbacks from.
	private ArrayList<WatermarkErrorListener> mErrorListenerList = new ArrayList<>();
	private ArrayList<WatermarkMessageListener> mMessageListenerList = new ArrayList<>();

	// The handle to NMPVideoView that displays the player, controller, and quickmark
	private NMPVideoView mNMPVideoView = null;

    // QuickMark's instance
    private QuickMarkView mQuickMarkView = null;

    // Values used to determine the layout of the QuickMarkView with respect to the player's surface.
    // Adjustments made when the video size or scaling mode changes.
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    // Scaling mode 1 sizes the watermark to the surface, 2 to the whole player; any other value
    // leaves the current layout untouched.
    private int mScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;


    /*
        Watermark Listeners
     */

    /**
     * Listens for a size change on the video feed.
     */
    private MediaPlayer.OnVideoSizeChangedListener mSizeListener = new MediaPlayer.OnVideoSizeChangedListener(){
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            // Ignores size changes while unbound, because setQuickMarkViewLayout reads the bound
            // player's children and would fail on null.
            if (mNMPVideoView != null) {
                mVideoWidth = width;
                mVideoHeight = height;

                setQuickMarkViewLayout();
                NMPLog.i(TAG, "QuickMarkView layout changed to surface layout");
            }
        }
    };

    /**
     * Determines the scaling mode of the video feed.
     */
    private NMPVideoView.OnScalingModeChangedListener mScalingModeListener = new NMPVideoView.OnScalingModeChangedListener() {
        @Override
        public void onScalingModeChanged(int mode) {
            // Only a visible watermark takes the new mode, so a mode change while the view is
            // hidden is lost rather than applied later.
            if ((mNMPVideoView != null) && (mQuickMarkView.getVisibility() == View.VISIBLE)) {
                mScalingMode = mode;

                setQuickMarkViewLayout();
            }
        }
    };

    /**
	 * Listens for playback events on the NMPVideoview.
	 */
	private NMPVideoView.OnPlaybackListener playbackListener = new NMPVideoView.OnPlaybackListener() {
		@Override
		public boolean onPlayback(int what, int extra) {
			NMPLog.d(TAG, "onInfo: what: " + what + ", extra: " + extra);

            String msg;

            // Codes 100 to 103 are the only playback states handled; the watermark runs only while
            // playing, and seeking leaves it in its current state.
            switch (what) {
				case NMPVideoView.PLAYBACK_EVENT_PLAY:
                    msg = "playback playing.";
                    mQuickMarkView.startWatermark();
                    break;
				case NMPVideoView.PLAYBACK_EVENT_PAUSE:
                    msg = "playback paused.";
                    mQuickMarkView.stopWatermark();
					break;
				case NMPVideoView.PLAYBACK_EVENT_SEEKING:
                    msg = "playback seeking.";
                    break;
				case NMPVideoView.PLAYBACK_EVENT_ABORT:
                    msg = "playback aborted.";
                    mQuickMarkView.stopWatermark();
					break;
                default:
                    // Unknown codes are still reported as handled, without a log line.
                    return true;
			}

            NMPLog.d(TAG, msg);
            return true;
		}
	};

	// Listens to the errors being reported on QuickMarkView and triggers a callback on that
    // error to any listeners registered with this Watermark.
	private ErrorListener errorListener = new ErrorListener() {
		@Override
		public void onQuickMarkError (QuickMarkView quickMarkView, ErrorID error, String errorMsg) {
            NMPLog.w(TAG, "watermark error thrown: " + errorMsg);
			if (!mErrorListenerList.isEmpty()) {
				for (WatermarkErrorListener listener : mErrorListenerList) {
                    // fromValue returns null for an error value with no matching WatermarkErrorId,
                    // so listeners must accept a null id.
                    listener.onError(WatermarkErrorId.fromValue(error.getValue()), errorMsg);
				}
			}
		}
	};

	private MessageListener messageListener = new MessageListener() {
		@Override
		public void onQuickMarkMessage(QuickMarkView quickMarkView, String msg) {
			if (!mMessageListenerList.isEmpty()) {
				for (WatermarkMessageListener listener : mMessageListenerList) {
					listener.onMessage(msg);
				}
			}
		}
	};


	/*
		Constructor
     */

    /**
     * Constructor for the Watermark object. This object holds the QuickMarkView that is responsible
     * for displaying the watermark on the screen.
     * @param context The context in which to run this watermark, e.g the Application context.
     */
	public Watermark(Context context) {
        mQuickMarkView = new QuickMarkView(context);
        NMPLog.i(TAG, "quickmark version on creation: " + mQuickMarkView.getVersion());
        NMPLog.i(TAG, "quickmark core version on creation: " + mQuickMarkView.getCoreVersion());
    }


    /*
	    Public methods
     */

    /**
     * Add a listener to listen for errors triggered by the watermark during its operation.
     * @param listener Listener to be triggered with the callback onError(WatermarkErrorId, String);
     */
	public void addErrorListener(WatermarkErrorListener listener) {
		// Duplicate registrations are refused, so each listener hears each callback at most once.
		if (!mErrorListenerList.contains(listener)) {
			mErrorListenerList.add(listener);
		} else {
			NMPLog.i(TAG, "Attempted to add previously registered listener to Watermark.");
		}
	}

    /**
     * Add a listener to listen for messages triggered by the watermark during its operation.
     * @param listener Listener to be triggered with the callback onMessage(String);
     */
	public void addMessageListener(WatermarkMessageListener listener) {
		if (!mMessageListenerList.contains(listener)) {
			mMessageListenerList.add(listener);
		} else {
			NMPLog.i(TAG, "Attempted to add previously registered listener to Watermark.");
		}
	}

    /**
     * Bind a player to this watermark. Only one player can be bound at a time.
     * @param player The player on which the watermark is drawn.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void bind(NMPVideoView player) {
        // A null player is only logged; no state changes.
        if (player != null) {
            String msg;

            // The listeners are added once, on the first bind, so binding the same player twice
            // cannot register callbacks twice.
            if (mNMPVideoView == null) {
                player.addEventListener(NMPVideoView.NMP_EVENT_TYPE_PLAYBACK, playbackListener);
                player.addOnVideoSizeChangedListener(mSizeListener);
                player.addEventListener(NMPVideoView.NMP_EVENT_TYPE_SCALINGMODE, mScalingModeListener);
                mQuickMarkView.addOnErrorListener(errorListener);
                mQuickMarkView.addOnMessageListener(messageListener);

                // Match the layout of the player's video surface
                mQuickMarkView.setLayoutParams(player.getChildAt(VIDEOVIEW_SURFACE_CHILD_INDEX).getLayoutParams());
                mQuickMarkView.setFocusable(false);
                player.addView(mQuickMarkView);
                // Started right away, before any playing event, so the mark shows even if playback
                // is already running.
                mQuickMarkView.startWatermark();

                // Recorded last, after the view is attached, so the size and mode listeners only
                // lay out a view that is already in the player.
                mNMPVideoView = player;

                msg = "Player bind successful, QuickMarkView bound to player";
            } else if (player == mNMPVideoView) {
                msg = "Player bind successful, player already bound";
            } else {
                msg = "Player bind failure, already bound to a different player";
            }

            NMPLog.i(TAG, msg);
        } else {
            NMPLog.e(TAG, "unable to bind player.");
        }
	}

    /**
     * @return The player that this watermark has been bound to.
     */
    public NMPVideoView boundPlayer() { return mNMPVideoView; }

    /**
     * @return The core version of the quickmark view that is drawn on the player.
     */
    public String quickmarkCoreVersion() { return mQuickMarkView.getCoreVersion(); }

    /**
     * @return The version of the quickmark view that is drawn on the player.
     */
    public String quickmarkVersion() { return mQuickMarkView.getVersion(); }

    /**
     * Removes a listener from this watermark.
     * @param listener Listener to be removed.
     */
	@SuppressWarnings({"unused", "WeakerAccess"})
	public void removeErrorListener(WatermarkErrorListener listener) {
        // The contains check only decides whether to log; remove on an absent listener would also
        // leave the list unchanged.
        if (mErrorListenerList.contains(listener)) {
            mErrorListenerList.remove(listener);
        } else {
            NMPLog.i(TAG, "Attempted to remove non-existant listener from Watermark.");
		}
	}

    /**
     * Removes a listener from this watermark.
     * @param listener Listener to be removed.
     */
	@SuppressWarnings({"unused", "WeakerAccess"})
	public void removeMessageListener (WatermarkMessageListener listener) {
        if (mMessageListenerList.contains(listener)) {
			mMessageListenerList.remove(listener);
		} else {
            NMPLog.i(TAG, "Attempted to remove non-existant listener from Watermark.");
		}
	}

    /**
     * Set the API key used by QuickMark.
     *
     * @param key Your unique API key.
     */
    public void setApiKey(String key) { mQuickMarkView.setApiKey(key); }

    /**
     * Set the tenant used by QuickMark.
     *
     * @param tenant A string which indicates the tenant on the QuickMark service that the application
     *               should connect to.
     */
    public void setTenant(String tenant) { mQuickMarkView.setTenant(tenant); }

    /**
     * Set the token used by QuickMark.
     *
     * @param token The token identifying a device to a specific tenant.
     */
    public void setToken(String token) { mQuickMarkView.setToken(token); }

    /**
     * Set the url used by QuickMark.
     * @param url The url as provided by QuickMark for watermarking.
     */
    public void setUrl(String url) { mQuickMarkView.setURL(url); }

    /**
     * Unbinds the watermark from the player.
     * @param player The player to be unbound from this watermark.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void unbind (NMPVideoView player) {
		// Unbinds whatever player is passed, even if it is not the bound one, and clears the bound
		// player in every case.
		if (player != null) {
            mQuickMarkView.stopWatermark();
			player.removeView(mQuickMarkView);
			// Cleared before the listeners are removed, so a size callback arriving meanwhile sees
			// no player and does nothing.
			mNMPVideoView = null;

			player.removeOnVideoSizeChangedListener(mSizeListener);
			player.removeEventListener(NMPVideoView.NMP_EVENT_TYPE_PLAYBACK, playbackListener);
			player.removeEventListener(NMPVideoView.NMP_EVENT_TYPE_SCALINGMODE, mScalingModeListener);
			mQuickMarkView.removeOnErrorListener(errorListener);
			mQuickMarkView.removeOnMessageListener(messageListener);

			NMPLog.i(TAG, "QuickMarkView removed from player");
		}
	}


    /*
        Private Methods
     */

    /**
     * Set the layout of the QuickMarkView, either to the video surface or to the full player,
     * depending on the scaling mode.
     */
    private void setQuickMarkViewLayout() {
        // Mode 1 follows the surface, so the mark stays over the picture when it is letterboxed.
        if (mScalingMode == MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT) {
            mQuickMarkView.setLayoutParams(mNMPVideoView.getChildAt(VIDEOVIEW_SURFACE_CHILD_INDEX).getLayoutParams());
        }

        // Mode 2 fills the whole player view.
        if (mScalingMode == MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING) {
            mQuickMarkView.setLayoutParams(mNMPVideoView.getLayoutParams());
        }
    }
}
