/*
 * Stand-in for Google Maps' OnMapReadyCallback (the map is drawn by Play services, which can't run here).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
