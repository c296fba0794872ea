// Replacement for pl.charmas ReactiveLocationProvider (not served), over Android's LocationManager.
// Like the real one, it emits on the main thread after subscribing returns.
package pl.charmas.android.reactivelocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * Serves locations from Android's LocationManager, not the Google Play services fused provider the
 * real library uses: both observables post their work to the main looper, one picking among
 * enabled providers' cached fixes, the other sharing one listener across every enabled provider
 * until unsubscribing removes it.
 */
public class ReactiveLocationProvider {

    private final LocationManager mLocationManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public ReactiveLocationProvider(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Emits the newest location that any provider has cached, if there is one, then completes.
     */
    public Observable<Location> getLastKnownLocation() {
        return Observable.create(new Observable.OnSubscribe<Location>() {
            @Override
            public void call(final Subscriber<? super Location> subscriber) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Location newest = null;
                        for (String provider : mLocationManager.getProviders(true)) {
                            Location location = mLocationManager.getLastKnownLocation(provider);
                            // The fix with the later getTime() wins; on a tie, the provider listed
                            // first keeps its place.
                            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                                newest = location;
                            }
                        }
                        if (!subscriber.isUnsubscribed()) {
                            if (newest != null) {
                                subscriber.onNext(newest);
                            }
                            subscriber.onCompleted();
                        }
                    }
                });
            }
        });
    }

    /**
     * Emits each fix of every enabled provider until unsubscribed.
     */
    public Observable<Location> getUpdatedLocation(final LocationRequest request) {
        return Observable.create(new Observable.OnSubscribe<Location>() {
            @Override
            public void call(final Subscriber<? super Location> subscriber) {
                final LocationListener listener = new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        subscriber.onNext(location);
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                    }
                };
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!subscriber.isUnsubscribed()) {
                            for (String provider : mLocationManager.getProviders(true)) {
                                mLocationManager.requestLocationUpdates(provider, request.getInterval(), 0,
                                        listener, Looper.getMainLooper());
                            }
                        }
                    }
                });
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        mLocationManager.removeUpdates(listener);
                    }
                }));
            }
        });
    }
}
