/*
 * Fetches nearby vehicles for an origin over HTTP, parses each entry of the response's drivers
 * array into an instance, and keeps them in the shared static list sFlywheels. getFlywheels first
 * tells every registered loading listener that loading started, then queues a Volley GET; its
 * response handler replaces the list contents and reports success, and its error handler reports
 * failure. Instances expose only their position, through getLatLng.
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Flywheel implements Locatable {

    /**
     * Cleared at the start of each response handler and refilled entry by entry.
     */
    public static List<Locatable> sFlywheels = new ArrayList<Locatable>();
    private static Set<FlywheelLoadingListener> sFlywheelLoadingListeners =
            new HashSet<FlywheelLoadingListener>();

    private static float sBestPrice = Float.POSITIVE_INFINITY;

    private long mId;
    private String mName;
    private double mLatitude;
    private double mLongitude;

    public Flywheel() {
    }

    public LatLng getLatLng() {
        return new LatLng(mLatitude, mLongitude);
    }

    public static void setBestPrice(float bestPrice) {
        sBestPrice = bestPrice;
    }

    /**
     * Returns 0 when the list reference is null, since the public field can be reassigned.
     */
    public static int getNumFlywheels() {
        return sFlywheels == null ? 0 : sFlywheels.size();
    }

    public static void parseFlywheels(JSONArray drivers) {
        // A non-object entry throws JSONException, which is printed and skipped so later entries
        // still parse.
        for (int i = 0, len = drivers.length(); i < len; i++) {
            try {
                parse(drivers.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each key is read in its own try, so a missing or mistyped one leaves only that field at its
     * default (0 or null) and the instance is still added; an entry lacking latitude lands at
     * latitude 0.0.
     */
    public static void parse(JSONObject flywheelJson) {
        Flywheel flywheel = new Flywheel();

        try {
            flywheel.mId = flywheelJson.getLong("id");
        } catch (JSONException ignore) {}

        try {
            flywheel.mName = flywheelJson.getString("name");
        } catch (JSONException ignore) {}

        try {
            flywheel.mLatitude = flywheelJson.getDouble("latitude");
        } catch (JSONException ignore) {}

        try {
            flywheel.mLongitude = flywheelJson.getDouble("longitude");
        } catch (JSONException ignore) {}

        sFlywheels.add(flywheel);
    }

    public static void getFlywheels(LatLng origin) {
        notifyOnStart();

        // The query carries the origin's latitude and longitude as decimal text; origin must be
        // non-null.
        String url = new StringBuilder("http://rides-api.example/api/1/flywheel")
                .append("?originLat=").append(origin.latitude)
                .append("&originLng=").append(origin.longitude)
                .toString();

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Cleared before parsing so the list holds only this response; a missing
                        // drivers array leaves it empty, yet success is still reported.
                        Flywheel.sFlywheels.clear();
                        try {
                            JSONArray drivers = response.getJSONArray("drivers");
                            Flywheel.parseFlywheels(drivers);
                        } catch (JSONException ignored) {}
                        Flywheel.notifyOnSuccess();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Flywheel.notifyOnFailure();
            }
        }
        );
        // By the time the queued request completes, listeners have already had
        // onStartLoadingFlywheels.
        LassuApplication.getRequestQueue().add(req);
    }

    public static void registerLoadingListener(FlywheelLoadingListener loadingListener) {
        sFlywheelLoadingListeners.add(loadingListener);
    }

    public static void unregisterLoadingListener(FlywheelLoadingListener loadingListener) {
        sFlywheelLoadingListeners.remove(loadingListener);
    }

    public static void notifyOnStart() {
        // Callbacks run while holding the set's monitor; a listener that registers or unregisters
        // from inside one changes the HashSet during iteration, which can throw
        // ConcurrentModificationException.
        synchronized (sFlywheelLoadingListeners) {
            for (FlywheelLoadingListener loadingListener : sFlywheelLoadingListeners) {
                loadingListener.onStartLoadingFlywheels();
            }
        }
    }

    public static void notifyOnSuccess() {
        synchronized (sFlywheelLoadingListeners) {
            for (FlywheelLoadingListener loadingListener : sFlywheelLoadingListeners) {
                loadingListener.onSuccessLoadingFlywheels();
            }
        }
    }

    public static void notifyOnFailure() {
        synchronized (sFlywheelLoadingListeners) {
            for (FlywheelLoadingListener loadingListener : sFlywheelLoadingListeners) {
                loadingListener.onFailureLoadingFlywheels();
            }
        }
    }

    public interface FlywheelLoadingListener {
        public void onStartLoadingFlywheels();

        public void onSuccessLoadingFlywheels();

        public void onFailureLoadingFlywheels();
    }
}
