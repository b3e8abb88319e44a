/*
 * One-method listener handed an android.location.Location; implementers decide its use.
 */
package com.melraren.swapshop.callbacks;

import android.location.Location;

public interface GPSCallback {
    void onReceive(Location result);
}
