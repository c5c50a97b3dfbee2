/*
 * Records analytics for one playback on a video view. The constructor hooks this session's
 * listeners to the view and to the static NetworkStatistics, and each callback turns a player,
 * playback or network event into a named JSON event through createEvent, which appends it to an
 * array that callers read with getEvents. Viewing, buffering and seek timings are stamped into a
 * TimeManager as those events arrive. getSessionItems bundles the session identity with content,
 * user and player context. stop undoes the registrations and clears the events and pending bitrate
 * state.
 */
package dorsafen.insight.agent;

import android.media.MediaPlayer;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import dorsafen.insight.agent.utils.ContentInfoHolder;
import dorsafen.insight.agent.utils.TimeManager;
import dorsafen.insight.agent.utils.UserInfoHolder;
import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPMediaPlayer;
import dorsafen.nmp.sdk.NMPVideoView;
import dorsafen.nmp.sdk.statistics.HTTPProcessing;
import dorsafen.nmp.sdk.statistics.INetworkStatisticsListener;
import dorsafen.nmp.sdk.statistics.NetworkStatistics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackSession {
    private static final String TAG = "PlaybackSession";
    // Labels used in listener log messages
    private static final String WHAT = "What";
    private static final String EXTRA = "Extra";
    // Errors
    private static final String ERROR_TYPE = "errorType";

    /**
     * Receives view-time start, pause and resume calls and buffering and seek start/stop stamps
     * from the listeners below; callers get it through getTimeManager.
     */
    private TimeManager mViewingSecondsManager = null;

    /**
     * Every createEvent appends here. resetEvents replaces the array rather than emptying it, so
     * an array already returned by getEvents keeps its old contents.
     */
    JSONArray mPlaybackEventsArray = new JSONArray();

    /**
     * Set by selectedBitrateChanged and consumed by urlChanged, so a "selectedBitrateChanged"
     * event is emitted only once a bitrate change has been followed by a qualifying URL change;
     * urlChanged then clears it, giving at most one event per bitrate change.
     */
    private AtomicBoolean mSelectedBitrateChangedReceived = new AtomicBoolean();
    /**
     * Holds the content server URL seen at the last bitrate change, but only when it contains ";";
     * other URLs leave the previous value. Starts as "" and is reset to "" by stop.
     */
    private String videoURL = "";
    /**
     * Recomputed on every urlChanged call from the current URL; it is not reset by stop.
     */
    private boolean mSendEvent = false;

    JSONObject mPlayerContext;
    ContentInfoHolder mContentInformation;
    UserInfoHolder mUserInformation;

    String mSessionId = "";
    String mPlaybackTimezone = "";

    NMPVideoView mVideoView;

    /**
     * Constructor
     * @param playerContext The player context reported with the session
     * @param contentInformation The content information
     * @param userInformation The user information, may be null
     * @param videoView The video view whose events are tracked
     */
    public PlaybackSession(JSONObject playerContext, ContentInfoHolder contentInformation, UserInfoHolder userInformation, NMPVideoView videoView) {

        // A fresh random id per session; the timezone is the device default when the session is
        // created and is not refreshed later.
        mSessionId = UUID.randomUUID().toString();
        mPlaybackTimezone = TimeZone.getDefault().getID();

        this.mVideoView = videoView;
        this.mViewingSecondsManager = new TimeManager();

        // The listener fields are instance initializers, which Java runs before the constructor
        // body, so they are already non-null when registered here.
        this.mVideoView.addEventListener(NMPVideoView.NMP_EVENT_TYPE_INFO, mOnInfoListener);
        this.mVideoView.addEventListener(NMPVideoView.NMP_EVENT_TYPE_ERROR, mOnErrorListener);
        this.mVideoView.addEventListener(NMPVideoView.NMP_EVENT_TYPE_COMPLETION, mOnCompletionListener);
        this.mVideoView.addEventListener(NMPVideoView.NMP_EVENT_TYPE_SEEK_COMPLETE, mOnSeekCompleteListener);
        this.mVideoView.addEventListener(NMPVideoView.NMP_EVENT_TYPE_PLAYBACK, mOnPlaybackListener);

        // NetworkStatistics is used statically, so this listener hears network events globally
        // until stop removes it.
        NetworkStatistics.addEventListener(mNetworkStatisticsListener);

        mPlayerContext = playerContext;
        mContentInformation = contentInformation;
        mUserInformation = userInformation;
    }

    /**
     * Only four info codes are handled; any other code returns true with no event, timing change
     * or summary log line.
     */
    private MediaPlayer.OnInfoListener mOnInfoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer player, int what, int extra) {
            String eventLog = "OnInfoListener:";
            NMPLog.d(TAG, WHAT + ": (onInfo) " + what + "," + EXTRA + ": " + extra);
            Map<String, Object> eventExtra = new HashMap<>();

            switch(what) {

                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    mViewingSecondsManager.startViewTime();
                    createEvent("playing", eventExtra);
                    // The time is put only after the first createEvent, which empties the map, so
                    // "playing" carries no properties while "timeToVideoStart" carries "time";
                    // createEvent empties the map again afterwards.
                    eventExtra.put("time", mVideoView.getTimeToVideoStart());
                    createEvent("timeToVideoStart", eventExtra);
                    eventLog += "MEDIA_INFO_VIDEO_RENDERING_START";
                    break;

                case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                    // Each stamp calls currentTimeMillis separately, so the seek and buffering
                    // start values can differ by a millisecond.
                    mViewingSecondsManager.setSeekTimeStart(System.currentTimeMillis());
                    mViewingSecondsManager.setBufferingTimeStart(System.currentTimeMillis());
                    createEvent("waiting", eventExtra);
                    eventLog += "MEDIA_INFO_BUFFERING_START";
                    break;

                case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                    mViewingSecondsManager.setSeekTimeStop(System.currentTimeMillis());
                    mViewingSecondsManager.setBufferingTimeStop(System.currentTimeMillis());
                    createEvent("playing", eventExtra);
                    eventLog += "MEDIA_INFO_BUFFERING_END";
                    break;

                // Stalled playback
                case NMPMediaPlayer.MEDIA_INFO_STALLED:
                    createEvent("stalled", eventExtra);
                    eventLog += "MEDIA_INFO_STALLED";
                    break;

                default:
                    return true;
            }
            NMPLog.d(TAG, eventLog);
            return true;
        }
    };

    /**
     * Returns true for every code. Known codes become an "errorType" property, for example
     * MEDIA_ERROR_IO gives properties {"errorType":"MEDIA_ERROR_IO"}. Any other code still records
     * an "error" event with empty properties and skips the summary log. The extra value is only
     * logged, never stored in the event.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer player, int what, int extra){
            String eventLog = null;
            NMPLog.d(TAG, WHAT + ": (onError) " + what + "," + EXTRA + ": " + extra);
            Map<String, String> eventExtra = new HashMap<>();

            switch(what){
                case  MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                    eventExtra.put(ERROR_TYPE,"MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK");
                    eventLog = "OnErrorListener:MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    eventExtra.put(ERROR_TYPE,"MEDIA_ERROR_UNKNOWN");
                    eventLog = "MEDIA_ERROR_UNKNOWN";
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    eventExtra.put(ERROR_TYPE,"MEDIA_ERROR_SERVER_DIED");
                    eventLog = "MEDIA_ERROR_SERVER_DIED";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    eventExtra.put(ERROR_TYPE,"MEDIA_ERROR_MALFORMED");
                    eventLog = "OnErrorListener:MEDIA_ERROR_MALFORMED";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    eventExtra.put(ERROR_TYPE,"MEDIA_ERROR_UNSUPPORTED");
                    eventLog = "OnErrorListener:MEDIA_ERROR_UNSUPPORTED";
                    break;
                case MediaPlayer.MEDIA_ERROR_IO:
                    eventExtra.put(ERROR_TYPE,"MEDIA_ERROR_IO");
                    eventLog = "OnErrorListener:MEDIA_ERROR_IO";
                    break;
                default:
                    break;
            }
            if (eventLog != null) {
                NMPLog.d(TAG, eventLog);
            }
            createEvent("error", eventExtra);
            return true;
        }
    };

    /**
     * Records "ended" with no properties and no change to the view timer.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            NMPLog.d(TAG, "onCompletion: ");
            Map<String, String> eventExtra = new HashMap<>();
            createEvent("ended", eventExtra);
        }
    };

    /**
     * Completes the pair begun by PLAYBACK_EVENT_SEEKING, which paused view time and started the
     * buffering timer: here view time resumes and that buffering interval is stopped.
     */
    private MediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener = new MediaPlayer.OnSeekCompleteListener()
    {
        @Override
        public void onSeekComplete(MediaPlayer player) {
            NMPLog.d(TAG, "onSeekComplete: ");
            mViewingSecondsManager.resumeViewTime();
            mViewingSecondsManager.setBufferingTimeStop(System.currentTimeMillis());
            Map<String, String> eventExtra = new HashMap<>();
            createEvent("seeked", eventExtra);
        }
    };

    /**
     * Maps player-control actions to events: play resumes view time, pause and seeking pause it,
     * seeking also starts the buffering timer, and abort only records an event. Unhandled codes
     * return true without logging.
     */
    private NMPVideoView.OnPlaybackListener mOnPlaybackListener = new NMPVideoView.OnPlaybackListener()
    {
        @Override
        public boolean onPlayback(int what, int extra) {
            NMPLog.d(TAG, "onInfo: what: " + what + ", extra: " + extra);
            Map<String, String> eventExtra = new HashMap<>();

            String eventLog = "OnPlaybackListener:";
            switch (what){
                case NMPVideoView.PLAYBACK_EVENT_PLAY:
                    mViewingSecondsManager.resumeViewTime();
                    createEvent("play", eventExtra);
                    eventLog += "PLAYBACK_EVENT_PLAY";
                    break;
                case NMPVideoView.PLAYBACK_EVENT_PAUSE:
                    mViewingSecondsManager.pauseViewTime();
                    createEvent("pause", eventExtra);
                    eventLog += "PLAYBACK_EVENT_PAUSE";
                    break;
                case NMPVideoView.PLAYBACK_EVENT_SEEKING:
                    mViewingSecondsManager.pauseViewTime();
                    mViewingSecondsManager.setBufferingTimeStart(System.currentTimeMillis());
                    createEvent("seeking", eventExtra);
                    eventLog += "PLAYBACK_EVENT_SEEKING";
                    break;
                case NMPVideoView.PLAYBACK_EVENT_ABORT:
                    createEvent("abort", eventExtra);
                    eventLog += "PLAYBACK_EVENT_ABORT";
                    break;
                default:
                    return true;
            }
            NMPLog.d(TAG, eventLog);
            return true;
        }
    };
        private INetworkStatisticsListener mNetworkStatisticsListener = new INetworkStatisticsListener() {
        @Override
        public void availableBitratesChanged() {
            ArrayList<Integer> bitrates = new ArrayList<>();
            // The int array is copied into a list because ContentInfoHolder takes an ArrayList;
            // each change replaces the stored bitrates.
            int[] availableBitrates = NetworkStatistics.getAdaptiveStreaming().getAvailableBitrates();
            for (int bitrate : availableBitrates) {
                bitrates.add(bitrate);
            }
            mContentInformation.setBitrates(bitrates);
        }

        @Override
        public void errorChanged() {
            NMPLog.d(TAG, "NetworkStatisticsListener:ERROR_CHANGED");
        }

        @Override
        public void httpProcessingEnded(HTTPProcessing httpProcessing) {
            NMPLog.d(TAG, "NetworkStatisticsListener:HTTP_PROCESSING_ENDED");
        }

        @Override
        public void selectedBitrateChanged() {
            // Only a URL containing ";" is remembered, so a bitrate change on a plain URL keeps
            // whatever videoURL held before.
            if (NetworkStatistics.getContentServer().getUrl() != null) {
                if (NetworkStatistics.getContentServer().getUrl().contains(";")) {
                    videoURL = NetworkStatistics.getContentServer().getUrl();
                }
            }
            else {
                NMPLog.d(TAG, "selectedBitrateChanged: URL is NULL!");
            }

            // The flag is set even when the URL is null, so the next qualifying URL change still
            // reports this bitrate change.
            mSelectedBitrateChangedReceived.set(true);
        }

        @Override
        public void urlChanged() {
            // No URL yet, or a URL with ";" equal to the one stored at the bitrate change,
            // suppresses the event; any other URL allows it.
            if (NetworkStatistics.getContentServer().getUrl() == null || NetworkStatistics.getContentServer().getUrl().contains(";") && videoURL.equals(NetworkStatistics.getContentServer().getUrl())) {
                mSendEvent = false;
            } else {
                mSendEvent = true;
            }

            // Example: a bitrate change at URL "a;b" stores "a;b"; a urlChanged still at "a;b" is
            // suppressed and the flag stays set; a later urlChanged at "c" sends the event and
            // clears the flag.
            if (mSelectedBitrateChangedReceived.get() && mSendEvent) {
                Map<String, String> eventExtra = new HashMap<>();
                // The bitrate is read now, at the URL change, not when selectedBitrateChanged
                // fired, so it reflects the current selection.
                eventExtra.put("selectedBitrate", Integer.toString(NetworkStatistics.getAdaptiveStreaming().getSelectedBitrate()));
                eventExtra.put("segmentURL", NetworkStatistics.getContentServer().getUrl());
                eventExtra.put("segmentFinalURL", NetworkStatistics.getContentServer().getFinalUrl());
                createEvent("selectedBitrateChanged", eventExtra);
                mSelectedBitrateChangedReceived.set(false);
            }
        }
    };

    /**
     * Copies each extra as string key and value into "properties" and removes it from the caller's
     * map, so the map must support iterator removal and is empty on return. A null key or value
     * makes toString throw; that entry is logged, skipped and still removed. The whole accumulated
     * array is logged after each append.
     */
    public void createEvent(String eventName, Map eventExtra) {
        Timestamp stamp = new Timestamp(System.currentTimeMillis());
        JSONObject videoEventObject = new JSONObject();
        JSONObject eventPropertyObject = new JSONObject();

        Iterator it = eventExtra.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry pair = (Map.Entry) it.next();
            try {
                eventPropertyObject.put(pair.getKey().toString(), pair.getValue().toString());
            } catch (Exception ex) {
                NMPLog.d(TAG, "JSON error");
            }
            it.remove();
        }
        try {
            // Produces an entry shaped like {"name":"pause","timestamp":<epoch
            // millis>,"properties":{}}.
            videoEventObject.put("name", eventName);
            videoEventObject.put("timestamp", stamp.getTime());
            videoEventObject.put("properties", eventPropertyObject);
            // Appending comes before the pretty-print log, so if toString throws the event is
            // already stored.
            mPlaybackEventsArray.put(videoEventObject);
            NMPLog.d(TAG, "Playback event : " + mPlaybackEventsArray.toString(4));
        } catch (Exception ex) {
            NMPLog.d(TAG, "JSON error");
        }
    }

    /**
     * Returns the live array, not a copy; new events keep appearing in it until resetEvents swaps
     * in a new array.
     */
    public JSONArray getEvents()
    {
        return mPlaybackEventsArray;
    }

    /**
     * Builds a new object on each call. userInfo is left out when no user information was given.
     * If a put throws JSONException, the error is logged and the object is returned holding only
     * the keys added before it.
     */
    public JSONObject getSessionItems()
    {

        JSONObject sessionItems = new JSONObject();
        try
        {
            sessionItems.put("sessionId", mSessionId);
            sessionItems.put("playbackTimezone", mPlaybackTimezone);
            sessionItems.put("contentInformation", mContentInformation.toJSON());
            if (mUserInformation != null) {
                sessionItems.put("userInfo", mUserInformation.toJSON());
            }
            sessionItems.put("playerContext", mPlayerContext);
        }
        catch(JSONException e)
        {
            NMPLog.e(TAG, "Error getting session Items" + e.getLocalizedMessage());
        }

        return sessionItems;
    }

    public TimeManager getTimeManager() { return mViewingSecondsManager; }

    public NMPVideoView getVideoView() { return mVideoView;}

    /**
     * Callers that still hold the old array from getEvents keep their events; only later events go
     * to the new array.
     */
    public void resetEvents(){
        mPlaybackEventsArray = new JSONArray();
    }

    /**
     * Call before discarding the session, since until then the view and NetworkStatistics keep
     * delivering events to it. The view, time manager and session id are kept; mSendEvent is not
     * reset.
     */
    public void stop() {
        mVideoView.removeEventListener(NMPVideoView.NMP_EVENT_TYPE_INFO, mOnInfoListener);
        mVideoView.removeEventListener(NMPVideoView.NMP_EVENT_TYPE_ERROR, mOnErrorListener);
        mVideoView.removeEventListener(NMPVideoView.NMP_EVENT_TYPE_COMPLETION, mOnCompletionListener);
        mVideoView.removeEventListener(NMPVideoView.NMP_EVENT_TYPE_SEEK_COMPLETE, mOnSeekCompleteListener);
        mVideoView.removeEventListener(NMPVideoView.NMP_EVENT_TYPE_PLAYBACK, mOnPlaybackListener);
        mVideoView.removeEventListener(NMPVideoView.NMP_EVENT_TYPE_PLAYBACK, mOnPlaybackListener);

        NetworkStatistics.removeEventListener(mNetworkStatisticsListener);

        // Clears a pending bitrate change so a stale flag and URL cannot pair with a later URL
        // change.
        mSelectedBitrateChangedReceived.set(false);
        videoURL = "";
        resetEvents();
    }
}
