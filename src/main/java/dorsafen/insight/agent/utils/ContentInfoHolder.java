/*
 * Holds descriptive details for one piece of content: identifiers, channel and event, URI, type,
 * languages, genre, a scrambled flag, bitrates and duration. toJSON turns them into a JSONObject.
 * Every getter, every setter and toJSON are synchronized on the instance, so a toJSON snapshot
 * cannot interleave with a setter running on another thread. String fields start as empty strings,
 * the scrambled flag as false, the duration as zero and the bitrate list as null.
 */
package dorsafen.insight.agent.utils;

import java.util.ArrayList;

import dorsafen.nmp.sdk.NMPLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * internal class for holding content information details
 */
public class ContentInfoHolder implements IJSONSerializable {

    /**
     * Log tag, used only by toJSON when building the JSON fails.
     */
    private static final String TAG = "ContentInfoHlder";
    /**
     * Strings default to "" rather than null, so toJSON writes each key with an empty value until
     * it is set. If a setter stores null, org.json's put removes that key instead.
     */
    private String mContentId = "";
    private String mChannelId = "";
    private String mChannelName = "";
    private String mEventId = "";
    private String mEventName = "";
    private String mUri = "";
    private String mType = "";
    private String mName = "";
    private String mContentName = "";
    private String mSubtitleLanguage = "";
    private String mAudioLanguage = "";
    /**
     * Genre is kept and exposed through its getter and setter, but toJSON does not write it.
     */
    private String mGenre = "";
    /**
     * Boxed, so setScrambled(null) is accepted; toJSON then omits "scrambled" rather than writing
     * false.
     */
    private Boolean mScrambled = false;
    /**
     * Null until setBitrates is called; toJSON substitutes an empty list when it is still null.
     */
    private ArrayList<Integer> mBitrates;
    private int   mDuration = 0;

    public synchronized String getAudioLanguage() {
        return mAudioLanguage;
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it show up in the next toJSON.
     */
    public synchronized ArrayList<Integer> getBitrates() {
        return mBitrates;
    }

    public synchronized String getChannelId() {
        return mChannelId;
    }

    public synchronized String getChannelName() {
        return mChannelName;
    }

    public synchronized String getContentId() {
        return mContentId;
    }

    public synchronized String getContentName() {
        return mContentName;
    }

    public synchronized int getDuration() {
        return mDuration;
    }

    public synchronized String getEventId() {
        return mEventId;
    }

    public synchronized String getEventName() {
        return mEventName;
    }

    public synchronized String getGenre() {
        return mGenre;
    }

    @Deprecated
    public synchronized String getName() {
        return mName;
    }

    public synchronized Boolean getScrambled() {
        return mScrambled;
    }

    public synchronized String getSubtitleLanguage() {
        return mSubtitleLanguage;
    }

    public synchronized String getType() {
        return mType;
    }

    public synchronized String getUri() {
        return mUri;
    }

    public synchronized void setAudioLanguage(final String audioLanguage) {
        mAudioLanguage = audioLanguage;
    }

    /**
     * Keeps the caller's list reference; later changes to that list by the caller are also seen by
     * toJSON.
     */
    public synchronized void setBitrates(final ArrayList<Integer> bitrates) {
        mBitrates = bitrates;
    }

    public synchronized void setChannelId(final String channelId) {
        mChannelId = channelId;
    }

    public synchronized void setChannelName(final String channelName) {
        mChannelName = channelName;
    }

    public synchronized void setContentId(final String contentId) {
        mContentId = contentId;
    }

    public synchronized void setContentName(final String contentName) {
        mContentName = contentName;
    }

    public synchronized void setDuration(final int duration) {
        mDuration = duration;
    }

    public synchronized void setEventId(final String eventId) {
        mEventId = eventId;
    }

    public synchronized void setEventName(final String eventName) {
        mEventName = eventName;
    }

    public synchronized void setGenre(final String genre) {
        mGenre = genre;
    }

    @Deprecated
    public synchronized void setName(final String name) {
        mName = name;
    }

    public synchronized void setScrambled(final Boolean scrambled) {
        mScrambled = scrambled;
    }

    public synchronized void setSubtitleLanguage(final String subtitleLanguage) {
        mSubtitleLanguage = subtitleLanguage;
    }

    public synchronized void setType(final String type) {
        mType = type;
    }

    public synchronized void setUri(final String uri) {
        mUri = uri;
    }

    @Override
    public synchronized JSONObject toJSON() {
        // The getters below are synchronized on the same instance, and Java monitors are
        // reentrant, so calling them here does not deadlock.
        JSONObject outerObject = new JSONObject();
        try {
            outerObject.put("uri", getUri());
            outerObject.put("type", getType());
            outerObject.put("contentName", getContentName());
            // The deprecated name is still written, under the key "name".
            outerObject.put("name", getName());
            outerObject.put("audioLanguage", getAudioLanguage());
            outerObject.put("subtitleLanguage", getSubtitleLanguage());
            outerObject.put("scrambled", getScrambled());
            outerObject.put("contentId", getContentId());
            outerObject.put("channelId", getChannelId());
            outerObject.put("channelName", getChannelName());
            outerObject.put("eventId", getEventId());
            outerObject.put("eventName", getEventName());
            // A missing list becomes an empty array, so "bitrates" always appears: null gives [],
            // and a list of 800 and 1600 gives [800,1600].
            ArrayList<Integer> bitrates = getBitrates();
            if (bitrates == null) {
                bitrates = new ArrayList<Integer>();
            }
            JSONArray arrayOfBitRates = new JSONArray(bitrates);
            outerObject.put("bitrates", arrayOfBitRates);
            // Duration is written as the plain int, 0 when it was never set.
            outerObject.put("duration",getDuration());
        } catch (JSONException e) {
            // On failure the partly filled object is still returned, keeping every key written
            // before the exception.
            NMPLog.e(TAG, "Error whilst building json content information: " + e.getMessage());
        }
        return outerObject;
    }
}
