package dorsafen.nmp.sdk;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

/**
 * Video surface for NMP player
 */
public class NMPVideoSurfaceView extends SurfaceView {
    private final static String TAG = "NMPVideoSurfaceView";

    private int mVideoWidth;   ///< Video Width is fixed.
    private int mVideoHeight;  ///< Video Height is fixed.
    /**
     * Modes 1 and 2 are handled in onMeasure; any other value keeps the exact spec size without
     * fitting.
     */
    private int mScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;

    private int fWidth;    ///< Surface Width can be adjusted.
    private int fHeight;   ///< Surface Height can be adjusted.

    /**
     * @hide
     */
    public NMPVideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @hide
     */
    public NMPVideoSurfaceView(Context context) {
        super(context);
    }

    /*
    * Setup Logic
    * mVideoWidth and mVideoHeight are set through setVideoSize().

    * fWidth and fHeight will be used in setMeasuredDimension().
    */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // get the default size - mVideoWidth & mVideoHeight
        fWidth = getDefaultSize(mVideoWidth, widthMeasureSpec);
        fHeight = getDefaultSize(mVideoHeight, heightMeasureSpec);

        // Until setVideoSize supplies non-zero dimensions, the default sizes are used; this also
        // keeps the divisions below from dividing by zero.
        if (mVideoWidth != 0 && mVideoHeight != 0) {
            int widthSpecMode = View.MeasureSpec.getMode(widthMeasureSpec); // exactly, at most, unspecified
            int widthSpecSize =  View.MeasureSpec.getSize(widthMeasureSpec);
            int heightSpecMode = View.MeasureSpec.getMode(heightMeasureSpec); // exactly, at most, unspecified
            int heightSpecSize =  View.MeasureSpec.getSize(heightMeasureSpec);
            if (widthSpecMode == View.MeasureSpec.EXACTLY && heightSpecMode == View.MeasureSpec.EXACTLY) {
                // the size is fixed
                fWidth = widthSpecSize;
                fHeight = heightSpecSize;

                switch (mScalingMode) {
                    case MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT:
                        // Cross-multiplying compares aspect ratios without division; for 1920x1080
                        // video in a 1000x1000 spec, 1920*1000 >= 1000*1080, so the width stays
                        // and the height becomes 562.
                        if ( (mVideoWidth * fHeight >= fWidth * mVideoHeight)) {
                            // stay at the same fWidth
                            if ( (fHeight * mVideoWidth > fWidth * mVideoHeight)) { // too tall relative to the source
                                fHeight = fWidth * mVideoHeight / mVideoWidth;
                            }
                        }
                        else{
                            // stay at the same fHeight; there's extra width since the surface is wider than source
                            fWidth = fHeight * mVideoWidth / mVideoHeight;
                        }
                        break;
                    case MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING:
                        // Cropping mode grows the other side instead: 1920x1080 in 1000x1000 keeps
                        // the height and makes the width 1777, larger than the spec.
                        if ( (mVideoWidth * fHeight <= fWidth * mVideoHeight)) {
                            // too short relative to the source; part of the raster is outside the surface
                            fHeight = fWidth * mVideoHeight / mVideoWidth;
                        }
                        else{
                            // stay at the same fHeight; part of the raster width is outside the surface
                            fWidth = fHeight * mVideoWidth / mVideoHeight;
                        }
                        break;
                }
            } else if (widthSpecMode == View.MeasureSpec.EXACTLY) {
                fWidth = widthSpecSize;
                // Integer division truncates, so the height may be one pixel short of the exact
                // ratio.
                fHeight = fWidth * mVideoHeight / mVideoWidth;
                if (heightSpecMode == View.MeasureSpec.AT_MOST && fHeight > heightSpecSize) {
                    // too tall, clamp the height
                    fHeight = heightSpecSize;

                }
            } else if (heightSpecMode == View.MeasureSpec.EXACTLY) {
                // only the height spec is fixed; fit the height and compute the fWidth
                fHeight = heightSpecSize;
                fWidth = fHeight * mVideoWidth / mVideoHeight;
                if (widthSpecMode == View.MeasureSpec.AT_MOST && fWidth > widthSpecSize) {
                    // too wide, clamp the width
                    fWidth = widthSpecSize;

                }
            } else {
                // neither the width nor the height are fixed;
                // try to use actual video size
                fWidth = mVideoWidth;
                fHeight = mVideoHeight;
                if (heightSpecMode == View.MeasureSpec.AT_MOST && fHeight > heightSpecSize) {
                    // too tall, decrease both fWidth and fHeight
                    fHeight = heightSpecSize;
                    // Shrinking keeps the aspect ratio; the width check that follows may shrink
                    // both sides again.
                    fWidth = fHeight * mVideoWidth / mVideoHeight;
                }
                if (widthSpecMode == View.MeasureSpec.AT_MOST && fWidth > widthSpecSize) {
                    // too wide, decrease both fWidth and fHeight
                    fWidth = widthSpecSize;
                    fHeight = fWidth * mVideoHeight / mVideoWidth;
                }
            }
        }
        // Must be called on every path, since onMeasure is required to set a measured size.
        setMeasuredDimension(fWidth, fHeight);
    }

    /**
     * @hide
     */
    public void setVideoScalingMode(int mode) {
        if (mode != mScalingMode) {
            mScalingMode = mode;
            // Layout is redone only when the mode really changes.
            requestLayout();
        }
    }

    /**
     * @hide
     */
    public void setVideoSize (int width, int height) {
        NMPLog.i(TAG, "setVideoSize - w:" + width + " h:" + height);

        mVideoWidth = width;
        mVideoHeight = height;

        // Fixes the buffer to the video size, so the surface scales it into whatever view size
        // onMeasure chooses.
        getHolder().setFixedSize(mVideoWidth, mVideoHeight);
        requestLayout();
    }

}
