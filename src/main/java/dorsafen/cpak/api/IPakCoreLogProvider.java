/*
 * Receives log text once registered through PakCoreDebugSettings.setLogProvider.
 */
package dorsafen.cpak.api;

public interface IPakCoreLogProvider
{
	public void logMessage(String message);
}
