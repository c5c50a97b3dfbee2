/*
 * Named home domain with its standard and operator usage rules.
 */
package dorsafen.cpak.api;

public abstract class PakCoreHomeDomain
{
	public abstract String getName();
	public abstract String getStandardUsageRules();
	public abstract String getOperatorUsageRules();
}
