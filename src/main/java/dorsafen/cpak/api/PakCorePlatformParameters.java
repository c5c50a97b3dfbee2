/*
 * Platform setup: user store file path and operator vault buffer, each reporting success.
 */
package dorsafen.cpak.api;

public abstract class PakCorePlatformParameters
{
	abstract public boolean setUserStoreFilePath(String fileName);
	abstract public boolean setOperatorVaultBuffer(byte[] buffer);
}
