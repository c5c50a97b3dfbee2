/*
 * Fetches one URL with an HTTP GET on its own thread and hands the result to the listener stored
 * in the info map. The constructor parses the "url" entry. run reads the whole body into memory
 * and calls onDownLoadComplete for a non-empty 200 or 206 body, and onDownloadError in every other
 * case where the map is still set. The error code is the HTTP status, 5 for too many redirects, 6
 * for timeouts and for other I/O errors that carry a message, or 0.
 */
package dorsafen.nmp.sdk.caption.external;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.util.Map;

import dorsafen.nmp.sdk.NMPLog;

public class DownloadThread extends Thread {

	public static final String TAG = "DownloadThread";

	/**
	 * error codes reported when the download fails without an http response code
	 */
	private static final int RESPONSE_ENETUNREACH = 6;
	private static final int RESPONSE_TOO_MANY_DIRECTIONS = 5;

	/**
	 * Holds the "url", "listener" and "userData" entries. A redirect overwrites "url", and the
	 * field is null after a malformed URL.
	 */
	private Map    infoMap = null;
	private UrlWrapper url     = null;

	private static final int CONNECT_TIMEOUT     = 5  * 1000;
	private static final int READ_TIMEOUT        = 60 * 1000;

	/**
	 * When the URL is malformed the map is dropped, so the later run logs and returns without
	 * calling either listener method.
	 */
	public DownloadThread(Map map){
		infoMap = map;
		NMPLog.d(TAG, "Enter urlString = " + infoMap.get("url"));
		try {
			url = new UrlWrapper((String) infoMap.get("url"));
		} catch (MalformedURLException e) {
			NMPLog.e(TAG,"MalformedURLException: " + e.getMessage());
			infoMap = null;
		}
		NMPLog.d(TAG, "Leave");
	}
	
	@Override
	public void run() {
		doDownloadingAndNotify();
	}

	private void doDownloadingAndNotify(){
		int responseCode = 0;
		InputStream is = null;
		HttpURLConnection connection = null;
		ByteArrayOutputStream out = null;
		boolean completed = false;
		NMPLog.d(TAG, "Enter");

		if (infoMap == null)
		{
			NMPLog.e(TAG, "infoMap==null");
			return;
		}

		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(CONNECT_TIMEOUT);
			connection.setReadTimeout(READ_TIMEOUT);
			responseCode = connection.getResponseCode();
			NMPLog.d(TAG, "getResponseCode..." + responseCode);
			// Any other status, for example 404, reads no body and leaves completed false, so the
			// finally block reports 404 as the error code.
			if(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL){
				//keep the redirected url in place of the old one
				NMPLog.d(TAG,"connection.getURL().toString()" + connection.getURL().toString());
				NMPLog.d(TAG,"url " + url.toString());
				if (!(url.toString().equals(connection.getURL().toString()  ))){
					infoMap.put("url",connection.getURL().toString() );
				}
				is = connection.getInputStream();
				out = new ByteArrayOutputStream();
				byte[] bytes = new byte[1024];
				int length;
				// Copies the body 1024 bytes at a time until read reports the end of the stream.
				while ((length = is.read(bytes, 0, bytes.length)) > 0) {
					out.write(bytes, 0, length);
				}
				int size = out.size();
				// An empty body is not passed on, so the finally block reports it as an error.
				if (size > 0) {
					// This is set before the callback, so an exception thrown from it does not
					// also trigger onDownloadError. The path passed on comes from the original
					// url, even after a redirect.
					completed = true;
					((OnDownLoadCompleteListener)infoMap.get("listener"))
					.onDownLoadComplete(responseCode, out.toByteArray(), size, url.getPath(),
							infoMap.get("userData"));
					NMPLog.i(TAG, "size: " + size);
				}
			}
		}
		catch(ProtocolException e){
			NMPLog.e(TAG,"getMessage: "+e.getMessage());
			if(e.getMessage().contains("Too many redirects")){
				responseCode = RESPONSE_TOO_MANY_DIRECTIONS;
			}
		} catch (SocketTimeoutException e) {
			NMPLog.e(TAG,"SocketTimeoutException: "+e.getMessage());
			responseCode = RESPONSE_ENETUNREACH;
		}	catch (FileNotFoundException e) {
			// responseCode keeps its earlier value here, either the status already read or 0.
			NMPLog.e(TAG,"FileNotFoundException: "+e.getMessage());
		}catch (IOException e) {
			NMPLog.e(TAG,"IOException: "+e.getMessage());
			// An IOException without a message keeps the earlier code, for example 0 when no
			// response arrived.
			responseCode = e.getMessage() != null ? RESPONSE_ENETUNREACH : responseCode;
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				NMPLog.e(TAG, "IOException: " + e.getMessage());
			}
			if (connection != null) {
				connection.disconnect();
			}

			// Every download whose body was not passed on above is reported as an error.
			if(!completed) {
				((OnDownLoadCompleteListener)infoMap.get("listener"))
				.onDownloadError(responseCode, infoMap.get("userData"));
			}
			NMPLog.d(TAG, "Leave");
		}
	}
}
