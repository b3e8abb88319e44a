/*
 * Loads one page of the current user's chats, those it created or received, most recently updated
 * first, and hands them to an InboxResponseCallback. Two Chats queries are combined with
 * ParseQuery.or, then sorted, limited to ITEMS_LIMIT and offset by skip before CacheHelper applies
 * the network-else-cache policy. Each returned object becomes a ChatModel through
 * ItemMaker.makeChatItem, collected in a list reused across calls; errors go to
 * MainActivity.showError, and the progress bar is used only when show is set.
 */
package com.melraren.swapshop.item;

import android.content.Context;

import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.callbacks.InboxResponseCallback;
import com.melraren.swapshop.model.ChatModel;
import com.melraren.swapshop.utils.Constants;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Load inbox chats
 */
public class InboxLoader {

    private InboxResponseCallback mCallback;
    /**
     * Same instance for every call: cleared before each fetch and passed to onReceive on both
     * empty and non-empty pages.
     */
    private List<ChatModel> mResponseList;
    private MainActivity activity;

    public InboxLoader(Context context, InboxResponseCallback callback) {
        mCallback = callback;
        mResponseList = new ArrayList<>();
        // The context must be a MainActivity for this cast to succeed.
        activity = (MainActivity) context;
    }

    /**
     * Execute loading
     *
     * @param skip skip chats limiter
     * @param show show progress dialog
     */
    public void execute(final int skip, final boolean show) {
        if (show) activity.showProgressBar();

        ParseQuery<ParseObject> queryMine = ParseQuery.getQuery("Chats")
                .whereEqualTo("chat_creator", ParseUser.getCurrentUser().getObjectId());
        ParseQuery<ParseObject> queryToMe = ParseQuery.getQuery("Chats")
                .whereEqualTo("chat_receiver", ParseUser.getCurrentUser().getObjectId());
        List<ParseQuery<ParseObject>> queryList = new ArrayList<ParseQuery<ParseObject>>();
        queryList.add(queryMine);
        queryList.add(queryToMe);
        // The OR query matches chats where the current user is either creator or receiver, each
        // chat once.
        ParseQuery<ParseObject> finalQuery = ParseQuery.or(queryList);
        // Sorting by updatedAt puts the chats saved most recently at the top.
        finalQuery.addDescendingOrder("updatedAt");
        finalQuery.setLimit(Constants.ITEMS_LIMIT);
        // skip is counted in chats, so passing ITEMS_LIMIT returns the second page.
        finalQuery.setSkip(skip);
        if (finalQuery == null) {
            if (show) activity.stopProgressBar();
            activity.showError(R.string.error_occurred);
        } else {
            mResponseList.clear();
            CacheHelper.makeCache(finalQuery).findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    if (e == null) {
                        // An empty page is passed on as the cleared shared list, so the callback
                        // sees zero chats rather than an error.
                        if (list.size() == 0) {
                            if (show) activity.stopProgressBar();
                            mCallback.onReceive(mResponseList);
                        } else {
                            // A NullPointerException while converting shows an error, yet the
                            // chats converted so far are still delivered below.
                            try {
                                for (ParseObject object : list) {
                                    mResponseList.add(ItemMaker.makeChatItem(object));
                                }
                            } catch (NullPointerException exc) {
                                if (show) activity.stopProgressBar();
                                activity.showError(R.string.error_occurred);
                            }
                            if (show) activity.stopProgressBar();
                            mCallback.onReceive(mResponseList);
                        }
                    } else {
                        if (show) activity.stopProgressBar();
                        activity.showError(R.string.error_occurred);
                    }
                }
            });
        }
    }
}
