package com.melraren.swapshop.callbacks;

import com.melraren.swapshop.model.Good;

import java.util.List;

/**
 * Delivers the full list of Goods at once, in one call.
 */
public interface ItemsResponseCallback {
    // Callback method to be invoked when the list data is available
    void onReceive(List<Good> list);
}
