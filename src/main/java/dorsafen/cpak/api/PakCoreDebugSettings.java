/*
 * Logging controls: a verbosity level plus console, file or callback output.
 */
package dorsafen.cpak.api;

public abstract class PakCoreDebugSettings
{

	/**
	 * Levels range from NONE up to VERBOSE.
	 */
	public enum EPakCoreDebugLevel
	{
		NONE,
		ERROR,
		WARNING,
		INTEGRATION,
		VERBOSE,
	}

	public abstract void setLevel(EPakCoreDebugLevel debugLevel);
	public abstract boolean setLogProvider(IPakCoreLogProvider logProvider);
	public abstract void setConsoleLog(boolean enable);
	public abstract boolean setFileLog(String fileName);
}
