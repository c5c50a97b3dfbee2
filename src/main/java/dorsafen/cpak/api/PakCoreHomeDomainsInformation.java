/*
 * Home-domain list and its creation, renewal and expiration dates, returned by the agent.
 */
package dorsafen.cpak.api;

import java.util.Calendar;
import java.util.List;

public abstract class PakCoreHomeDomainsInformation
{
	public abstract List<PakCoreHomeDomain> getHomeDomains();
	public abstract Calendar getCreationDate();
	public abstract Calendar getRenewalDate();
	public abstract Calendar getExpirationDate();
}
