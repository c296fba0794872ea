/*
 * Launches the main screen under Robolectric and checks its views and menu, how device fixes and
 * map gestures set the origin and destination, the car markers and pickup times loaded for the
 * origin, and the price shown for each provider. Device feeds GPS fixes and runs the app, and
 * DeviceGeocoder answers reverse lookups for points it has been told about. Device.settle lets
 * pending loads and looper work finish before the asserts. The picked points are read through
 * LassuLocationManager's static getters, which AppTest clears after each test.
 */
package com.tellaza.lassu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.tellaza.lassu.activity.MainActivity;
import com.tellaza.lassu.manager.LassuLocationManager;

import java.time.Duration;

import org.junit.Test;

import host.Device;
import host.DeviceGeocoder;

/** Start, locate, map gestures, nearby cars, prices. */
public class MainScreenTest extends AppTest {

    @Test
    public void launcherOpensTheMainScreenAndTracksAppOpen() throws Exception {
        FragmentActivity activity = (FragmentActivity) Device.launch();

        assertEquals(MainActivity.class, activity.getClass());
        for (int id : new int[]{R.id.origin, R.id.destination, R.id.side_car_title, R.id.lyft_title,
                R.id.uber_title, R.id.instantcab_title, R.id.flywheel_title}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("Cheapest", text(activity, R.id.cheapest_ride_button));
        assertEquals("Closest", text(activity, R.id.closest_ride_button));
        // A launch without a location loads no UberX estimate, so its price shows --.
        assertEquals("--", text(activity, R.id.uberX_price));
        assertNotNull(Device.map(activity));
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertEquals("Refresh", menu.findItem(R.id.action_refresh).getTitle());
        assertEquals("Help", menu.findItem(R.id.action_help).getTitle());
        assertEquals("Mail", menu.findItem(R.id.action_mail).getTitle());
        // App Open is queued at launch, and its token property is compared as a literal string.
        assertEquals("MIXPANEL_TOKEN", mixpanelEvent("App Open").getString("token"));
    }

    @Test
    public void lastKnownLocationIsTheOriginAndTheFirstFixTheDestination() throws Exception {
        // Each know call gives the device geocoder a name for one point. The field shows that name
        // as street and city joined by a comma.
        DeviceGeocoder.know(LAT, LNG, "San Francisco", "1 Cached Way", "San Francisco");
        DeviceGeocoder.know(37.7880, -122.4075, "San Francisco", "333 Post St", "San Francisco");
        // A fix before launch is the last known location and becomes the origin. The first fix
        // after launch becomes the destination and the camera's target.
        Device.gps(LAT, LNG);
        FragmentActivity activity = (FragmentActivity) Device.launch();
        Device.gps(37.7880, -122.4075);
        Device.settle();

        assertEquals(LAT, LassuLocationManager.getOrigin().latitude, 0);
        assertEquals(37.7880, LassuLocationManager.getDestination().latitude, 0);
        // Each of the two points also gets its own titled marker on the map.
        assertEquals(LNG, markers(activity, "Origin").get(0).getPosition().longitude, 0);
        assertEquals(-122.4075, markers(activity, "Destination").get(0).getPosition().longitude, 0);
        assertEquals(37.7880, Device.map(activity).getCameraPosition().target.latitude, 0);
        assertEquals("1 Cached Way, San Francisco", text(activity, R.id.origin));
        assertEquals("333 Post St, San Francisco", text(activity, R.id.destination));

        // Back from the background a while later, the app follows the device's fixes again.
        Device.launched().pause().stop();
        Device.launched().restart().resume();
        // The looper clock moves 31 s on before the next fix, and that fix must then be taken as
        // the current location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        Device.gps(37.7955, -122.3937);
        Device.settle();
        assertEquals(37.7955, LassuLocationManager.getCurrentLocation().getLatitude(), 0);
    }

    @Test
    public void tapSetsTheDestinationAndLongPressTheOrigin() throws Exception {
        FragmentActivity activity = Device.launchAt(LAT, LNG, "San Francisco");
        DeviceGeocoder.know(37.7955, -122.3937, "San Francisco", "1 Ferry Building", "San Francisco");
        GoogleMap map = Device.map(activity);

        // A tap sets the destination, reverse-geocodes it into the destination field and leaves
        // exactly one Destination marker.
        map.performClick(new LatLng(37.7955, -122.3937));
        Device.settle();
        assertEquals(37.7955, LassuLocationManager.getDestination().latitude, 0);
        assertEquals("1 Ferry Building, San Francisco", text(activity, R.id.destination));
        assertEquals(1, markers(activity, "Destination").size());

        // A long press at the same point makes it the origin, names it in the origin field and
        // reloads the cars around it.
        map.performLongClick(new LatLng(37.7955, -122.3937));
        Device.settle();
        assertEquals(37.7955, LassuLocationManager.getOrigin().latitude, 0);
        assertEquals(-122.3937, markers(activity, "Origin").get(0).getPosition().longitude, 0);
        assertEquals("1 Ferry Building, San Francisco", text(activity, R.id.origin));
        // Cars are reloaded for the new origin: one Flywheel within 3 miles of the Ferry Building
        // is not near the old origin's first three.
        assertEquals(37.7850, markers(activity, "Flywheel").get(0).getPosition().latitude, 0);

        // A point that the device's geocoder cannot name still becomes the destination.
        DeviceGeocoder.reset();
        // With the geocoder reset, no name comes back, but the tap must still move the
        // destination.
        map.performClick(new LatLng(37.7880, -122.4075));
        Device.settle();
        assertEquals(37.7880, LassuLocationManager.getDestination().latitude, 0);

        // Turned, the screen is made anew and keeps the origin that was picked.
        Device.launched().recreate();
        Device.settle();
        // After the activity is destroyed and rebuilt, the origin read through the static getter
        // is still the long-pressed point.
        assertEquals(37.7955, LassuLocationManager.getOrigin().latitude, 0);
    }

    @Test
    public void nearbyCarsBecomeMarkersWithPickupTimesAndRefreshReloads() throws Exception {
        FragmentActivity activity = Device.launchAt(LAT, LNG, "San Francisco");

        // These counts are the cars of each provider near the San Francisco point. Each closest
        // label must read as a whole number of minutes, with min for one and mins otherwise.
        assertEquals(3, markers(activity, "SideCar").size());
        assertEquals(3, markers(activity, "Lyft").size());
        assertEquals(2, markers(activity, "InstantCab").size());
        assertEquals(3, markers(activity, "Flywheel").size());
        for (int id : new int[]{R.id.side_car_closest, R.id.lyft_closest, R.id.instantcab_closest, R.id.flywheel_closest}) {
            assertTrue(text(activity, id), text(activity, id).matches("Closest: \\d+ mins?"));
        }

        // While the loads are out, the Refresh item spins.
        LassuApplication.getRequestQueue().stop();
        // With the queue stopped, the refresh leaves its loads pending, so the Refresh item keeps
        // its spinning action view.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.action_refresh);
        assertNotNull(refresh.getActionView());
        // Once the queue restarts and the loads finish, the action view is cleared. The marker
        // counts match the first load, so a reload replaces the markers rather than adding to
        // them.
        LassuApplication.getRequestQueue().start();
        Device.settle();
        assertNull(refresh.getActionView());
        assertEquals(2, markers(activity, "InstantCab").size());
        assertEquals(3, markers(activity, "Lyft").size());
    }

    @Test
    public void pricesForAShortTrip() throws Exception {
        FragmentActivity activity = Device.launchAt(LAT, LNG, "San Francisco");

        // Origin and destination are one point: each price is its provider's least fare.
        assertEquals("$5-7", text(activity, R.id.uberX_price));
        // UberX shows the estimate's range as given, and its pickup time goes into the
        // uber_closest label.
        assertTrue(text(activity, R.id.uber_closest).startsWith("Closest: "));
        assertEquals("$6.00", text(activity, R.id.lyft_price));
        // Flywheel and InstantCab share the same taxi fare here, which is why ChoicesTest breaks
        // their tie by car count.
        assertEquals("$3.34", text(activity, R.id.flywheel_price));
        assertEquals("$3.34", text(activity, R.id.instantcab_price));
        assertEquals("$5.00", text(activity, R.id.side_car_price));
    }

    @Test
    public void pricesInACityWithoutItsOwnTaxiRatesOrSomeProviders() throws Exception {
        // Near Lake Merritt, Oakland: one InstantCab, two Lyfts and one UberX, no SideCar or Flywheel.
        FragmentActivity activity = Device.launchAt(37.8044, -122.2579, "Oakland");

        // InstantCab is still priced even though Oakland has no taxi rates of its own.
        assertEquals("$2.50", text(activity, R.id.instantcab_price));
        // Providers with no car near show -- instead of a price.
        assertEquals("--", text(activity, R.id.flywheel_price));
        assertEquals("--", text(activity, R.id.side_car_price));
        // Few Lyfts near: its minimum of $6.00 goes up by a quarter.
        assertEquals("$7.50", text(activity, R.id.lyft_price));
    }
}
