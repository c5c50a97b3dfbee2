/*
 * DRM agent contract: initialization against a server, license import and prefetch, stored
 * entitlements, sessions, home domains and device data. Several operations come with a state
 * getter and an add/remove listener pair, for example importLicenses with
 * getLicenseImportationState and the importation-state listeners. The concrete methods only
 * forward to abstract overloads with permittedUsageOnly set to false, and the prefetch form
 * without prmSyntax passes an empty string. Errors surface through getters such as
 * getLastStorageError, getLastCommunicationStatus and getLastGlobalError rather than exceptions in
 * these signatures.
 */
package dorsafen.cpak.api;

import java.util.Calendar;
import java.util.List;

public abstract class PakCoreDrmAgent
{
	/**
	 * Agent-wide state; getState() returns it typed as the marker IPakCorePakState.
	 */
	public enum EPakState implements IPakCorePakState
	{
		READY,
		INITIALIZING,
		ERROR_CONNECTION_REQUIRED,
		FATAL_ERROR,
		FATAL_ERROR_OPERATOR,
		FATAL_ERROR_STORAGE_PERMISSION,
		FATAL_ERROR_PHONE_STATE_PERMISSION,
	}

	/**
	 * Value read through getLastStorageError.
	 */
	public enum EPakStorageError
	{
		NO_ERROR,
		DATABASE_OR_DISK_FULL,
		NOT_ALLOWED,
		DB_ERROR,
	}

	/**
	 * Progress of importLicenses, read through getLicenseImportationState.
	 */
	public enum ELicenseImportationState
	{
		UNSTARTED,
		IN_PROGRESS,
		DONE,
	}

	/**
	 * Progress of prefetchLicenses; unlike importation, it also has a communication-failure value.
	 */
	public enum ELicensePrefetchingState
	{
		UNSTARTED,
		IN_PROGRESS,
		DONE,
		ERROR_COMMUNICATION_FAILED,
	}

	public abstract void silentInitialize(String playrServerUrl, String userAgent, String clientId, boolean permittedUsageOnly);

	/**
	 * Forwards with permittedUsageOnly set to false.
	 */
	public void silentInitialize(String playrServerUrl, String userAgent, String clientId)
	{
		silentInitialize (playrServerUrl, userAgent, clientId, false);
	}

	/**
	 * Each add method returns a boolean, and the matching remove method takes the same listener
	 * object.
	 */
	public abstract boolean addPakStateChangedListener(IPakCoreNotifListener listener);
	public abstract void removePakStateChangedListener(IPakCoreNotifListener listener);

	public abstract boolean addStorageErrorListener(IPakCoreNotifListener listener);
	public abstract void removeStorageErrorListener(IPakCoreNotifListener listener);

	public abstract boolean addLicenseImportationStateChangedListener(IPakCoreNotifListener listener);
	public abstract void removeLicenseImportationStateChangedListener(IPakCoreNotifListener listener);
	/**
	 * Forwards to the two-argument overload with permittedUsageOnly set to false.
	 */
	public boolean importLicenses(List<IPakCoreLicense> dcmList)
	{
		return importLicenses(dcmList, false);
	}

	public abstract boolean importLicenses(List<IPakCoreLicense> dcmList, boolean permittedUsageOnly);
	public abstract ELicenseImportationState getLicenseImportationState();

	public abstract void initialize(String playrServerUrl);
	public abstract boolean addPrefetchLicensesStateChangedListener(IPakCoreNotifListener listener);
	public abstract void removePrefetchLicensesStateChangedListener(IPakCoreNotifListener listener);
	/**
	 * Forwards with permittedUsageOnly set to false.
	 */
	public boolean prefetchLicenses(String contentId, String keyId, String prmSyntax)
	{
		return prefetchLicenses(contentId, keyId, prmSyntax, false);
	}

	/**
	 * Passes an empty prmSyntax and false, so prefetchLicenses(c, k) becomes prefetchLicenses(c,
	 * k, "", false).
	 */
	public boolean prefetchLicenses(String contentId, String keyId)
	{
		return prefetchLicenses(contentId, keyId, "", false);
	}

	public abstract boolean prefetchLicenses(String contentId, String keyId, String prmSyntax, boolean permittedUsageOnly);
	public abstract ELicensePrefetchingState getLicensePrefetchingState();

	public abstract void setUserAgent(String userAgent);

	/**
	 * The list builders either take a pbv buffer with an operator ID, where one variant can reset
	 * counters from the database, or take only the permittedUsageOnly flag.
	 */
	public abstract List<PakCoreDrmEntitlement> generateListOfStoredDrmEntitlements(byte[] pbvBuffer, String operatorIcId);
	public abstract List<PakCoreDrmEntitlement> generateListofDrmEntitlements(byte[] pbvBuffer, String operatorIcId, boolean resetCtrFromPakDb);
	public abstract List<PakCoreDrmEntitlement> generateListOfStoredDrmEntitlements(boolean permittedUsageOnly);
	public abstract Calendar getSecureTime();
	public abstract void eraseStoredEntitlements();
	/**
	 * The no-argument form clears all stored entitlements; this form clears only those in the
	 * list.
	 */
	public abstract void eraseStoredEntitlements(List<PakCoreDrmEntitlement> entitlementList);

	public abstract EPakStorageError getLastStorageError();
	public abstract List<PakCoreDrmSession> getDrmSessions();
	public abstract boolean addSessionsChangedListener(IPakCoreNotifListener listener);
	public abstract void removeSessionsChangedListener(IPakCoreNotifListener listener);

	/**
	 * Status of the last exchange with the server; getLastHttpStatus gives the HTTP status as
	 * text.
	 */
	public abstract IPakCoreCommunicationStatus.EPakCommunicationStatus getLastCommunicationStatus();
	public abstract String getLastHttpStatus();
	public abstract String getDeviceId();
	public abstract String getDeviceUniqueId();
	/**
	 * The payload getters come in overloads with and without server public data.
	 */
	public abstract String getInitializationPayloadForServer(String playrServerPublicData);
	public abstract String getInitializationPayloadForServer();
	public abstract String getPrefetchLicensesPayloadForServer(String playrServerPublicData);
	public abstract String getServerPrivateData();
	public abstract String getMetadata(String metadataType);
	public abstract IPakCorePakState getState();
	public abstract String getLastGlobalError();
	public abstract PakCoreHomeDomainsInformation getHomeDomainsInformation();
	public abstract boolean addHomeDomainsChangedListener(IPakCoreNotifListener listener);
	public abstract void removeHomeDomainsChangedListener(IPakCoreNotifListener listener);
}
