package dorsafen.nmp.sdk;

import android.content.Context;

import dorsafen.nmp.sdk.info.Device;
import dorsafen.nmp.sdk.info.SecurePlayer;

/**
 * @hide
 */
public class DeviceInformation {
    // See {@link Device} and {@link SecurePlayer} for more details
    // {/device : [{OS}, {CPU}, {GPU}, {hardware}, {screen}] , /secureplayer : [{codecs}, {DRM systems}, {streaming types}]}
    private Device       mDevice;                // initialised by the constructor
    private SecurePlayer mSecurePlayer;

    /**
     * This is the constructor of DeviceInformation. It will new a Device and a SecurePlayer object
     * based on the context.
     * @param   context   The application context for querying information of screen.
     */
    public DeviceInformation(Context context){
        // The context is passed only to Device; SecurePlayer takes no context.
        mDevice        = new Device(context);
        mSecurePlayer = new SecurePlayer();
    }

    /**
     * Get the Interface of device information.
     * @return    the device information
     */
    public Device getDevice(){
        return mDevice;
    }

    /**
     * Get the Interface of secure player information.
     * @return    the secure player information
     */
    public SecurePlayer getSecurePlayer(){
        return mSecurePlayer;
    }

    /**
     * Convert device information to JSON string.
     * @return    The device information in JSON string format.
     */
    public String toJSONString() {
        // The result is built by plain concatenation; each sub-object's toJSONString() must
        // already return a valid JSON value or the whole document is malformed.
        String jsonString = "{";
        // start of device.
        jsonString += "\"device\":{";
        jsonString += "\"OS\":" + mDevice.getOS().toJSONString() + ",";
        jsonString += "\"CPU\":" + mDevice.getCPU().toJSONString() + ",";
        jsonString += "\"GPU\":" + mDevice.getGPU().toJSONString() + ",";
        jsonString += "\"hardware\":" + mDevice.getHardware().toJSONString() + ",";
        jsonString += "\"screen\":" + mDevice.getScreen().toJSONString();
        // end of device;
        jsonString += "} , \"secureplayer\": {";
        jsonString += "\"codecs\":" + mSecurePlayer.getCodecJSONString() + ",";
        jsonString += "\"DRMs\":" + mSecurePlayer.getDRMTypeJSONString() + ",";
        jsonString += "\"streamings\":" + mSecurePlayer.getStreamingTypeJSONString();
        //end of secure player.
        jsonString += "}}";

        return jsonString;
    }

    /**
     * Convert device information to string.
     * @return    The device information in string format.
     */
    @Override
    public String toString() {
        // Parts are joined with no separator, so any spacing or line breaks come only from each
        // part's own toString().
        return mDevice.getOS().toString() + mDevice.getCPU().toString() + mDevice.getGPU().toString() + mDevice.getHardware().toString() + mDevice.getScreen().toString()
                + mSecurePlayer.getCodecTypeString() + mSecurePlayer.getDRMTypeString() + mSecurePlayer.getStreamingTypeString();
    }
}
