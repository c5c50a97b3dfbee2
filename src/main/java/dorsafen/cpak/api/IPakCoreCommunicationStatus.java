package dorsafen.cpak.api;

/**
 * Holds the outcome codes of the last exchange with the Portal, read from agents and entitlements.
 */
public interface IPakCoreCommunicationStatus
{
	public enum EPakCommunicationStatus
	{
		/**
		 * Request completed and the Portal reply was accepted.
		 */
		OK,

		/**
		 * No status is known, for example when no exchange has happened yet.
		 */
		UNKNOWN,

		// This implementation of the API is not yet supported by the Portal. Library upgrade is required.
		PLAYER_UPGRADE_REQUIRED,

		// Generic error, or the Portal rejected the request.
		ERROR_REQUEST_DENIED,

		// Generic URL error
		ERROR_URL,

		// Failed to connect to the Portal
		ERROR_CONNECT,

		// Library configuration proxy error
		ERROR_PROXY,

		// Unable to perform DNS lookup of the Portal from URL. Maybe it's encoded with bad portal address.
		ERROR_HOST,

		// Generic HTTP (networking) error
		ERROR_HTTP,

		// Networking error, unable to send the request to the Portal
		ERROR_SEND,

		// Networking error, unable to receive the request reply from the Portal
		ERROR_RECV,

		// Networking error, operation timed out
		ERROR_TIMEOUT,

		// Received an unexpected response. The playR / server might be not conform with the API specifications.
		ERROR_INTERNAL,

		// Whitebox cryptography implementation error.
		WHITEBOX_CRYPTO_ERROR,

		// Unknown operator or operator not supported.
		UNKNOWN_OPERATOR,

		// Invalid format of the HTTP Request or bad cookies.
		REQUEST_FORMAT_ERROR,

		// Invalid client ID (bad ticket cookie) or certificate.
		CHALLENGE_FORMAT_ERROR,

		// Invalid identifier of the device.
		UNDEFINED_DEVICE,

		// Unknown or incorrect content ID received from player.
		INVALID_CONTENT_ID,

		// DRM key ID invalid.
		INVALID_KEY_ID,

		// Generic playR error.
		PORTAL_ERROR,
	};
}
