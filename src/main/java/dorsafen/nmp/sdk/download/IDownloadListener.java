package dorsafen.nmp.sdk.download;

/**
 * @hide
 *   This interface used for notify download events
 */
public interface IDownloadListener {
    /**
     * When a new download task was added, this listener is notified
     */
    public void onDownloadAdded(Download task);

    /**
     * When a task was removed, this listener is notified
     */
    public void onDownloadRemoved(String id);

    /**
     * This notification called if the task progress changed
     */
    public void onDownloadProgress(Download task);
    
    /**
     * This notification called if the download task changed state
     */
    public void onDownloadStateChange(Download task);
}
