/*
 * Loads the TrueType font kept under the assets fonts folder as a Typeface from the given
 * AssetManager.
 */
package com.melraren.swapshop.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class FontManager {

    private static final String PACIFIC = "fonts/jose_font.ttf";

    public static Typeface getFontType(AssetManager assets) {
        return Typeface.createFromAsset(assets, PACIFIC);
    }
}
