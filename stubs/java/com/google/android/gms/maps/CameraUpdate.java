// Stand-in for Google Play services' CameraUpdate (a renderer, not served): where to move to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition mCameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        mCameraPosition = cameraPosition;
    }
}
