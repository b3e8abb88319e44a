/*
 * Stand-in for Google Maps' OnMapReadyCallback (the real maps need Play services): called by
 * SupportMapFragment with the map once its view exists.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
