/*
 * Chooses, attaches and drives one caption view inside a parent ViewGroup. renderCaption creates
 * an image or text renderer for the first supported caption type, adds it to the parent, gives it
 * the video display area, and then passes it each sample wrapped in SMPTEParser. The display area
 * is recomputed from the parent size, the last video size and the scaling mode when any of these
 * change, but only while a renderer exists. reset cleans and detaches the renderer, so the next
 * caption builds a new one.
 */
package dorsafen.nmp.sdk.caption;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;

/**
 * Provides caption rendering functions
 * 
 *
 *@exclude
 */
public class CaptionRenderer {
	private static final String TAG = "CaptionRenderer";
	private Context mContext;
	protected ViewGroup mParent;
	private int mVideoWidth;
	private int mVideoHeight; 
	private int mScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
	/**
	 * Null until activateCaption creates a renderer, and null again after reset. Every forwarding
	 * method checks it, so calls made before any caption do nothing.
	 */
	protected ICaptionRenderer mCaptionRenderer = null;

	
	public CaptionRenderer(Context context, ViewGroup parent)
	{
		mContext = context;
		mParent = parent;
	}
	
	
	/**
	 * Scale-to-fit uses the smaller ratio so the video fits inside the parent, then centers it.
	 * Example: a 1920x1200 parent and a 1280x720 video give heightRatio 1.667 and widthRatio 1.5,
	 * so the area is 1920x1080 at (0, 60). This method is reached only through
	 * updateVideoDisplayArea, which ensures a renderer exists.
	 */
	private void setVideoDisplayArea() {
		int surfaceWidth = mParent.getWidth();
		int surfaceHeight = mParent.getHeight();
		NMPLog.d(TAG, "surfaceWidth = " + surfaceWidth);
		NMPLog.d(TAG, "mVideoWidth = " + mVideoWidth);
		NMPLog.d(TAG, "surfaceHeight = " + surfaceHeight);
		NMPLog.d(TAG, "mVideoHeight = " + mVideoHeight);

		int videoWidth = 0;
		int videoHeight = 0;
		if (mScalingMode == MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT){
			// Until the video size is known, the area stays 0x0 at the parent's center.
			if (((mVideoWidth != 0) && (mVideoHeight != 0))) {
				float heightRatio = (float)surfaceHeight/mVideoHeight;
				float widthRatio = (float)surfaceWidth/mVideoWidth;
				
				NMPLog.d(TAG, " height ratio1=" + heightRatio + " width ratio2=" + widthRatio);
				
				if (heightRatio < widthRatio) {
					videoWidth = (int)(mVideoWidth*heightRatio);
					videoHeight = (int)(mVideoHeight*heightRatio);
				} else {
					videoWidth = (int)(mVideoWidth*widthRatio);
					videoHeight = (int)(mVideoHeight*widthRatio);
				}
			
			}
			
			int displayX = (surfaceWidth - videoWidth)/2;
			int displayY = (surfaceHeight - videoHeight)/2;
			
			NMPLog.d(TAG, " displayX=" + displayX + " displayY=" + displayY);
			mCaptionRenderer.setVideoDisplayArea(displayX, displayY, videoWidth, videoHeight);
			
		} else if (mScalingMode == MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING) {
			if (null != mCaptionRenderer) { 
				mCaptionRenderer.setVideoDisplayArea(0, 0, surfaceWidth, surfaceHeight);
			}
		}
	}
	
	/**
	 * Builds a full-size renderer only when none exists, so the first supported type fixes the
	 * renderer kind until reset. Unknown types create nothing.
	 */
	public void activateCaption(int type)
	{
		NMPLog.d(TAG, "type: " + type);
		
		if (null == mCaptionRenderer)
		{
			switch (type)
			{
			// image caption types
			case NMPTimedText.TYPE_ID3_APIC:
			case NMPTimedText.TYPE_ID3_TXXX_BITMAP:
			case NMPTimedText.TYPE_SMPTE_IMAGE:
				if (null == mCaptionRenderer)
				{
					mCaptionRenderer = new SMPTEImageRenderer(mContext);
					((SMPTEImageRenderer) mCaptionRenderer).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					mParent.addView((View) mCaptionRenderer);
					NMPLog.i(TAG, "SMPTETextRenderer instance is created to render image subtitle with width = " + ((SMPTEImageRenderer) mCaptionRenderer).getWidth() + ", height = " + ((SMPTEImageRenderer) mCaptionRenderer).getHeight());
				}
				else
				{
					// do nothing
				}
				break;
				
				
			// text caption types
			case NMPTimedText.TYPE_ID3_TXXX_TEXT:
			case NMPTimedText.TYPE_CC_608:
			case NMPTimedText.TYPE_CC_708:
			case NMPTimedText.TYPE_WEBVTT:
			case NMPTimedText.TYPE_SRT:
			case NMPTimedText.TYPE_SMPTE_TEXT:
				if (null == mCaptionRenderer)
				{
					mCaptionRenderer = new SMPTETextRenderer(mContext);
					((SMPTETextRenderer) mCaptionRenderer).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
					mParent.addView((View) mCaptionRenderer);
					NMPLog.i(TAG, "SMPTETextRenderer instance is created to render text subtitle with width = " + ((SMPTETextRenderer) mCaptionRenderer).getWidth() + ", height = " + ((SMPTETextRenderer) mCaptionRenderer).getHeight());
				}
				else
				{
					// do nothing
				}
				break;
	
			default:
				// other caption types are ignored
				break;
			}
		}
		NMPLog.d(TAG, "Leave");
	}
		
	public void clean()
	{
		if (mCaptionRenderer != null)
		{
			mCaptionRenderer.clean();
		}
	}
	
	public void pause()
	{
		if (mCaptionRenderer != null)
		{
			mCaptionRenderer.pause();
		}
	}
	
	/**
	 * A null sample is dropped. Setting the area right after creation gives a new renderer its
	 * geometry before its first setData, which lays out views using that geometry.
	 */
	public void renderCaption(NMPTimedText timedText)
	{
		
		if (null == timedText)
		{
			NMPLog.w(TAG, "invalid NMPTimedText");
			return;
		}
		
		int type = timedText.getType();
		if (mCaptionRenderer == null )
		{		
			activateCaption(type);
			updateVideoDisplayArea();
	
		}
		
		switch (type)
		{
		// image caption types
		case NMPTimedText.TYPE_ID3_APIC:
		case NMPTimedText.TYPE_ID3_TXXX_BITMAP:
		case NMPTimedText.TYPE_SMPTE_IMAGE:
		{	
			mCaptionRenderer.setData(new SMPTEParser(timedText));
		}
			break;
			
			
		// text caption types
		case NMPTimedText.TYPE_ID3_TXXX_TEXT:
		case NMPTimedText.TYPE_CC_608:
		case NMPTimedText.TYPE_CC_708:
		case NMPTimedText.TYPE_WEBVTT:
		case NMPTimedText.TYPE_SRT:
		case NMPTimedText.TYPE_SMPTE_TEXT:
        {
			NMPLog.d(TAG, "textInfo " + timedText.getXML());
			mCaptionRenderer.setData(new SMPTEParser(timedText));
		}

			break;
			
			
			
		// Unsupported types skip setData, which also avoids using the renderer when
		// activateCaption created none.
		default:
			
			break;
		}
	}
	
	/**
	 * Cleans the renderer before removing it so that its content and pending timer go too.
	 */
	public void reset()
	{
		if (mCaptionRenderer != null)
		{
			mCaptionRenderer.clean();
			mParent.removeView((View)mCaptionRenderer);
		}
		mCaptionRenderer = null;
	}
	/**
	 * Recomputes the area only when the mode actually changes.
	 */
	public void setVideoScalingMode(int scalingMode)
	{
		if (scalingMode != mScalingMode)
		{
			mScalingMode = scalingMode;
			updateVideoDisplayArea();
		}
	}
	
	public void start()
	{
		if (mCaptionRenderer != null)
		{
			mCaptionRenderer.start();
		}
		
	}
	public void updateVideoDisplayArea()
	{
		if (mCaptionRenderer != null)
		{
			setVideoDisplayArea();			
		}
	}
	/**
	 * Zero values give a 0x0 area.
	 */
	public void updateVideoDisplayArea(int videoWidth, int videoHeight)
	{
		mVideoWidth = videoWidth;
		mVideoHeight = videoHeight;
		updateVideoDisplayArea();
	}
}
