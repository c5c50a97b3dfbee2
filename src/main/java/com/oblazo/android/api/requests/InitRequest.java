package com.oblazo.android.api.requests;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.oblazo.android.OblazoSdk;
import com.oblazo.android.commons.utils.Preferences;

import java.util.Locale;
import java.util.TimeZone;

/** Registers the device, as model.Device describes it, with the app key given to initialize. */
public class InitRequest extends ApiRequest {

    public InitRequest(Context context) {
        super(context);
        // Null on the first registration, which leaves the key out; later runs send the saved id.
        put("deviceId", Preferences.getDeviceId(context));
        put("appKey", Preferences.getAppKey(context));
        // Left out until a token has been saved.
        put("pushToken", Preferences.getToken(context));
        put("platform", "android");
        put("version", OblazoSdk.VERSION);
        put("productName", Preferences.getProductName(context));
        put("productVersion", Preferences.getProductVersion(context));
        put("osName", "Android");
        put("osVersion", Build.VERSION.RELEASE);
        put("deviceBrand", Build.BRAND);
        put("deviceModel", Build.MODEL);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        put("operator", telephony == null ? null : telephony.getNetworkOperatorName());
        // A smallest width of 600 dp or more counts as a tablet.
        put("deviceType", context.getResources().getConfiguration().smallestScreenWidthDp >= 600 ? "tablet" : "phone");
        try {
            // If the package lookup fails, appVersion is left out.
            put("appVersion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        put("locale", Locale.getDefault().toString());
        // getOffset at the current instant includes daylight saving. For example, UTC+5:30 gives
        // 19800000 ms / 60000 = 330.
        TimeZone timeZone = TimeZone.getDefault();
        put("timeZone", timeZone.getID());
        // Minutes east of UTC, now.
        put("timeOffset", timeZone.getOffset(System.currentTimeMillis()) / 60000);
    }
}
