// Stand-in for Google Play services' LocationRequest (not served): how often the app wants
// location updates. ReactiveLocationProvider reads the interval; the replacement takes every
// enabled provider, so the priority and fastest interval change nothing.
package com.google.android.gms.location;

public final class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long mInterval = 3600000;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return mInterval;
    }
}
