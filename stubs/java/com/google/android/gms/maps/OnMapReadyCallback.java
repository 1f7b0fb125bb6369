// Stand-in for Google Maps (play-services-maps needs Google Play services, absent here): only the
// members this app calls, written for this project.
package com.google.android.gms.maps;

/**
 * Receives the map once it can be used.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
