/*
 * Marks a chat on the Parse backend with a new message, then adds that chat to the current user's
 * user_income list. The two saves run one after the other in the background: the user is updated
 * only after the chat save succeeds. The callback fires only after both saves succeed, and a
 * failure at either step is logged without calling it.
 */
package com.melraren.swapshop.item;

import android.util.Log;

import com.melraren.swapshop.callbacks.OnNewMessageCallback;
import com.melraren.swapshop.model.Message;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;

public class MakeNewMessage {
    //*** CONSTRUCTOR
    public MakeNewMessage(final OnNewMessageCallback callback) {
        mCallback = callback;
    }

    //*** VARIABLES ***
    private static final String TAG = "MakeNewMessage";
    /**
     * Called at most once per execute, and only on full success.
     */
    private OnNewMessageCallback mCallback;

    //*** METHODS ***
    public void execute(final Message message) {
        // Setting the object id makes the save update the existing chat rather than create a new
        // one. It writes the current user as income_id and the message text as income_body. This
        // requires a logged-in user, or getCurrentUser().getObjectId() throws.
        final ParseObject toParse = new ParseObject("Chats");
        toParse.setObjectId(message.getChatId());
        toParse.put("income_id", ParseUser.getCurrentUser().getObjectId());
        toParse.put("income_body", message.getMessage());

        toParse.saveInBackground(new SaveCallback() {
            @Override
            public void done(final ParseException e) {
                if (e == null) {
                    final ParseUser user = ParseUser.getCurrentUser();
                    ArrayList<String> ids;
                    // A user who has no user_income list yet starts from an empty one.
                    if (user.get("user_income") == null) {
                        ids = new ArrayList<>();
                    } else {
                        ids = (ArrayList<String>) user.get("user_income");
                    }
                    // Skips the add when the chat id is already listed, so several messages in one
                    // chat leave a single entry.
                    if (!ids.contains(message.getChatId()))
                        ids.add(message.getChatId());
                    user.put("user_income", ids);
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(final ParseException e) {
                            if (e == null) {
                                mCallback.onReceiveMessage();
                            } else {
                                Log.e(TAG, "Could not save the user's new messages", e);
                            }
                        }
                    });
                } else {
                    Log.e(TAG, "Could not mark the chat", e);
                }
            }
        });
    }

}
