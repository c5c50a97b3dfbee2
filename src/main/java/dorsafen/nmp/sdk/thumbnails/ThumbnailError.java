package dorsafen.nmp.sdk.thumbnails;

/**
 * Why a thumbnail preparation failed.
 */
public enum ThumbnailError {
    /** The WebVTT file or a sprite could not be fetched. */
    COMMUNICATION_ERROR,
    /** The WebVTT file holds no thumbnail cues. */
    PARSE_ERROR,
    /** A sprite could not be turned into thumbnails. */
    DATA_ERROR
}
