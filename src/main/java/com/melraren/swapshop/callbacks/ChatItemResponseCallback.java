package com.melraren.swapshop.callbacks;

import com.melraren.swapshop.model.ChatModel;

/**
 * ShopAdapter uses the received ChatModel to open that chat.
 */
public interface ChatItemResponseCallback {
    // Callback method to be invoked when the chat item is available
    void onReceive(ChatModel item);
}
