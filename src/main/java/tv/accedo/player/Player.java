/*
 * Cordova plugin that plays a stream in PlayerActivity and reports progress back to JavaScript. On
 * "setup", execute parses the first JSON argument into a MediaItem, registers the bookmark and
 * duration receivers, launches the activity with request code 10 and keeps the callback open. The
 * receivers forward broadcast extras as kept-open OK results, and onActivityResult turns the
 * activity's result extras into a final status. initialize must run before execute, because it
 * creates the filters and receivers that execute registers. The callbackContext field is the state
 * all of these share.
 */
package tv.accedo.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import dorsafen.nmp.sdk.NMPSDK;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tv.accedo.player.drm.PakInitializer;
import tv.accedo.player.model.MediaItem;
import tv.accedo.player.model.SubtitleTrack;

/**
 * Cordova public class to interface with DRM player.
 * The flow is:
 *  - Cordova calls plugin 'setup'
 *  - The player screen is shown with the given stream.
 *  - Bookmark and duration updates are sent back to cordova while the player runs.
 *  - When the player activity finishes, its result is sent back to cordova.
 */
public class Player extends CordovaPlugin {
	private static final String TAG = Player.class.getSimpleName();
	
	/**
	 * The literal 'Z' is matched as text, so the UTC time zone set below is what makes the
	 * timestamp be read as UTC.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static {
		DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	/**
	 * Returns epoch milliseconds. A missing expiration arrives as "" and fails to parse, so it
	 * returns 0, which PlayerActivity.onResume treats as having no expiry.
	 */
	public long parseTimestamp(final String isoTimestamp) {
		try {
			final Date date = DATE_FORMAT.parse(isoTimestamp);
			return date.getTime();
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
		return 0;
	}
	
	public class BookmarkReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			// Broadcasts that arrive before setup has stored a callback are dropped.
			if(extras != null && callbackContext != null){
				JSONObject data = new JSONObject();
				try {
					data.put("status", "success");
					// Bundle.getInt gives 0 when the extra is absent, so a malformed broadcast
					// still reports bookmark 0.
					data.put("bookmark", extras.getInt("bookmark"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				PluginResult result = new PluginResult(PluginResult.Status.OK, data);
	            // Keeping the callback lets JavaScript receive many bookmark updates through the
	            // one setup callback.
	            result.setKeepCallback(true);
	            callbackContext.sendPluginResult(result);
			}
		}
	}
	
	public class DurationReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if(extras != null && callbackContext != null){
				JSONObject data = new JSONObject();
				try {
					// The duration value is sent under the key "canplay" rather than "duration".
					data.put("canplay", extras.getInt("duration"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				PluginResult result = new PluginResult(PluginResult.Status.OK, data);
	            result.setKeepCallback(true);
	            callbackContext.sendPluginResult(result);
	            
	            // The duration is only reported once
	            try{
	            	// Unregistering here makes this receiver fire at most once per setup.
	            	cordova.getActivity().unregisterReceiver(durationReceiver);
	            }
	            catch(Exception e){
	            	Log.d(TAG, e.getMessage());
	            }
			}
		}
	}
	
	private CallbackContext callbackContext;
	private IntentFilter bookmarkFilter;
	private IntentFilter durationFilter;
	
	private BookmarkReceiver bookmarkReceiver;
	private DurationReceiver durationReceiver;
	
	 private List<SubtitleTrack> parseSubtitles(JSONArray jsonSubtitles){
	    
	    List<SubtitleTrack> subtitles = new ArrayList<>();
	    
	    // An entry missing "url" or "name" throws inside parseSubtitle and is skipped; the rest
	    // are kept in their original order.
	    for (int i = 0; i < jsonSubtitles.length(); i++) {
	      try {
	        
	        subtitles.add(parseSubtitle(jsonSubtitles.getJSONObject(i)));
	        
	      } catch (JSONException e) {
	        e.printStackTrace();
	      }
	    }
	    
	    return subtitles;
	  }
	  
	  private SubtitleTrack parseSubtitle(JSONObject jsonSubtitle) throws JSONException {
	    
	    SubtitleTrack subtitle= new SubtitleTrack();
	    subtitle.setUrl(jsonSubtitle.getString("url"));
	    subtitle.setName(jsonSubtitle.getString("name"));
	    // The MIME type is fixed to SubRip, whatever the entry contains.
	    subtitle.setMimeType("application/x-subrip"); 
	    
	    return subtitle;
	  }

    /**
     * Every getString and getInt key here is required; a missing one throws JSONException, which
     * makes execute return false before any receiver is registered. The keys "expiration",
     * "profiles" and "subtitleList" are optional.
     */
    private  MediaItem parseStream(JSONObject jsonStream)  throws JSONException{

        MediaItem stream = new MediaItem();

        stream.setName(jsonStream.getString("streamName"));
        stream.setUrl(jsonStream.getString("streamUrl"));
        stream.setId(jsonStream.getString("streamId"));
        stream.setBookmark(jsonStream.getInt("bookmark"));
        stream.setLicenseUrl(jsonStream.getString("licenseServer"));
        stream.setDisableSubtitlesLabel(jsonStream.getString("disableSubtitlesLabel"));
        stream.setSubtitlesDialogLabel(jsonStream.getString("subtitlesDialogLabel"));
        long expiry = parseTimestamp(jsonStream.optString("expiration", ""));
        stream.setExpiration(expiry);

        if (jsonStream.has("profiles")) {
        	stream.setProfiles(readProfiles(jsonStream));
        }

        if (jsonStream.has("subtitleList")) {
          stream.setSubtitles(parseSubtitles(jsonStream.getJSONArray("subtitleList")));
        }

        return stream;

    }

    private String  readProfiles(JSONObject jsonStream)  throws JSONException{

         // Profiles are kept as one raw string, which PlayerActivity passes to DeviceCalibration
         // when it is non-empty.
         return jsonStream.getString("profiles");
    }
    
    /**
	 * Start player with the selected stream.
	 * The updates on the playing position are send back via normal callback registered for player. 
	 * @param stream - Stream data to be passed to player.
	 */
	private void startPlayerActivity(MediaItem stream){
		//Start player
		Intent playIntent = new Intent(cordova.getActivity(),
				PlayerActivity.class);
		// pass stream data over:
		Bundle bundle = new Bundle();
		// The key must match the one PlayerActivity.onCreate reads with getParcelableExtra.
		bundle.putParcelable("extra_stream", stream);
		playIntent.putExtras(bundle);
		// Request code 10 is the value onActivityResult checks before it reports a status.
		cordova.startActivityForResult(this, playIntent, 10);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    Log.d(TAG, "onActivityResult requestCode: " + requestCode);

	    if (requestCode == 10 && callbackContext != null) {
            JSONObject status = new JSONObject();
            try {
                // An error takes priority over expiry, and no data or neither extra means success.
                // For example, finishWithError(103, "Initialize Failed") yields status "error"
                // with errorCode 103.
                if(data!=null && data.hasExtra("errorCode")) {
                    //An error has occurred and player failed to load the video
                    status.put("status", "error");
                    status.put("errorCode", data.getIntExtra("errorCode", 0));
                    status.put("errorMessage", data.getStringExtra("errorMessage"));
                } else if (data != null && data.hasExtra("expired")) {
                    status.put("status", "expired");
                } else {
                    status.put("status", "success");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            //Killing broadcasters
            try{
            	// The duration receiver has usually already unregistered itself, so its call
            	// throws and is caught; the bookmark receiver is unregistered first, so it is
            	// still released.
            	cordova.getActivity().unregisterReceiver(bookmarkReceiver);
            	cordova.getActivity().unregisterReceiver(durationReceiver);
            }
            catch(Exception e){
            	Log.d(TAG, e.getMessage());
            }
            
            
            // Without setKeepCallback(true), this result closes the JavaScript callback and ends
            // the setup session.
            PluginResult result = new PluginResult(PluginResult.Status.OK, status);
            callbackContext.sendPluginResult(result);
        }
	}
	
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
		Log.d(TAG, "execute action:" + action + ", data: " + data.toString());
		if (action.equals("setup")) {
			try {
				MediaItem stream = parseStream(data.getJSONObject(0));
				
				//Start broadcasters
				cordova.getActivity().registerReceiver(this.bookmarkReceiver, bookmarkFilter);
				// Both receivers are registered before the activity starts, so no early bookmark
				// or duration broadcast is missed.
				cordova.getActivity().registerReceiver(this.durationReceiver, durationFilter);
				
				cordova.getActivity().runOnUiThread(new Runnable(){
					public void run(){
						startPlayerActivity(stream);
					}
				});
				
				// NO_RESULT with keep-callback holds the JavaScript callback open for the later
				// receiver and activity results.
				PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
	            result.setKeepCallback(true);
	            callbackContext.sendPluginResult(result);
				// Stored only on a successful parse; the receivers and onActivityResult stay
				// silent while this field is null.
				this.callbackContext = callbackContext;
				
				return true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Reached for an unknown action or a JSON parse failure, and tells Cordova the call was
		// not handled.
		return false;
	}
	
	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
      super.initialize(cordova, webView);
      Log.d(TAG, "initialize");

      // These action strings must match the ones used when the bookmark and duration intents are
      // broadcast.
      bookmarkFilter = new IntentFilter("tv.accedo.player.BOOKMARK");
      durationFilter = new IntentFilter("tv.accedo.player.DURATION");
      bookmarkReceiver = new BookmarkReceiver();
      durationReceiver = new DurationReceiver();

      NMPSDK.load(cordova.getActivity().getApplicationContext());

      // A failed PAK initialization only shows a toast; the plugin keeps running, and
      // PlayerActivity starts initialization again later.
      if(!PakInitializer.getInstance().initialize(cordova.getActivity())) {
        Toast.makeText(cordova.getActivity().getApplicationContext(), "intPak failed, exit", Toast.LENGTH_SHORT).show();
      }
      
    }
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		try{
        	cordova.getActivity().unregisterReceiver(bookmarkReceiver);
        	cordova.getActivity().unregisterReceiver(durationReceiver);
        }
        catch(Exception e){
        	Log.d(TAG, e.getMessage());
        }
        // Marks the DRM initializer inactive when the plugin is destroyed, after the receivers
        // have been released.
        PakInitializer.setActive(false);
	}
}
