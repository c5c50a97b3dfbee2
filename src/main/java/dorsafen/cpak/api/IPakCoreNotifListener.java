/*
 * Argument-free callback used by every add...Listener method, so a listener must read the changed
 * state through getters.
 */
package dorsafen.cpak.api;

public interface IPakCoreNotifListener
{
	public void onNotification();
}
