/*
 * Stand-in for Google Maps' GoogleMap (the real renderer needs Play services): a plain view without
 * tiles on which each marker is an ImageView (tagged with its Marker) placed by a Web Mercator
 * projection around the camera. A tap on a marker runs the marker click listener and, unless that
 * consumes it, centres the camera on the marker and shows its info window, the view the
 * InfoWindowAdapter gives, just above the marker.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView mView;
    private final List<MapMarker> mMarkers = new ArrayList<MapMarker>();
    private LatLng mTarget = new LatLng(0, 0);
    private float mZoom = 2;
    private boolean mMyLocationEnabled;
    private InfoWindowAdapter mInfoWindowAdapter;
    private OnMarkerClickListener mMarkerClickListener;
    private MapMarker mInfoMarker;
    private View mInfoWindow;

    GoogleMap(Context context) {
        mView = new MapView(context);
        mView.setBackgroundColor(0xFFE8E4DC);
    }

    View getView() {
        return mView;
    }

    // Kept only: there is no location layer to draw.
    public void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        mTarget = update.target;
        mZoom = update.zoom;
        mView.requestLayout();
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        mInfoWindowAdapter = adapter;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        final MapMarker marker = new MapMarker(options.getPosition(), new ImageView(mView.getContext()));
        if (options.getIcon() != null) {
            marker.view.setImageDrawable(options.getIcon().loadDrawable(mView.getContext()));
        }
        marker.view.setTag(marker);
        marker.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                    mTarget = marker.position;
                    marker.showInfoWindow();
                    mView.requestLayout();
                }
            }
        });
        mMarkers.add(marker);
        mView.addView(marker.view, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        return marker;
    }

    private class MapMarker extends Marker {
        final LatLng position;
        final ImageView view;

        MapMarker(LatLng position, ImageView view) {
            this.position = position;
            this.view = view;
        }

        // Replaces any open info window with this marker's: the adapter's window, else its
        // contents; nothing when the adapter gives neither.
        @Override
        public void showInfoWindow() {
            View window = null;
            if (mInfoWindowAdapter != null) {
                window = mInfoWindowAdapter.getInfoWindow(this);
                if (window == null) {
                    window = mInfoWindowAdapter.getInfoContents(this);
                }
            }
            if (mInfoWindow != null) {
                mView.removeView(mInfoWindow);
            }
            mInfoMarker = this;
            mInfoWindow = window;
            if (window != null) {
                if (window.getParent() != null) {
                    ((ViewGroup) window.getParent()).removeView(window);
                }
                mView.addView(window, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            }
        }
    }

    // Puts each marker's bottom centre on its point, the camera target at the view's centre, and
    // the info window above its marker.
    private class MapView extends FrameLayout {

        MapView(Context context) {
            super(context);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            double size = 256 * getResources().getDisplayMetrics().density * Math.pow(2, mZoom);
            for (MapMarker marker : mMarkers) {
                float x = (float) (getWidth() / 2.0 + (worldX(marker.position) - worldX(mTarget)) * size);
                float y = (float) (getHeight() / 2.0 + (worldY(marker.position) - worldY(mTarget)) * size);
                marker.view.setX(x - marker.view.getWidth() / 2f);
                marker.view.setY(y - marker.view.getHeight());
                if (marker == mInfoMarker && mInfoWindow != null) {
                    mInfoWindow.setX(x - mInfoWindow.getWidth() / 2f);
                    mInfoWindow.setY(marker.view.getY() - mInfoWindow.getHeight());
                }
            }
        }

        // Web Mercator, as a fraction of the world's width.
        private double worldX(LatLng p) {
            return (p.longitude + 180) / 360;
        }

        private double worldY(LatLng p) {
            double sin = Math.sin(Math.toRadians(p.latitude));
            return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        }
    }
}
