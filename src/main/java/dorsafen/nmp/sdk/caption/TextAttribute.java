package dorsafen.nmp.sdk.caption;

/**
 * Helper class for the SubtitleView
 */
public class TextAttribute {
	/**
	 * One styled run of subtitle text, drawn by SubtitleView in list order.
	 */
	boolean italic = false;
	boolean bold = false;
	boolean underline = false;
	int color;

	String text;
	
}
