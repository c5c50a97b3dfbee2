/*
 * Downloads a WebVTT thumbnail index, parses it into entries, caps their number at
 * MAX_THUMBNAILS_COUNT and groups them by sprite image name, then downloads each sprite in turn
 * and cuts its thumbnails into a map keyed by start time. Work starts in the constructor and moves
 * on through download callbacks: the WebVTT listener requests the first sprite, and each finished
 * sprite requests the next one or, after the last, signals prepared to the internal listener and
 * then to the client listener. Download, parse and decode failures reach both listeners unless
 * terminate has been called. getThumbnails hands the collected results out once and then releases
 * them.
 */
package dorsafen.nmp.sdk.thumbnails;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.caption.external.Downloader;
import dorsafen.nmp.sdk.caption.external.OnDownLoadCompleteListener;

/**
 * Uses a webVTT file located at an url to obtain the corresponding thumbnails.
 */
class ThumbnailCreator {
    private final ThumbnailsListener mInternalListener;
    private final ThumbnailsListener mClientListener;
    /**
     * Entries grouped by sprite image name; set once the WebVTT has parsed, and read while each
     * sprite is processed.
     */
    private Map<String, List<ThumbnailData>> mThumbnailData;
    /**
     * Upper bound passed to ListPruner; the pruned count can be lower, for example 301 entries
     * keep 101.
     */
    private static final int MAX_THUMBNAILS_COUNT = 150;
    private ThumbnailWebVTTParser mParser = new ThumbnailWebVTTParser();
    private Map<Long, Thumbnail> mThumbnailImageMap;
    private String mFileUrl = "";
    /**
     * Walks a fixed snapshot of the sprite names, so that each finished download can request the
     * next one.
     */
    private Iterator<String> mSpriteIterator = null;
    private static final String TAG = "ThumbnailCreator";
    /**
     * Set by terminate; stops later sprite results and failure notices from reaching the
     * listeners.
     */
    private boolean mTerminated = false;
    /**
     * Start times gathered alongside mThumbnailImageMap; getThumbnails sorts them and hands them
     * out.
     */
    private List<Long> mStartTimes = null;

    public ThumbnailCreator(String fileUrl, ThumbnailsListener internalListener,
                            ThumbnailsListener clientListener) {
        mFileUrl = fileUrl;
        mInternalListener = internalListener;
        mClientListener = clientListener;
        mThumbnailImageMap = new ConcurrentHashMap<Long, Thumbnail>();
        mStartTimes = new ArrayList<Long>();

        // The index download starts here, so the callbacks below drive all further work and no
        // other call is needed to begin preparation.
        Downloader.start(fileUrl, mWebVTTDownloadListener, null);
    }

    private OnDownLoadCompleteListener mWebVTTDownloadListener = new OnDownLoadCompleteListener() {
        @Override
        public void onDownloadError(int responseCode, Object token) {
            notifyFailure(ThumbnailError.COMMUNICATION_ERROR,
                    "Error fetching WebVTT with response code: " + responseCode);
            NMPLog.e(TAG, "Error fetching webVTT with response code: " + responseCode);
        }

        @Override
        public void onDownLoadComplete(int responseCode, byte[] data, int urlType, String location,
                                       Object token) {
            List<ThumbnailData> allThumbnails = mParser.parse(data);

            // An empty parse result counts as a failed parse and ends preparation with
            // PARSE_ERROR.
            if (allThumbnails.isEmpty()) {
                notifyFailure(ThumbnailError.PARSE_ERROR, "Error parsing WebVTT");
                return;
            }
            mThumbnailData = buildThumbnailDataMap(allThumbnails);

            startDownloadSprites();
        }

        private Map<String, List<ThumbnailData>> buildThumbnailDataMap
                                                (List<ThumbnailData> allThumbnails) {
            // Pruning happens before grouping, so only sprites that hold at least one kept entry
            // are downloaded.
            ListPruner<ThumbnailData> pruner = new ListPruner<ThumbnailData>();
            List<ThumbnailData> thumbnails =
                    pruner.prune(allThumbnails, MAX_THUMBNAILS_COUNT);

            ListToMapConverter<String, ThumbnailData> converter = new
                    ListToMapConverter<String, ThumbnailData>();
            return converter.convert(thumbnails, new ListToMapConverter.TypeToKey<String,
                    ThumbnailData>() {
                @Override
                public String convert(ThumbnailData thumbnailData) {
                    return thumbnailData.getImageName();
                }
            });
        }

        private void startDownloadSprites() {
            // Sprites are downloaded one after another; each completed download requests the next.
            mSpriteIterator = buildImageIterator(mThumbnailData);
            if (mSpriteIterator.hasNext()) {
                downloadSprite(mSpriteIterator.next());
            }
        }
    };

    private Iterator<String> buildImageIterator(Map<String, List<ThumbnailData>>
                                                        thumbnailsInSprites) {
        // The key set is copied into an array, so the iterator does not depend on the map; sprite
        // order follows HashMap iteration and is unspecified.
        String[] sprites = new String[thumbnailsInSprites.keySet().size()];
        thumbnailsInSprites.keySet().toArray(sprites);
        return Arrays.asList(sprites).iterator();
    }

    private String buildUrlFromSpriteName(String spriteName) {
        // Swaps the "web.vtt" part of the index URL for the sprite name, so a/b/web.vtt with
        // sprite s1.jpg becomes a/b/s1.jpg; a URL without that substring stays unchanged.
        return mFileUrl.replace("web.vtt", spriteName);
    }

    private void downloadSprite(String spriteName) {
        // The sprite name doubles as the download token, so the completion callback knows which
        // entries to cut out.
        Downloader.start(buildUrlFromSpriteName(spriteName), mSpriteDownloadListener, spriteName);
    }

    private OnDownLoadCompleteListener mSpriteDownloadListener = new OnDownLoadCompleteListener() {
        @Override
        public void onDownloadError(int responseCode, Object token) {
            notifyFailure(ThumbnailError.COMMUNICATION_ERROR, "Error fetching sprite named " +
                    token + " with response code: " + responseCode);
        }

        @Override
        public void onDownLoadComplete(int responseCode, byte[] data, int urlType, String location,
                                       Object token) {
            if (mTerminated) {
                return;
            }

            // The token is the sprite name that downloadSprite passed in.
            String spriteName = (String) token;

            // Requests a garbage collection before the sprite is decoded into a bitmap.
            System.gc();
            try {
                extractThumbnailsFromSprite(mThumbnailData, spriteName, data);

                if (mSpriteIterator.hasNext()) {
                    downloadSprite(mSpriteIterator.next());
                } else {
                    notifyPrepared();
                }

                return;
            }  catch (OutOfMemoryError e) {
                notifyFailure(ThumbnailError.DATA_ERROR, e.getMessage());
            } catch (Exception e) {
                notifyFailure(ThumbnailError.DATA_ERROR, e.getMessage());
            }
        }

        private void extractThumbnailsFromSprite(Map<String, List<ThumbnailData>> thumbnailData,
                                             String spriteName, byte[] imageData) {
            Bitmap sprite = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
            // A sprite that cannot be decoded is reported as DATA_ERROR by the caller's catch.
            if (sprite == null) {
                throw new IllegalStateException("Error extracting thumbnail bitmaps from sprite");
            }

            List<ThumbnailData> thumbnailsInSprite = thumbnailData.get(spriteName);
            createThumbnailsFromSprite(thumbnailsInSprite, sprite);
            // The sprite bitmap is recycled only after every entry in it has produced its
            // thumbnail.
            sprite.recycle();
        }

        private void createThumbnailsFromSprite(List<ThumbnailData> thumbnailData, Bitmap sprite) {
            for (ThumbnailData singleThumbnailData : thumbnailData) {
                Pair<Long, Thumbnail> singleThumbnail =
                                        singleThumbnailData.createThumbnail(sprite);
                // The map and the start-time list are filled together, so getThumbnails can return
                // sorted times alongside their images.
                mThumbnailImageMap.put(singleThumbnail.first, singleThumbnail.second);
                mStartTimes.add(singleThumbnail.first);
            }
        }

        private void notifyPrepared()
        {
            // The internal listener runs first, so AssetThumbnails is already PREPARED when the
            // client's prepared callback runs and calls thumbnails().
            mInternalListener.prepared();
            mClientListener.prepared();
        }
    };

    private void notifyFailure(ThumbnailError errorCode, String errorMsg) {
        if (mTerminated) {
            return;
        }
        // The client hears of the failure before the internal listener does; the AssetThumbnails
        // handler then resets and terminates this creator, so any later failure is dropped.
        mClientListener.failed(errorCode, errorMsg);
        mInternalListener.failed(errorCode, errorMsg);
    }

    public Pair<Long[], Map<Long, Thumbnail>> getThumbnails() {
        if (mThumbnailImageMap != null) {
            // Sorts the start times in place, copies them and the map into the returned pair, then
            // clears and nulls both fields, so a second call, or a call after terminate, returns
            // null.
            Collections.sort(mStartTimes);
            Long [] startTimes = new Long[mStartTimes.size()];
            startTimes = mStartTimes.toArray(startTimes);
            Pair<Long[], Map<Long, Thumbnail>> thumbnails =
                    new Pair<Long[], Map<Long, Thumbnail>>(startTimes,
                    new HashMap<Long, Thumbnail>(mThumbnailImageMap));
            mStartTimes.clear();
            mStartTimes = null;
            mThumbnailImageMap.clear();
            mThumbnailImageMap = null;

            NMPLog.d(TAG, "Leave");
            return thumbnails;
        }

        NMPLog.d(TAG, "Leave");
        return null;
    }

    public void terminate() {
        // Setting the flag first makes any sprite callback or failure notice that arrives
        // afterwards return early.
        mTerminated = true;

        if (mThumbnailImageMap != null) {
            mThumbnailImageMap.clear();
            mThumbnailImageMap = null;
        }
    }
}
