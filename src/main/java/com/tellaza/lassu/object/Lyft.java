/*
 * Fetches nearby vehicles and current pricing for an origin over HTTP; the response's drivers
 * array fills the shared static list sLyfts and its pricing object sets static fare fields.
 * calculateEstimatedPrice turns those fares, or built-in defaults for any fare still null, into a
 * trip price. Loading listeners hear start when getLyfts is called and success or failure when the
 * queued Volley request completes.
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

public class Lyft implements Locatable {

    public static List<Locatable> sLyfts = new ArrayList<Locatable>();
    private static Set<LyftLoadingListener> sLyftLoadingListeners =
            new HashSet<LyftLoadingListener>();

    /**
     * Null means no value parsed yet; calculateEstimatedPrice then uses its built-in default for
     * that fare.
     */
    private static Float sPickupFee;
    private static Float sPricePerMile;
    private static Float sPricePerMinute;
    /**
     * No code here assigns sTrustSecurityFee, so the estimate adds its default of 1.
     */
    private static Float sTrustSecurityFee;
    private static Float sMinimum;
    private static Float sPrimeTimeTip;

    private static float sBestPrice = Float.POSITIVE_INFINITY;

    private long mId;
    private double mLat;
    private double mLng;

    public Lyft() {
    }

    public LatLng getLatLng() {
        return new LatLng(mLat, mLng);
    }

    public static float getBestPrice() {
        return sBestPrice;
    }

    public static void setBestPrice(float bestPrice) {
        sBestPrice = bestPrice;
    }

    /**
     * Argument order is miles then minutes. With all defaults, 2 miles and 10 minutes: 2.25 + 1 +
     * 2.70 + 2.70 = 8.65, above the 5 minimum; a dynamicPricing of 25 then scales it by 125/100 to
     * about 10.81.
     */
    public static float calculateEstimatedPrice(float miles, float minutes) {
        float cost = sPickupFee == null ? 2.25f : sPickupFee;
        cost += sTrustSecurityFee == null ? 1 : sTrustSecurityFee;
        cost += (sPricePerMile == null ? 1.35f : sPricePerMile) * miles;
        cost += (sPricePerMinute == null ? 0.27f : sPricePerMinute) * minutes;

        // The minimum floors the fare before the surcharge, so the surcharge also applies to a
        // floored fare: 3.00 raised to 5 becomes 6.25 at 25.
        cost = Math.max(cost, sMinimum != null ? sMinimum : 5);

        cost *= 100 + (sPrimeTimeTip != null ? sPrimeTimeTip : 0);
        cost /= 100;

        return cost;
    }

    private static void parsePricing(JSONObject pricing) {
        // Each amount string loses its first character before parsing, e.g. "$1.35" gives 1.35; a
        // missing or JSON-null key sets the field to null, restoring its default. A JSONException
        // stops the remaining assignments, so earlier fields take new values and later ones keep
        // old ones.
        try {
            sPickupFee = pricing.isNull("pickup") ? null :
                    Float.parseFloat(pricing.getString("pickup").substring(1));

            sPricePerMile = pricing.isNull("perMile") ? null :
                    Float.parseFloat(pricing.getString("perMile").substring(1));

            sPricePerMinute = pricing.isNull("perMinute") ? null :
                    Float.parseFloat(pricing.getString("perMinute").substring(1));

            sMinimum = pricing.isNull("minimum") ? null :
                    Float.parseFloat(pricing.getString("minimum").substring(1));

            // Read as a whole number and used by calculateEstimatedPrice as a percentage
            // surcharge.
            sPrimeTimeTip = pricing.isNull("dynamicPricing") ? null :
                    (float) pricing.getInt("dynamicPricing");
        } catch (JSONException ignore) {
        }
    }

    public static void parseLyfts(JSONArray drivers) {
        for (int i = 0, len = drivers.length(); i < len; i++) {
            try {
                parse(drivers.getJSONObject(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Position comes from a nested location object; each coordinate is read separately, so a
     * missing location leaves both at 0 while the driver is still added.
     */
    public static void parse(JSONObject lyftDriver) {
        Lyft lyft = new Lyft();

        try {
            lyft.mId = lyftDriver.getLong("id");
        } catch (JSONException ignore) {}

        try {
            lyft.mLat = lyftDriver.getJSONObject("location").getDouble("lat");
        } catch (JSONException ignore) {}

        try {
            lyft.mLng = lyftDriver.getJSONObject("location").getDouble("lng");
        } catch (JSONException ignore) {}

        sLyfts.add(lyft);
    }

    public static void getLyfts(LatLng origin) {
        notifyOnStart();

        String url = new StringBuilder("http://rides-api.example/api/2/lyft")
                .append("?originLat=").append(origin.latitude)
                .append("&originLng=").append(origin.longitude)
                .toString();

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Lyft.sLyfts.clear();
                        try {
                            // Drivers are parsed before pricing in one try, so a missing drivers
                            // array also skips the pricing update and old fares stay, while a
                            // missing pricing object keeps the drivers already parsed; success is
                            // reported either way.
                            JSONArray drivers = response.getJSONArray("drivers");
                            Lyft.parseLyfts(drivers);
                            JSONObject pricing = response.getJSONObject("pricing");
                            Lyft.parsePricing(pricing);
                        } catch (JSONException ignored) {}
                        Lyft.notifyOnSuccess();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Lyft.notifyOnFailure();
            }
        }
        );
        LassuApplication.getRequestQueue().add(req);
    }

    public static void registerLoadingListener(LyftLoadingListener loadingListener) {
        sLyftLoadingListeners.add(loadingListener);
    }

    public static void unregisterLoadingListener(LyftLoadingListener loadingListener) {
        sLyftLoadingListeners.remove(loadingListener);
    }

    /**
     * Listeners are called under the set's monitor; registering or unregistering from inside a
     * callback changes the set during iteration and can throw ConcurrentModificationException.
     */
    public static void notifyOnStart() {
        synchronized (sLyftLoadingListeners) {
            for (LyftLoadingListener loadingListener : sLyftLoadingListeners) {
                loadingListener.onStartLoadingLyfts();
            }
        }
    }

    public static void notifyOnSuccess() {
        synchronized (sLyftLoadingListeners) {
            for (LyftLoadingListener loadingListener : sLyftLoadingListeners) {
                loadingListener.onSuccessLoadingLyfts();
            }
        }
    }

    public static void notifyOnFailure() {
        synchronized (sLyftLoadingListeners) {
            for (LyftLoadingListener loadingListener : sLyftLoadingListeners) {
                loadingListener.onFailureLoadingLyfts();
            }
        }
    }

    public interface LyftLoadingListener {
        public void onStartLoadingLyfts();

        public void onSuccessLoadingLyfts();

        public void onFailureLoadingLyfts();
    }
}
