/*
 * Named extension, listed by PakCore.getExtensions.
 */
package dorsafen.cpak.api;

public abstract class PakCoreExtension
{
	public abstract String getName();
}
