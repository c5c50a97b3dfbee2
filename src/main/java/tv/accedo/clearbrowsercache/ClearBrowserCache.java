/*
 * Cordova plugin that answers the "clearCache" action from JavaScript. execute hands that action
 * to clearBrowserCache, which stores this instance in plugin and posts work to the UI thread. That
 * work registers a Wi-Fi supplicant-state receiver once, clears the web view's cache and sends a
 * single OK or ERROR result that does not keep the callback open. onStop unregisters the receiver
 * and resets the field, so a later call registers it again.
 */
package tv.accedo.clearbrowsercache;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

public class ClearBrowserCache extends CordovaPlugin{

    /**
     * Non-null only while registered; registerWifiReceiver uses it to avoid a second registration
     * and onStop clears it.
     */
    BroadcastReceiver receiver;
    ClearBrowserCache plugin;
	
	@Override
	public void onStart() {
		super.onStart();
		
	}
	
	private void registerWifiReceiver() {
		// Reads plugin, which clearBrowserCache sets before posting this call, so it must not run
		// before an execute. A receiver already registered stays the only one.
		if (receiver != null) {
			return;
		}
		receiver = new WifiStateReceiver(plugin.webView);
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		cordova.getActivity().registerReceiver(receiver, filter);
	}
	
	@Override
	public void onStop(){
		try{
			// Unregistering a receiver that was never registered throws IllegalArgumentException,
			// which is logged here so onStop still reaches super.onStop.
			cordova.getActivity().unregisterReceiver(receiver);
			receiver = null;
		}
		catch (IllegalArgumentException e){
			Log.e("WifiBroadcastReceiver", e.getMessage());
		}
		super.onStop();
		
	}

    private boolean clearBrowserCache(final CallbackContext callbackContext) {      
        // Set before the Runnable is posted, because registerWifiReceiver and the cache clear both
        // read plugin on the UI thread.
        plugin = this;
        this.cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
			    	registerWifiReceiver();
			    	
			    	plugin.webView.clearCache(true);
			    		     
				    PluginResult result = new PluginResult(PluginResult.Status.OK);
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                }
                catch (Exception e) {
					Log.e ("clearCachePlugin","Error while clearing webview cache.");
					PluginResult result = new PluginResult(PluginResult.Status.ERROR, "Error while clearing webview cache.");
                    result.setKeepCallback(false);
                    callbackContext.sendPluginResult(result);
                }
            }
        });
      
        // Returns true at once to mark the action as handled; the actual result arrives later from
        // the UI thread.
        return true;
    }

	// the method called by JavaScript
    @Override
    public boolean execute(String action, JSONArray inputs, CallbackContext callbackContext) {      
        if (action.equals("clearCache")) {
            return clearBrowserCache(callbackContext);
        }
        else {
            // Any other action returns false, which Cordova reports back to JavaScript as an
            // invalid action.
            return false;
        }
    }
}
