package com.melraren.swapshop.callbacks;

import com.melraren.swapshop.model.ChatModel;

import java.util.List;

/**
 * Delivers the whole chat list in one call, not item by item.
 */
public interface InboxResponseCallback {
    // Callback method to be invoked when the list data is available
    void onReceive(List<ChatModel> list);
}
