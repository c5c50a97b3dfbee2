package dorsafen.nmp.sdk.thumbnails;

/**
 * States of an AssetThumbnails.
 */
enum ThumbnailsState {
    INIT,
    PREPARING,
    PREPARED
}
