/*
 * Implements the secure storage agent contract by forwarding getItem, setItem, removeItem and
 * clear to native code through a stored handle, names itself with a fixed string, and frees the
 * native side in finalize.
 */
package dorsafen.cpak.wrapper;

import dorsafen.cpak.api.securestorage.PakCoreSecureStorageAgent;

/**
 * Wrapper
 */
class PakCoreSecureStorageAgentWrapper extends PakCoreSecureStorageAgent
{
    /**
     * Constructor
     *
     * @param nativeReference
     */
    public PakCoreSecureStorageAgentWrapper(long nativeReference)
    {
        this.nativeReference = nativeReference;
    }

    private long nativeReference;

	@Override
	public String getName()
	{
		// Constant name returned for every instance, regardless of the native handle.
		return "SecureStorageAgent";
	}

    @Override
    protected void finalize()
    {
        // Superclass finalizer runs first, then the native release; any Throwable is printed, not
        // thrown.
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

	@Override
	public native String getItem(String key);

	@Override
	public native boolean setItem(String key, String value);

	@Override
	public native void removeItem(String key);

	@Override
	public native void clear();
}
