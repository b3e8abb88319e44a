/*
 * Loads goods posted by other users near the current user, sorted newest-updated first and capped
 * at Constants.SETTINGS_LIMIT, and delivers them to a callback as Good objects. The query excludes
 * the current user's own goods. It keeps only items whose location lies within
 * Constants.MAX_DISTANCE kilometres of the user's user_location point. Results pass through
 * CacheHelper and ItemMaker.makeItem, and progress and errors are shown on the owning
 * MainActivity.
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

public class SettingsGoodsCharge {
    /**
     * Cast from the constructor's context, which throws ClassCastException unless it is a
     * MainActivity.
     */
    private MainActivity activity;

    //*** CONSTRUCTOR ***
    public SettingsGoodsCharge(final Context context, final ItemsResponseCallback callback) {
        mCallback = callback;
        mResponseList = new ArrayList<>();
        activity = (MainActivity) context;
    }

    //*** VARIABLES ***
    private ItemsResponseCallback mCallback;
    /**
     * Shared across calls and cleared before each query, so the callback always receives this same
     * list object.
     */
    private List<Good> mResponseList;

    //*** METHODS ***
    public void execute() {
        activity.showProgressBar();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Goods")
                .setLimit(Constants.SETTINGS_LIMIT)
                .addDescendingOrder("updatedAt")
                .whereWithinKilometers("location", ParseUser.getCurrentUser().getParseGeoPoint("user_location"), Constants.MAX_DISTANCE);
        query.whereNotEqualTo("userId", ParseUser.getCurrentUser().getObjectId());

        if (query == null) {
            activity.stopProgressBar();
            activity.showError(R.string.error_occurred);
        } else {
            mResponseList.clear();
            CacheHelper.makeCache(query).findInBackground(new FindCallback<ParseObject>() {
                @Override
                public void done(final List<ParseObject> items, final ParseException e) {
                    if (e == null) {
                        // No nearby goods yields a fresh empty list rather than the shared one.
                        if (items.size() == 0) {
                            activity.stopProgressBar();
                            mCallback.onReceive(new ArrayList<Good>());
                        } else {
                            try {
                                for (final ParseObject single : items) {
                                    mResponseList.add(ItemMaker.makeItem(single));
                                }
                            } catch (final NullPointerException exc) {
                                activity.stopProgressBar();
                                activity.showError(R.string.error_occurred);
                            }
                            activity.stopProgressBar();
                            mCallback.onReceive(mResponseList);
                        }
                    } else {
                        activity.stopProgressBar();
                        activity.showError(R.string.error_occurred);
                    }
                }
            });
        }
    }
}
