/*
 * Presents a descrambling session whose state lives in a native object whose handle is given to
 * the constructor. Scrambled byte arrays go in through the enqueue overloads, with either a
 * scrambling-control value or a matching clear buffer, and clear data comes back as byte arrays
 * from dequeueClearBuffer. Key id, signalization, flushing and termination act on that same native
 * session, and the progressive-buffering and DRM sessions it returns are further API objects.
 * finalize frees the native side when the wrapper is collected.
 */
package dorsafen.cpak.wrapper;

import java.util.EnumSet;

import dorsafen.cpak.api.PakCoreDescramblingSession;
import dorsafen.cpak.api.PakCoreDrmSession;
import dorsafen.cpak.api.PakCoreProgressiveBufferingDscSession;
import dorsafen.cpak.api.PakCoreUniversalUniqueID;

class PakCoreDescramblingSessionWrapper extends PakCoreDescramblingSession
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
    public PakCoreDescramblingSessionWrapper(long nativeReference) 
	{
		this.nativeReference = nativeReference;
	}
    /**
     * }}
     */
    
	@Override
	protected void finalize() 
	{
		// Here the native resource is released before the superclass finalizer runs; any Throwable
		// is printed and swallowed.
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
	
	public native void releaseJniResource();

    //--------------------------------------------------------------------------------------------------------------

    @Override
    public native EnumSet<EDescramblingSessionType> getDescramblingSessionType();

    @Override
    public native void terminateDescramblingSession();

    @Override
    public native void flushBuffers();

    @Override
    public native boolean updateKeyId(PakCoreUniversalUniqueID newKeyId);

    @Override
    public native byte[] dequeueClearBuffer();

    @Override
    public native boolean enqueueScrambledBuffer(byte[] scrambledData, EScramblingControl ctrl);

    @Override
    public native boolean enqueueScrambledBuffer(byte[] scrambledData, byte[] clearData);

    @Override
    public native boolean updateSignalization(byte[] signalization);

    @Override
    public native PakCoreProgressiveBufferingDscSession startProgressiveBufferingSession(byte[] signalization);

    @Override
    public native int getDrmContentEMI();

    @Override
    public native byte[] getDescramblingKey();

    @Override
    public native PakCoreDrmSession getDrmSession();
}
