package dorsafen.nmp.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class helps to check file system access permissions.
 */
public class DevicePermissions {
    private static final String TAG = "DevicePermissions";

    // Android 6
    private static final int VERSION_CODE_M = 23;

    private DevicePermissions() {
        throw new IllegalStateException("DevicePermissions is a static class and cannot be instantiated");
    }

    /* Returns list of application package locations on the device that are considered accessible by the application */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    static List< File > getPackageLocations(Context context) {
        // Order is cache dirs, then files dirs, then OBB dirs; entries may be null and callers
        // must skip them.
        List< File > locations = new ArrayList<>();
        // Each getter is called twice, once for the null check and once to add, so the list
        // reflects the second call.
        if (context.getExternalCacheDirs() != null) {
            Collections.addAll(locations, context.getExternalCacheDirs());
        }
        if (context.getExternalFilesDirs(null) != null) {
            Collections.addAll(locations, context.getExternalFilesDirs(null));
        }
        if (context.getObbDirs() != null) {
            Collections.addAll(locations, context.getObbDirs());
        }

        return locations;
    }

    /**
     * Checks if the specified permission to access storage is granted.
     */
    public static boolean isPermissionGranted(Context context, String path, String permission) {
        // ----- check if path resides on application package location
        //       if so, return true immediately, no further check is needed
        for (File location : getPackageLocations(context)) {
            if (location == null) {
                continue;
            }
            String locationPath = location.getAbsolutePath();
            if (permission.equalsIgnoreCase(android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                locationPath = "file://" + locationPath;
            }
            // A plain prefix match, so a sibling directory whose name starts with the location
            // path also passes.
            if (path.startsWith(locationPath)) {
                NMPLog.d(TAG, "Storage path is within application package location");
                return true;
            }
        }

        // check permission of the caller. return false if the caller has not been granted for read/write permission
        if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            NMPLog.e(TAG, "PERMISSION ERROR: ERROR_NO_STORAGE_ACCESS");
            return false;
        }
        NMPLog.d(TAG, "Storage path access is granted");

        return true;
    }

    /**
     * Checks if the caller has the READ_EXTERNAL_STORAGE permission.
     */
    public static boolean isReadPermissionGranted(Context context, String path) {
        // Before API 23 storage permissions are not checked at run time, so access is reported as
        // granted.
        if (Build.VERSION.SDK_INT < VERSION_CODE_M) {
            return true;
        }

        if (!path.startsWith("file://")) {
            return true;
        }

        return isPermissionGranted(context, path, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Checks if the caller has the WRITE_EXTERNAL_STORAGE permission.
     */
    public static boolean isWritePermissionGranted(Context context, String path) {
        // Unlike reads, write checks apply to every path regardless of scheme.
        if (Build.VERSION.SDK_INT < VERSION_CODE_M) {
            return true;
        }

        return isPermissionGranted(context, path, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
