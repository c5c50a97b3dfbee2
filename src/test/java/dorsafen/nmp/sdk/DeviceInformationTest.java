package dorsafen.nmp.sdk;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import dorsafen.nmp.sdk.info.Device;
import dorsafen.nmp.sdk.info.SecurePlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceInformationTest {

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void describesTheDeviceAndItsStorageAccess() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        DeviceInformation information = new DeviceInformation(context);
        JSONObject json = new JSONObject(information.toJSONString());
        JSONObject device = json.getJSONObject("device");
        assertEquals("{\"type\":\"Android\",\"version\":\"15\"}", device.getJSONObject("OS").toString());
        assertEquals("{\"width\":720,\"height\":1280,\"density\":320}", device.getJSONObject("screen").toString());
        assertEquals("{\"type\":\"Handheld\",\"model\":\"" + Build.MODEL + "\",\"manufacturer\":\"" + Build.MANUFACTURER + "\"}",
                device.getJSONObject("hardware").toString());
        // Robolectric's device has no hardware decoder: software AVC only, no Widevine
        assertEquals("{\"codecs\":[\"AVC\"],\"DRMs\":[\"PRM\"],\"streamings\":[\"HLS\",\"DASH\"]}",
                json.getJSONObject("secureplayer").toString());

        Device facts = new Device(context);
        assertEquals(720, facts.getScreen().width);
        // The core count is compared with Device's own value, not a fixed number.
        assertEquals(device.getJSONObject("CPU").getInt("cores"), facts.getCPU().cores);
        assertArrayEquals(new int[] {SecurePlayer.DeviceDRMType.PRM.getValue()}, new SecurePlayer().getDRMType());
        assertArrayEquals(new int[] {SecurePlayer.DeviceCodecType.AVC.getValue()}, new SecurePlayer().getCodecType());

        // A file under the app's own external files directory needs no storage permission; one in
        // shared storage does.
        String own = context.getExternalFilesDir(null) + "/movie.ts";
        String shared = Environment.getExternalStorageDirectory() + "/Movies/movie.ts";
        assertTrue(DevicePermissions.isReadPermissionGranted(context, "file://" + own));
        assertTrue(DevicePermissions.isWritePermissionGranted(context, own));
        assertFalse(DevicePermissions.isReadPermissionGranted(context, "file://" + shared));
        assertFalse(DevicePermissions.isWritePermissionGranted(context, shared));
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        assertTrue(DevicePermissions.isReadPermissionGranted(context, "file://" + shared));
        // The read permission alone does not allow writing.
        assertFalse(DevicePermissions.isWritePermissionGranted(context, shared));
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(DevicePermissions.isWritePermissionGranted(context, shared));
    }
}
