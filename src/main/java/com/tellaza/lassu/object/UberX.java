/*
 * Holds one static best price for this ride type, which callers set and read directly. Instances
 * carry no location, since getLatLng returns null.
 */
package com.tellaza.lassu.object;

import com.google.android.gms.maps.model.LatLng;
import com.tellaza.lassu.interfaces.Locatable;

public class UberX implements Locatable {
    private static float sBestPrice = Float.POSITIVE_INFINITY;

    public UberX() {
    }

    @Override
    public LatLng getLatLng() {
        return null;
    }

    public static float getBestPrice() {
        return sBestPrice;
    }

    public static void setBestPrice(float price) {
        sBestPrice = price;
    }
}
