/*
 * Opens a new chat between the current user and the publisher of a good, then greets and notifies
 * the publisher. execute saves a Chats object holding both users' ids, names and photos, then
 * appends the publisher's id to the current user's user_chats list; only after both saves succeed
 * does it post the greeting message, send a push and call onCreate. If the user save fails, the
 * chat just saved is deleted again. The chat and the greeting share one ACL: readable by anyone,
 * writable by the current user and the publisher.
 */
package com.melraren.swapshop.item;

import android.content.Context;

import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.callbacks.OnChatCreateCallback;
import com.melraren.swapshop.model.Good;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create chat to communicate with item publisher
 */
public class CreateChatLoader {

    private OnChatCreateCallback mCallback;
    /**
     * The good whose publisher becomes the chat receiver; its user id, name and photo fill the
     * receiver fields.
     */
    private Good mItem;
    private MainActivity activity;

    public CreateChatLoader(Context context, OnChatCreateCallback callback, Good item) {
        mCallback = callback;
        mItem = item;
        // The context must be a MainActivity for this cast to succeed.
        activity = (MainActivity) context;
    }

    /**
     * Execute creating
     */
    public void execute() {
        activity.showProgressBar();
        // Declared final so the same ACL can be reused for the greeting message inside the nested
        // callbacks.
        final ParseACL acl = new ParseACL();
        acl.setPublicReadAccess(true);
        acl.setWriteAccess(ParseUser.getCurrentUser(), true);
        // Write access is granted by user id string, so the publisher can update this chat without
        // being loaded as a ParseUser.
        acl.setWriteAccess(mItem.getUserId(), true);

        final ParseUser user = ParseUser.getCurrentUser();
        final ParseObject chatObject = new ParseObject("Chats");
        // chat_cname and chat_cphoto receive the current user's name and picture, chat_rname and
        // chat_rphoto the publisher's.
        chatObject.put("chat_creator", user.getObjectId());
        chatObject.put("chat_receiver", mItem.getUserId());
        chatObject.put("chat_cname", user.getString("user_name"));
        chatObject.put("chat_rname", mItem.getUserName());
        chatObject.put("chat_cphoto", user.getParseFile("user_pic"));
        chatObject.put("chat_rphoto", mItem.getUserPhoto());
        chatObject.setACL(acl);
        chatObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {

                    ParseUser user = ParseUser.getCurrentUser();
                    ArrayList<String> items = new ArrayList<>();
                    items.add(mItem.getUserId());
                    // addAll appends the publisher's id to the user_chats array, so repeating this
                    // for the same publisher adds the id again.
                    user.addAll("user_chats", items);
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                activity.stopProgressBar();
                                // The chat now has an object id, which the greeting and the push
                                // both need; these run in the background and their outcome is not
                                // awaited before onCreate.
                                putInviteMessage(chatObject, acl);
                                sendPushToReceiver(mItem.getUserId(), chatObject.getObjectId());
                                mCallback.onCreate();
                            } else {
                                // Rolls back the chat saved in the outer step so no chat remains
                                // without the matching user_chats entry.
                                chatObject.deleteInBackground();
                                activity.stopProgressBar();
                                activity.showError(R.string.error_occurred);
                            }
                        }
                    });
                } else {
                    activity.stopProgressBar();
                    activity.showError(R.string.error_occurred);
                }
            }
        });
    }

    /**
     * Create simple greeting message in the new chat
     *
     * @param object chat object
     * @param acl    access rules for the message
     */
    private void putInviteMessage(ParseObject object, ParseACL acl) {
        ParseObject message = new ParseObject("Messages");
        // The greeting is stored with message_id set to the sender's id and chat_id linking it to
        // the new chat.
        message.put("message_content", activity.getString(R.string.hello_start_message));
        message.put("message_id", ParseUser.getCurrentUser().getObjectId());
        message.put("chat_id", object.getObjectId());
        message.setACL(acl);
        message.saveInBackground();
    }

    /**
     * Send push to publisher about receiving message
     *
     * @param userId  id of publisher
     * @param chatId  id of chat
     */
    private void sendPushToReceiver(String userId, String chatId) {

        // Targets only installations whose user_id field equals the publisher's id.
        ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
        pushQuery.whereEqualTo("user_id", userId);
        ParsePush push = new ParsePush();
        push.setQuery(pushQuery);

        JSONObject pushDataJSON = new JSONObject();
        try {
            // The payload carries the creator's id under add_chat and message_id, the creator's
            // name, the chat id and the greeting text.
            pushDataJSON.put("add_chat", ParseUser.getCurrentUser().getObjectId());
            pushDataJSON.put("userpush_name", ParseUser.getCurrentUser().getString("user_name"));
            pushDataJSON.put("chat_id", chatId);
            pushDataJSON.put("message_content", activity.getString(R.string.hello_start_message));
            pushDataJSON.put("message_id", ParseUser.getCurrentUser().getObjectId());
            pushDataJSON.put("userpush_name", ParseUser.getCurrentUser().getString("user_name"));
        } catch (JSONException ex) {
            // A JSON failure is only printed; the push is still sent with whatever fields were
            // set.
            ex.printStackTrace();
        }
        push.setData(pushDataJSON);
        push.sendInBackground();
    }
}
