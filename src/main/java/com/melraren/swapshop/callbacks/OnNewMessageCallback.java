/*
 * One-method listener with no arguments; implementers supply the reaction.
 */
package com.melraren.swapshop.callbacks;

public interface OnNewMessageCallback {
    void onReceiveMessage();
}
