/*
 * Descrambling session contract: scrambled buffers go in through enqueueScrambledBuffer, with
 * either a scrambling control or explicit key bytes, and clear buffers come out through
 * dequeueClearBuffer. Key ID and signalization can be updated while the session runs, and
 * flushBuffers and terminateDescramblingSession end the work.
 */
package dorsafen.cpak.api;

import java.util.EnumSet;

public abstract class PakCoreDescramblingSession
{
	public enum EDescramblingSessionType
	{
		NONE,
		NATIVE,
		DORSAFEN,
	}

	/*
	 * Scrambling control used to select the scrambling key:
	 * unscrambled, even key or odd key.
	 */
	
	public enum EScramblingControl
	{
		UNSCRAMBLED,
		USE_EVEN,
		USE_ODD,
	}

	/**
	 * The control picks the even key, the odd key or no descrambling; the byte[] overload supplies
	 * the key directly.
	 */
	public abstract boolean enqueueScrambledBuffer(byte[] scrambledBuffer, EScramblingControl scramblingControl);
	public abstract boolean enqueueScrambledBuffer(byte[] scrambledBuffer, byte[] key);
	public abstract byte[] dequeueClearBuffer();
	public abstract boolean updateKeyId(PakCoreUniversalUniqueID keyId);
	public abstract boolean updateSignalization(byte[] signalization);
	public abstract void flushBuffers();
	public abstract PakCoreDrmSession getDrmSession();
	public abstract byte[] getDescramblingKey();
	public abstract int getDrmContentEMI();
	public abstract void terminateDescramblingSession();
	public abstract EnumSet<EDescramblingSessionType> getDescramblingSessionType();
	/**
	 * The returned session points back here through getRelatedDescramblingSession.
	 */
	public abstract PakCoreProgressiveBufferingDscSession startProgressiveBufferingSession(byte[] initialSignalization);
}
