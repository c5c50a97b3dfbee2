package dorsafen.nmp.sdk.download;

//Download states.
public enum DownloadState {
	/** (<B>default</B>) Download is being prepared */
	STATE_PREPARING(0),
	/** Download is prepared.
	 * The startDownload() function can be called now.*/
	STATE_PREPARED(1),
	/** Download is ready and active */
	STATE_RUNNING(2),
	/** Download is paused, requires resumeDownload() to resume */
	STATE_PAUSED(3),
	/** Download terminated succesfully */
	STATE_SUCCESSFUL(100),
	/** Download failed, see reason */
	STATE_FAILED(200);

	/**
	 * Numeric code, not the ordinal; the gaps at 100 and 200 set the end states apart from the
	 * running ones.
	 */
	private final int mValue;

	DownloadState(int val) {
		this.mValue = val;
	}

	public int getValue() {
		return this.mValue;
	}

	/**
	 * Returns null for a code with no constant, e.g. 4.
	 */
	static DownloadState fromValue(int val) {
		for (DownloadState e : values())
			if (e.getValue() == val)
				return e;

		return null;
	}

}
