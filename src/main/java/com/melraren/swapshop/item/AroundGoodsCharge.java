/*
 * Fetches one page of goods posted by other users within the current user's chosen distance,
 * newest first, and hands them to an ItemsResponseCallback. execute builds a Parse geo query from
 * the stored distance and the user's saved location, applies the page size and offset, sets the
 * network-else-cache policy through CacheHelper, and converts each returned object with ItemMaker.
 * The progress bar on the owning MainActivity is shown and hidden only when the show flag is set,
 * while errors are reported through it on every failure path.
 */
package com.melraren.swapshop.item;

import android.content.Context;

import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.callbacks.ItemsResponseCallback;
import com.melraren.swapshop.model.Good;
import com.melraren.swapshop.utils.Constants;
import com.melraren.swapshop.utils.Preference;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Load goods which was published around current user
 * Used geo position from Parse
 */
public class AroundGoodsCharge {

    private ItemsResponseCallback mCallback;
    /**
     * Reused across calls: cleared before each query and filled in the callback, so the list given
     * to onReceive for a non-empty page is this same instance and a later execute empties what an
     * earlier caller received.
     */
    private List<Good> mResponseList;
    private MainActivity activity;

    public AroundGoodsCharge(Context context, ItemsResponseCallback callback) {
        mCallback = callback;
        mResponseList = new ArrayList<>();
        // The context must be a MainActivity, otherwise this cast throws ClassCastException.
        activity = (MainActivity) context;
    }

    /**
     * Execute loading
     *
     * @param skip response limiter
     * @param show show progress dialog
     */
    public void execute(int skip, final boolean show) {
        if (show) activity.showProgressBar();

        double distance;
        // A stored distance of zero is replaced by 0.00001 km (about one centimetre), so the query
        // still has a radius but matches only goods at essentially the user's own point.
        if (Preference.getUserDistance() == 0) {
            distance = 0.00001;
        } else {
            distance = Preference.getUserDistance();
        }

        // Requires a logged-in current user with a user_location geo point; descending createdAt
        // puts the newest goods first.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Goods").orderByDescending("createdAt")
                .whereWithinKilometers("location", ParseUser
                        .getCurrentUser().getParseGeoPoint("user_location"), distance);
        query.setLimit(Constants.ITEMS_LIMIT);
        // Excludes goods published by the current user.
        query.whereNotEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
        // skip is an offset in goods, so passing 2 × ITEMS_LIMIT returns the third page.
        query.setSkip(skip);
        if (query == null) {
            if (show) activity.stopProgressBar();
            activity.showError(R.string.error_occurred);
        } else {
            // Cleared before the asynchronous fetch starts, so the list is empty when results
            // arrive.
            mResponseList.clear();
            CacheHelper.makeCache(query).findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(List<ParseObject> list, ParseException e) {
                    if (e == null) {
                        // An empty page is delivered as a fresh empty list rather than as an
                        // error.
                        if (list.size() == 0) {
                            if (show) activity.stopProgressBar();
                            mCallback.onReceive(new ArrayList<Good>());
                        } else {
                            // A NullPointerException from ItemMaker stops conversion and shows an
                            // error, yet the goods converted so far are still passed to onReceive
                            // below.
                            try {
                                for (ParseObject object : list) {
                                    mResponseList.add(ItemMaker.makeItem(object));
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
