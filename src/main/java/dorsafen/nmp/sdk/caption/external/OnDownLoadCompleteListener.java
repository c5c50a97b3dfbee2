package dorsafen.nmp.sdk.caption.external;

/**
 * Define the callback function to trace the file downloading status
 */
public interface OnDownLoadCompleteListener {

	/**
	 * Called when the file download
	 * successful.
	 * @param statusCode	the http response code
	 * @param bytes 		file bytes
	 * @param size			bytes's size
	 * @param path			file url path
	 * @param userData		user data can be every Object
	 */
	public void onDownLoadComplete(int statusCode, byte[] bytes, int size, String path, Object userData);
	
	/**
	 * Called when the file download error should to be notified to app
	 * @param statusCode		the http response code or an internal error code
	 * @param userData			Object passed to start(), used to notify app 
	 */
	public void onDownloadError(int statusCode,Object userData );
	
}
