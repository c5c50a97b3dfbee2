/*
 * Wraps one thumbnail's JPEG bytes, rejecting null, and decodes them into a Bitmap on demand.
 */
package dorsafen.nmp.sdk.thumbnails;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * JPEG Thumbnail image
 */
public class Thumbnail {
    private final byte[] mRawJPGThumbnail;

    Thumbnail(byte[] rawJPGThumbnail) {
        if (rawJPGThumbnail == null) {
            throw new IllegalArgumentException("Null byte array");
        }

        mRawJPGThumbnail = rawJPGThumbnail;
    }

    public byte[] getRawData() {
        return mRawJPGThumbnail;
    }

    /**
     * Decodes a new Bitmap on every call; BitmapFactory returns null when the bytes cannot be
     * decoded.
     */
    public Bitmap getThumbnail() {
        return BitmapFactory.decodeByteArray(mRawJPGThumbnail, 0, mRawJPGThumbnail.length);
    }
}
