/*
 * Publishes a new good to the Goods class and then increments the current user's user_items
 * counter. createItem copies the Good's fields into a ParseObject readable by everyone but
 * writable only by the current user, saves it, and only then updates the user; if that second save
 * fails, the good just saved is deleted so it is not left without its count. On success a
 * non-cancelable dialog shows either a plain confirmation or how many goods the user may still
 * add, and its confirm button calls ItemCallback.onCreate.
 */
package com.melraren.swapshop.item;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.callbacks.ItemCallback;
import com.melraren.swapshop.model.Good;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

/**
 * Save created good to Parse.com
 */
public class GoodsCreator {

    private Context mContext;
    private ItemCallback mCallback;
    private MainActivity activity;

    public GoodsCreator(Context context, ItemCallback callback) {
        mContext = context;
        mCallback = callback;
        activity = (MainActivity) context;
    }

    /**
     * Creates good
     *
     * @param item good item to create
     */
    public void createItem(Good item) {
        activity.showProgressBar();
        // Declared final so the user-save callback can delete this object if the counter update
        // fails.
        final ParseObject itemObject = new ParseObject("Goods");
        itemObject.put("name", item.getName());
        itemObject.put("price", item.getPrice());
        itemObject.put("description", item.getDescription());
        itemObject.put("location", item.getLocation());
        itemObject.put("photo", item.getPhoto());
        itemObject.put("userPhoto", item.getUserPhoto());
        itemObject.put("userName", item.getUserName());
        itemObject.put("userId", item.getUserId());
        final ParseACL aclObject = new ParseACL();
        aclObject.setPublicReadAccess(true);
        // Only the current user can change or delete the good afterwards.
        aclObject.setWriteAccess(ParseUser.getCurrentUser(), true);
        itemObject.setACL(aclObject);
        itemObject.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    final ParseUser user = ParseUser.getCurrentUser();
                    // getInt returns 0 when user_items is unset, so a user's first good stores 1.
                    int items = user.getInt("user_items");
                    user.put("user_items", items + 1);
                    user.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            activity.stopProgressBar();
                            if (e == null) {
                                showSuccess(user);
                            } else {
                                removeItem(itemObject);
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
     * Remove item if upload failed
     *
     * @param object object to delete
     */
    private void removeItem(ParseObject object) {
        // Deletion runs in the background and its result is not checked.
        if (object != null) object.deleteInBackground();
    }

    private void showSuccess(ParseUser user) {
        SweetAlertDialog successDialog = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE);
        successDialog.setConfirmText(mContext.getString(R.string.done));
        successDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
                mCallback.onCreate();
            }
        });

        // The remaining allowance is 3 minus the updated count: after the first good user_items is
        // 1, so the title is 2 followed by the items_left text.
        String number = String.valueOf(3 - user.getInt("user_items")) + mContext.getString(R.string.items_left);
        // An unset subscription and a false one both show the remaining count; only a true
        // subscription shows the plain created message.
        if (user.get("user_subscription") == null) {
            successDialog.setTitleText(number);
        } else if (user.getBoolean("user_subscription")) {
            successDialog.setTitleText(mContext.getString(R.string.your_item_has_been_created));
        } else if (!user.getBoolean("user_subscription")) {
            successDialog.setTitleText(number);
        }
        successDialog.setCancelable(false);
        successDialog.show();
    }
}
