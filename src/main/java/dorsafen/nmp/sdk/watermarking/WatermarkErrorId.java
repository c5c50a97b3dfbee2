/*
 * Maps integer watermark error codes to constants; fromValue scans every constant and returns null
 * for an unmatched code such as 7.
 */
package dorsafen.nmp.sdk.watermarking;

@SuppressWarnings("unused")
public enum WatermarkErrorId {

	NO_ERROR (0),
	INVALID_TOKEN (1),
	INVALID_URL (2),
	CANNOT_CONTACT_SERVER (3),
	INVALID_SERVER_ANSWER (4);

	private final int mValue;

	WatermarkErrorId(int value) { mValue = value; }

	public static WatermarkErrorId fromValue(int value) {
		for (WatermarkErrorId id : WatermarkErrorId.values()) {
			if (id.getValue() == value) return id;
		}

		return null;
	}

	public int getValue () { return mValue; }

}
