package dorsafen.nmp.sdk.info;

import java.util.ArrayList;
import java.util.List;

import dorsafen.nmp.sdk.NMPSDKCodec;
import dorsafen.nmp.sdk.calibration.DeviceCalibration;

/**
 * Reports supported DRM, streaming and codec types as int arrays, JSON arrays or readable strings.
 * Each form must stay in step with the others for the same device.
 */
public class SecurePlayer
{
	private static final String TAG = "SecurePlayer";

	/**
	 * enum DeviceDRMType
	 *
	 * Supported DRM types.
	 * The values are returned to the nmp app as an integer array.
	 */
	public static enum DeviceDRMType
	{
		/**
		 * These integers are what getDRMType returns, so renumbering changes what callers receive.
		 */
		PRM(0),
		WIDEVINE(1);

		private int value;
		private DeviceDRMType(int value){
			this.value = value;
		}

		public int getValue(){
			return value;
		}
	}

	/**
	 * enum DeviceStreamingType
	 *
	 * Supported streaming types.
	 * The values are returned to the nmp app as an integer array.
	 */
	public static enum DeviceStreamingType
	{
		/**
		 * These integers are what getStreamingType returns.
		 */
		HLS(0),
		DASH(1);

		private int value;
		private DeviceStreamingType(int value){
			this.value = value;
		}

		public int getValue(){
			return value;
		}
	}

	/**
	 * enum DeviceCodecType
	 *
	 * Supported codec types.
	 * The values are returned to the nmp app as an integer array.
	 */
	public static enum DeviceCodecType
	{
		/**
		 * These integers are what getCodecType returns.
		 */
		AVC(0),
		HEVC(1);

		private int value;
		private DeviceCodecType(int value){
			this.value = value;
		}

		public int getValue(){
			return value;
		}
	}

	/**
	 * Items are quoted but not escaped; enum names contain no quotes. An empty array gives "[]".
	 */
	private String toJSONString( String []items )
	{
		String content = "[";
		for( int i=0; i < items.length; i++ ){
			content += "\"";
			content += items[i];
			content += "\"";
			if( i < (items.length-1) ){
				content += ",";
			}
		}
		content += "]";
		return 	content;
	}

	private String toString( final String name, final String []items )
	{
		// The output opens with a quote before the name and another before the bracket, e.g.
		// "CodecTypes : ["'AVC','HEVC']" followed by a newline.
		String content = "\"" + name + " : [\"";
		for( int i=0; i < items.length; i++ ){
			content += "'";
			content += items[i];
			content += "'";
			if( i < (items.length-1) ){
				content += ",";
			}
		}
		content += "]\n";
		return 	content;
	}

	/**
	 * <p>Name:        getCodecJSONString</p>
	 * <p>Description: Obtain supported decoding codecs type information in JSON string array</p>
	 * <p>Arguments:   None</p>
	 * <p>Return:      String</p>
	 * 				Supported decoding codecs information in string array.
	 */
	public String getCodecJSONString()
	{
		List<String> list = new ArrayList<String>();

		/** AVC is always available */
		list.add(DeviceCodecType.AVC.toString());
		
		// HEVC is listed only when calibration enables the codec; keep this test identical in all
		// three codec methods.
		if (DeviceCalibration.codecEnabled(NMPSDKCodec.VIDEO_HEVC)){
			list.add(DeviceCodecType.HEVC.toString());
		}

		String []codecStrings = new String[list.size()];
		list.toArray( codecStrings );

		// Produces ["AVC"] or ["AVC","HEVC"], using enum names rather than numeric values.
		return toJSONString( codecStrings );
	}

	/**
	 * <p>Name:        getCodecType</p>
	 * <p>Description: Obtain supported decoding codecs type in integer array</p>
	 * <p>Arguments:   None</p>
	 * <p>Return:      int array</p>
	 * 				Supported decoding codecs in integer array.
	 */
	public int[] getCodecType()
	{
		List<Integer> list = new ArrayList<Integer>();

		/** AVC is always available */
		list.add(DeviceCodecType.AVC.getValue());
		
		if (DeviceCalibration.codecEnabled(NMPSDKCodec.VIDEO_HEVC)){
			list.add(DeviceCodecType.HEVC.getValue());
		}

		int []codecTypes = new int[list.size()];
		// Unboxes each value by hand because List.toArray cannot produce an int array.
		for(int i = 0; i < list.size(); i++)
			codecTypes[i] = list.get(i);

		return codecTypes;
	}

	/**
	 * <p>Name:        getCodecTypeString</p>
	 * <p>Description: Obtain supported decoding codecs type information in string array</p>
	 * <p>Arguments:   None</p>
	 * <p>Return:      String</p>
	 * 				Supported decoding codecs information in string array.
	 */
	public String getCodecTypeString()
	{
		List<String> list = new ArrayList<String>();

		/** AVC is always available */
		list.add(DeviceCodecType.AVC.toString());
		
		if (DeviceCalibration.codecEnabled(NMPSDKCodec.VIDEO_HEVC)){
			list.add(DeviceCodecType.HEVC.toString());
		}

		String []codecStrings = new String[list.size()];
		list.toArray( codecStrings );

		return toString( "CodecTypes", codecStrings );
	}

	/**
	 * <p>Name:        getDRMType</p>
	 * <p>Description: Obtain Supported DRM types as integer array</p>
	 * <p>Arguments:   None</p>
	 * <p>Return:      int Array
	 * 				int array with drm type
	 */
	public int[] getDRMType()
	{
		// WIDEVINE is offered only when hardware decode is supported; PRM is always first and
		// always present.
		if (DeviceCalibration.isHWDecodeSupported()) {
			return new int[] { DeviceDRMType.PRM.getValue(), DeviceDRMType.WIDEVINE.getValue() };
		}
		return new int[] { DeviceDRMType.PRM.getValue() };
	}

	/**
	 * <p>Name:        getDRMTypeJSONString</p>
	 * <p>Description: Obtain Supported DRM types as JSON string array</p>
	 * <p>Arguments:   None</p>
	 * <p>Return:      String
	 * 				String array with drm type
	 */
	public String getDRMTypeJSONString()
	{
		String [] drmType;

		// Must use the same check as getDRMType so the JSON and integer forms agree.
		if (DeviceCalibration.isHWDecodeSupported()) {
			drmType = new String[] { DeviceDRMType.PRM.toString(), DeviceDRMType.WIDEVINE.toString() };
		}else {
			drmType = new String[] { DeviceDRMType.PRM.toString() };
		}

		return toJSONString( drmType );
	}

	/**
	 * <p>Name:        getDRMTypeString</p>
	 * <p>Description: Obtain Supported DRM types as String Array</p>
	 * <p>Arguments:   None</p>
	 * <p>Return:      String
	 * 				String array with drm type
	 */
	public String getDRMTypeString()
	{
		String [] drmType;

		// Same condition again, for the readable string form.
		if (DeviceCalibration.isHWDecodeSupported()) {
			drmType = new String[] { DeviceDRMType.PRM.toString(), DeviceDRMType.WIDEVINE.toString() };
		}else {
			drmType = new String[] { DeviceDRMType.PRM.toString() };
		}

		return toString( "DRMTypes", drmType );
	}

	/**
	 * <p>Name:        getStreamingType</p>
	 * <p>Description: Obtain Supported Streaming types in integer array</p>
	 * <p>Arguments:   None</p>
	 * <p>Return:      int array</p>
	 * 				int array with streaming type
	 */
	public int[] getStreamingType()
	{
		// HLS and DASH are always reported, with no device check.
		return new int[] { DeviceStreamingType.HLS.getValue(), DeviceStreamingType.DASH.getValue() };
	}

	/**
	 * <p>Name:        getStreamingTypeJSONString</p>
	 * <p>Description: Obtain Supported Streaming types in JSON string array</p>
	 * <p>Arguments:   None</p>
	 * <p>Return:      String</p>
	 * 				String array with streaming type
	 */
	public String getStreamingTypeJSONString()
	{
		// Always ["HLS","DASH"].
		return toJSONString( new String[] { DeviceStreamingType.HLS.toString(), DeviceStreamingType.DASH.toString() } );
	}

	/**
	 * <p>Name:        getStreamingTypeString</p>
	 * <p>Description: Obtain Supported Streaming types in String array</p>
	 * <p>Arguments:   None</p>
	 * <p>Return:      String</p>
	 * 				String array with streaming type
	 */
	public String getStreamingTypeString()
	{
		return toString( "StreamingTypes", new String[] { DeviceStreamingType.HLS.toString(), DeviceStreamingType.DASH.toString() } );
	}
}
