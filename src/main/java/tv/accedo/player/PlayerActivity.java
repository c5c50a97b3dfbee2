/*
 * Landscape playback screen that Player launches with a MediaItem under "extra_stream". onCreate
 * builds a DRM config from the stream's license URL and starts PAK initialization. A 10-second
 * timeout fails the activity unless initializeListener cancels it first; on success the stream
 * goes to VideoViewFragment. Every way out passes its result to Player through extras: "errorCode"
 * and "errorMessage" for failures, "expired" for expiry, and none for a normal back press, which
 * Player reports as success. While the activity is resumed, a timer finishes it when the stream's
 * expiration time passes, and a connectivity receiver offers an exit when the network drops.
 */
package tv.accedo.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.renfe.playrenfe.R;

import java.util.concurrent.TimeUnit;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.calibration.DeviceCalibration;

import tv.accedo.player.drm.PakInitializer;
import tv.accedo.player.model.DrmConfig;
import tv.accedo.player.model.MediaItem;

public class PlayerActivity extends Activity {

    /**
     * 10 seconds, i.e. 10000 ms, for PAK initialization to call back before the activity gives up.
     */
    private static final Long INITIALIZE_TIMEOUT = TimeUnit.SECONDS.toMillis(10);

    public VideoViewFragment fragment=null;
    public BroadcastReceiver connectivityReceiver;

    private MediaItem streamInfo;

    private Handler handler = new Handler();

    /**
     * Runs only if onInitializeComplete has not removed it within the timeout; it releases DRM and
     * returns error 103 to Player.
     */
    private Runnable initTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            // Release DRM instance
            PakInitializer.getInstance().release();
            Toast.makeText(getApplicationContext(), R.string.initialize_failed, Toast.LENGTH_SHORT).show();
            finishWithError(103, "Initialize Failed due to timeout");
            onBackPressed();
        }
    };

    private Runnable expiryRunnable = new Runnable() {
        @Override
        public void run() {
            finishAsExpired();
        }
    };

    private void finishAsExpired() {
        Intent resultData = new Intent();
        // Player checks only whether the "expired" extra is present, so its empty value does not
        // matter.
        resultData.putExtra("expired", "");
        setResult(Activity.RESULT_OK, resultData);
        finish();
    }
    /**
     * Finishes the activity, returning the error code and message to the caller.
     */
    public void finishWithError(int errorId, String errorMessage) {
        Intent resultData = new Intent();
        resultData.putExtra("errorCode", errorId);
        resultData.putExtra("errorMessage", errorMessage);
        // RESULT_OK is used for errors too; Player tells outcomes apart by the extras, not by the
        // result code.
        setResult(Activity.RESULT_OK, resultData);
        finish();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (fragment != null) {
            // Playback is stopped after super.onBackPressed has begun finishing the activity.
            fragment.stopPlayback();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.activity_player);

        streamInfo = getIntent().getParcelableExtra("extra_stream");

        DrmConfig drmCfg = new DrmConfig();

        drmCfg.setName("Acme");
        drmCfg.setDescription("Acme lab direct DRM");
        // Only the license URL comes from the stream; the remaining DRM fields are fixed values.
        drmCfg.setLicenseUrl(streamInfo.getLicenseUrl());
        drmCfg.setProvider("nmp");
        drmCfg.setTenant("nmp");



        // Warn the user when the network connection is lost

        connectivityReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {

                // Defaults to false, so connectivity changes that do not report a lost network are
                // ignored.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,
                        false);

                    if (noConnectivity){
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);

                        builder.setCancelable(false);
                        builder.setTitle("Aviso");
                        builder.setMessage("Se ha perdido la conexi\u00f3n de red.");
                        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Dismissing the alert ends playback with error 101, which Player
                                // forwards as status "error".
                                finishWithError(101, "No Internet Connection");
                            }
                        });
                        builder.setCancelable(false);

                        builder.show();

                    }

                }
        };

        // Registered on the base context, and onDestroy unregisters it from that same context.
        getBaseContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));



        // The fragment comes from the layout and may be null, so every use of it is guarded.
        fragment = (VideoViewFragment) getFragmentManager().findFragmentById(R.id.fragment_playback);

        // Device calibration is configured only when the stream carries a non-empty profiles
        // string.
        if((streamInfo.getProfiles() != null) && (!streamInfo.getProfiles().isEmpty()) ) {
            DeviceCalibration.setConfiguration(streamInfo.getProfiles());
        }


        if (streamInfo != null && streamInfo.getName() != null) {
            setTitle(streamInfo.getName());
        }

        // Wait until initialization completed
        handler.postDelayed(initTimeoutRunnable, INITIALIZE_TIMEOUT);

        // start initialize PAK
        PakInitializer.getInstance().start(drmCfg, initializeListener);
    }

    @Override
    protected void onDestroy() {
        // Releasing DRM and removing the timeout here stops initTimeoutRunnable from firing after
        // the activity is gone.
        PakInitializer.getInstance().release();
        handler.removeCallbacks(initTimeoutRunnable);

        if (fragment != null) {
            fragment.stopPlayback();
        }

        super.onDestroy();

        // Unregistering a receiver that is not registered throws; the exception is logged so
        // onDestroy completes.
        try{
            getBaseContext().unregisterReceiver(connectivityReceiver);
        }
        catch(Exception e){
            Log.d("PlayerActivity", e.getMessage());
        }
    }



    @Override
    protected void onPause() {
        super.onPause();
        // The expiry timer runs only while the activity is resumed; onResume reschedules it from
        // the current time.
        handler.removeCallbacks(expiryRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An expiry of 0, set when parsing failed or no expiration was given, skips the check. If
        // 5000 ms remain, the runnable is posted 5000 ms ahead; a negative remainder finishes the
        // activity at once.
        long expiry = streamInfo.getExpiration();
        if (expiry > 0) {
            long timeRemaining = expiry - System.currentTimeMillis();
            if ( timeRemaining < 0) {
                finishAsExpired();
            } else {
                handler.postDelayed(expiryRunnable, timeRemaining); // Add runnable to listen for expiry time
            }
        }
    }

    /**
     * Whether it succeeds or fails, the callback cancels the timeout first. On success it hands
     * the stream to the fragment; on failure it finishes with error 103, "Initialize Failed".
     */
    PakInitializer.InitializeCallback initializeListener = new PakInitializer.InitializeCallback() {
        @Override
        public void onInitializeComplete(boolean xResult) {
            NMPLog.d("PlayerActivity", "onInitializeComplete xResult: " + xResult);
            handler.removeCallbacks(initTimeoutRunnable);
            if (xResult) {
                // success, set data to fragment
                if (fragment != null && streamInfo != null) {
                    fragment.setMediaItem(streamInfo);
                }
            } else {
                NMPLog.e("PlayerActivity", "Initizalize error happens, only clear stream can be playback");
                Toast.makeText(getApplicationContext(), R.string.initialize_failed, Toast.LENGTH_SHORT).show();
                finishWithError(103, "Initialize Failed");
            }
        }
    };


}
