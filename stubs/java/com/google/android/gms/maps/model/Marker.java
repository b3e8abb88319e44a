/*
 * Stand-in for Google Maps' Marker (the real maps need Play services): a marker on the stand-in
 * GoogleMap, which makes it.
 */
package com.google.android.gms.maps.model;

public abstract class Marker {

    public abstract void showInfoWindow();
}
