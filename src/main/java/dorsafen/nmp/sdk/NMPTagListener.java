package dorsafen.nmp.sdk;

/**
 * Interface definition for listener callback.
 *
 * @hide
 */
public interface NMPTagListener {

    /**
     * Generic metadata (subject to extension)
     * @param tag tag string
     */
    public void onTags(String tag);
}
