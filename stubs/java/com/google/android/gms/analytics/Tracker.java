// Stand-in for Google Play services' analytics Tracker (needs Google's services, which the host
// lacks): it logs each hit under the tag "Tracker" instead of sending it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class Tracker {

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> sent = new TreeMap<>(hit);
        if (mScreenName != null) {
            sent.put("screen", mScreenName);
        }
        Log.i("Tracker", mTrackingId + " " + sent);
    }
}
