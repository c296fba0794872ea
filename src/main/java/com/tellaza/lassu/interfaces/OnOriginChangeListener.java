/*
 * Callback contract for being told a new origin coordinate.
 */
package com.tellaza.lassu.interfaces;

import com.google.android.gms.maps.model.LatLng;

public interface OnOriginChangeListener {
    public void onOriginChanged(LatLng latLng);
}
