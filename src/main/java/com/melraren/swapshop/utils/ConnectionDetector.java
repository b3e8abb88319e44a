package com.melraren.swapshop.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.melraren.swapshop.R;

public class ConnectionDetector {

    /**
     * True when a network is connected. When none is, tells the user in an error dialog, so
     * context must be an activity.
     */
    public static boolean isNetworkAvailable(Context context) {
        return isNetworkAvailable(context, null);
    }

    /**
     * As above; tryAgain, when given, runs on the dialog's "try again" button.
     */
    public static boolean isNetworkAvailable(Context context, SweetAlertDialog.OnSweetClickListener tryAgain) {
        if (isNetworkAvailableNoUI(context)) return true;
        new SweetAlertDialog(context, SweetAlertDialog.ERROR_TYPE)
                .setTitleText(context.getString(R.string.dam_))
                .setContentText(context.getString(R.string.no_internet_connection))
                .setConfirmText(context.getString(R.string.i_ll_try_again))
                .setConfirmClickListener(tryAgain)
                .show();
        return false;
    }

    /**
     * True when a network is connected; shows nothing.
     */
    public static boolean isNetworkAvailableNoUI(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
