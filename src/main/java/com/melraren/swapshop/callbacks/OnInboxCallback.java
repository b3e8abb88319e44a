/*
 * One-method listener with no arguments; implementers supply the refresh action.
 */
package com.melraren.swapshop.callbacks;

public interface OnInboxCallback {
    void onRefresh();
}
