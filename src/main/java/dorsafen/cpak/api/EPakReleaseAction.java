package dorsafen.cpak.api;

/**
 * Chosen when the library is shut down through releaseInstance with an explicit action.
 */
public enum EPakReleaseAction
{
	// Default call to release() is basically explicitly performed when application wants to stop
	PAK_RELEASE_DEFAULT,

	// Perform a full wipe of database in addition to release(), effectively erasing all entitlements for all users.
	PAK_RELEASE_ERASE_DB,
}
