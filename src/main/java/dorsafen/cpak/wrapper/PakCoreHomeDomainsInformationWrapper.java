/*
 * Holds home-domain summary data as plain Java values: creation, expiration and renewal calendars
 * plus the list of home domains, all set once and returned by getters.
 */
package dorsafen.cpak.wrapper;

import java.util.Calendar;
import java.util.List;

import dorsafen.cpak.api.PakCoreHomeDomain;
import dorsafen.cpak.api.PakCoreHomeDomainsInformation;

class PakCoreHomeDomainsInformationWrapper extends PakCoreHomeDomainsInformation
{
    private Calendar cDate;
    private Calendar eDate;
    private Calendar rDate;
    private List<PakCoreHomeDomain> homeDomains;

    /**
     * Stores the given references without copying, so later changes to these Calendar or List
     * objects show through the getters.
     */
    PakCoreHomeDomainsInformationWrapper(Calendar cDate, Calendar eDate, Calendar rDate, List<PakCoreHomeDomain> homeDomains)
    {
        this.cDate = cDate;
        this.eDate = eDate;
        this.rDate = rDate;
        this.homeDomains = homeDomains;
    }

    @Override
    public Calendar getCreationDate()
    {
        return cDate;
    }

    @Override
    public Calendar getExpirationDate()
    {
        return eDate;
    }

    @Override
    public Calendar getRenewalDate()
    {
        return rDate;
    }

    @Override
    public List<PakCoreHomeDomain> getHomeDomains()
    {
        // Returns the same list instance held here, not a copy.
        return homeDomains;
    }
}
