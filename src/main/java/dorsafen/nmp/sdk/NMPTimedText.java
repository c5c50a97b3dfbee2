package dorsafen.nmp.sdk;

/**
 * Definition of class object used for to retrieve timedtext details.
 *
 * @hide
 */
public class NMPTimedText {

    /**
     * timedtext type is unknown
     */
    public static final int TYPE_UNKNOWN        = 0;

    /**
     * Constants 1 to 4 carry no Javadoc; the values must stay distinct from the documented ones.
     */
    public static final int TYPE_ID3_APIC       = 1;    // ID3 APIC format.
    public static final int TYPE_ID3_TXXX_BITMAP = 2;   // ID3 TXXX format, Bitmap type.
    public static final int TYPE_ID3_TXXX_TEXT = 3;     // ID3 TXXX format, Text type.
    public static final int TYPE_DVB_BITMAP     = 4;

    /**
     * Closed-Caption - eia-608 type
     */
    public static final int TYPE_CC_608         = 5;

    /**
     * Closed-Caption - eia-708 type
     */
    public static final int TYPE_CC_708         = 6;

    /**
     * Web video text tracks (WEBVTT) type
     */
    public static final int TYPE_WEBVTT         = 7;

    /**
     * SRT (SubRip Subtitle) timed text type
     */
    public static final int TYPE_SRT            = 8;

    /**
     * SMPTE-TT image type
     */
    public static final int TYPE_SMPTE_IMAGE    = 9;

    /**
     * SMPTE-TT text type
     */
    public static final int TYPE_SMPTE_TEXT     = 10;


    /**
     * type of timedtext event
     */
    protected int mType             = TYPE_UNKNOWN;

    /**
     * The begin-time of the timed text
     */
    protected long  mBeginTime          = 0;

    /**
     * The end-time of the timed text
     */
    protected long  mEndTime            = 0;

    /**
     * XML data
     */
    protected String mXML               =  null;


    /**
     * This constructor will create a timedtext object with type, begin time, and end time.
     * @param   type       subtitles type
     * @param   beginTime  the begin time of the timed text in timeline
     * @param   endTime    the end time of the timed text in timeline
     * @param   xml        XML data
     * @hide
     */
    public NMPTimedText(int type, long beginTime, long endTime, String xml) {
        // Begin and end times are stored as given; nothing checks that begin precedes end.
        mType = type;
        mBeginTime = beginTime;
        mEndTime = endTime;
        mXML = xml;
    }

    /**
     * @hide
     */
    public NMPTimedText(NMPTimedText other) {
        // A field copy; the XML string is shared, which is fine since String is immutable.
        mType = other.mType;
        mBeginTime = other.mBeginTime;
        mEndTime = other.mEndTime;
        mXML = other.mXML;
    }

    /**
     * This method allow to get begin time of the timed text
     * @hide
     */
    public long getBeginTime ()
    {
        return mBeginTime;
    }

    /**
     * This method allow to get end time of the timed text
     * @hide
     */
    public long getEndTime ()
    {
        return mEndTime;
    }

    /**
     * This method allow to get type of the timed text.
     * @hide
     */
    public int getType ()
    {
        return mType;
    }

    /**
     * This method allow to get the XML data for the timed text.
     * @hide
     */
    public String getXML ()
    {
        return mXML;
    }
}
