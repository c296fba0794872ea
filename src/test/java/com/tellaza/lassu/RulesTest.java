/*
 * Unit checks on the arithmetic and parsing that the prices and pickup times rest on. They cover
 * Lyft's pricing before and after its pricing load, the taxi rates per city, the readings taken
 * from a directions response, Uber's minute rounding, the car parsers and GetRequest's parsing of
 * a response body. Most call static methods directly. The Lyft test starts StubServer and settles
 * so that the pricing and car loads come back.
 */
package com.tellaza.lassu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.google.android.gms.maps.model.LatLng;
import com.tellaza.lassu.api.GetRequest;
import com.tellaza.lassu.location.GoogleDirectionsApi;
import com.tellaza.lassu.manager.TaxiPriceManager;
import com.tellaza.lassu.model.uber.PriceEstimateResponse;
import com.tellaza.lassu.model.uber.TimeEstimate;
import com.tellaza.lassu.object.Flywheel;
import com.tellaza.lassu.object.InstantCab;
import com.tellaza.lassu.object.Lyft;
import com.tellaza.lassu.object.SideCar;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import host.Device;
import host.StubServer;

/** The rules that prices, pickup times and loads rest on. */
public class RulesTest extends AppTest {

    @Test
    public void lyftPriceFromDefaultOrParsedPricingAndTheMinimum() throws Exception {
        // No Lyft load has run yet in this test, so these results come from Lyft's default
        // pricing; the arguments are miles and then minutes.
        assertEquals(10.00f, Lyft.calculateEstimatedPrice(3, 10), 0.001f);
        assertEquals(5.00f, Lyft.calculateEstimatedPrice(0, 0), 0.001f);

        StubServer.start();
        Lyft.getLyfts(new LatLng(LAT, LNG));
        Device.settle();
        // $2.75 pickup, $1 trust fee, $1.90 a mile, $0.35 a minute, $6.00 at least.
        assertEquals(12.95f, Lyft.calculateEstimatedPrice(3, 10), 0.001f);
        // For 3 miles and 10 minutes, 2.75 + 1 + 1.90 × 3 + 0.35 × 10 = 12.95 above. For no
        // distance or time, 3.75 is raised to the 6.00 minimum.
        assertEquals(6.00f, Lyft.calculateEstimatedPrice(0, 0), 0.001f);

        // Few Lyfts near Lake Merritt: 25% prime time.
        Lyft.getLyfts(new LatLng(37.8044, -122.2579));
        Device.settle();
        // Prime time multiplies the fare: 12.95 × 1.25 = 16.1875.
        assertEquals(16.1875f, Lyft.calculateEstimatedPrice(3, 10), 0.001f);
    }

    @Test
    public void taxiRatesByCity() {
        // The city map is keyed by lower-case name, and the DEFAULT city prices the same trip at
        // 10.00.
        assertEquals(16.22f, TaxiPriceManager.City.SAN_FRANCISCO.calculateEstimatedPrice(10, 3), 0.001f);
        assertEquals(TaxiPriceManager.City.SOUTH_SAN_FRANCISCO, TaxiPriceManager.sCityMap.get("south san francisco"));
        assertEquals(10.00f, TaxiPriceManager.City.DEFAULT.calculateEstimatedPrice(10, 3), 0.001f);
    }

    @Test
    public void directionsReadingsAndTheirDefaults() throws Exception {
        JSONObject response = new JSONObject("{\"routes\":[{\"legs\":[{\"distance\":{\"value\":16093.4},"
                + "\"duration\":{\"value\":930,\"text\":\"16 mins\"}}]}]}");
        // Distance is read in metres and returned in miles: 16093.4 / 1609.34 = 10. Duration is
        // read in seconds and returned in minutes: 930 / 60 = 15.5. The duration text is passed
        // through as given.
        assertEquals(10f, GoogleDirectionsApi.getDistanceFloat(response), 0.001f);
        assertEquals(15.5f, GoogleDirectionsApi.getDurationFloat(response), 0.001f);
        assertEquals("16 mins", GoogleDirectionsApi.getDurationText(response));

        // A response without routes and one with an empty routes array both give 0 and NA instead
        // of throwing.
        for (String missing : new String[]{"{\"status\":\"NOT_FOUND\"}", "{\"routes\":[]}"}) {
            JSONObject empty = new JSONObject(missing);
            assertEquals(0f, GoogleDirectionsApi.getDistanceFloat(empty), 0f);
            assertEquals(0f, GoogleDirectionsApi.getDurationFloat(empty), 0f);
            assertEquals("NA", GoogleDirectionsApi.getDurationText(empty));
        }
    }

    @Test
    public void uberPickupTimeInRoundedMinutes() {
        TimeEstimate estimate = new TimeEstimate();
        // 90 s is 1.5 minutes, shown as 2 mins, and 300 s is exactly 5.
        estimate.estimate = 90;
        assertEquals("2 mins", estimate.toMinsString());
        estimate.estimate = 300;
        assertEquals("5 mins", estimate.toMinsString());
    }

    @Test
    public void ridesParsersSkipABadEntry() throws Exception {
        // Each array holds a full object, a string and an object that lacks most fields. A count
        // of 2 means the string is skipped while the sparse object is still kept.
        SideCar.parseDrivers(new JSONArray("[{\"DriverID\":1,\"Price\":9.5},\"bad\",{\"DriverID\":2}]"));
        Lyft.parseLyfts(new JSONArray("[{\"id\":1,\"location\":{\"lat\":1,\"lng\":2}},\"bad\",{\"id\":2}]"));
        InstantCab.parseCollection(new JSONArray("[{\"id\":1,\"lat\":1,\"lng\":2},\"bad\",{\"id\":2}]"));
        Flywheel.parseFlywheels(new JSONArray("[{\"id\":1,\"latitude\":1,\"longitude\":2},\"bad\",{\"id\":2}]"));
        assertEquals(2, SideCar.sSideCars.size());
        assertEquals(2, Lyft.sLyfts.size());
        assertEquals(2, InstantCab.getNumInstantCabs());
        assertEquals(2, Flywheel.getNumFlywheels());
        // The first Lyft takes its longitude from the lng of its nested location object.
        assertEquals(2.0, Lyft.sLyfts.get(0).getLatLng().longitude, 0);
    }

    @Test
    public void getRequestReadsUtf8AndTurnsABadBodyIntoAParseError() {
        // The anonymous subclass exposes parseNetworkResponse for a raw body, and a
        // NetworkResponse built from bytes alone has no headers.
        var request = new GetRequest<PriceEstimateResponse>(
                "https://api.uber.com/v1/estimates/price", PriceEstimateResponse.class, null, null) {
            Response<PriceEstimateResponse> parse(String body) {
                return parseNetworkResponse(new NetworkResponse(body.getBytes(StandardCharsets.UTF_8)));
            }
        };
        // The body's Content-Type names no charset, as JSON's needs none.
        String body = "{\"prices\":[{\"display_name\":\"uberX\",\"estimate\":\"€5-7\"}]}";
        // The euro sign comes through intact, so the body is decoded as UTF-8 rather than
        // ISO-8859-1, which Volley's header-based charset falls back to.
        assertEquals("€5-7", request.parse(body).result.prices.get(0).estimate);
        // A body that is not JSON comes back as an error Response holding a ParseError, rather
        // than as a thrown exception.
        assertTrue(request.parse("<html>Service Unavailable</html>").error instanceof ParseError);
    }
}
