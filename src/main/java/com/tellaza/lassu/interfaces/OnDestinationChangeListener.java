/*
 * Callback contract for being told a new destination coordinate.
 */
package com.tellaza.lassu.interfaces;

import com.google.android.gms.maps.model.LatLng;

public interface OnDestinationChangeListener {
    public void onDestinationChanged(LatLng latLng);
}
