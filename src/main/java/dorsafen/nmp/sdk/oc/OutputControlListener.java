/*
 * Receives access-state changes, bitrate or resolution caps, and device connect and disconnect
 * events from OutputController.
 */
package dorsafen.nmp.sdk.oc;

public interface OutputControlListener
{
	void onAccessStateChanged(int access);
	
	void onBitrateLimitCapped(int bitrate);
	
	void onResolutionLimitCapped(int width, int height);
	
	void onDeviceConnected(int device);
	
	void onDeviceDisconnected(int device);
}
