/*
 * TextView that shows the app's typeface.
 */
package com.melraren.swapshop.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.melraren.swapshop.utils.FontManager;

/**
 * TextView in the app's font.
 */
public class PacificTextView extends TextView {

    public PacificTextView(Context context) {
        super(context);
        init();
    }

    public PacificTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PacificTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * All three constructors call this, whether the view is built in code or inflated from XML.
     * Because it runs after super, the app's font replaces any typeface given by the layout or the
     * style.
     */
    private void init() {
        // The layout editor cannot load the font from assets
        if (!isInEditMode()) {
            setTypeface(FontManager.getFontType(getContext().getAssets()));
        }
    }
}
