// Stand-in for Google Maps (play-services-maps needs Google Play services, absent here): only the
// members this app calls, written for this project.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move: either to a whole camera position or to a new target keeping zoom, tilt and
 * bearing. Made by CameraUpdateFactory.
 */
public final class CameraUpdate {

    private final CameraPosition position;
    private final LatLng target;

    CameraUpdate(CameraPosition position, LatLng target) {
        this.position = position;
        this.target = target;
    }

    CameraPosition applyTo(CameraPosition current) {
        if (position != null) {
            return position;
        }
        return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
    }
}
