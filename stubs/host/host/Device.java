// The host's part (Robolectric plays the device): starts the app from its launcher intent, gives
// the device a GPS fix, and runs the main thread until the app's loads are all back. A background
// task that throws crashes the app, as on a device: settle reports it.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import com.tellaza.lassu.LassuApplication;
import com.tellaza.lassu.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class Device {

    private static final ExecutorService sBackground = Executors.newCachedThreadPool();
    private static final AtomicInteger sTasksOut = new AtomicInteger();
    private static volatile Throwable sCrash;
    private static ActivityController<? extends Activity> sLaunched;

    /** Starts the stand-in servers and launches the activity of the manifest's launcher intent. */
    public static Activity launch() throws Exception {
        StubServer.start();
        sCrash = null;
        // The app's AsyncTasks run on background threads, counted so that settle can wait for them.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            sTasksOut.incrementAndGet();
            sBackground.execute(() -> {
                try {
                    task.run();
                } catch (Throwable crash) {
                    sCrash = crash;
                } finally {
                    sTasksOut.decrementAndGet();
                }
            });
        });
        Context app = RuntimeEnvironment.getApplication();
        // Mixpanel 4.6.4 rewrites the app's ApplicationInfo.flags (with &= FLAG_DEBUGGABLE). On a
        // device the package manager keeps its own copy; Robolectric's shares the app's, which
        // then no longer counts as installed.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_INSTALLED;
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        sLaunched = Robolectric.buildActivity(activity, intent).setup();
        return sLaunched.get();
    }

    /** The last launched activity's controller, through which the system moves it along its lifecycle. */
    public static ActivityController<? extends Activity> launched() {
        return sLaunched;
    }

    /**
     * The device, in city with the address "lat, lng", has a cached location there, launches the
     * app, gets its first fix there, and lets the loads settle.
     */
    public static FragmentActivity launchAt(double lat, double lng, String city) throws Exception {
        DeviceGeocoder.know(lat, lng, city, lat + ", " + lng, city);
        gps(lat, lng);
        FragmentActivity activity = (FragmentActivity) launch();
        gps(lat, lng);
        settle();
        return activity;
    }

    /** The map stand-in of the main screen in activity. */
    public static GoogleMap map(FragmentActivity activity) {
        Fragment main = activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
        return ((SupportMapFragment) main.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    /** The device's GPS reports a fix at latitude, longitude. */
    public static void gps(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /** How many of the app's requests are queued or under way. */
    public static int requestsOut() {
        final int[] out = {0};
        LassuApplication.getRequestQueue().cancelAll(request -> ++out[0] < 0);
        return out[0];
    }

    /**
     * Runs the main thread until no request or background task of the app is out, for at most 20
     * seconds.
     */
    public static void settle() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            if (sCrash != null) {
                throw new IllegalStateException("The app crashed", sCrash);
            }
            int out = requestsOut() + sTasksOut.get();
            quiet = out == 0 ? quiet + 1 : 0;
            if (System.currentTimeMillis() > deadline) {
                throw new IllegalStateException(out + " requests and tasks still out");
            }
            Thread.sleep(20);
        }
    }
}
