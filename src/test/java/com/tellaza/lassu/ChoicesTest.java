/*
 * Drives the main screen's Cheapest and Closest buttons, the provider buttons and car markers, the
 * help overlay and the Mail menu item. It checks which app or store page each tap opens, the
 * toasts shown when nothing can open a ride or the prices are not in yet, and the properties sent
 * to Mixpanel. Each test launches the app through Device, taps views by id, and reads the intent
 * Robolectric recorded through opened(). Stopping the request queue before a refresh or a launch
 * is how the tests hold the app in its waiting state.
 */
package com.tellaza.lassu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.tellaza.lassu.manager.SharedPreferencesManager;
import com.tellaza.lassu.object.Lyft;
import com.tellaza.lassu.object.UberX;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import host.Device;

/** Cheapest, Closest, provider buttons and markers, help overlay, Mail. */
public class ChoicesTest extends AppTest {

    /**
     * Takes the next activity start that Robolectric recorded. An explicit intent yields its
     * package name and an implicit one its data URI, such as a store link. When nothing was
     * started, getNextStartedActivity returns null and this line throws.
     */
    private static String opened() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getPackageName() : intent.getDataString();
    }

    private static void click(FragmentActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * From here on, Robolectric makes startActivity throw ActivityNotFoundException for any intent
     * that no registered activity resolves, which drives the app into its toasts.
     */
    private static void nothingCanOpenAnIntent() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks posted with delays up to that
     * point; the help overlay's changes need this.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void cheapestOpensTheCheapestProviderOnceThePricesAreIn() throws Exception {
        FragmentActivity activity = Device.launchAt(LAT, LNG, "San Francisco");

        // A short trip: the taxi's $3.34 is cheapest, and Flywheel has more cars than InstantCab.
        click(activity, R.id.cheapest_ride_button);
        // The provider's app is not registered as installed, so the tap opens a store URI and
        // opened() returns that URI.
        assertEquals("market://details?id=com.upstartmobile.Cabulous", opened());
        // The event names the winner: Flywheel over InstantCab, chosen by car count at the same
        // taxi fare.
        assertEquals("flywheel", mixpanelEvent("Click Cheapest").getString("cheapest"));

        // With the queue stopped, the loads started by the refresh stay out, and the tap must wait
        // instead of reusing the earlier prices.
        LassuApplication.getRequestQueue().stop();
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        shadowOf(Looper.getMainLooper()).idle();
        click(activity, R.id.cheapest_ride_button);
        assertEquals("Please wait for the rides to update", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cheapestWaitsWithoutPricesAndKeepsTheFirstOfEqualPrices() throws Exception {
        // A launch without a location loads no prices, so the event reports none.
        FragmentActivity activity = (FragmentActivity) Device.launch();
        click(activity, R.id.cheapest_ride_button);
        assertEquals("Please wait for the rides to update", ShadowToast.getTextOfLatestToast());
        assertEquals("none", mixpanelEvent("Click Cheapest").getString("cheapest"));

        // A tie at 7 sends the user to Lyft rather than UberX, so the app keeps the first provider
        // it meets at the lowest price.
        Lyft.setBestPrice(7);
        UberX.setBestPrice(7);
        click(activity, R.id.cheapest_ride_button);
        assertEquals("market://details?id=me.lyft.android", opened());
    }

    @Test
    public void cheapestTaxiGoesToInstantCabWhenItHasMoreCars() throws Exception {
        // In Oakland no Flywheel is near, so InstantCab has more cars and the taxi choice opens
        // InstantCab's store page.
        FragmentActivity activity = Device.launchAt(37.8044, -122.2579, "Oakland");
        click(activity, R.id.cheapest_ride_button);
        assertEquals("market://details?id=com.ridecell.com.unicorn", opened());
    }

    @Test
    public void closestOpensTheProviderWithTheSmallestPickupTime() throws Exception {
        // A few steps from a Lyft car; the other cars are a few blocks away.
        FragmentActivity activity = Device.launchAt(37.7821, -122.4101, "San Francisco");
        click(activity, R.id.closest_ride_button);
        assertEquals("market://details?id=me.lyft.android", opened());
        assertEquals("lyft", mixpanelEvent("Click Closest").getString("closest"));

        // The new screen's loads are held back, so its pickup times are not in when it is tapped.
        LassuApplication.getRequestQueue().stop();
        // The fresh launch happens while the queue is stopped, so this screen never receives its
        // pickup times.
        FragmentActivity waiting = (FragmentActivity) Device.launch();
        click(waiting, R.id.closest_ride_button);
        assertEquals("Please wait for the rides to update", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void providerButtonsAndCarMarkersOpenTheProvider() throws Exception {
        // Registering a launcher activity for Lyft makes it count as installed, so its button
        // opens the app itself and opened() returns the package name, unlike SideCar's store link.
        ComponentName lyft = new ComponentName("me.lyft.android", "me.lyft.android.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(lyft);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(lyft, launcher);
        FragmentActivity activity = Device.launchAt(LAT, LNG, "San Francisco");

        click(activity, R.id.lyft_title);
        assertEquals("me.lyft.android", opened());
        click(activity, R.id.side_car_title);
        assertEquals("market://details?id=com.sidecarPassenger", opened());
        // Tapping a car marker opens the provider the same way its button does.
        Device.map(activity).performMarkerClick(markers(activity, "Flywheel").get(0));
        assertEquals("market://details?id=com.upstartmobile.Cabulous", opened());

        // With nothing able to open any intent, even the store fallback fails, and the toast asks
        // for Google Play.
        nothingCanOpenAnIntent();
        click(activity, R.id.uber_title);
        assertEquals("Nothing can open this ride. Install Google Play", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpOverlayIsRevealedOnceAndToggled() throws Exception {
        // The overlay starts hidden and appears only after a delay. Showing it stores the flag in
        // shared preferences.
        FragmentActivity activity = (FragmentActivity) Device.launch();
        View overlay = activity.findViewById(R.id.help_overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        idle(1000);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(SharedPreferencesManager.getHasSeenFirstHelp());

        // A tap on the overlay and each Help menu click toggle it, and each change needs a second
        // of looper time before its visibility is checked.
        overlay.performClick();
        idle(1000);
        assertEquals(View.GONE, overlay.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_help);
        idle(1000);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_help);
        idle(1000);
        assertEquals(View.GONE, overlay.getVisibility());

        // A second launch reads the stored flag, so the overlay stays hidden.
        FragmentActivity again = (FragmentActivity) Device.launch();
        idle(1000);
        assertEquals(View.GONE, again.findViewById(R.id.help_overlay).getVisibility());
    }

    @Test
    public void mailOpensAChooserForFeedback() throws Exception {
        FragmentActivity activity = (FragmentActivity) Device.launch();
        shadowOf(activity).clickMenuItem(R.id.action_mail);
        // Mail wraps its intent in a chooser, and the inner intent's data URI carries the feedback
        // address as its scheme-specific part.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send feedback", chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("feedback@mail.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Feedback re: Lassu", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // When nothing can resolve the chooser, the app shows a toast instead of crashing.
        nothingCanOpenAnIntent();
        shadowOf(activity).clickMenuItem(R.id.action_mail);
        assertEquals("No mail app is installed", ShadowToast.getTextOfLatestToast());
    }
}
