package playservices;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for Google Play services' fused location provider, which this machine lacks: a
 * shadow of LocationServices whose client keeps each PendingIntent that asks for location
 * updates (the same one replaces its earlier request), so that a run or test can deliver a
 * location result to it as the provider would. Each request is printed.
 */
@Implements(LocationServices.class)
public class FusedLocationProvider {

    private static final List<PendingIntent> REQUESTS = new ArrayList<>();

    /** The PendingIntents that location updates are asked for, oldest first. */
    public static List<PendingIntent> requests() {
        return new ArrayList<>(REQUESTS);
    }

    @Resetter
    public static void reset() {
        REQUESTS.clear();
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    // Every other call, even removeLocationUpdates, getLastLocation or the
                    // client's toString, equals and hashCode, throws here, whereas the real client
                    // serves them.
                    if (!method.getName().equals("requestLocationUpdates") || !(args[1] instanceof PendingIntent)) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    PendingIntent pendingIntent = (PendingIntent) args[1];
                    REQUESTS.remove(pendingIntent);
                    REQUESTS.add(pendingIntent);
                    System.out.println("fused location provider: updates asked for "
                            + shadowOf(pendingIntent).getSavedIntent().getAction());
                    return Tasks.forResult(null);
                });
    }
}
