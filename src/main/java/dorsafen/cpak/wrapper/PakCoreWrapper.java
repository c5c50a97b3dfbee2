/*
 * Top-level entry into the native core: getVersion, start and the getters for debug settings,
 * platform parameters, extensions and the DRM agent are native calls, as are the openers that
 * return descrambling sessions. Unlike the other wrappers it holds no handle field and declares no
 * constructor taking one. finalize frees the native resources when the object is collected.
 */
package dorsafen.cpak.wrapper;

import java.util.List;

import dorsafen.cpak.api.PakCore;
import dorsafen.cpak.api.PakCoreDebugSettings;
import dorsafen.cpak.api.PakCoreDescramblingSession;
import dorsafen.cpak.api.PakCoreDrmAgent;
import dorsafen.cpak.api.PakCoreExtension;
import dorsafen.cpak.api.PakCorePlatformParameters;

class PakCoreWrapper extends PakCore
{
	@Override
	protected void finalize() 
	{
		// Calls the superclass finalizer, then the native release; any Throwable is printed and
		// swallowed.
		try
		{
			super.finalize();
			releaseJniResource();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	public native void releaseJniResource();
	
	//--------------------------------------------------------------------------------------------------------------
	
    @Override
    public native String getVersion();

    @Override
    public native boolean start();

    @Override
    public native PakCoreDebugSettings getDebugSettings();

    @Override
    public native PakCorePlatformParameters getPlatformParameters();

    @Override
    public native List<? extends PakCoreExtension> getExtensions();

    /**
     * Overloads differ in whether a keyId is passed alongside the task id and initial
     * signalization.
     */
    @Override
    public native PakCoreDescramblingSession openDescramblingSession(String taskId, String keyId, byte[] initialSignalization);

    @Override
    public native PakCoreDescramblingSession openDescramblingSession(String taskId, byte[] initialSignalization);

    /**
     * Silent variant takes a client id and a combined cluster and task id instead of a plain task
     * id.
     */
    @Override
    public native PakCoreDescramblingSession openSilentDescramblingSession(String clientId, byte[] initialSignalization, String clusterIdTaskId);

    @Override
    public native PakCoreDrmAgent getDrmAgent();
}
