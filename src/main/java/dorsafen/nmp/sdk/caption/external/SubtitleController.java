package dorsafen.nmp.sdk.caption.external;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;
import dorsafen.nmp.sdk.NMPTrackInfo;

/**
 * Schedules external subtitles on the handler's thread, posting each caption through the bridge
 * when playback reaches its begin time.
 */
public class SubtitleController {

    private static final String TAG = "SubtitleController";
    
    protected static final int UPDATE_SUBTITLE = 2;

    private MediaPlayerBridge mMediaPlayerBridge = null;
    private ArrayList<NMPTrackInfo> mTracks = new ArrayList<>();

    protected HashMap<String, NMPTimedText[]> mCaptions = new HashMap<>();
    protected String mSelectedTrack = null;
    protected int mCurrentCaption = 0;
    protected boolean mPlaying = false;
    protected boolean mValid = false;
    
    /**
     * Each update re-posts itself after the delay until the next caption; a return of 0 stops the
     * loop.
     */
    protected Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == UPDATE_SUBTITLE) {
                int delay = updateSubtitle();
                if (delay > 0) {
                    sendEmptyMessageDelayed(UPDATE_SUBTITLE, delay);
                }
            }
        }
    };
    
    public interface MediaPlayerBridge{
        int getCurrentPosition();
        void postTimedText(NMPTimedText text);
    }
    
    public SubtitleController(MediaPlayerBridge mediaPlayerBridge){
        mMediaPlayerBridge = mediaPlayerBridge;
    }
    
    /**
     * Matches by identity, so only the NMPTrackInfo objects returned by getTracks() are accepted.
     */
    private boolean isExternalTrack(NMPTrackInfo trackInfo){
        if (mTracks != null) {
            for (NMPTrackInfo track: mTracks) {
              if (trackInfo == track){
                  return true;
              }
            }
         }
        return false;
    }
    
    /**
     * Returns false when msec is past the last caption's begin time, or there is no caption;
     * seekTo and track selection store this in mValid, which blocks start().
     */
    private boolean setProgress(int msec) {
        NMPLog.d(TAG, "Enter with msec " + msec);
        int k = 0;
        NMPTimedText[] current = mCaptions.get(mSelectedTrack);
        // An empty caption array has no subtitle to show either.
        if (current.length == 0 || msec > current[(current.length - 1)].getBeginTime()) {
            NMPLog.w(TAG, "Leave with no subtitle any more");
            return false;
        }

        // seeking backwards only searches up to the current caption
        int end = current.length;
        // Leaves mCurrentCaption at the last caption that begins at or before msec, or 0 if none
        // does.
        if (msec < current[mCurrentCaption].getBeginTime()) {
            end = mCurrentCaption;
            k = 0;
        } else {
            k = mCurrentCaption;
        }

        mCurrentCaption = k;
        while (k < end) {
            if (current[k].getBeginTime() > msec){
                break;
            }
            mCurrentCaption = k;
            k++;
        }
        NMPLog.d(TAG, "Leave with mCurrentCaption " + mCurrentCaption);
        return true;
    }
    
    private int updateSubtitle() {
        long delay = 0;
        NMPTimedText[] current = mCaptions.get(mSelectedTrack);
        int position = mMediaPlayerBridge.getCurrentPosition();
        int i = mCurrentCaption;
        while (i < current.length) {
            // Walks ahead until the first caption still in the future; the difference is the wait
            // in ms.
            if ((delay = (current[i].getBeginTime() - position)) > 0) {
                if (mCurrentCaption != i) {
                    // Show the previous caption if it has not ended yet
                    if (current[i - 1].getEndTime() > position) {
                        mMediaPlayerBridge.postTimedText(current[i - 1]);
                    }
                    mCurrentCaption = i;
                }
                break;
            } else if (i == (current.length - 1)) {
                NMPLog.w(TAG, "last frame, i " + i);
                // Once the last caption has begun, this posts it and returns 0, which stops the
                // updates.
                mMediaPlayerBridge.postTimedText(current[i]);
                break;
            } else {
                i++;
            }
        }
        // Delay is 0 when no future caption is found.
        return (int) ((delay > Integer.MAX_VALUE) ? 0 : delay);
    }
    
    /**
     * Add timed texts with selected language to the controller
     * @param lang the language of the input timed texts
     * @param timedTexts the input timed texts
     */
    public void addTimedTexts(String lang, NMPTimedText[] timedTexts){
        NMPTrackInfo trackInfo;
        NMPLog.d(TAG, "Enter with language " + lang);
        // One track per language: adding again replaces the captions and the earlier NMPTrackInfo.
        if(mCaptions.containsKey(lang)){
            NMPLog.w(TAG, lang + " is existed, remove old firstly");
            mCaptions.remove(lang);
            for (Iterator<NMPTrackInfo> i = mTracks.iterator(); i.hasNext(); ) {
                
                trackInfo = i.next();
                if (trackInfo.getLanguage().equals(lang)) {
                    i.remove();
                    break;
                }
            }
            
        }
        mCaptions.put(lang, timedTexts);
        trackInfo = new NMPTrackInfo(NMPTrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, NMPTrackInfo.SUBTITLE_TRACK_ENCODING_TYPE_SRT, "", lang, "", false);
        mTracks.add(trackInfo);
        NMPLog.d(TAG, "Leave");
    }
    
    /**
     * Get SubtitleController tracks
     * @return	the tracks contain the input Subtitle tracks
     */
    public ArrayList<NMPTrackInfo> getTracks(){
        // Returns the live list, so callers see later changes and can modify it.
        return mTracks;
    }
    
    /**
     * Pause the subtitles playing
     */
    public void pause(){
        NMPLog.d(TAG, "Enter");
        mPlaying = false;
        if(mSelectedTrack != null){
            mHandler.removeMessages(UPDATE_SUBTITLE);
        }
        NMPLog.d(TAG, "Leave");
    }
    
    /**
     * Clear all the cache
     */
    public void reset(){
        // Removes pending updates before clearing the captions, so no queued update runs on an
        // empty map.
        mHandler.removeMessages(UPDATE_SUBTITLE);
        mTracks.clear();
        mCaptions.clear();
        mSelectedTrack = null;
        mCurrentCaption = 0;
        mPlaying = false;
        mValid = false;
    }
    
    /**
     * Adjust the subtitles playing start point to seek position
     * @param msec the seek position in ms
     */
    public void seekTo(int msec) {
        NMPLog.d(TAG, "Enter with msec " + msec);
        if (mSelectedTrack != null){
            mHandler.removeMessages(UPDATE_SUBTITLE);
            // Only recalculates the position; a running playback waits for start() to send a new
            // update.
            mValid = setProgress(msec);
        }
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Select specified the subtitles track
     * @param track The specific track to selected
     * @param select Selected or deselected
     * @return Select success or not
     */
    public boolean selectOrDeselectTrack(NMPTrackInfo track, boolean select) {
        NMPLog.d(TAG, "Enter");
        if(!isExternalTrack(track)){
            NMPLog.e(TAG, "Subtitle Track does not exist");
            return false;
        }
        if (select) {
            if (track.getLanguage().equals(mSelectedTrack)) {
                NMPLog.w(TAG, "Leave with already selected");
                return false;
            }
            // Stops and deactivates the old track before switching; the new one is searched
            // from its first caption.
            if (mSelectedTrack != null){
                mHandler.removeMessages(UPDATE_SUBTITLE);
                for (NMPTrackInfo old : mTracks) {
                    old.setActive(false);
                }
                mSelectedTrack = null;
            }
            track.setActive(true);
            mSelectedTrack = track.getLanguage();
            mCurrentCaption = 0;
            // Position is taken from the player, so a new track starts in sync with current
            // playback.
            mValid = setProgress(mMediaPlayerBridge.getCurrentPosition());
            if(mPlaying && mValid){
                mHandler.sendEmptyMessage(UPDATE_SUBTITLE);
            }
        }else{
            if (track.getLanguage().equals(mSelectedTrack)) {
                track.setActive(false);
                mHandler.removeMessages(UPDATE_SUBTITLE);
                mSelectedTrack = null;
            }
        }
        NMPLog.d(TAG, "Leave");
        return true;
    }

    /**
     * Start to play subtitles, the playing start point is adjusted to seek position
     */
    public void start() {
        NMPLog.d(TAG, "Enter");
        mPlaying = true;
        if((mSelectedTrack != null) && mValid){
            mHandler.sendEmptyMessage(UPDATE_SUBTITLE);
        }
        NMPLog.d(TAG, "Leave");
    }
}
