/*
 * Progressive-buffering session started from a descrambling session: data is enqueued, clear data
 * is dequeued, and terminateSession ends it.
 */
package dorsafen.cpak.api;

public abstract class PakCoreProgressiveBufferingDscSession
{
	public abstract boolean enqueueScrambledBufferData(byte[] scrambledBufferData);
	public abstract byte[] dequeueClearBufferData(boolean isRapDescramblingNeeded);
	public abstract PakCoreDescramblingSession getRelatedDescramblingSession();
	public abstract void terminateSession();
}
