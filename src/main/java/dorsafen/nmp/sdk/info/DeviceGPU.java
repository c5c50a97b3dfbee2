/*
 * Holds GPU fields that nothing shown fills, so they keep their defaults of 0.
 */
package dorsafen.nmp.sdk.info;

public class DeviceGPU
{
	public int cores = 0;
	public float frequency = 0.0f;

	public String toJSONString()
	{
		// Both values are always written as JSON null, whatever the fields hold.
		return "{\"cores\": null,\"frequency\":null}";
	}

	@Override
	public String toString()
	{
		return "DeviceGPU : \n" +
				"cores : '" + cores + "'\n" +
				"frequency : '" + frequency + "'";
	}
}
