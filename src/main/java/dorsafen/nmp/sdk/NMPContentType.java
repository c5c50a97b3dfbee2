package dorsafen.nmp.sdk;

/**
 *  definition of the playback content type (HLS or DASH)
 *
 *  @hide
 */
public class NMPContentType {

    /**
     *	Unknown content type
     */
    public static final int CONTENT_TYPE_UNKNOWN = -1;

    /**
     *	HLS content type
     */
    public static final int CONTENT_TYPE_HLS = 0;

    /**
     *	DASH content type
     */
    public static final int CONTENT_TYPE_DASH = 1;

    /**
     * Holds constants only, so no instances are allowed.
     */
    private NMPContentType()
    {

    }
}
