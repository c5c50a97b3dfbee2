/*
 * Reads a media route's presentation display: its name from Display.toString, or null when there
 * is none, and whether it carries FLAG_SECURE. OutputController maps the name to a device category
 * and passes the secure flag to the player.
 */
package dorsafen.nmp.sdk.oc;

import android.annotation.TargetApi;
import android.media.MediaRouter;
import android.os.Build;
import android.view.Display;

/**
 * The route info class will provide the interfaces to operate route info
 *
 *
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class RouteInfo {

    public String getPresentationDisplay(MediaRouter.RouteInfo xRouteInfo) {
        Display display = xRouteInfo.getPresentationDisplay();
        String displayName = null;

        if (display != null) {
            displayName = display.toString();
        }

        return displayName;
    }

    public boolean isDisplaySecure(MediaRouter.RouteInfo xRouteInfo) {

        boolean isSecure = false;
        Display display = xRouteInfo.getPresentationDisplay();

        if (display != null) {

            // Masking tests only the secure bit and ignores the other display flags.
            if ((display.getFlags() & Display.FLAG_SECURE) == Display.FLAG_SECURE) {
                isSecure = true;
            }

        }

        return isSecure;

    }
};
