/*
 * Represents one DRM session kept in native code: the constructor stores the native handle, and
 * access, status, activity, private data and the related entitlement are all read through native
 * calls. Changes of access can be observed by registering an IPakCoreNotifListener, and finalize
 * frees the native session on collection.
 */
package dorsafen.cpak.wrapper;

import dorsafen.cpak.api.IPakCoreNotifListener;
import dorsafen.cpak.api.PakCoreDrmEntitlement;
import dorsafen.cpak.api.PakCoreDrmSession;

class PakCoreDrmSessionWrapper extends PakCoreDrmSession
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
    public PakCoreDrmSessionWrapper(long nativeReference)
    {
        this.nativeReference = nativeReference;
    }
    /**
     * }}
     */

    @Override
    protected void finalize()
    {
        // Frees the native session before running the superclass finalizer; a Throwable from
        // either is printed and swallowed.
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
    public native PakCoreDrmSession.EDRMAccess getAccess();

    @Override
    public native PakCoreDrmSession.EDRMSessionStatus getStatus();

    @Override
    public native PakCoreDrmEntitlement getRelatedDrmEntitlement();

    @Override
    public native boolean isActive();

    @Override
    public native String getPrivateData();

    /**
     * Registration returns a boolean, while removal returns nothing.
     */
    @Override
    public native boolean addAccessChangedListener(IPakCoreNotifListener pakCoreNotifListener);

    @Override
    public native void removeAccessChangedListener(IPakCoreNotifListener pakCoreNotifListener);
}
