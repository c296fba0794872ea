// Stand-in for Google Play services' map UiSettings (a renderer, not served): nothing to draw.
package com.google.android.gms.maps;

public class UiSettings {

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
