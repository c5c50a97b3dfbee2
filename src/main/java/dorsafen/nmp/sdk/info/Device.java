/*
 * Gathers a description of the device once, in the constructor, into five holder objects; each
 * getter returns the same instance every time.
 */
package dorsafen.nmp.sdk.info;

import android.content.Context;

public class Device
{
	private DeviceCPU mDeviceCPU;
	private DeviceGPU mDeviceGPU;
	private DeviceHardware mDeviceHardware;
	private DeviceOS mDeviceOS;
	private DeviceScreen mDeviceScreen;

	public Device( Context context )
	{
		mDeviceOS = new DeviceOS();

		mDeviceCPU = new DeviceCPU();
		// The DeviceCPU constructor only reads os.arch. Without this call, cores, frequency and
		// neon keep their defaults of 1, 0.0 and false.
		mDeviceCPU.populateInfo();

		mDeviceGPU = new DeviceGPU();
		mDeviceHardware = new DeviceHardware();
		mDeviceScreen = new DeviceScreen( context );
	}

	public DeviceCPU getCPU()
	{
		return mDeviceCPU;
	}

	public DeviceGPU getGPU()
	{
		return mDeviceGPU;
	}

	public DeviceHardware getHardware()
	{
		return mDeviceHardware;
	}

	public DeviceOS getOS()
	{
		return mDeviceOS;
	}

	public DeviceScreen getScreen()
	{
		return mDeviceScreen;
	}
}
