/*
 * Loads one page of messages for a chat, counted back from the newest, and hands them in
 * chronological order to an OnChatResponseCallback. execute first counts the chat's messages, then
 * uses that count to turn the skip offset, measured from the newest end, into a Parse skip from
 * the oldest end, and fetches sorted by ascending createdAt. Each object is converted with
 * ItemMaker.makeMessageItem into a reused response list. The owning MainActivity shows errors and,
 * when show is set, the progress bar.
 */
package com.melraren.swapshop.item;

import android.content.Context;

import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.callbacks.OnChatResponseCallback;
import com.melraren.swapshop.model.ChatModel;
import com.melraren.swapshop.model.Message;
import com.melraren.swapshop.utils.Constants;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * Load messages for current chat class
 */
public class CurrentChatLoader {

    private OnChatResponseCallback mCallback;
    /**
     * Shared between calls and cleared just before each fetch, so a list received earlier is
     * emptied by the next execute.
     */
    private List<Message> mResponseList;
    private MainActivity activity;

    public CurrentChatLoader(Context context, OnChatResponseCallback callback) {
        mCallback = callback;
        mResponseList = new ArrayList<>();
        activity = (MainActivity) context;
    }

    /**
     * Execute loading
     *
     * @param item chat item
     * @param skip skip messages limiter
     * @param show show progress dialog
     */
    public void execute(ChatModel item, final int skip, final boolean show) {
        if (show) activity.showProgressBar();

        final ParseQuery<ParseObject> queryMessages = ParseQuery.getQuery("Messages");
        queryMessages.whereEqualTo("chat_id", item.getChatId());
        queryMessages.addAscendingOrder("createdAt");
        // Sets the network-else-cache policy on this query in place; CacheHelper returns the same
        // object, so its result is not needed.
        CacheHelper.makeCache(queryMessages);

        if (queryMessages == null) {
            if (show) activity.stopProgressBar();
            activity.showError(R.string.error_occurred);
        } else {
            // The total is needed first because pages are counted from the newest message while
            // the query is sorted oldest first.
            queryMessages.countInBackground(new CountCallback() {
                @Override
                public void done(int count, ParseException e) {
                    if (e != null) {
                        if (show) activity.stopProgressBar();
                        activity.showError(R.string.error_occurred);
                        return;
                    }
                    // A page is fetched only when skip is at most the total; for a larger skip
                    // nothing further happens.
                    if (skip <= count) {
                        // Example with a page limit of 20 and 50 messages: skip 0 gives 50 - 20 =
                        // 30 > 0, so the 30 oldest are skipped and messages 31–50 returned; skip
                        // 20 gives 10, returning messages 11–30; skip 40 gives -10, so the else
                        // branch takes the 10 earliest.
                        if (count - (skip + Constants.MESSAGE_LIMIT) > 0) {
                            queryMessages.setSkip(count - (skip + Constants.MESSAGE_LIMIT));
                            queryMessages.setLimit(Constants.MESSAGE_LIMIT);
                        } else {
                            queryMessages.setSkip(Constants.SKIP_ZERO);
                            // count - skip is never negative here because of the check above.
                            queryMessages.setLimit(count - skip);
                        }

                        mResponseList.clear();
                        queryMessages.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> list, ParseException e) {
                                if (e == null) {
                                    // An empty result still reaches onParse, with the just-cleared
                                    // list.
                                    if (list.size() == 0) {
                                        if (show) activity.stopProgressBar();
                                        mCallback.onParse(mResponseList);
                                    } else {
                                        // A NullPointerException while converting shows an error,
                                        // but the messages converted so far are still passed on
                                        // below.
                                        try {
                                            for (ParseObject object : list) {
                                                mResponseList.add(ItemMaker.makeMessageItem(object));
                                            }
                                        } catch (NullPointerException exc) {
                                            if (show) activity.stopProgressBar();
                                            activity.showError(R.string.error_occurred);
                                        }
                                        if (show) activity.stopProgressBar();
                                        mCallback.onParse(mResponseList);
                                    }
                                } else {
                                    if (show) activity.stopProgressBar();
                                    activity.showError(R.string.error_occurred);
                                }
                            }
                        });
                    }
                }
            });
        }
    }
}
