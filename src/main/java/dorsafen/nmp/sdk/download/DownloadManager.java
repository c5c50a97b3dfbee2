package dorsafen.nmp.sdk.download;

import android.content.Context;

/**
 * The download APIs are responsible for managing downloads.
 * It allows storage configuration and selection. It supports the creation of
 * download tasks as well as operations on these tasks,
 * e.g. pause, resume or remove.
 */
public class DownloadManager {
	public static final String TAG = "DownloadManager";

	/**
	 * Every public call below forwards to this object unchanged, so return values and null results
	 * come from it.
	 */
	private DownloadManagerImp mDManager = null;

	/**
	 * Constructor. Initializes the object.
	 *
	 * @param context a Context object
	 */
	public DownloadManager(Context context) {
		// Same as passing false for overrideEsamConfig.
		mDManager = new DownloadManagerImp(context, false);
	}

	public DownloadManager(Context context, boolean overrideEsamConfig) {
		mDManager = new DownloadManagerImp(context, overrideEsamConfig);
	}

	/**
	 * Get a list of all downloaded assets corresponding to a given contentID.
	 *
	 * @param contentID	String PRM content ID
	 * @return Array of downloaded assets or null
	 */
	public Download[] getDownloadByContentId(String contentID) {
		return mDManager.getDownloadByContentId(contentID);
	}

	/**
	 * Get a downloaded asset with the given download UUID.
	 *
	 * @param downloadUUID  String
	 * @return downloaded asset or null
	 */
	public Download getDownloadByUUID(String downloadUUID) {
		return mDManager.getDownloadByUUID(downloadUUID);
	}

	/**
	 * Get a list of all downloaded assets.
	 * @return Array of downloaded assets or null
	 */
	public Download[] getDownloads() {
		return mDManager.getDownloads();
	}

	/**
	 * Get private metadata posted about the download.
	 *
	 * @param downloadUUID download UUID
	 * @return String private metadata string
	 */
	public String getPrivateMetadata(String downloadUUID) {
		return mDManager.getPrivateMetadata(downloadUUID);
	}

	/**
	 * Get the current storage location for downloaded content.
	 * @return String full path of the storage directory currently used
	 */
	public String getStorage() {
		return mDManager.getStorage();
	}

	/**
	 * Pause an active download.
	 *
	 * @param downloadUUID  String download UUID
	 * @return boolean True if successful
	 */
	public boolean pauseDownload(String downloadUUID) {
		return mDManager.pauseDownload(downloadUUID);
	}

	/**
	 * Register a download into the download queue.
	 *
	 * @param sourceUri  String URI of the asset
	 * @return A UUID uniquely identifying the download session
	 */
	public String registerDownload(String sourceUri) {
		return mDManager.registerDownload(sourceUri);
	}

	/**
	 * Register download action listener.
	 *
	 * @param l  IDownloadListener object
	 * @return boolean True if successful
	 */
	public boolean registerDownloadStateListener(IDownloadListener l) {
		return mDManager.registerDownloadStateListener(l);
	}


	/**
	 * Remove a download.
	 *
	 * @param downloadUUID String download UUID
	 * @return boolean True if successful
	 */
	public boolean removeDownload(String downloadUUID) {
		return mDManager.removeDownload(downloadUUID);
	}

	/**
	 * Resume a paused download.
	 *
	 * @param downloadUUID String download UUID
	 * @return boolean True if successful
	 */
	public boolean resumeDownload(String downloadUUID) {
		return mDManager.resumeDownload(downloadUUID);
	}


	/**
	 * Post private metadata about a download.
	 *
	 * @param downloadUUID download UUID
	 * @param metadata  private metadata string
	 */
	public void setPrivateMetadata(String downloadUUID, String metadata) {
		mDManager.setPrivateMetadata(downloadUUID, metadata);
	}

	/**
	 * Set a location for downloaded content.
	 *
	 * @param location String full path of the storage directory
	 * @return boolean True if successful
	 */
	public boolean setStorage(String location) {
		return mDManager.setStorage(location);
	}

	/**
	 * Start a registered download with the requested bitrate.
	 *
	 * @param downloadUUID String download UUID
	 * @param bitrate int requested bitrate
	 * @return boolean True if successful
	 */
	public boolean startDownload(String downloadUUID, int bitrate) {
		return mDManager.startDownload(downloadUUID, bitrate);
	}

	/**
	 * Unregister download action listener.
	 *
	 * @param l IDownloadListener object
	 * @return  boolean True if successful
	 */
	public boolean unregisterDownloadStateListener(IDownloadListener l) {
		return mDManager.unregisterDownloadStateListener(l);
	}

}
