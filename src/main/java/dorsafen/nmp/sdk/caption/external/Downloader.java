package dorsafen.nmp.sdk.caption.external;

import java.net.URL;
import java.util.HashMap;

import dorsafen.nmp.sdk.NMPLog;

/**
 * The Downloader can download file by URL, the request is made by HTTP GET.
 * The downloading is asynchronously, when it completed, the relative listener callback be called.
 */
public final class Downloader {

	public static final String TAG = "Downloader";
	
	/**
	 * Throws so the class can't be created, even by reflection.
	 */
	private Downloader()
	{
		throw new IllegalStateException("Downloader is a static class and cannot be instantiated");
	}

	/**
	 * Returns false without starting a thread when the URL or listener is null or the URL cannot
	 * be parsed; otherwise the result arrives later on the download thread.
	 */
	public static boolean start(String urlString, OnDownLoadCompleteListener listener, Object userData){
		NMPLog.d(TAG, "Enter with url = " + urlString);
		if(urlString != null && listener != null){
			try {
				URL url = new URL(urlString);
				NMPLog.i(TAG, "url format is correct "+url.toString());
			} catch (Exception e) {
				NMPLog.e(TAG,"url format illegal");
				return false;
			}
		}else{
			NMPLog.e(TAG,"url or Listener is null");
			return false;
		}
		HashMap map = new HashMap();
		map.put("url",urlString);
		map.put("listener",listener);
		map.put("userData",userData);
		DownloadThread downloadThread=new DownloadThread(map);
		// Math.random() only makes thread names differ; nothing relies on the name being unique.
		downloadThread.setName("SubtitleDownloadThread"+Math.random());
		downloadThread.start();
		NMPLog.d(TAG, "Leave");
		return true;
	}
}
