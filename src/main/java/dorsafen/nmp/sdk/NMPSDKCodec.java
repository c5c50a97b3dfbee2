package dorsafen.nmp.sdk;

/**
 * SDK all  Audio type codec and video type codec
 */
public enum NMPSDKCodec {
	/**
	 * The only entry; its code 1 is what getValue returns.
	 */
	VIDEO_HEVC(1),

	;

	private final int value;

	private NMPSDKCodec(int value) {
		this.value = value;
	}

	/**
	 * get the code of each video and audio type codec
	 * @return code
	 */
	public int getValue() {
		return value;
	}
}
