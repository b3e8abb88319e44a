/*
 * Looks up the chat between the current user and another user in either direction and passes it,
 * converted by ItemMaker.makeChatItem, to a ChatItemResponseCallback. Two queries, one with the
 * current user as creator and one as receiver, are ORed and only the first match is used; nothing
 * is delivered when no chat exists or the fetch fails.
 */
package com.melraren.swapshop.item;

import com.melraren.swapshop.callbacks.ChatItemResponseCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Load info about chat to display alert or messenger
 */
public class ChatItemLoader {

    private ChatItemResponseCallback mCallback;

    public ChatItemLoader(ChatItemResponseCallback callback) {
        mCallback = callback;
    }

    public void execute(String userID) {
        ParseQuery<ParseObject> queryMine = ParseQuery.getQuery("Chats")
                .whereEqualTo("chat_receiver", userID)
                .whereEqualTo("chat_creator", ParseUser.getCurrentUser().getObjectId());
        ParseQuery<ParseObject> queryToMe = ParseQuery.getQuery("Chats")
                .whereEqualTo("chat_receiver", ParseUser.getCurrentUser().getObjectId())
                .whereEqualTo("chat_creator", userID);
        List<ParseQuery<ParseObject>> queryList = new ArrayList<ParseQuery<ParseObject>>();
        queryList.add(queryMine);
        queryList.add(queryToMe);
        // ParseQuery.or matches a Chats row satisfying either query, so the result does not depend
        // on which user opened the chat.
        ParseQuery<ParseObject> finalQuery = ParseQuery.or(queryList);
        CacheHelper.makeCache(finalQuery).getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject parseObject, ParseException e) {
                // A missing chat or any error is silent: the callback is not invoked at all.
                if ((e == null) && (parseObject != null)) {
                    mCallback.onReceive(ItemMaker.makeChatItem(parseObject));
                }
            }
        });
    }
}
