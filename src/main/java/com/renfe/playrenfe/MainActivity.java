package com.renfe.playrenfe;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The app's only screen: Cordova's WebView with the page named by config.xml. */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // launchUrl is read from config.xml inside super.onCreate, so it must come after that
        // call.
        loadUrl(launchUrl);
    }
}
