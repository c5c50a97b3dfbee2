package dorsafen.nmp.sdk.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.Method;

import dorsafen.nmp.sdk.NMPLog;

public class DeviceScreen
{
	private static final String TAG = "DeviceScreen";
	public int width;
	public int height;
	public int density;

	public DeviceScreen( Context context )
	{
		super();
		// Fields are filled here; on failure of the reflection path they keep the getMetrics
		// values.
		getNMPDeviceScreen( context );
	}

	/**
	 * <p>Name:        getNMPDeviceScreen</p>
	 * <p>Description: Obtain Screen Density, Height, Width in pixels</p>
	 * <p>Arguments:   context used to look up the window manager</p>
	 * <p>Return:      None</p>
	 * 				height, width, and density of Screen are stored in the fields.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void getNMPDeviceScreen( Context context )
	{
		NMPLog.v( TAG, "Enter" );
		WindowManager windowManager = (WindowManager)context.getSystemService( Context.WINDOW_SERVICE );
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = windowManager.getDefaultDisplay();
		@SuppressWarnings("rawtypes")
		Class noparams[] = {};
		// Fills the metrics first so older devices, or a failed reflective call, still have usable
		// values.
		display.getMetrics( displayMetrics );

 		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ){
 			/**
 			 * To obtain screen resolution & density for Android versions (17 and up)
 			 */
			NMPLog.d( TAG, "Getting Screen Dimensions via getRealMetrics" );
			// Real metrics include areas such as system bars, so size can exceed the getMetrics
			// result.
			display.getRealMetrics( displayMetrics );
		}else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ){
			/**
			 * To obtain screen resolution for Android versions older than 17,
 			 * the getRawHeight & getRawWidth methods are called via reflection.
			 */
			NMPLog.d( TAG, "Getting Screen Dimensions via getRaw[Height/Width]" );
			try{
				Method getRawWidth, getRawHeight;
				// Fetched by reflection because these methods are not part of the public API on 14
				// to 16.
				getRawWidth = Display.class.getMethod( "getRawWidth", noparams );
				getRawHeight = Display.class.getMethod( "getRawHeight", noparams );

				int realWidth = (Integer)getRawWidth.invoke( display );
				int realHeight = (Integer)getRawHeight.invoke( display );

				displayMetrics.widthPixels = realWidth;
				displayMetrics.heightPixels = realHeight;
			}
			catch( Exception ex ){
				NMPLog.e( TAG, "Unable to get Screen Dimensions via getRaw[Height/Width] :" + ex.getMessage() );
			}
		}

		width = displayMetrics.widthPixels;
		height = displayMetrics.heightPixels;
		// Density always comes from getMetrics or getRealMetrics; the reflection path only sets
		// width and height.
		density = displayMetrics.densityDpi;
		NMPLog.v( TAG, "Leave" );
	}

	public String toJSONString()
	{
		/** An unreported screen density (0) is written as null */
		String density_str;
		if( density == 0 ){
			density_str = "null";
		}
		else{
			density_str = String.valueOf( density );
		}

		return "{\"width\":" + width +
				",\"height\":" + height +
				",\"density\":" + density_str +
				"}";
	}

	@Override
	public String toString()
	{
		return	"DeviceScreen : \n" +
				"size : '" + width + "x" + height + "'\n" +
				"density : '" + density + "'\n";
	}
}
