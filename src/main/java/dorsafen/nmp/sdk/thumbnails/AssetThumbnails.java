package dorsafen.nmp.sdk.thumbnails;

import android.util.Pair;

import java.util.Map;

import dorsafen.nmp.sdk.NMPLog;

/**
 * After a successful call to prepare, thumbnails method returns a structure to obtain the
 * frame times and access the corresponding thumbnail image.
 */
public class AssetThumbnails {
    private static final String TAG = "AssetThumbnails";
    /**
     * Goes INIT, then PREPARING, then PREPARED; a failure or a reset returns it to INIT.
     */
    private ThumbnailsState mState = ThumbnailsState.INIT;
    private ThumbnailCreatorFactoryHelper helper;
    private ThumbnailCreator mThumbnailCreator = null;

    public AssetThumbnails() {
        this(new ThumbnailCreatorFactoryHelper());
    }

    /**
     * The creator factory is injected so tests can supply a substitute ThumbnailCreator.
     */
    AssetThumbnails(ThumbnailCreatorFactoryHelper helper) {
        this.helper = helper;
    }

    /**
     * Internal listener passed to the creator so this object's state follows the result of the
     * download.
     */
    private final ThumbnailsListener mThumbnailsListener = new ThumbnailsListener() {
        @Override
        public void prepared() {
            mState = ThumbnailsState.PREPARED;
        }

        @Override
        public void failed(ThumbnailError errorCode, String errorMsg) {
            //Mark the thumbnails as unavailable
            reset();
        }
    };

    /**
     * Prepare to work with the thumbnails exposed in the webVTT file located at the url parameter.
     * The webVTT file should NOT contain any non-thumbnail data.
     *
     * After this call, the current AssetThumbnails structure can be queried for any thumbnails
     * referenced in the webVTT until a new call to prepare or reset are made
     *
     * @param url              url to the thumbnails
     * @param listener A listener to obtain feedback about the thumbnail preparation process.
     */
    public void prepareThumbnails(String url, final ThumbnailsListener listener) {
        NMPLog.d(TAG, "Enter");
        // Null arguments are ignored silently, with no callback.
        if (url == null || listener == null) {
            return;
        }

        // A call made while a preparation is still running is ignored, so the first url keeps its
        // download. In any other state the old creator is terminated before a new one starts.
        if (mState != ThumbnailsState.PREPARING) {
            reset();
            mThumbnailCreator = helper.make(url, mThumbnailsListener, listener);
            mState = ThumbnailsState.PREPARING;
        }
        NMPLog.d(TAG, "Leave");
    }

    /**
     * Resets the AssetThumbnails releasing any held resources
     *
     * After this call, the AssetThumbnails will no longer return frame times and
     * thumbnails. It can be reused called prepare once again
     */
    public void reset() {
        NMPLog.d(TAG, "Enter");
        if (mThumbnailCreator != null) {
            // Terminating stops later callbacks from an old creator from reaching the listeners.
            mThumbnailCreator.terminate();
            mThumbnailCreator = null;
        }
        mState = ThumbnailsState.INIT;
        NMPLog.d(TAG, "Leave");
    }

    /**
     * @return A pair of, sorted start times for all the available thumbnails and a map with the
     * corresponding thumbnails. If the thumbnails are not ready (prepare was not called
     * previously, reset was called after a prepare call, or thumbnails were still not ready
     * at a prepared callback) it returns null.
     */
    public Pair<Long[], Map<Long, Thumbnail>> thumbnails() {
        NMPLog.d(TAG, "Enter");
        // The creator hands over its maps and then drops them, so a second call after a single
        // PREPARED result would dereference null inside the creator.
        if (mState == ThumbnailsState.PREPARED) {
            return mThumbnailCreator.getThumbnails();
        }
        NMPLog.d(TAG, "Thumbnails State not PREPARED, returning empty");
        return null;
    }

    /**
     * Seam for tests; the real factory just constructs ThumbnailCreator, which starts downloading
     * straight away.
     */
    static class ThumbnailCreatorFactoryHelper {
        ThumbnailCreator make(String url, ThumbnailsListener internalListener,
                              ThumbnailsListener listener) {
            return new ThumbnailCreator(url, internalListener, listener);
        }
    }
}
