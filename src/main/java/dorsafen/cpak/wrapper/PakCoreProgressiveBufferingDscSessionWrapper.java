/*
 * Wraps a native progressive-buffering descrambling session: the constructor keeps the handle,
 * scrambled data is enqueued and clear data dequeued as byte arrays through native calls, and the
 * parent descrambling session can be fetched back. finalize frees the native side on collection.
 */
package dorsafen.cpak.wrapper;

import dorsafen.cpak.api.PakCoreDescramblingSession;
import dorsafen.cpak.api.PakCoreProgressiveBufferingDscSession;

class PakCoreProgressiveBufferingDscSessionWrapper extends PakCoreProgressiveBufferingDscSession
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
    public PakCoreProgressiveBufferingDscSessionWrapper(long nativeReference) 
	{
		this.nativeReference = nativeReference;
	}
    /**
     * }}
     */
    
	@Override
	protected void finalize() 
	{
		// Releases the native resource before the superclass finalizer; any Throwable is printed
		// and swallowed.
		try
		{
			releaseJniResource();
			super.finalize();
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Private here, so from Java only finalize calls it.
	 */
	private native void releaseJniResource();
	
	//--------------------------------------------------------------------------------------------------------------


    @Override
    public native PakCoreDescramblingSession getRelatedDescramblingSession();

    /**
     * The boolean argument is passed through unchanged to the native call.
     */
    @Override
    public native byte[] dequeueClearBufferData(boolean bUnscrambledData);

    @Override
    public native boolean enqueueScrambledBufferData(byte[] scrambledData);

    @Override
    public native void terminateSession();
}
