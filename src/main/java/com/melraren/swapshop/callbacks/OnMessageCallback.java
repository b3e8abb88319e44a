/*
 * One-method listener handed a single Message; implementers decide its handling.
 */
package com.melraren.swapshop.callbacks;

import com.melraren.swapshop.model.Message;

public interface OnMessageCallback {
    void onReceive(Message message);
}
