package tv.accedo.clearbrowsercache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;

import org.apache.cordova.CordovaWebView;

/** Clears the WebView cache again each time Wi-Fi has connected (supplicant state COMPLETED). */
public class WifiStateReceiver extends BroadcastReceiver {

    private final CordovaWebView webView;

    public WifiStateReceiver(CordovaWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An intent without this extra gives null, and like any state other than COMPLETED, leaves
        // the cache as it is.
        SupplicantState state = intent.getParcelableExtra(WifiManager.EXTRA_NEW_STATE);
        if (state == SupplicantState.COMPLETED) {
            webView.clearCache(true);
        }
    }
}
