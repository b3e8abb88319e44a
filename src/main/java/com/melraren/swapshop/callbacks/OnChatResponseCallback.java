package com.melraren.swapshop.callbacks;

import com.melraren.swapshop.model.Message;

import java.util.List;

/**
 * Receives a chat's messages as one list through onParse.
 */
public interface OnChatResponseCallback {
    // Callback method to be invoked when the list data is available
    void onParse(List<Message> list);
}
