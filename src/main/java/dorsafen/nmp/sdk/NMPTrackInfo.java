package dorsafen.nmp.sdk;

/**
 * This class keeps track information for the video file content.
 */
public class NMPTrackInfo {

    /** Unknown track type */
    public static final int MEDIA_TRACK_TYPE_UNKNOWN = 0;
    /** Video track */
    public static final int MEDIA_TRACK_TYPE_VIDEO = 1;
    /** Audio track */
    public static final int MEDIA_TRACK_TYPE_AUDIO = 2;
    /** TimedText track */
    public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;
    /** Subtitles track */
    public static final int MEDIA_TRACK_TYPE_SUBTITLE = 4;

    /** AVC video encoding type */
    public static final int VIDEO_TRACK_ENCODING_TYPE_AVC = 0;

    /** AAC audio encoding type */
    public static final int AUDIO_TRACK_ENCODING_TYPE_AAC = 0;


    /** dvb bitmap sub tile subtitles type */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_DVB_BITMAP = 0;

    /** eia 608 type */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_EIA_608 = 1;

    /** eia 708 type */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_EIA_708 = 2;


    /** id3 type */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_ID3 = 3;

    /** web video text tracks type */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_WEBVTT = 4;

    /** srt: SubRip Subtitle */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_SRT = 5;

    /** smpte: SMPTE-TT */
    public static final int SUBTITLE_TRACK_ENCODING_TYPE_SMPTE = 6;

    /**
     * Also used as the default characteristics string by the five-argument constructor.
     */
    public static final String DEFAULT_TRACK_NAME = "";

    /**
     *     // The track type value will be one of
     *     // 0: unknown
     *     // 1: video
     *     // 2: audio
     *     // 3: timedtext
     *     // 4: subtitle
     */
    private final int mType;

    /**
     *     // The track encode type value will be one of
     *     // video :
     *     // 0: AVC
     *     //
     *     // audio:
     *     // 0: AAC
     *     //
     *     // timedtext:
     *     //    DVB_BITMAP ,EIA_608,EIA_708,ID3,WEBVTT,SRT,SMPTE
     */
    private final int mEncodeType;

    /**
     * The name value will be the track name.
     */
    private final String mName;

    /**
     * The language of the track.
     */
    private final String mLanguage;

    /**
     * The active value will be true if the stream is selected else it will be false.
     */
    private boolean mActive;

    /**
     * The characteristics value will hold relevant additional information about a selected
     * stream.
     */
    private final String mCharacteristics;

    /**
     * This constructor will create a new NMPTrackInfo with type, encodeType, name, Language,
     * characteristics, active fields.
     * @param type                 The stream Type.
     * @param encodeType           The stream encoding Type.
     * @param name                 The name of the track.
     * @param language             The track language.
     * @param characteristics      Relevant additional information about the stream.
     * @param active               If true, the stream is selected else it is not selected.
     */
    public NMPTrackInfo(int type, int encodeType, String name, String language,
            String characteristics, boolean active) {
        // No argument is validated; type and encoding values are stored even if they match no
        // constant.
        mType = type;
        // Encoding values are only meaningful relative to the type: 0 means AVC for video but AAC
        // for audio.
        mEncodeType = encodeType;
        mName = name;
        mLanguage = language;
        // Only the active flag is mutable; every other field is final after construction.
        mActive = active;
        mCharacteristics = characteristics;
    }

    /**
     * This constructor will create a new NMPTrackInfo with type, encodeType, name,
     * Language, active fields.
     * @param type                 The stream Type.
     * @param encodeType           The stream encoding Type.
     * @param name                 The name of the track.
     * @param language             The track language.
     * @param active               If true, the stream is in selected else it is not selected.
     */
    public NMPTrackInfo(int type, int encodeType, String name, String language, boolean active) {
        // Characteristics get DEFAULT_TRACK_NAME, so they are an empty string rather than null.
        this(type, encodeType, name, language, DEFAULT_TRACK_NAME, active);
    }

    /**
     * Get the NMPTrackInfo's active status.
     * @return Stream active status.
     * @deprecated use {@link #isActive()}.
     */
    @Deprecated
    public boolean getActive() {
        return mActive;
    }

    /**
     *  Get the NMPTrackInfo's characteristics
     * @return       The Charateristics of Stream.
     */
    public String getCharacteristics() {
        return mCharacteristics;
    }

    /**
     * Get the NMPTrackInfo's encodeType
     * @return          The stream encodeType.
     */
    public int getEncodeType() {
        return mEncodeType;
    }

    /**
     * Get the NMPTrackInfo's language
     * @return         The stream Language.
     */
    public String getLanguage() {
        return mLanguage;
    }

    /**
     * Get the NMPTrackInfo's Name
     * @return   the name of the track if it has
     */
    public String getName() {
        return mName;
    }

    /**
     * Get the NMPTrackInfo's type
     * @return   the track type
     */
    public int getTrackType() {
        return mType;
    }

    /**
     * Get the NMPTrackInfo's active status.
     * @return         Stream active status.
     */
    public boolean isActive() {
        return mActive;
    }

    /**
     * Set active status for this track.
     * @param active  set active status for the stream
     */
    public void setActive(boolean active) {
        // Changes only this object's flag; nothing else is notified.
        mActive = active;
    }
}
