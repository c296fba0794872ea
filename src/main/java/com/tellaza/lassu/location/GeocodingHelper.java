/*
 * Resolves a place name to one coordinate through the Google Geocoding web service, biased toward
 * a bounding box. A single static listener is shared by all calls and receives each outcome.
 * geocodeFailed is reported on URL-encoding failure, network error, or a reply without a usable
 * first result. geocodeSucceeded is reported with that first result's location.
 */
package com.tellaza.lassu.location;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.tellaza.lassu.LassuApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodingHelper {

    public interface GeocodeCallbackListener {
        public void geocodeFailed();

        public void geocodeSucceeded(LatLng latLng);
    }

    /**
     * Static and shared, so whichever listener was set last receives the outcome of every pending
     * request, including requests started earlier. A null value means outcomes are dropped.
     */
    private static GeocodeCallbackListener sGeocodeCallbackListener;

    public static void setGeocodeCallbackListener(GeocodeCallbackListener geocodeCallbackListener) {
        sGeocodeCallbackListener = geocodeCallbackListener;
    }

    public static void geocodeOverNetworkAsynchronously(String locationName,
                                                        double lowerLeftLatitude,
                                                        double lowerLeftLongitude,
                                                        double upperRightLatitude,
                                                        double upperRightLongitude) {
        String url = null;

        try {
            // The box is sent as "lowerLeftLat,lowerLeftLng|upperRightLat,upperRightLng". For
            // example, (1.0, 2.0, 3.0, 4.0) gives "bounds=1.0,2.0|3.0,4.0".
            url = "https://maps.googleapis.com/maps/api/geocode/json?" +
                    "key=YOUR_API_KEY&" +
                    "sensor=true&" +
                    "bounds=" + lowerLeftLatitude + "," + lowerLeftLongitude + "|" +
                    upperRightLatitude + "," + upperRightLongitude + "&" +
                    "address=" + URLEncoder.encode(locationName, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }

        // url stays null only when encoding the name throws, which is reported as a failure
        // without a request.
        if (url == null) {
            if (sGeocodeCallbackListener != null) {
                sGeocodeCallbackListener.geocodeFailed();
            }
        } else {
            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    JSONArray results = null;
                    try {
                        results = response.getJSONArray("results");
                    } catch (JSONException e) {
                        // Do nothing, a failure will be reported later.
                    }
                    LatLng latLng = null;
                    // Only the first result is used, so the service's top match decides the
                    // coordinate.
                    if (results != null && results.length() > 0) {
                        try {
                            JSONObject loc = results.getJSONObject(0).getJSONObject("geometry")
                                    .getJSONObject("location");
                            double lat = loc.getDouble("lat");
                            double lng = loc.getDouble("lng");
                            latLng = new LatLng(lat, lng);
                        } catch (JSONException e) {
                        }
                    }
                    // A null latLng covers both a missing or empty results array and a first
                    // result lacking geometry.location.
                    if (latLng == null) {
                        if (sGeocodeCallbackListener != null) {
                            sGeocodeCallbackListener.geocodeFailed();
                        }
                    } else {
                        if (sGeocodeCallbackListener != null) {
                            sGeocodeCallbackListener.geocodeSucceeded(latLng);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (sGeocodeCallbackListener != null) {
                        sGeocodeCallbackListener.geocodeFailed();
                    }
                }
            });

            // The request has no tag, so it cannot be cancelled by tag like the fragment's
            // searches.
            LassuApplication.getRequestQueue().add(req);
        }
    }
}
