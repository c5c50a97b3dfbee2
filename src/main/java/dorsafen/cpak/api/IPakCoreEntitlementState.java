/*
 * Empty marker type; EEntitlementState implements it so getState() can return it.
 */
package dorsafen.cpak.api;

public interface IPakCoreEntitlementState
{
}
