/*
 * One entitlement: its state, content and key identifiers, dates, usage rules and home-domain
 * link, plus license requests and server payloads. A failed requestLicense is diagnosed through
 * getLastCommunicationStatus and getLastHttpStatus, and generatePrmSyntax builds the syntax that
 * requestLicense takes.
 */
package dorsafen.cpak.api;

import java.util.Calendar;

public abstract class PakCoreDrmEntitlement
{
	/**
	 * Entitlement state; getState() returns it typed as the marker IPakCoreEntitlementState.
	 */
	public enum EEntitlementState implements IPakCoreEntitlementState
	{
		MISSING,
		USABLE,
		UNREADABLE,
		EXPIRED,
		HOME_DOMAIN_MISSING,
	}

	/**
	 * Forwards with an empty messageDrmClear.
	 */
	public boolean requestLicense(String playrServerPublicData, String prmSyntax)
	{
		return requestLicense(playrServerPublicData, prmSyntax, "");
	}
	public abstract boolean requestLicense(String playrServerPublicData, String prmSyntax, String messageDrmClear);
	public abstract IPakCoreEntitlementState getState();
	public abstract IPakCoreCommunicationStatus.EPakCommunicationStatus getLastCommunicationStatus();
	public abstract String getLastHttpStatus();

	public abstract String generatePrmSyntax();
	public abstract void setEntitlement(String type, String pbvBuffer);
	public abstract boolean isPersisted();
	public abstract String getKeyId();
	public abstract String getContentId();
	public abstract String getContentName();
	public abstract String getServerPrivateData();
	public abstract String getSpecificMetadata();
	public abstract Calendar getFirstVisualizationDate();
	public abstract Calendar getCreationDate();
	public abstract Calendar getExpirationDate();
	/**
	 * When this returns true, the viewing window is counted with getViewingWindowDuration.
	 */
	public abstract boolean isViewingWindowRelative();
	public abstract int getViewingWindowDuration();
	public abstract String getStandardUsageRules();
	public abstract String getOperatorUsageRules();
	public abstract String getEntitlementPayloadForServer(String playrServerPublicData);
	public abstract String getEntitlementPayloadForServer();
	public abstract String getRelatedHomeDomainName();
	public abstract int getRelatedHomeDomainKeyIndex();
}
