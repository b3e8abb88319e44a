/*
 * Loads one page of the goods posted by the current user and passes them to a callback as Good
 * objects. execute builds a Parse query that sorts newest-updated first, filters on the user's id
 * and pages with skip and Constants.ITEMS_LIMIT. It runs the query through CacheHelper and maps
 * each result with ItemMaker.makeItem. Progress and errors are shown through the owning
 * MainActivity, so the context passed in must be that activity.
 */
package com.melraren.swapshop.item;

import android.content.Context;

import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.callbacks.ItemsResponseCallback;
import com.melraren.swapshop.model.Good;
import com.melraren.swapshop.utils.Constants;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class OwnGoodsCharge {
    /**
     * The constructor's cast throws ClassCastException for any context that is not a MainActivity.
     */
    private MainActivity activity;

    //*** CONSTRUCTOR ***
    public OwnGoodsCharge(final Context context, final ItemsResponseCallback callback) {
        mCallback = callback;
        mResponseList = new ArrayList<>();
        activity = (MainActivity) context;
    }

    //*** VARIABLES ***
    private ItemsResponseCallback mCallback;
    /**
     * Reused across calls and cleared before each query, so the callback receives the same list
     * object each time. A caller holding an earlier result will see it emptied by the next
     * execute.
     */
    private List<Good> mResponseList;

    //*** METHODS ***
    public void execute(final int skip, final boolean show) {
        if (show) activity.showProgressBar();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Goods")
                .addDescendingOrder("updatedAt")
                .whereEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
        query.setLimit(Constants.ITEMS_LIMIT);
        query.setSkip(skip);

        if (query == null) {
            if (show) activity.stopProgressBar();
            activity.showError(R.string.error_occurred);
        } else {
            mResponseList.clear();
            CacheHelper.makeCache(query).findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(final List<ParseObject> items, final ParseException e) {
                    if (e == null) {
                        // An empty result hands over a fresh empty list rather than the shared
                        // one.
                        if (items.size() == 0) {
                            if (show) activity.stopProgressBar();
                            mCallback.onReceive(new ArrayList<Good>());
                        } else {
                            try {
                                for (final ParseObject single : items) {
                                    mResponseList.add(ItemMaker.makeItem(single));
                                }
                            } catch (final NullPointerException exc) {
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
