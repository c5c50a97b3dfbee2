package dorsafen.nmp.sdk.thumbnails;

/**
 * Feedback about the preparation started by AssetThumbnails.prepareThumbnails.
 */
public interface ThumbnailsListener {
    /**
     * The thumbnails are ready to be read with AssetThumbnails.thumbnails.
     */
    void prepared();

    /**
     * errorCode is the category to branch on; errorMsg carries the detail.
     */
    void failed(ThumbnailError errorCode, String errorMsg);
}
