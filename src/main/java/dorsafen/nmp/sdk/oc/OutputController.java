package dorsafen.nmp.sdk.oc;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaRouter;
import android.os.Build;
import android.os.Handler;

import dorsafen.nmp.sdk.NMPLog;
import dorsafen.nmp.sdk.PlayerInterface;

/**
 * This class will listen to the connected external devices, and forward status to
 * the player.
 *
 *
 */

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class OutputController {

    private static final String TAG             = "OutputController";
    private static final String COMPROMISED_NAME = "Compromised";

    public static final int OUTPUT_DEVICE_LOCAL         = 0;
    public static final int OUTPUT_DEVICE_DIGITAL       = 1;
    public static final int OUTPUT_DEVICE_ANALOG        = 2;
    public static final int OUTPUT_DEVICE_MIRROR        = 3;
    public static final int OUTPUT_DEVICE_COMPROMISED   = 4;
    public static final int OUTPUT_DEVICE_UNKNOWN       = 5;

    public static final int ACCESS_STATE_NO_LIMITATION  = 0;
    public static final int ACCESS_STATE_BITRATE_LIMIT  = 1;
    public static final int ACCESS_STATE_RESOLUTION_LIMIT= 2;
    public static final int ACCESS_STATE_RESTRICTIVE    = 3;
    public static final int ACCESS_STATE_BLOCKED        = 4;

    private MediaRouter mMediaRouter            = null;
    private OutputControlListener mOutputControlListener    = null;
    /**
     * Created with the no-argument constructor, so it binds to the looper of the thread that
     * builds this controller; listener callbacks run there.
     */
    private Handler mHandler                    = new Handler();

    /**
     * One connected flag per device category, indexed by the OUTPUT_DEVICE_* values 0 to 5, so the
     * length is OUTPUT_DEVICE_UNKNOWN + 1.
     */
    private boolean[] mOutputDeviceArray        = new boolean[OUTPUT_DEVICE_UNKNOWN + 1];
    private boolean mDetectionEnabled           = false;
    private RouteInfo mRouteInfoHelper          = new RouteInfo();
    private PlayerInterface mOcPlayer;
    private ControlInfo mControlInfo;

    MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
        /**
         * Called when a device became available for use as a route.
         *
         * <p>Once a route has been added and is enabled by MediaRouter's selection logic,
         * it will be returned by {@link MediaRouter #getSelectedRoute} and other methods.
         * If the route is selected, {@link #onRouteSelected} will be called immediately
         * after this callback returns.</p>
         *
         * @param router the media router reporting the event
         * @param route  the route that has been added
         */
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo route) {
            NMPLog.d(TAG, "Enter");
            //Do nothing
            NMPLog.d(TAG, "Leave");
        }

        /**
         * Called when a route's information has changed.
         * <p/>
         * <p>This includes changes in status, such as an enabled device
         * becoming connected or disconnected; these callbacks may be delivered with
         * few or no property changes.</p>
         * <p/>
         * <p>These changes may happen for a variety of reasons including changes
         * to remote display rotation or supported formats. They may also reflect
         * changes in availability or connectivity.</p>
         *
         * @param router the media router reporting the event
         * @param route  the route that has changed
         */
        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            NMPLog.d(TAG, "Enter");
            //Do nothing
            NMPLog.d(TAG, "Leave");
        }

        /**
         * Called when routes are bundled together.
         *
         * @param router the media router reporting the event
         * @param group  the route group that has been added
         * @param route  the route added to the group
         * @param index  the index of the route in the group
         */
        @Override
        public void onRouteGrouped(MediaRouter router, MediaRouter.RouteInfo route,
                                   MediaRouter.RouteGroup group, int index) {
            NMPLog.d(TAG, "Enter");
            //Do nothing
            NMPLog.d(TAG, "Leave");
        }

        /**
         * Called when a route's presentation display has changed.
         *
         * @param router the media router reporting the event
         * @param route  the route whose presentation display has changed
         */
        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router,
                                                      MediaRouter.RouteInfo route) {
            NMPLog.d(TAG, "Enter");
            if (route != null) {
                notifyDeviceConnectedAndDisConnected(route, true);
            }
            NMPLog.d(TAG, "Leave");
        }

        /**
         * Called when a device has been removed from use as a route.
         *
         * @param router the media router reporting the event
         * @param route  the route that has been removed
         */
        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo route) {
            NMPLog.d(TAG, "Enter");
            if (route != null) {
                notifyDeviceConnectedAndDisConnected(route, false);
            }
            NMPLog.d(TAG, "Leave");
        }

        /**
         * Called when a route is selected.
         * <p/>
         * Once any application has selected a route, the route will be enabled
         * by MediaRouter's selection logic. For a remote display device, this means a
         * virtual display may be published for use as an overlay object.
         *
         * @param router the media router reporting the event
         * @param type   the types of routes this event applies to
         * @param route  the route that has been selected
         */
        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo route) {
            NMPLog.d(TAG, "Enter");
            //Do nothing
            NMPLog.d(TAG, "Leave");
        }

        /**
         * Called when routes have been ungrouped.
         *
         * @param router the media router reporting the event
         * @param group  the route group that has been added
         * @param route  the route removed from the group
         */
        @Override
        public void onRouteUngrouped(MediaRouter router, MediaRouter.RouteInfo route,
                                     MediaRouter.RouteGroup group) {
            NMPLog.d(TAG, "Enter");
            //Do nothing
            NMPLog.d(TAG, "Leave");
        }

        /**
         * Called when a route is unselected.
         *
         * @param router the media router reporting the event
         * @param type   the types of routes this event applies to
         * @param route  the route that has been unselected
         */
        @Override
        public void onRouteUnselected(MediaRouter router, int type, MediaRouter.RouteInfo route) {
            NMPLog.d(TAG, "Enter");
            //Do nothing
            NMPLog.d(TAG, "Leave");
        }

        /**
         * Called when the volume for a route has been changed.
         *
         * @param router the media router reporting the event
         * @param route  the route that has had its volume changed
         */
        @Override
        public void onRouteVolumeChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            //Do nothing
            NMPLog.d(TAG, "Enter");
            NMPLog.d(TAG, "Leave");
        }
    };

    //Support function
    private int getOutputDeviceCategory(String xOutputDeviceName) {
        NMPLog.d(TAG, "Enter with : " + xOutputDeviceName);
        int category;
        // Matching is done on the text of the presentation display, so the order matters: an exact
        // compromised name wins, then HDMI, VGA and WiFi or virtual substrings. A name matching
        // none maps to the unknown slot, which still has a flag in the device array.
        if (xOutputDeviceName.equals(COMPROMISED_NAME)) {
            category = OUTPUT_DEVICE_COMPROMISED;
        } else if (xOutputDeviceName.contains("type HDMI")) {
            category = OUTPUT_DEVICE_DIGITAL;
        } else if (xOutputDeviceName.contains("VGA")) {
            category = OUTPUT_DEVICE_ANALOG;
        } else if (xOutputDeviceName.contains("type WIFI")
                || xOutputDeviceName.contains("type VIRTUAL")) {
            category = OUTPUT_DEVICE_MIRROR;
        } else {
            category = OUTPUT_DEVICE_UNKNOWN;
        }

        NMPLog.d(TAG, "Leave with category: " + category);
        return category;
    }

    private void notifyDeviceConnectedAndDisConnected(MediaRouter.RouteInfo xRouteInfo, boolean xConnect) {
        NMPLog.d(TAG, "Enter");

        String outputDeviceName = mRouteInfoHelper.getPresentationDisplay(xRouteInfo);
        boolean isSecure = mRouteInfoHelper.isDisplaySecure(xRouteInfo);

        // A route without a presentation display cannot be categorised, so every category still
        // flagged as connected is reported as disconnected, whatever xConnect says.
        if (null == outputDeviceName) {
            // No presentation display: disconnect every device still marked as connected
            for (int ii = 0; ii < mOutputDeviceArray.length; ii++) {
                if (mOutputDeviceArray[ii]) {
                    // The player is told before the flag is cleared and before listeners hear of
                    // it on the handler.
                    mOcPlayer.routerStatusChanged(ii, false, isSecure);
                    mOutputDeviceArray[ii] = false;
                    NMPLog.d(TAG, "output device changed ...");
                    notifyOutputDeviceChanged(false, ii);
                }
            }
        } else {
            NMPLog.d(TAG, "get secure display ...");

            int category = getOutputDeviceCategory(outputDeviceName);
            if (xConnect) {
                // The flag makes a repeated connect for the same category a no-op, so the player
                // and the listener see one event per transition; two routes of one category share
                // a single flag.
                if (!mOutputDeviceArray[category]) {
                    mOutputDeviceArray[category] = true;
                    mOcPlayer.routerStatusChanged(category, true, isSecure);
                    NMPLog.d(TAG, "output device changed ...");
                    notifyOutputDeviceChanged(true, category);
                }
            } else {
                // A disconnect for a category not flagged as connected is ignored.
                if (mOutputDeviceArray[category]) {
                    mOcPlayer.routerStatusChanged(category, false, isSecure);
                    mOutputDeviceArray[category] = false;
                    NMPLog.d(TAG, "output device changed ...");
                    notifyOutputDeviceChanged(false, category);
                }
            }
        }

        NMPLog.d(TAG, "Leave");
    }

    // OnUsageRuleListener for NMP lib
    OnUsageRulesListener mOnUsageRulesListener = new OnUsageRulesListener() {

        /**
         * Usage rules setting for media content
         *
         * @param xControlInfo represent the ControlInfo data
         */
        @Override
        public void onNativeOutputControlAccessStatusChanged(ControlInfo xControlInfo) {
            // The latest rules are kept even with no listener set, so getAccessState reflects
            // them.
            mControlInfo = xControlInfo;
            if (mOutputControlListener != null) {
                // The runnable reads the ControlInfo passed in, not mControlInfo, so a later
                // update does not change what this post reports.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared since the post: the update is dropped, as in
                        // notifyOutputDeviceChanged.
                        if (mOutputControlListener == null) {
                            return;
                        }
                        mOutputControlListener.onAccessStateChanged(xControlInfo.getAccessState());
                        // The access state is always reported first; a cap follows only for the
                        // bitrate or resolution limit states.
                        if (xControlInfo.getAccessState() == ACCESS_STATE_BITRATE_LIMIT) {
                            NMPLog.d(TAG, "bitrate Capping " + xControlInfo.getBitrateLimit());
                            mOutputControlListener.onBitrateLimitCapped(xControlInfo.getBitrateLimit());
                        } else if (xControlInfo.getAccessState() == ACCESS_STATE_RESOLUTION_LIMIT) {
                            NMPLog.d(TAG, "Resolution Capping " + xControlInfo.getResolutionLimitW() + "x" + xControlInfo.getResolutionLimitH());
                            mOutputControlListener.onResolutionLimitCapped(xControlInfo.getResolutionLimitW(), xControlInfo.getResolutionLimitH());
                        }
                    }
                });
            }
        }
    };

    //constructor
    public OutputController(Context xContext, PlayerInterface xPlayer) {
        NMPLog.d(TAG, "Enter");
        mMediaRouter = (MediaRouter) xContext.getApplicationContext().getSystemService(Context.MEDIA_ROUTER_SERVICE);
        mControlInfo = new ControlInfo();
        mOcPlayer = xPlayer;

        NMPLog.d(TAG, "Leave");
    }
    //for ut: add a testing constructor for OutputController
    OutputController(Context xContext, PlayerInterface xPlayer,  MediaRouter xMediaRouter, Handler xHandler, RouteInfo xRouteInfo) {
        mOcPlayer           = xPlayer;
        mMediaRouter        = xMediaRouter;
        mHandler            = xHandler;
        mRouteInfoHelper    = xRouteInfo;
        mControlInfo        = new ControlInfo();
    }

    private void notifyOutputDeviceChanged (final boolean xConnect, final int xDeviceType) {
        NMPLog.d(TAG, "Enter");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is checked when the runnable runs, not when it is posted, so
                // clearing it drops events already queued.
                if(null != mOutputControlListener) {
                    if(xConnect) {
                        NMPLog.i(TAG, "device connected to " + xDeviceType);
                        mOutputControlListener.onDeviceConnected(xDeviceType);
                    }
                    else {
                        NMPLog.i(TAG, "device disconnected:" + xDeviceType);
                        mOutputControlListener.onDeviceDisconnected(xDeviceType);
                    }
                }
            }
        });
        NMPLog.d(TAG, "Leave");
    }

    private void resetOutputController() {
        mControlInfo.resetControlInfo();

        int ii = 0;
        // Clears every connected flag without telling the player or the listener.
        for (boolean xOutputDevice : mOutputDeviceArray) {
            mOutputDeviceArray[ii] = false;
            ii++;
        }
    }

    public int getAccessState() {
        return mControlInfo.getAccessState();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void setOutputControlListener(OutputControlListener xListener) {
        mOutputControlListener = xListener;
    }

    public void startDetection() {
        NMPLog.d(TAG, "Enter");
        // The enabled flag makes a second start a no-op, so the callback and the usage-rules
        // listener are registered only once.
        if ((false == mDetectionEnabled) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, mMediaRouterCallback);
            mOcPlayer.setOnUsageRulesListener(mOnUsageRulesListener);
            //Clean the control info
            resetOutputController();
            MediaRouter.RouteInfo selectedRoute = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
            if (selectedRoute != null) {
                notifyDeviceConnectedAndDisConnected(selectedRoute, true);
            }

            mDetectionEnabled = true;
        }
        NMPLog.d(TAG, "Leave");
    }

    public void stopDetection() {
        NMPLog.d(TAG, "Enter");
        // Unlike start, this runs even when detection is not enabled; flags are cleared silently,
        // without disconnect events.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mMediaRouter.removeCallback(mMediaRouterCallback);
            mOcPlayer.setOnUsageRulesListener(null);
            //Clean the control info
            resetOutputController();
            mDetectionEnabled = false;
        }
        NMPLog.d(TAG, "Leave");
    }

}
