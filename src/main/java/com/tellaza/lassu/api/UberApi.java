/*
 * Exposes two Uber estimate endpoints as RxJava Observables. Each method builds the complete HTTPS
 * URL up front, with the server token and coordinates as query parameters, and returns an
 * Observable that sends nothing until it is subscribed. Each subscription then adds a new
 * GetRequest to the shared Volley queue, so subscribing twice sends two requests. A decoded
 * response is emitted once and then completes; any Volley error, including a ParseError from JSON
 * decoding, goes to onError.
 */
package com.tellaza.lassu.api;

import android.net.Uri;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLng;
import com.tellaza.lassu.LassuApplication;
import com.tellaza.lassu.model.uber.PriceEstimateResponse;
import com.tellaza.lassu.model.uber.TimeEstimateResponse;

import rx.Observable;
import rx.Subscriber;

public class UberApi {
    /**
     * Sent as the server_token query parameter on every request this instance builds.
     */
    private final String mServerToken;

    public UberApi(String serverToken) {
        mServerToken = serverToken;
    }

    public Observable<PriceEstimateResponse> getPriceEstimates(LatLng origin, LatLng destination) {
        // Coordinates are written with String.valueOf(double), and appendQueryParameter encodes
        // each value. For example, origin (37.7749, -122.4194) becomes
        // start_latitude=37.7749&start_longitude=-122.4194.
        final Uri uri = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("api.uber.com")
                .encodedPath("/v1/estimates/price")
                .appendQueryParameter("server_token", mServerToken)
                .appendQueryParameter("start_latitude", String.valueOf(origin.latitude))
                .appendQueryParameter("start_longitude", String.valueOf(origin.longitude))
                .appendQueryParameter("end_latitude", String.valueOf(destination.latitude))
                .appendQueryParameter("end_longitude", String.valueOf(destination.longitude))
                .build();
        return Observable.create(new Observable.OnSubscribe<PriceEstimateResponse>() {
            @Override
            public void call(final Subscriber<? super PriceEstimateResponse> subscriber) {
                Request<PriceEstimateResponse> request = new GetRequest<>(uri.toString(), PriceEstimateResponse.class, new Response.Listener<PriceEstimateResponse>() {
                    @Override
                    public void onResponse(PriceEstimateResponse response) {
                        // Listener callbacks run on Volley's delivery thread, so the subscriber
                        // receives onNext and onCompleted there unless it switches threads itself.
                        subscriber.onNext(response);
                        subscriber.onCompleted();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        subscriber.onError(error);
                    }
                });

                // The queue comes from the LassuApplication static, so this only works after the
                // application's onCreate has run.
                LassuApplication.getRequestQueue().add(request);
            }
        });
    }

    /**
     * The time endpoint needs only a start point; apart from that, the URL differs from the price
     * request only in its path.
     */
    public Observable<TimeEstimateResponse> getTimeEstimates(LatLng origin) {
        final Uri uri = new Uri.Builder()
                .scheme("https")
                .encodedAuthority("api.uber.com")
                .encodedPath("/v1/estimates/time")
                .appendQueryParameter("server_token", mServerToken)
                .appendQueryParameter("start_latitude", String.valueOf(origin.latitude))
                .appendQueryParameter("start_longitude", String.valueOf(origin.longitude))
                .build();

        return Observable.create(new Observable.OnSubscribe<TimeEstimateResponse>() {
            @Override
            public void call(final Subscriber<? super TimeEstimateResponse> subscriber) {
                Request<TimeEstimateResponse> request = new GetRequest<>(uri.toString(), TimeEstimateResponse.class, new Response.Listener<TimeEstimateResponse>() {
                    @Override
                    public void onResponse(TimeEstimateResponse response) {
                        subscriber.onNext(response);
                        subscriber.onCompleted();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        subscriber.onError(error);
                    }
                });

                LassuApplication.getRequestQueue().add(request);
            }
        });
    }
}
