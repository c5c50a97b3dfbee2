/*
 * Reports the platform as Android along with Build.VERSION.RELEASE, formatted either as a JSON
 * object or as multi-line text.
 */
package dorsafen.nmp.sdk.info;

import android.os.Build;

public class DeviceOS
{
	public String type = "Android";
	public String version = Build.VERSION.RELEASE;

	public String toJSONString()
	{
		return "{\"type\":\"" + type +
				"\",\"version\":\"" + version +
				"\"}";
	}

	@Override
	public String toString()
	{
		return	"DeviceOS : \n" +
				"type : '" + type + "'\n" +
				"version : '" + version + "'\n";
	}
}
