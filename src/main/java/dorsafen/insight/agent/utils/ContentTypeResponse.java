package dorsafen.insight.agent.utils;

/**
 * The callback method used to send the content type information
 * 
 */
public interface ContentTypeResponse {
    /**
     * Called once per lookup with UNKNOWN, HLS or DASH.
     */
    void onReponse(int type);
}
