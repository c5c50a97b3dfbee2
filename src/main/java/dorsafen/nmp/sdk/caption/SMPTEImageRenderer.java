/*
 * Shows caption images as ImageViews stacked in this full-size layout. setData decodes each cue's
 * base64 image attribute into its own view and places it with padding computed from the cue's
 * origin and extent against the current video area. It then arms a CaptionTimer that removes all
 * the views once the caption's duration ends. setVideoDisplayArea re-pads the views on screen, and
 * pause, start and clean drive or cancel the timer.
 */
package dorsafen.nmp.sdk.caption;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.NMPTimedText;

/**
 * implements the SMPTE image caption renderer
 * 
 *@exclude
 */
public class SMPTEImageRenderer extends RelativeLayout implements ICaptionRenderer{
	private static final String TAG = "SMPTEImageRenderer";
	
	private SMPTEParser mCaption = null;
	

	/**
	 * mCurViews[i] shows mCurDatas[i]. Both arrays are null when nothing is shown.
	 */
	private SMPTECueData[] mCurDatas = null;
	private ImageView[] mCurViews = null;
	protected CaptionTimer mCaptionTimer = null;
	
	/**
	 * The video area in this view's coordinates. All values stay zero until the first
	 * setVideoDisplayArea call.
	 */
	int mDisplayX = 0;
	int mDisplayY = 0;
	int mDisplayHeight = 0;
	int mDisplayWidth = 0;
	

	public SMPTEImageRenderer(Context context) {
		super(context);
		init();
	}
	public SMPTEImageRenderer(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public SMPTEImageRenderer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void clearImage() {
		if (mCurDatas == null) return;
		
		
		removeAllViews();
		mCurDatas = null;
		mCurViews = null;
	}
	/**
	 * Set by its field initializer before the constructor body runs init, which passes it to the
	 * timer.
	 */
	private Runnable mClearRunnable = new Runnable() {
		@Override
		public void run() {
			clearImage();
		}
	};
	private void init() {
		mCaptionTimer = new CaptionTimer(mClearRunnable);
	}
	

	private void updateSubtitlePadding(ImageView view, SMPTECueData data) {
		if(view == null || data == null) return ;
		//get and apply valid values of origin
		float originX = 0.0f; // begin offset in x direction (% of display x)
		float originY = 75.0f; // begin offset in y direction (% of display y)

		
		// An origin of auto keeps the 0% and 75% defaults. For "10% 80%", splitting on % gives
		// "10" and " 80", and parseFloat trims the space. Values above 100 become 0. On a parse
		// error originX becomes 0 and originY keeps 75.
		if(!data.getRegionAttribute("origin").equalsIgnoreCase("auto")){ //must be of the form originX% originY%
			try {
				String[] firstSplit = data.getRegionAttribute("origin").split("[%]");

				//must contain two strings now
				if(firstSplit.length == 2 )
				{   //values are allowed from 0 to 100.0f
					originX = (Float.parseFloat(firstSplit[0]) <= 100.0f) ? Float.parseFloat(firstSplit[0]) : 0.0f;
					originY = (Float.parseFloat(firstSplit[1]) <= 100.0f) ? Float.parseFloat(firstSplit[1]) : 0.0f;

				}
				else
				{
					originX = 0.0f;
					originY = 0.0f;
				}

			}catch(Exception exp){
				NMPLog.e(TAG,"Could not extract origin values from " + data.getRegionAttribute("origin"));
				originX = 0.0f;
			}
		}

		NMPLog.i(TAG,"origin string=" + data.getRegionAttribute("origin") + " left=" + originX +
				" top=" + originY);

		//get and apply valid values of extent
		float extentX = 100.0f; // Display length in x direction (% of display x)
		float extentY = 10.0f; // Display length in y direction (% of display y)

		// An extent of auto gives 100% width and 10% height. A wrong part count gives 0 for both.
		// A parse error sets the width to 100 and keeps the height at 10.
		if(!data.getRegionAttribute("extent").equalsIgnoreCase("auto")){ //must be of the form extentX% extentY%
			try{
				String[] firstSplit = data.getRegionAttribute("extent").split("[%]");
				//must contain two strings now
				if(firstSplit.length == 2 )
				{   //values are allowed from 0 to 100.0f
					extentX = (Float.parseFloat(firstSplit[0]) <= 100.0f) ? Float.parseFloat(firstSplit[0]) : 0.0f;
					extentY = (Float.parseFloat(firstSplit[1]) <= 100.0f) ? Float.parseFloat(firstSplit[1]) : 0.0f;
				}
				else
				{
					extentX = 0.0f;
					extentY = 0.0f;
				}
			}catch(Exception exp){
				NMPLog.e(TAG,"Could not extract extent values from " + data.getRegionAttribute("extent"));
				extentX = 100.0f;
			}
		}
		NMPLog.i(TAG,"extent string=" + data.getRegionAttribute("extent") + " width=" + extentX +
				" height=" + extentY);

		view.setPadding(0,0,0,0);
		int x = mDisplayX;
		int y = mDisplayY;
		int w = mDisplayWidth;
		int h = mDisplayHeight;

		// When the area is centered, as CaptionRenderer sets it, 2*x+w and 2*y+h are the full
		// surface size. So right and bottom are the gaps between the region's far edges and the
		// surface edges. Example: area (0, 60, 1920, 1080) with auto origin and extent gives top
		// 870, left 0, right 0, bottom 222.
		float top = y + (h / 100.f) * originY;
		float left = x + (w / 100.f) * originX;
		float right = 2 * x + w - (left + (w / 100.f) * extentX);
		float bottom = 2 * y + h - (top + (h / 100.f) * extentY);
		NMPLog.d(TAG, "set Caption Padding : L:" + left + " T:" + top +
		" R:" + right + " B:" + bottom);
		view.setPadding((int)left, (int)top, (int)right, (int)bottom);
	
		
	}
	@Override
	public void clean() {
		clearImage();
		mCaptionTimer.cancel();
	}
	
	/**
	 * Base64.decode throws on malformed input. decodeByteArray returns null for bytes that are not
	 * an image, which leaves the view empty.
	 */
	protected Bitmap getBitmap(String stringBitmap) {
		byte[] decodedByte = Base64.decode(stringBitmap, Base64.DEFAULT); 
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length); 
	} 

	@Override
	public void pause() {
		mCaptionTimer.pause();
	}
	@Override
	public void setData(NMPTimedText data) {
		// Removes the old views and their timer first, so a new sample replaces the previous one
		// instead of stacking on it. A null sample just clears.
		clearImage();
		mCaptionTimer.cancel();
		
		// The data must be an SMPTEParser, which is what CaptionRenderer passes.
		mCaption = (SMPTEParser) data;
	
		if (data == null) return;
		
		mCurDatas = mCaption.getCueDataArray();
		if(mCurDatas != null && mCurDatas.length > 0) 
		{
			mCurViews = new ImageView[mCurDatas.length];
			int i = 0;
			for (SMPTECueData cueData: mCurDatas) {

				ImageView cueView = new ImageView(this.getContext());
				cueView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
				mCurViews[i] = cueView;
				cueView.setImageBitmap(getBitmap(cueData.getRegionAttribute("image")));
				this.addView(cueView);
				// The padding uses the last display area received.
				updateSubtitlePadding(cueView,cueData);
				i++;
			}
			// Passing reset as true restarts the countdown, so the images clear once the duration
			// ends, counted from their arrival. An empty cue array arms no timer.
			mCaptionTimer.setDuration(mCaption.getDuration(),true);
		}
		
	}
	/**
	 * Re-pads the existing views so images already shown follow resizes and scaling-mode changes.
	 */
	@Override
	public void setVideoDisplayArea(int left, int top, int width, int height) {
		mDisplayX = left;
		mDisplayY = top;
		mDisplayWidth = width;
		mDisplayHeight = height;
		
		if(mCurDatas != null && mCurDatas.length > 0) 
		{
			for ( int i =0; i < mCurDatas.length ; i++)
			{
				updateSubtitlePadding(mCurViews[i],mCurDatas[i]);
			}
		}
		
	}
	/**
	 * Resumes with whatever time remains after a pause.
	 */
	@Override
	public void start() {
		mCaptionTimer.start();
	}
}
