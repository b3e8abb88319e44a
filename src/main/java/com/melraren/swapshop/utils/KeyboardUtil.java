/*
 * Hides the soft keyboard for the window that holds the given view.
 */
package com.melraren.swapshop.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtil {

    /**
     * Hides the soft keyboard shown for view.
     */
    public static void hideKeyBoard(View view, Context context) {
        // The service comes from the given context and not from the view.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
