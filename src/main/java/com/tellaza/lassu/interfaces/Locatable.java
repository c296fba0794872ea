package com.tellaza.lassu.interfaces;

import com.google.android.gms.maps.model.LatLng;

/**
 * Since everything extends Object, this is to provide a common interface for objects which have
 * a location available to query.
 */
public interface Locatable {

    /**
     * Returns this object's position as latitude and longitude.
     */
    public LatLng getLatLng();

}
