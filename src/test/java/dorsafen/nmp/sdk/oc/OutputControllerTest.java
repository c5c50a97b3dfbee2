package dorsafen.nmp.sdk.oc;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import dorsafen.nmp.sdk.NMPVideoView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OutputControllerTest {

    @Test
    public void aListenerClearedBeforeAQueuedUsageRulesUpdateHearsNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OutputController controller = new OutputController(activity, new NMPVideoView(activity));
        List<String> heard = new ArrayList<>();
        // A proxy listener records every call it gets as its method name and first argument.
        controller.setOutputControlListener((OutputControlListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {OutputControlListener.class}, (proxy, method, args) -> heard.add(method.getName() + " " + args[0])));

        // The update is queued on the main looper; idling it delivers this one.
        controller.mOnUsageRulesListener.onNativeOutputControlAccessStatusChanged(
                new ControlInfo(0, OutputController.ACCESS_STATE_BLOCKED, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
        controller.mOnUsageRulesListener.onNativeOutputControlAccessStatusChanged(
                new ControlInfo(0, OutputController.ACCESS_STATE_NO_LIMITATION, 0, 0));
        // The second update is still queued when the listener is cleared, so it is never heard.
        // The access state still takes the new value.
        controller.setOutputControlListener(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("onAccessStateChanged 4"), heard);
        assertEquals(OutputController.ACCESS_STATE_NO_LIMITATION, controller.getAccessState());
    }
}
