/*
 * Describes the handset using the Build model and manufacturer strings, which are read when the
 * object is created, plus a fixed type of Handheld.
 */
package dorsafen.nmp.sdk.info;

import android.os.Build;

public class DeviceHardware
{
	public String type = "Handheld";
	public String model = Build.MODEL;
	public String manufacturer = Build.MANUFACTURER;

	public String toJSONString()
	{
		return "{\"type\":\"" + type +
				"\",\"model\":\"" + model +
				"\",\"manufacturer\":\"" + manufacturer +
				"\"}";
	}

	@Override
	public String toString()
	{
		return	"Device : \n" +
				"type : '" + type + "'\n" +
				"model : '" + model + "'\n" +
				"manufacturer : '" + manufacturer + "'\n";
	}
}
