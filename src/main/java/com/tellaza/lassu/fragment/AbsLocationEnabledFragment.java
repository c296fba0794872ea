/*
 * Base fragment that feeds device location into the static LassuLocationManager. onCreate asks
 * once for the last known location to get a quick first fix. Each onStart then subscribes to
 * periodic updates and onStop ends them, so updates only arrive while the fragment is started.
 * Every fix replaces the current location, but origin and destination are filled from a fix only
 * while they are unset. The one exception is a fresh start, where the last known location also
 * replaces an existing origin. Both error handlers are empty, so a location failure leaves the
 * manager unchanged.
 */
package com.tellaza.lassu.fragment;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.model.LatLng;
import com.tellaza.lassu.manager.LassuLocationManager;

import pl.charmas.android.reactivelocation.ReactiveLocationProvider;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Fragment that attempts to return the current location of the device as quickly and smoothly as possible
 * using the last known location and location updates.
 */
public abstract class AbsLocationEnabledFragment extends Fragment {

    /**
     * Created in onCreate with the activity as context, so it already exists when onStart
     * subscribes.
     */
    private ReactiveLocationProvider mReactiveLocationProvider;

    /**
     * Visible to subclasses; it is read when onStart subscribes, so changes made after that apply
     * only from the next start.
     */
    protected LocationRequest mLocationRequest;

    private Subscription mLocationSubscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReactiveLocationProvider = new ReactiveLocationProvider(getActivity());
        mLocationRequest = new LocationRequest();
        // Both intervals are 30 * 1000 = 30000 ms, so updates are requested about every 30 seconds
        // and no faster, at balanced-power accuracy.
        mLocationRequest.setInterval(30 * 1000);
        mLocationRequest.setFastestInterval(30 * 1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        mReactiveLocationProvider
                .getLastKnownLocation()
                .subscribe(new Action1<Location>() {
                    @Override
                    public void call(Location location) {
                        // A null here means the device has no cached fix, and nothing in the
                        // manager changes.
                        if (location != null) {
                            LassuLocationManager.setCurrentLocation(location);
                            // Overwrites the origin on a fresh start. A recreated fragment keeps
                            // the origin that is already set.
                            if (savedInstanceState == null || LassuLocationManager.getOrigin() == null)
                                LassuLocationManager.setOrigin(new LatLng(location.getLatitude(), location.getLongitude()), "Last known location");
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Kept so that onStop can end the updates. Each start subscribes again.
        mLocationSubscription = mReactiveLocationProvider
                .getUpdatedLocation(mLocationRequest)
                .subscribe(new Action1<Location>() {
                    @Override
                    public void call(Location location) {
                        newLocationAvailable(location);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check covers an onStop that has no earlier subscription, and the isUnsubscribed
        // check skips a subscription that has already ended.
        if(mLocationSubscription != null && !mLocationSubscription.isUnsubscribed()) {
            mLocationSubscription.unsubscribe();
        }
    }

    /**
     * For example, a first fix at (37.77, -122.42) with neither origin nor destination set gives
     * both of them that same LatLng; later fixes change only the current location.
     */
    private void newLocationAvailable(Location location) {
        if (location != null) {
            LatLng newLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            LassuLocationManager.setCurrentLocation(location);

            // Only set the origin and destination if they are not set yet
            if (LassuLocationManager.getOrigin() == null)
                LassuLocationManager.setOrigin(newLatLng, "AbsLocationEnabledFragment.newLocationAvailable()");
            if (LassuLocationManager.getDestination() == null)
                LassuLocationManager.setDestination(newLatLng, "AbsLocationEnabledFragment.newLocationAvailable()");
        }
    }
}
