package dorsafen.nmp.sdk.thumbnails;

import android.graphics.Bitmap;
import android.util.Pair;

import java.io.ByteArrayOutputStream;

/**
 * One thumbnail cue: its start time and the rectangle it takes in a sprite image.
 */
class ThumbnailData {
    private static final int JPEG_QUALITY = 90;
    /**
     * Milliseconds from the cue's start time, e.g. "00:05.000" gives 5000.
     */
    private final long mStartTime;
    private final String mImageName;
    private final int mX;
    private final int mY;
    private final int mWidth;
    private final int mHeight;

    ThumbnailData(long startTime, String imageName, int x, int y, int width, int height) {
        mStartTime = startTime;
        mImageName = imageName;
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
    }

    /**
     * The sprite file named by the cue, without the #xywh part.
     */
    public String getImageName() {
        return mImageName;
    }

    /**
     * Cuts the cue's rectangle out of the sprite; the pair holds the start time in ms and the
     * JPEG thumbnail.
     */
    public Pair<Long, Thumbnail> createThumbnail(Bitmap sprite) {
        // The rectangle must lie inside the sprite: x + width at most its width, y + height at
        // most its height, or createBitmap throws IllegalArgumentException.
        Bitmap image = Bitmap.createBitmap(sprite, mX, mY, mWidth, mHeight);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality runs from 0 to 100.
        image.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        return new Pair<Long, Thumbnail>(mStartTime, new Thumbnail(out.toByteArray()));
    }
}
