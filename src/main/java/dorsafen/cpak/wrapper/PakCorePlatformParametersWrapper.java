/*
 * Routes Android platform parameters to native code: the constructor stores the native handle, and
 * setting the context, user store file path and operator vault buffer are native calls on it, the
 * latter two reporting success as a boolean. finalize releases the native side on collection.
 */
package dorsafen.cpak.wrapper;

import android.content.Context;

import dorsafen.cpak.api.PakCoreAndroidPlatformParameters;

class PakCorePlatformParametersWrapper extends PakCoreAndroidPlatformParameters
{
	/**
	 * DO NOT MODIFY {{
	 */
    private long nativeReference;
    
    /**
     * Constructor
     * 
     * @param nativeReference
     */
    public PakCorePlatformParametersWrapper(long nativeReference) 
	{
		this.nativeReference = nativeReference;
	}
    /**
     * }}
     */
    
	@Override
	protected void finalize() 
	{
		// Superclass finalizer first, then native release; any Throwable is printed instead of
		// propagating.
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
    public native void setContext(Context context);

    @Override
    public native boolean setUserStoreFilePath(String filePath);

    @Override
    public native boolean setOperatorVaultBuffer(byte[] opVaultBuffer);
}
