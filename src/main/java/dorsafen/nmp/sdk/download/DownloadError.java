package dorsafen.nmp.sdk.download;

//Error codes reported for a download.
public enum DownloadError {
	/** (<B>default</B>) An unknown error occurred. */
	ERROR_UNKNOWN(0),
	/** The URI is invalid */
	ERROR_MISFORMATTED_URI(1),
	/** The manifest is invalid */
	ERROR_MISFORMATTED_MANIFEST(2),
	/** The manifest is not supported */
	ERROR_UNSUPPORTED_MANIFEST(3),
	/** HTTP requests that use unhandled HTTP codes */
	ERROR_HTTP_UNHANDLED_CODE(4),
	/** No data or invalid data received */
	ERROR_HTTP_DATA_ERROR(5),
	/** Too many consecutive HTTP redirects or redirection loop */
	ERROR_HTTP_TOO_MANY_REDIRECTS(6),
	/** Asset is too large to fit in storage */
	ERROR_INSUFFICIENT_SPACE(7),
	/** Live content is not supported */
	ERROR_LIVE_CONTENT_NOT_SUPPORTED(8),
	/** Unable to open the target storage directory */
	ERROR_NO_STORAGE_ACCESS(9),
	/** HTTP 403 response */
	ERROR_HTTP_403(10);

	/**
	 * Numeric code stored and compared in place of the ordinal, so reordering constants does not
	 * change stored values.
	 */
	private final int mValue;

	DownloadError(int val) {
		this.mValue = val;
	}

	public int getValue() {
		return this.mValue;
	}

	/**
	 * Maps a stored code back to its constant; an unknown code gives null, so callers must check.
	 */
	static DownloadError fromValue(int val) {
		for (DownloadError e : values())
			if (e.getValue() == val)
				return e;

		return null;
	}

}
