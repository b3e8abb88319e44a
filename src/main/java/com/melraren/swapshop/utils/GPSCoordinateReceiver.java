package com.melraren.swapshop.utils;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Reads the device's location from the GPS and network providers: the last known fix at once,
 * then the updates that arrive until removeCallback.
 */
public class GPSCoordinateReceiver implements LocationListener {

    // Updates at most every 10 s or 10 m
    private static final long MIN_TIME = 10000;
    private static final float MIN_DISTANCE = 10;

    private Context mContext;
    private LocationManager locationManager;
    private Location location;
    private boolean canGetLocation = false;
    private double latitude = 0.0D;
    private double longitude = 0.0D;

    public GPSCoordinateReceiver(Context context) {
        mContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Checks the providers, asks the enabled ones for updates and takes their last known fix
     * (a GPS fix wins over a network one). Returns the location, or null when none is known yet.
     */
    public Location getLocation() {
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        canGetLocation = isGPSEnabled || isNetworkEnabled;

        if (isNetworkEnabled) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
            Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null) location = last;
        }
        if (isGPSEnabled) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, this);
            Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (last != null) location = last;
        }
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
        }
        return location;
    }

    /**
     * True when the last getLocation found the GPS or the network provider enabled.
     */
    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        if (location != null) latitude = location.getLatitude();
        return latitude;
    }

    public double getLongitude() {
        if (location != null) longitude = location.getLongitude();
        return longitude;
    }

    /**
     * Stops the location updates.
     */
    public void removeCallback() {
        locationManager.removeUpdates(this);
    }

    /**
     * Opens the system's location settings so the user can turn location on.
     */
    public void enableGPS() {
        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public void onLocationChanged(Location location) {
        this.location = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
