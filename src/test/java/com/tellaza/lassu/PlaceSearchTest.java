/*
 * Opens the place search screen from the main screen's origin and destination fields. It checks
 * what typing lists, how a picked row comes back as a point, and the toasts shown when the
 * location, the service or an address is missing. The three fields are shared by the helpers and
 * must be filled in order: the test sets mMain, and openSearch sets mRequest and mSearch; type,
 * row, handBack and pick then act on that search screen. Robolectric does not route results
 * between the two activities by itself, so handBack copies the search screen's result into the
 * main screen.
 */
package com.tellaza.lassu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tellaza.lassu.activity.LocationListActivity;
import com.tellaza.lassu.manager.LassuLocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import host.Device;
import host.DeviceGeocoder;
import host.StubServer;

/** Place search, picking a place or a typed address. */
public class PlaceSearchTest extends AppTest {

    private FragmentActivity mMain;
    private Intent mRequest;
    private FragmentActivity mSearch;

    /** Taps a field of the main screen and opens the search screen it asks for. */
    private void openSearch(int field) {
        mMain.findViewById(field).performClick();
        // The search activity is built from the very intent the main screen started for a result,
        // so its extras and request match what the app sent.
        mRequest = shadowOf(mMain).getNextStartedActivityForResult().intent;
        mSearch = Robolectric.buildActivity(LocationListActivity.class, mRequest).setup().get();
    }

    private MenuItem searchItem() {
        return shadowOf(mSearch).getOptionsMenu().findItem(R.id.action_search);
    }

    private void type(String query) throws Exception {
        ((SearchView) MenuItemCompat.getActionView(searchItem())).setQuery(query, false);
        // Setting the query without submitting runs only the text-change path, and settle lets the
        // place load and the list update finish.
        Device.settle();
    }

    private String row(int position, int textId) {
        ListView list = (ListView) mSearch.findViewById(android.R.id.list);
        // Builds the row's view straight from the adapter, so the row need not be laid out on
        // screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
    }

    /** Taps a row and hands the search screen's result back to the main screen. */
    private void handBack(int position) {
        ListView list = (ListView) mSearch.findViewById(android.R.id.list);
        // A row click must finish the search screen. Its result code and intent are then delivered
        // to the main screen against the original request.
        shadowOf(list).performItemClick(position);
        assertTrue(mSearch.isFinishing());
        ShadowActivity search = shadowOf(mSearch);
        shadowOf(mMain).receiveResult(mRequest, search.getResultCode(), search.getResultIntent());
    }

    /** Hands back a row, and lets the main screen's loads settle. */
    private void pick(int position) throws Exception {
        handBack(position);
        Device.settle();
    }

    @Test
    public void typingListsNearbyPlacesUnderTheTypedAddress() throws Exception {
        mMain = Device.launchAt(LAT, LNG, "San Francisco");
        openSearch(R.id.origin);
        assertEquals(LocationListActivity.class.getName(), mRequest.getComponent().getClassName());
        assertTrue(MenuItemCompat.isActionViewExpanded(searchItem()));

        type("coffee");
        ListView list = (ListView) mSearch.findViewById(android.R.id.list);
        // Row 0 repeats the typed text as an address entry, and the places found follow it.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("coffee", row(0, R.id.address));
        assertEquals("Blue Bottle Coffee", row(1, R.id.primary_text));
        assertEquals("66 Mint St, San Francisco", row(1, R.id.secondary_text));
        assertEquals("Philz Coffee", row(2, R.id.primary_text));

        // An empty query clears the list and shows the prompt.
        type("");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("Type a place or an address", ((TextView) mSearch.findViewById(R.id.empty_text)).getText());
        // The reply to a query that was cleared before it came is dropped.
        ((SearchView) MenuItemCompat.getActionView(searchItem())).setQuery("coffee", false);
        // The empty query comes before the coffee reply is settled, and the list must stay empty
        // when that reply lands.
        type("");
        assertEquals(0, list.getAdapter().getCount());

        // Up finishes the search screen.
        shadowOf(mSearch).clickMenuItem(android.R.id.home);
        assertTrue(mSearch.isFinishing());
    }

    @Test
    public void searchWithoutALocationOrWithTheServiceDownShowsWhy() throws Exception {
        mMain = (FragmentActivity) Device.launch();
        openSearch(R.id.destination);
        type("coffee");
        // With no fix yet, typing only shows a toast, and no request goes out.
        assertEquals("Your location is not known yet", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Device.requestsOut());

        Device.gps(LAT, LNG);
        Device.settle();
        // With the service down, the failure toast appears and the progress bar is hidden rather
        // than left spinning.
        StubServer.stop();
        type("park");
        assertEquals("The places could not be loaded", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, mSearch.findViewById(R.id.empty_progress_bar).getVisibility());
    }

    @Test
    public void pickedPlacesAndTypedAddressesBecomeTheOriginOrDestination() throws Exception {
        mMain = Device.launchAt(LAT, LNG, "San Francisco");
        openSearch(R.id.origin);
        type("coffee");
        // Row 1 is the first place below the typed-address row, and its coordinates become the
        // origin.
        pick(1);
        assertEquals(37.7825, LassuLocationManager.getOrigin().latitude, 0);
        assertEquals(-122.4073, LassuLocationManager.getOrigin().longitude, 0);

        // The device's geocoder knows this address within 0.2 degrees of the device.
        DeviceGeocoder.know(37.7880, -122.4075, "San Francisco", "333 Post St", "San Francisco");
        openSearch(R.id.destination);
        type("Post St");
        // Row 0 is the typed address, resolved on the device when the device's geocoder knows a
        // match.
        pick(0);
        assertEquals(37.7880, LassuLocationManager.getDestination().latitude, 0);

        // The device's geocoder does not know this one; the geocoding service does.
        openSearch(R.id.destination);
        type("Ferry Building");
        // The Ferry Building address still becomes the destination although the device's geocoder
        // was not told about it.
        pick(0);
        assertEquals(37.7955, LassuLocationManager.getDestination().latitude, 0);

        openSearch(R.id.destination);
        type("Nowhere Lane");
        // An address that neither source finds shows a toast and leaves the destination at the
        // previous pick.
        pick(0);
        assertEquals("That address could not be found", ShadowToast.getTextOfLatestToast());
        assertEquals(37.7955, LassuLocationManager.getDestination().latitude, 0);

        // The main screen, left before the lookup of a typed address fails, does not crash then.
        openSearch(R.id.destination);
        type("Nowhere Lane");
        // The main screen is destroyed before settle lets the failing lookup finish, and the test
        // passes only if that late reply throws nothing.
        handBack(0);
        Device.launched().pause().stop().destroy();
        Device.settle();
    }
}
