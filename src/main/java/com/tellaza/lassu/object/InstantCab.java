/*
 * Fetches nearby vehicles for an origin over HTTP and keeps them, parsed from the response's
 * drivers array, in the shared static list sInstantCabs. getInstantCabs notifies registered
 * loading listeners of the start, queues a Volley GET, and its handlers later notify success or
 * failure. Each instance records id, position, time_taken and distance, but only the position is
 * exposed, via getLatLng. A static best price, starting at positive infinity, can be set and read.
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

public class InstantCab implements Locatable {

    public static List<Locatable> sInstantCabs = new ArrayList<Locatable>();
    /**
     * Collections.synchronizedSet locks the set for add and remove but not for iteration, so the
     * notify methods lock the same set by hand.
     */
    public static Set<InstantCabLoadingListener> sInstantCabLoadingListeners =
            Collections.synchronizedSet(new HashSet<InstantCabLoadingListener>());

    /**
     * Positive infinity means no price recorded yet; any finite price compares lower.
     */
    private static float sBestPrice = Float.POSITIVE_INFINITY;
    private int mId;
    private double mLatitude;
    private double mLongitude;
    private int mTimeTaken;
    private double mDistance;

    public InstantCab() {
    }

    public LatLng getLatLng() {
        return new LatLng(mLatitude, mLongitude);
    }

    public static float getBestPrice() {
        return sBestPrice;
    }

    public static void setBestPrice(float bestPrice) {
        sBestPrice = bestPrice;
    }

    public static int getNumInstantCabs() {
        return sInstantCabs == null ? 0 : sInstantCabs.size();
    }

    public static void parseCollection(JSONArray jsonArray) {
        // Each entry is parsed independently; a non-object entry is printed and skipped.
        for (int i = 0, length = jsonArray.length(); i < length; i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                parse(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each key is read in its own try, so a missing or mistyped one leaves that field at 0 while
     * the rest still parse and the cab is still added; position comes from the lat and lng keys.
     */
    public static void parse(JSONObject jsonObject) {
        InstantCab instantCab = new InstantCab();
        try {
            instantCab.mId = jsonObject.getInt("id");
        } catch (JSONException ignore) {}

        try {
            instantCab.mLatitude = jsonObject.getDouble("lat");
        } catch (JSONException ignore) {}

        try {
            instantCab.mLongitude = jsonObject.getDouble("lng");
        } catch (JSONException ignore) {}

        try {
            instantCab.mTimeTaken = jsonObject.getInt("time_taken");
        } catch (JSONException ignore) {}

        try {
            instantCab.mDistance = jsonObject.getDouble("distance");
        } catch (JSONException ignore) {}

        sInstantCabs.add(instantCab);
    }

    public static void getInstantCabs(LatLng origin) {
        notifyOnStart();

        // origin must be non-null; its latitude and longitude become the originLat and originLng
        // query values.
        String url = new StringBuilder("http://rides-api.example/api/1/instantcab")
                .append("?originLat=").append(origin.latitude)
                .append("&originLng=").append(origin.longitude)
                .toString();

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared first, so the list holds only this response.
                        InstantCab.sInstantCabs.clear();
                        // Stays null when drivers is missing or not an array, so nothing is parsed
                        // and the list stays empty, yet success is still reported.
                        JSONArray drivers = null;
                        try {
                            drivers = response.getJSONArray("drivers");
                        } catch (JSONException ignore) {}
                        if (drivers != null) {
                            InstantCab.parseCollection(drivers);
                        }
                        InstantCab.notifyOnSuccess();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                InstantCab.notifyOnFailure();
            }
        }
        );
        // Until a response arrives, sInstantCabs still holds the previous result.
        LassuApplication.getRequestQueue().add(req);
    }

    public static void registerLoadingListener(InstantCabLoadingListener loadingListener) {
        sInstantCabLoadingListeners.add(loadingListener);
    }

    public static void unregisterLoadingListener(InstantCabLoadingListener loadingListener) {
        sInstantCabLoadingListeners.remove(loadingListener);
    }

    public static void notifyOnStart() {
        // Listeners run under the set's lock, so another thread's register or unregister waits
        // until the loop ends; the same thread changing the set mid-loop can throw
        // ConcurrentModificationException.
        synchronized (sInstantCabLoadingListeners) {
            for (InstantCabLoadingListener loadingListener : sInstantCabLoadingListeners) {
                loadingListener.onStartLoadingInstantCabs();
            }
        }
    }

    public static void notifyOnSuccess() {
        synchronized (sInstantCabLoadingListeners) {
            for (InstantCabLoadingListener loadingListener : sInstantCabLoadingListeners) {
                loadingListener.onSuccessLoadingInstantCabs();
            }
        }
    }

    public static void notifyOnFailure() {
        synchronized (sInstantCabLoadingListeners) {
            for (InstantCabLoadingListener loadingListener : sInstantCabLoadingListeners) {
                loadingListener.onFailureLoadingInstantCabs();
            }
        }
    }

    /**
     * For each getInstantCabs call, start fires first, then success or failure once the request
     * completes.
     */
    public interface InstantCabLoadingListener {
        public void onStartLoadingInstantCabs();

        public void onSuccessLoadingInstantCabs();

        public void onFailureLoadingInstantCabs();
    }
}
