package com.melraren.swapshop.zoom;

import android.graphics.Bitmap;

/**
 * Provides an image bitmap.
 */
public interface IBitmapDrawable {

    /**
     * @return a drawable bitmap where the view is defined as the actual bitmap size.
     */
    Bitmap getBitmap();
}
