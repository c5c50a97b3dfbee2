/*
 * Read-only license record; lists of these are passed to PakCoreDrmAgent.importLicenses.
 */
package dorsafen.cpak.api;

public interface IPakCoreLicense
{
	public String getDcm();

	public String getPrmSyntax();

	public String getDmm();
}
