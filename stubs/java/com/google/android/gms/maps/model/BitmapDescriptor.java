/*
 * Stand-in for Google Maps' BitmapDescriptor (the real maps need Play services): a marker image,
 * here a drawable resource that the stand-in GoogleMap loads.
 */
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public Drawable loadDrawable(Context context) {
        return context.getResources().getDrawable(resourceId);
    }
}
