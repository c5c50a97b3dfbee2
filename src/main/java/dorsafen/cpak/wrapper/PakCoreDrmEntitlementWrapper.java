/*
 * Presents a single DRM entitlement held by native code: the constructor keeps its handle and
 * every getter, from usage rules and home-domain data to dates and state, reads from that native
 * entitlement. Dates come back as Calendar objects and state as an IPakCoreEntitlementState.
 * License requests and PRM syntax generation or setting also run natively, and finalize frees the
 * native entitlement on collection.
 */
package dorsafen.cpak.wrapper;

import java.util.Calendar;

import dorsafen.cpak.api.IPakCoreCommunicationStatus;
import dorsafen.cpak.api.IPakCoreEntitlementState;
import dorsafen.cpak.api.PakCoreDrmEntitlement;

class PakCoreDrmEntitlementWrapper extends PakCoreDrmEntitlement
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
    public PakCoreDrmEntitlementWrapper(long nativeReference)
    {
        this.nativeReference = nativeReference;
    }
    /**
     * }}
     */

    @Override
    protected void finalize()
    {
        // Frees the native entitlement before the superclass finalizer; any Throwable from either
        // is printed, not rethrown.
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
    public native boolean isViewingWindowRelative();

    @Override
    public native int getViewingWindowDuration();

    @Override
    public native String getStandardUsageRules();
    
    @Override
	public native String getOperatorUsageRules();

    @Override
    public native int getRelatedHomeDomainKeyIndex();

    @Override
    public native String getRelatedHomeDomainName();

    /**
     * Takes the heDsnUrl, PRM syntax and server URL together and reports only a boolean; details
     * of a failed exchange are read from the two status getters that follow.
     */
    @Override
    public native boolean requestLicense(String heDsnUrl, String prmSyntax, String serverUrl);

    @Override
    public native IPakCoreCommunicationStatus.EPakCommunicationStatus getLastCommunicationStatus();

    @Override
    public native String getLastHttpStatus();

    @Override
    public native String getKeyId();

    @Override
    public native String getContentId();

    @Override
    public native String getContentName();

    @Override
    public native String getSpecificMetadata();

    @Override
    public native Calendar getCreationDate();

    @Override
    public native Calendar getFirstVisualizationDate();

    @Override
    public native Calendar getExpirationDate();

    @Override
    public native boolean isPersisted();

    @Override
    public native IPakCoreEntitlementState getState();

    /**
     * Produces a PRM syntax string, which requestLicense and setEntitlement each accept as their
     * prmSyntax argument.
     */
    @Override
    public native String generatePrmSyntax();

    @Override
    public native String getServerPrivateData();

    /**
     * Overloads differing only by whether an heDsnUrl is supplied.
     */
    @Override
    public native String getEntitlementPayloadForServer(String heDsnUrl);

    @Override
    public native String getEntitlementPayloadForServer();

    /**
     * Takes a PRM syntax and a DTD path and returns nothing.
     */
    @Override
    public native void setEntitlement(String prmSyntax, String dtdPath);
}
