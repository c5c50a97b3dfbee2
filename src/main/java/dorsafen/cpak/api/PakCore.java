/*
 * Entry point of the API: static native methods create, return and release the core instance, and
 * the abstract instance methods hand out the debug settings, platform parameters, DRM agent,
 * extensions and descrambling sessions. A caller gets the instance from getInstance and reaches
 * all other objects through it.
 */
package dorsafen.cpak.api;

import java.util.List;

public abstract class PakCore
{
	private static final int CPAKAPI_VERSION_MAJOR = 2;
	private static final int CPAKAPI_VERSION_MINOR = 8;
	private static final int CPAKAPI_VERSION_MICRO = 1;
	private static final int API_VERSION_MAJOR = 1;
	private static final int API_VERSION_MINOR = 4;
	private static final int API_VERSION_MICRO = 6;
	public static native void createInstance();
	public static native void releaseInstance();
	/**
	 * Release variant taking an EPakReleaseAction; PAK_RELEASE_ERASE_DB also wipes the stored
	 * entitlements.
	 */
	public static native void releaseInstance(EPakReleaseAction releaseAction);
	public static native PakCore getInstance();

	public abstract boolean start();
	public abstract PakCoreDebugSettings getDebugSettings();
	public abstract PakCorePlatformParameters getPlatformParameters();
	public abstract PakCoreDrmAgent getDrmAgent();
	public abstract PakCoreDescramblingSession openDescramblingSession(String taskId, byte[] initialSignalization);
	/**
	 * Same as the two-argument overload but also names the key ID as a string.
	 */
	public abstract PakCoreDescramblingSession openDescramblingSession(String taskId, String keyId, byte[] initialSignalization);
	/**
	 * Argument order differs from the other overloads: the signalization comes second and a
	 * combined cluster and task ID comes last.
	 */
	public abstract PakCoreDescramblingSession openSilentDescramblingSession(String clientId, byte[] initialSignalization, String clusterIdTaskId);
	public abstract List<? extends PakCoreExtension> getExtensions();
	public abstract String getVersion();
}
