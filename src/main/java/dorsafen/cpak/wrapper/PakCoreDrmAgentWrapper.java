/*
 * Bridges the DRM agent API to a native agent whose handle is stored by the constructor; every
 * operation, from initialization through license import and prefetch to entitlement listing and
 * erasure, is a native call on that agent. Several calls take an optional heDsnUrl and come as
 * overloads with and without it. Status and error getters return enums or strings, so callers read
 * results through them. Listener registration comes in add/remove pairs per event kind. finalize
 * frees the native agent when the wrapper is collected.
 */
package dorsafen.cpak.wrapper;

import java.util.Calendar;
import java.util.List;

import dorsafen.cpak.api.IPakCoreCommunicationStatus;
import dorsafen.cpak.api.IPakCoreLicense;
import dorsafen.cpak.api.IPakCoreNotifListener;
import dorsafen.cpak.api.IPakCorePakState;
import dorsafen.cpak.api.PakCoreDrmAgent;
import dorsafen.cpak.api.PakCoreDrmEntitlement;
import dorsafen.cpak.api.PakCoreDrmSession;
import dorsafen.cpak.api.PakCoreHomeDomainsInformation;

class PakCoreDrmAgentWrapper extends PakCoreDrmAgent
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
    public PakCoreDrmAgentWrapper(long nativeReference)
    {
        this.nativeReference = nativeReference;
    }
    /**
     * }}
     */

    @Override
    protected void finalize()
    {
        // The superclass finalizer runs before the native release; any Throwable from either step
        // is printed and not rethrown.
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

    /**
     * Declared public, so it can be called directly as well as from finalize.
     */
    public native void releaseJniResource();

    //--------------------------------------------------------------------------------------------------------------

    @Override
    public native void initialize(String initializationKey);

    /**
     * Initialization variant that takes an operator URL, an heDsnUrl and a renew flag along with
     * the key, with no return value reporting the outcome.
     */
    @Override
    public native void silentInitialize(String operatorUrl, String initializationKey, String heDsnUrl, boolean renew);

    @Override
    public native String getDeviceId();

    @Override
    public native String getDeviceUniqueId();

    /**
     * Paired overloads: one builds the server payload for a given heDsnUrl, the other takes no URL
     * at all.
     */
    @Override
    public native String getInitializationPayloadForServer(String heDsnUrl);

    @Override
    public native String getInitializationPayloadForServer();

    @Override
    public native String getServerPrivateData();

    @Override
    public native IPakCorePakState getState();

    @Override
    public native PakCoreHomeDomainsInformation getHomeDomainsInformation();

    @Override
    public native List<PakCoreDrmSession> getDrmSessions();

    @Override
    public native void setUserAgent(String userAgent);

    @Override
    public native String getMetadata(String key);

    /**
     * Three entitlement-listing overloads: stored entitlements with a flag on whether invalid ones
     * are included, entitlements produced from a DRM blob and heDsnUrl with that same flag, and
     * stored entitlements from a blob and heDsnUrl with no flag. Note the differing method names
     * as they stand.
     */
    @Override
    public native List<PakCoreDrmEntitlement> generateListOfStoredDrmEntitlements(boolean withInvalidEntitlement);

    @Override
    public native List<PakCoreDrmEntitlement> generateListofDrmEntitlements(byte[] drm_blob, String heDsnUrl, boolean withInvalidEntitlement);

    @Override
    public native List<PakCoreDrmEntitlement> generateListOfStoredDrmEntitlements(byte[] drm_blob, String heDsnUrl);

    /**
     * One overload takes a whiteList of entitlements, the other takes no argument; both return
     * nothing, so results are read through later queries.
     */
    @Override
    public native void eraseStoredEntitlements(List<PakCoreDrmEntitlement> whiteList);

    @Override
    public native void eraseStoredEntitlements();

    @Override
    public native Calendar getSecureTime();

    @Override
    public native IPakCoreCommunicationStatus.EPakCommunicationStatus getLastCommunicationStatus();

    @Override
    public native String getLastHttpStatus();

    @Override
    public native String getLastGlobalError();

    @Override
    public native String getPrefetchLicensesPayloadForServer(String heDsnUrl);

    /**
     * Both import and prefetch take a renew flag and return a boolean; the matching state getters
     * below expose their progress as enums.
     */
    @Override
    public native boolean importLicenses(List<IPakCoreLicense> pakLicenses, boolean renew);

    @Override
    public native boolean prefetchLicenses(String serverUrl, String PrefetchLicensesPayload, String heDsnUrl, boolean renew);

    @Override
    public native ELicenseImportationState getLicenseImportationState();

    @Override
    public native ELicensePrefetchingState getLicensePrefetchingState();

    @Override
    public native EPakStorageError getLastStorageError();

    /**
     * Each event kind has an add method returning a boolean and a remove method returning nothing,
     * both taking an IPakCoreNotifListener.
     */
    @Override
    public native boolean addPakStateChangedListener(IPakCoreNotifListener pakCoreNotifListener);

    @Override
    public native void removePakStateChangedListener(IPakCoreNotifListener pakCoreNotifListener);

    @Override
    public native boolean addSessionsChangedListener(IPakCoreNotifListener pakCoreNotifListener);

    @Override
    public native void removeSessionsChangedListener(IPakCoreNotifListener pakCoreNotifListener);

    @Override
    public native boolean addHomeDomainsChangedListener(IPakCoreNotifListener pakCoreNotifListener);

    @Override
    public native void removeHomeDomainsChangedListener(IPakCoreNotifListener pakCoreNotifListener);

    @Override
    public native boolean addLicenseImportationStateChangedListener(IPakCoreNotifListener pakCoreNotifListener);

    @Override
    public native void removeLicenseImportationStateChangedListener(IPakCoreNotifListener pakCoreNotifListener);

    @Override
    public native boolean addPrefetchLicensesStateChangedListener(IPakCoreNotifListener pakCoreNotifListener);

    @Override
    public native void removePrefetchLicensesStateChangedListener(IPakCoreNotifListener pakCoreNotifListener);

    @Override
    public native boolean addStorageErrorListener(IPakCoreNotifListener pakCoreNotifListener);

    @Override
    public native void removeStorageErrorListener(IPakCoreNotifListener pakCoreNotifListener);
}
