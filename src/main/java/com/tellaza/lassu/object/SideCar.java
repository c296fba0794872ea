/*
 * Fetches nearby drivers and their fares for an origin and destination, and keeps them in a shared
 * static list. getSideCarsAndPrices tells registered listeners that loading has started, then
 * queues a GET request. On a response it clears the list, parses each driver object into a
 * SideCar, recomputes the lowest price and then notifies success. A network error notifies failure
 * instead and leaves the list and price as they were. Because the list, the lowest price and the
 * listener set are all static, every caller sees the result of the latest fetch.
 */
package com.tellaza.lassu.object;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.tellaza.lassu.LassuApplication;
import com.tellaza.lassu.interfaces.Locatable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SideCar implements Locatable {
    /**
     * Lowest price among the loaded drivers; positive infinity is what an empty list yields, so it
     * also means no driver has been priced.
     */
    private static float sBestPrice = Float.POSITIVE_INFINITY;
    public static List<Locatable> sSideCars = new ArrayList<Locatable>();
    /**
     * Wrapped with Collections.synchronizedSet, and the notify methods lock this same set while
     * iterating, as iteration over such a wrapper requires.
     */
    public static Set<SideCarLoadingListener> sSideCarLoadingListeners = Collections.synchronizedSet(new HashSet<SideCarLoadingListener>());

    private int mDriverId;
    private double mLat;
    private double mLng;
    private double mDistance;
    private float mPrice;
    private float mFareMultiplier;

    @Override
    public LatLng getLatLng() {
        return new LatLng(mLat, mLng);
    }

    public static float getCurrentBestPrice() {
        return sBestPrice;
    }

    /**
     * Rescans the whole list starting from infinity, so a price from an earlier fetch cannot
     * survive. For example, prices 7.5, 5.0 and 9.0 give 5.0. Each entry is cast to SideCar, so
     * the list may only hold SideCar instances.
     */
    private static void setCurrentBestPrice() {
        sBestPrice = Float.POSITIVE_INFINITY;
        for (Locatable sideCar : sSideCars) {
            float currPrice = ((SideCar) sideCar).mPrice;
            if (currPrice < sBestPrice) {
                sBestPrice = currPrice;
            }
        }
    }

    /**
     * Appends without clearing, so the caller clears the list first, as onResponse does; an entry
     * that is not a JSON object is skipped.
     */
    public static void parseDrivers(JSONArray drivers) {
        for (int i = 0; i < drivers.length(); i++) {
            try {
                sSideCars.add(parse(drivers.getJSONObject(i)));
            } catch (JSONException jsonException) {}
        }
    }

    /**
     * Each field is read in its own try block, so one missing or non-numeric field leaves only
     * that field at its default of zero. A driver without "Price" therefore reads as costing 0.
     */
    public static SideCar parse(JSONObject object) {
        SideCar sideCar = new SideCar();
        try {
            sideCar.mDriverId = object.getInt("DriverID");
        } catch (JSONException jsonException) {}
        try {
            sideCar.mLat = object.getDouble("Latitude");
        } catch (JSONException jsonException) {}
        try {
            sideCar.mLng = object.getDouble("Longitude");
        } catch (JSONException jsonException) {}
        try {
            sideCar.mDistance = object.getDouble("Distance");
        } catch (JSONException jsonException) {}
        try {
            sideCar.mPrice = (float) object.getDouble("Price");
        } catch (JSONException jsonException) {}
        try {
            sideCar.mFareMultiplier =
                    (float) object.getDouble("FareMultiplier");
        } catch (JSONException jsonException) {}
        return sideCar;
    }

    public static void getSideCarsAndPrices(LatLng origin, LatLng destination) {
        // Listeners hear the start before the request is queued, so they get it even if the
        // request fails at once.
        notifyOnStart();

        String url = "http://rides.example/api/1/sidecar?originLat=" + origin.latitude
                + "&originLng=" + origin.longitude
                + "&destLat=" + destination.latitude
                + "&destLng=" + destination.longitude;

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.GET, url,
                null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // If the response has no "drivers" array, the list stays empty and the best price
                // is not recomputed, but success is still notified.
                sSideCars.clear();
                try {
                    JSONArray drivers = response.getJSONArray("drivers");
                    parseDrivers(drivers);
                    setCurrentBestPrice();
                } catch (JSONException jsonException) {}

                notifyOnSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                notifyOnFailure();
            }
        });

        // The request runs asynchronously, so this method returns before any listener hears
        // success or failure.
        LassuApplication.getRequestQueue().add(jsObjRequest);
    }

    public static void registerLoadingListener(SideCarLoadingListener loadingListener) {
        sSideCarLoadingListeners.add(loadingListener);
    }

    public static void unregisterLoadingListener(SideCarLoadingListener loadingListener) {
        sSideCarLoadingListeners.remove(loadingListener);
    }

    public static void notifyOnStart() {
        synchronized (sSideCarLoadingListeners) {
            for (SideCarLoadingListener loadingListener : sSideCarLoadingListeners) {
                loadingListener.onStartLoadingSideCars();
            }
        }
    }

    public static void notifyOnSuccess() {
        synchronized (sSideCarLoadingListeners) {
            for (SideCarLoadingListener loadingListener : sSideCarLoadingListeners) {
                loadingListener.onSuccessLoadingSideCars();
            }
        }
    }

    public static void notifyOnFailure() {
        synchronized (sSideCarLoadingListeners) {
            for (SideCarLoadingListener loadingListener : sSideCarLoadingListeners) {
                loadingListener.onFailureLoadingSideCars();
            }
        }
    }


    /**
     * Callbacks run one listener at a time while the set's lock is held.
     */
    public interface SideCarLoadingListener {
        public void onStartLoadingSideCars();
        public void onSuccessLoadingSideCars();
        public void onFailureLoadingSideCars();
    }
}
