/*
 * Access control for one playback: getStatus tracks how far opening has got, and getAccess gives
 * the grant or denial reason. Access changes are signalled through the access-changed listeners,
 * and getRelatedDrmEntitlement links to the entitlement used.
 */
package dorsafen.cpak.api;

public abstract class PakCoreDrmSession
{
	/**
	 * Every value except GRANTED is a kind of denial.
	 */
	public enum EDRMAccess
	{
		GRANTED,
		DENIED,
		DENIED_EXPIRED,
		DENIED_INVALID_ENTITLEMENT,
		DENIED_RETRIEVING_LICENSE,
		DENIED_HOME_DOMAIN_MISSING,
	}

	public enum EDRMSessionStatus
	{
		WAITING_FOR_ENTITLEMENT,
		WAITING_FOR_HOME_DOMAIN_ENTITLEMENT,
		RETRIEVING_LICENSE,
		OPENED,
		FAILED,
		FAILED_NOT_ALLOWED,
	}

	public abstract boolean isActive();
	public abstract boolean addAccessChangedListener(IPakCoreNotifListener listener);
	public abstract void removeAccessChangedListener(IPakCoreNotifListener listener);
	public abstract EDRMAccess getAccess();
	public abstract EDRMSessionStatus getStatus();
	public abstract PakCoreDrmEntitlement getRelatedDrmEntitlement();
	public abstract String getPrivateData();
}
