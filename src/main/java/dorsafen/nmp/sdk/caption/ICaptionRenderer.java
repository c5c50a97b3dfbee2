package dorsafen.nmp.sdk.caption;

import dorsafen.nmp.sdk.NMPTimedText;

/**
 * The interface for rendering interactive caption
 * @exclude
 */
public interface ICaptionRenderer {
	/**
	 * clean all the information from parser
	 */
	public void clean();
	
	/**
	 * pause the interactive caption rendering
	 */
	public void pause();
	
	/**
	 * pass parser to renderer class
	 */
	public void setData(NMPTimedText data);
	
	/**
	 * set the play area for video
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 */
	public void setVideoDisplayArea(int left, int top, int width, int height);
	
	/**
	 * start the interactive caption rendering
	 */
	public void start();
}
