/*
 * Empty marker type; PakCoreDrmAgent.EPakState implements it as the getState() result.
 */
package dorsafen.cpak.api;

public interface IPakCorePakState
{
}
