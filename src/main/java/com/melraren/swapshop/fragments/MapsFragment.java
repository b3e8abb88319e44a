/*
 * Shows the location of one good on a map inside a panel that MainActivity hosts and closes. The
 * caller passes in the item and its bitmap through setData before the panel is shown. onCreateView
 * wires the close button, shows the activity's progress bar and asks for the map asynchronously.
 * onMapReady hides that bar, centres the camera on the item and adds one marker whose info window
 * is built from the same item and bitmap. While the panel is resumed, the activity's swipe is
 * turned off, and it is turned back on at pause.
 */
package com.melraren.swapshop.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.adapters.MineWindowInfoAdapter;
import com.melraren.swapshop.model.Good;

public class MapsFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Both fields are only set through setData and are read only in onMapReady, so setData has to
     * come before the map is ready.
     */
    private Good item;
    private Bitmap bitmap;

    public MapsFragment() {}

    public void setData(Bitmap bitmap, Good item){
        this.bitmap = bitmap;
        this.item = item;
    }

    /**
     * Swipe stays off from resume to pause, so the map's own drag gestures are not taken by the
     * activity.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((MainActivity)getActivity()).disallowSwipe();
    }

    @Override
    public void onPause() {
        super.onPause();

        ((MainActivity)getActivity()).allowSwipe();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.maps_view, container, false);

        v.findViewById(R.id.maps_view_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).closeFrag(MapsFragment.this);
            }
        });

        ((MainActivity)getActivity()).showProgressBar();

        // The map fragment is a child declared in the maps_view layout, so it is found through the
        // child fragment manager; onMapReady runs later, on the main thread.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        return v;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        ((MainActivity)getActivity()).stopProgressBar();
        // A map the system recreated never got setData, so it closes instead.
        if(item == null){
            ((MainActivity)getActivity()).closeFrag(this);
            return;
        }

        LatLng latLng = new LatLng(item.getLocation().getLatitude(), item.getLocation().getLongitude());

        // The blue my-location dot needs a location permission already granted; without it the map
        // throws SecurityException.
        googleMap.setMyLocationEnabled(true);
        // The camera jumps straight to the item, without animation, at zoom level 13.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 13));
        googleMap.setInfoWindowAdapter(new MineWindowInfoAdapter(getActivity(), bitmap, item));
        googleMap.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker))
                .position(latLng));
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                marker.showInfoWindow();
                // Returning false also keeps the map's default marker-click handling.
                return false;
            }
        });

    }
}
