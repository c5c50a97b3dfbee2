package dorsafen.cpak.api;

import android.content.Context;

public abstract class PakCoreAndroidPlatformParameters extends PakCorePlatformParameters
{
	public abstract void setContext(Context context);
}
