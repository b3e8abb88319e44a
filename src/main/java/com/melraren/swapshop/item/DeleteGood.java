/*
 * Deletes one of the current user's goods from the Goods class by id and, on success, shows a
 * non-cancelable success dialog whose confirm button calls DeleteCallback.onDelete. deleteItem
 * first fetches the object by its objectId and then deletes it, two background requests in
 * sequence; the MainActivity progress bar covers both, and a missing object or failed delete ends
 * in showError.
 */
package com.melraren.swapshop.item;

import android.content.Context;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.melraren.swapshop.MainActivity;
import com.melraren.swapshop.R;
import com.melraren.swapshop.callbacks.DeleteCallback;
import com.melraren.swapshop.model.Good;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

/**
 * Delete current user's good
 */
public class DeleteGood {

    /**
     * Kept alongside activity for building the dialog and reading strings; both refer to the same
     * context.
     */
    private Context mContext;
    private DeleteCallback mCallback;
    private MainActivity activity;

    public DeleteGood(Context context, DeleteCallback callback) {
        mContext = context;
        mCallback = callback;
        activity = (MainActivity) context;
    }

    /**
     * Delete good
     *
     * @param item good item to delete
     */
    public void deleteItem(Good item) {
        activity.showProgressBar();
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Goods");
        // objectId identifies a single row, so getFirstInBackground returns at most this one good.
        query.whereEqualTo("objectId", item.getId());
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // The fetch exception is not inspected; a null object alone decides the error
                // path.
                if (object == null) {
                    activity.stopProgressBar();
                    activity.showError(R.string.error_occurred);
                } else {
                    object.deleteInBackground(new com.parse.DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null) {
                                activity.stopProgressBar();
                                showSuccess();
                            } else {
                                activity.stopProgressBar();
                                activity.showError(R.string.error_occurred);
                            }
                        }
                    });
                }
            }
        });
    }

    private void showSuccess() {
        SweetAlertDialog successDialog = new SweetAlertDialog(mContext, SweetAlertDialog.SUCCESS_TYPE);
        successDialog.setConfirmText(mContext.getString(R.string.done));
        successDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();
                // onDelete runs only after the user confirms the dialog, not as soon as the delete
                // completes.
                mCallback.onDelete();
            }
        });
        successDialog.setTitleText(mContext.getString(R.string.your_item_has_been_deleted));
        // Not cancelable, so the confirm button is the way to close the dialog and reach onDelete.
        successDialog.setCancelable(false);
        successDialog.show();
    }
}
