/*
 * EditText that shows the app's font.
 */
package com.melraren.swapshop.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.melraren.swapshop.utils.FontManager;

/**
 * EditText in the app's font.
 */
public class PacificEdit extends EditText {

    public PacificEdit(Context context) {
        super(context);
        init();
    }

    public PacificEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PacificEdit(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Each of the three constructors calls this, so inflating from XML with or without a style, or
     * building in code, all get the font. It runs after super, so it replaces any typeface the
     * attributes set.
     */
    private void init() {
        // The layout editor cannot load the font from assets
        if (!isInEditMode()) {
            setTypeface(FontManager.getFontType(getContext().getAssets()));
        }
    }
}
