/*
 * Exposes debug settings whose work is done in native code: each instance wraps a native handle
 * given to its constructor, every setter is a native method, and the native side is freed from
 * finalize once the garbage collector reclaims the object.
 */
package dorsafen.cpak.wrapper;

import dorsafen.cpak.api.IPakCoreLogProvider;
import dorsafen.cpak.api.PakCoreDebugSettings;

class PakCoreDebugSettingsWrapper extends PakCoreDebugSettings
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
    public PakCoreDebugSettingsWrapper(long nativeReference)
    {
        this.nativeReference = nativeReference;
    }
    /**
     * }}
     */

    @Override
    protected void finalize()
    {
        // Runs the superclass finalizer first and then frees the native resource; a Throwable from
        // either is printed instead of being thrown.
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
    public native boolean setFileLog(String filePath);

    @Override
    public native boolean setLogProvider(IPakCoreLogProvider provider);

    @Override
    public native void setConsoleLog(boolean enable);

    @Override
    public native void setLevel(EPakCoreDebugLevel level);
}
