package dorsafen.nmp.sdk.oc;

import android.annotation.TargetApi;
import android.media.MediaRouter;
import android.view.Display;

/**
 * The route info class will provide the interfaces to operate route info
 *
 *
 */

@TargetApi(17)
public class RouteInfo {

    /**
     * Returns null when the route has no presentation display; callers treat null as no display
     * rather than as a device name.
     */
    public String getPresentationDisplay(MediaRouter.RouteInfo xRouteInfo) {
        Display d = xRouteInfo.getPresentationDisplay();
        String str = null;

        if (d != null) {
            str = d.toString();
        }

        return str;
    }

    /**
     * False when there is no presentation display or its flags lack FLAG_SECURE.
     */
    public boolean isDisplaySecure(MediaRouter.RouteInfo xRouteInto) {

        boolean isSecure = false;
        Display d = xRouteInto.getPresentationDisplay();

        if (d != null) {

            if ((d.getFlags() & Display.FLAG_SECURE) == Display.FLAG_SECURE) {
                isSecure = true;
            }

        }

        return isSecure;

    }
};
