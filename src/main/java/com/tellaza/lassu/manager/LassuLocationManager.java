/*
 * Keeps the app-wide current location, trip origin and trip destination in static fields, each
 * read and written under its own read-write lock so readers proceed together while a writer
 * excludes them. Setting the origin or destination also calls the one registered change listener
 * for that value and posts an analytics event on the application event bus, both while that
 * value's write lock is still held.
 */
package com.tellaza.lassu.manager;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.tellaza.lassu.LassuApplication;
import com.tellaza.lassu.events.AnalyticsEvent;
import com.tellaza.lassu.interfaces.OnDestinationChangeListener;
import com.tellaza.lassu.interfaces.OnOriginChangeListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The LassuLocationManager holds the current location, origin, and destination, guarding each
 * with its own read-write lock.
 */
public class LassuLocationManager {

    private static volatile LatLng sOrigin;
    private static volatile LatLng sDestination;
    private static volatile Location sCurrentLocation;

    /**
     * Public, so callers can hold a lock across several reads; such callers must release it in a
     * finally block as the accessors here do.
     */
    public static ReentrantReadWriteLock sCurrentLocationLock = new ReentrantReadWriteLock();
    public static ReentrantReadWriteLock sOriginLock = new ReentrantReadWriteLock();
    public static ReentrantReadWriteLock sDestinationLock = new ReentrantReadWriteLock();

    private static OnOriginChangeListener sOnOriginChangeListener;
    private static OnDestinationChangeListener sOnDestinationChangeListener;

    public static Location getCurrentLocation() {
        sCurrentLocationLock.readLock().lock();
        try {
            return sCurrentLocation;
        } finally {
            sCurrentLocationLock.readLock().unlock();
        }
    }

    public static void setCurrentLocation(final Location currentLocation) {
        sCurrentLocationLock.writeLock().lock();
        try {
            sCurrentLocation = currentLocation;
        } finally {
            sCurrentLocationLock.writeLock().unlock();
        }
    }

    public static LatLng getOrigin() {
        sOriginLock.readLock().lock();
        try {
            return sOrigin;
        } finally {
            sOriginLock.readLock().unlock();
        }
    }

    /**
     * origin must be non-null because its toString goes into the event. The listener runs on the
     * calling thread inside the write lock, so it may still call getOrigin (a write-lock holder
     * may take the read lock), while readers on other threads wait until it returns and the event
     * is posted.
     */
    public static void setOrigin(final LatLng origin, String source) {
        sOriginLock.writeLock().lock();
        try {
            sOrigin = origin;
            if (sOnOriginChangeListener != null) {
                sOnOriginChangeListener.onOriginChanged(sOrigin);
            }

            // Post an AnalyticsEvent describing the change
            Map<String, Object> props = new HashMap<String, Object>() {
                {
                    // The anonymous subclass's instance initializer fills the map, capturing the
                    // method's origin and source parameters.
                    put("origin", origin.toString());
                    put("source", source);
                }
            };
            LassuApplication.getEventBus().post(new AnalyticsEvent("Origin Change", props));
        } finally {
            sOriginLock.writeLock().unlock();
        }
    }

    public static LatLng getDestination() {
        sDestinationLock.readLock().lock();
        try {
            return sDestination;
        } finally {
            sDestinationLock.readLock().unlock();
        }
    }

    /**
     * Same order as setOrigin: store, notify the destination listener, then post a "Destination
     * Change" event, all under the destination write lock; destination must be non-null.
     */
    public static void setDestination(final LatLng destination, String source) {
        sDestinationLock.writeLock().lock();
        try {
            sDestination = destination;
            if (sOnDestinationChangeListener != null) {
                sOnDestinationChangeListener.onDestinationChanged(sDestination);
            }

            // Post an AnalyticsEvent describing the change
            Map<String, Object> props = new HashMap<String, Object>() {
                {
                    put("destination", destination.toString());
                    put("source", source);
                }
            };
            LassuApplication.getEventBus().post(new AnalyticsEvent("Destination Change", props));
        } finally {
            sDestinationLock.writeLock().unlock();
        }
    }

    /**
     * Only one listener per value is kept; a new call replaces the previous one, and passing null
     * stops notification.
     */
    public static void setOnOriginChangeListener(OnOriginChangeListener onOriginChangeListener) {
        sOnOriginChangeListener = onOriginChangeListener;
    }

    public static void setOnDestinationChangeListener(OnDestinationChangeListener onDestinationChangeListener) {
        sOnDestinationChangeListener = onDestinationChangeListener;
    }
}
