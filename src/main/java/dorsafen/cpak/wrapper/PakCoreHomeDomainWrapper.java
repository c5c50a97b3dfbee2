/*
 * Holds one home domain's name and its standard and operator usage rules as plain Java values,
 * with no native handle.
 */
package dorsafen.cpak.wrapper;

import dorsafen.cpak.api.PakCoreHomeDomain;

class PakCoreHomeDomainWrapper extends PakCoreHomeDomain
{
    private String name;
    private String standardUR;
    private String operatorUR;

    /**
     * Package-private and the only place the fields are set, so values stay as given here.
     */
    PakCoreHomeDomainWrapper(String name, String standardUR, String operatorUR)
    {
        this.name = name;
        this.standardUR = standardUR;
        this.operatorUR = operatorUR;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public String getStandardUsageRules()
    {
        return standardUR;
    }

    @Override
    public String getOperatorUsageRules()
    {
        return operatorUR;
    }
}
