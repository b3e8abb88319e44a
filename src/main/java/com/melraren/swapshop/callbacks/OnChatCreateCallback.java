/*
 * ShopAdapter passes one to CreateChatLoader; its onCreate opens the inbox.
 */
package com.melraren.swapshop.callbacks;

public interface OnChatCreateCallback {
    void onCreate();
}
