package com.tellaza.lassu.location;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.tellaza.lassu.LassuApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the Directions web service. The response goes to the listener as raw JSON, and the
 * static helpers read figures from the first leg of the first route.
 */
public class GoogleDirectionsApi {

    public interface DirectionLoadingListener {
        public void onStartLoadingDirections();

        public void onSuccessLoadingDirections(JSONObject response);

        public void onFailureLoadingDirections();
    }

    /**
     * Callbacks are skipped while this is null, so a response that arrives after clearing it is
     * dropped.
     */
    private DirectionLoadingListener mDirectionLoadingListener;
    private static String sUrlBase = "https://maps.googleapis.com/maps/api/directions/json";

    /**
     * Sets the listener for loading directions. Should be set to null when the calling
     * object is no longer in control.
     *
     * @param directionLoadingListener The listener for when directions are loaded.
     */
    public void setDirectionLoadingListener(DirectionLoadingListener directionLoadingListener) {
        this.mDirectionLoadingListener = directionLoadingListener;
    }

    /**
     * Returns the first leg of the first route, or null if any level is missing or empty. An empty
     * array makes getJSONObject(0) throw, which is caught, so callers can fall back to defaults.
     */
    private static JSONObject getLegs(JSONObject object) {
        JSONArray routes = null;
        if (object != null) {
            try {
                routes = object.getJSONArray("routes");
            } catch (JSONException e) {
                // Fall through with the default value.
            }
        }

        JSONArray legs = null;
        if (routes != null) {
            try {
                legs = routes.getJSONObject(0).getJSONArray("legs");
            } catch (JSONException e) {
                // Fall through with the default value.
            }
        }

        JSONObject firstLeg = null;
        if (legs != null) {
            try {
                firstLeg = legs.getJSONObject(0);
            } catch (JSONException e) {
                // Fall through with the default value.
            }
        }

        return firstLeg;
    }

    /**
     * Distance of the first leg in miles, or 0 if it is missing. For example, a value of 16093.4
     * meters gives 10 miles.
     */
    public static float getDistanceFloat(JSONObject object) {
        JSONObject legs = getLegs(object);
        JSONObject distance = null;
        if (legs != null) {
            try {
                distance = legs.getJSONObject("distance");
            } catch (JSONException e) {
                // Fall through with the default value.
            }
        }

        float distanceFloat = 0f;
        if (distance != null) {
            try {
                distanceFloat = (float) distance.getDouble("value");
            } catch (JSONException e) {
                // Fall through with the default value.
            }
        }

        // Finds the distance in meters, then divide by (1609.34 meters / 1 mile) to get miles.
        return distanceFloat / 1609.34f;
    }

    /**
     * The service's own readable duration text, or "NA" if it is missing.
     */
    public static String getDurationText(JSONObject object) {
        JSONObject legs = getLegs(object);
        JSONObject duration = null;
        if (legs != null) {
            try {
                duration = legs.getJSONObject("duration");
            } catch (JSONException e) {
                // Fall through with the default value.
            }
        }

        String durationText = null;
        if (duration != null) {
            try {
                durationText = duration.getString("text");
            } catch (JSONException e) {
                // Fall through with the default value.
            }
        }

        if (durationText == null) {
            durationText = "NA";
        }

        return durationText;
    }

    /**
     * Duration of the first leg in minutes, or 0 if it is missing. For example, 930 seconds gives
     * 15.5.
     */
    public static float getDurationFloat(JSONObject object) {
        JSONObject legs = getLegs(object);
        JSONObject duration = null;
        if (legs != null) {
            try {
                duration = legs.getJSONObject("duration");
            } catch (JSONException e) {
                // Fall through with the default value.
            }
        }

        float durationFloat = 0f;
        if (duration != null) {
            try {
                durationFloat = (float) duration.getDouble("value");
            } catch (JSONException e) {
                // Fall through with the default value.
            }
        }

        // Finds the time in seconds, then divide by (60 seconds / 1 minute) to get minutes.
        return durationFloat / 60f;
    }

    /**
     * Asynchronously call the Google Maps Directions API and pass back the JSON object response
     * to the DirectionLoadingListener.
     *
     * @param origin      The starting latitude and longitude.
     * @param destination The ending latitude and longitude.
     */
    public void getDirections(LatLng origin, LatLng destination) {
        // The start notice fires synchronously, before the request is queued. origin and
        // destination must be non-null.
        if (mDirectionLoadingListener != null) {
            mDirectionLoadingListener.onStartLoadingDirections();
        }

        String url =
                sUrlBase + "?" +
                        "origin=" + origin.latitude + "," + origin.longitude + "&" +
                        "destination=" + destination.latitude + "," + destination.longitude + "&" +
                        "sensor=true&" +
                        "key=YOUR_API_KEY";

        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Any parsed JSON body counts as success, whatever its status field says.
                        // The static helpers fall back to defaults when routes are missing.
                        if (mDirectionLoadingListener != null) {
                            mDirectionLoadingListener.onSuccessLoadingDirections(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors and bodies that do not parse as JSON land here.
                if (mDirectionLoadingListener != null) {
                    mDirectionLoadingListener.onFailureLoadingDirections();
                }
            }
        });

        LassuApplication.getRequestQueue().add(req);

    }

}
