package com.melraren.swapshop.item;

import com.melraren.swapshop.callbacks.OnNewMessageCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;

/**
 * Clear received message from user to user at incomes
 * Info about new message saved at chat object at Parse and at
 * current user, so both fields are cleared
 */
public class ClearNewMessage {

    private OnNewMessageCallback mCallback;

    public ClearNewMessage(OnNewMessageCallback callback) {
        mCallback = callback;
    }

    /**
     * Execute removing
     *
     * @param chatId pointer to new message
     */
    public void execute(final String chatId) {
        ParseObject chatObject = new ParseObject("Chats");
        chatObject.setObjectId(chatId);
        chatObject.put("income_id", "");
        chatObject.put("income_body", "");
        chatObject.saveInBackground(new SaveCallback() {
            public void done(ParseException e) {
                if (e == null) {
                    final ParseUser user = ParseUser.getCurrentUser();
                    ArrayList<String> incomes;
                    if (user.get("user_income") == null) {
                        incomes = new ArrayList<>();
                    } else {
                        incomes = (ArrayList<String>) user.get("user_income");
                    }
                    if (incomes.contains(chatId)) incomes.remove(chatId);
                    user.put("user_income", incomes);
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                mCallback.onReceiveMessage();
                            }
                        }
                    });
                }
            }
        });
    }
}
