/*
 * Stand-in for Google Maps' SupportMapFragment (the real map renderer needs Play services): its
 * view is GoogleMap's plain marker view; getMapAsync hands the map to the callback on the main
 * looper once that view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mCallbacks = new ArrayList<OnMapReadyCallback>();
    private GoogleMap mMap;

    public SupportMapFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMap = new GoogleMap(inflater.getContext());
        return mMap.getView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliver();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMap = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        mCallbacks.add(callback);
        deliver();
    }

    // Waiting callbacks get the map on the main looper, once the view is there.
    private void deliver() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                while (mMap != null && !mCallbacks.isEmpty()) {
                    mCallbacks.remove(0).onMapReady(mMap);
                }
            }
        });
    }
}
