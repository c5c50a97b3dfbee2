package dorsafen.nmp.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The evaluation watermark that NMPVideoView shows top-right in a build that isn't a production
 * one, read from the image shipped beside this class.
 */
class WatermarkData {

    static Bitmap getImage() {
        // A missing image gives a null stream, for which decodeStream returns null without
        // throwing.
        try (InputStream in = WatermarkData.class.getResourceAsStream("watermark.png")) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // Only closing the stream can throw here; decoding reports failure by returning null.
            NMPLog.e("WatermarkData", "watermark image unreadable: " + e.getMessage());
            return null;
        }
    }
}
