// Stand-in for Google Play in-app billing (IabHelper): there is no payment service here, so setup
// succeeds and every purchase answers unpaid (billing unavailable, no Purchase). Only a test may
// set a paid answer, with setTestPurchase, used by the next purchase flow of that SKU.
package com.melraren.swapshop.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static Purchase testPurchase;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Purchase> owned = new ArrayList<Purchase>();
    private boolean disposed;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * For tests only: the next purchase flow of purchase's SKU answers paid with it, once.
     */
    public static void setTestPurchase(Purchase purchase) {
        testPurchase = purchase;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
    }

    /**
     * Answers on the main looper, as a purchase result arrives.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener) {
        checkNotDisposed();
        final IabResult result;
        final Purchase purchase;
        if (testPurchase != null && testPurchase.getSku().equals(sku)) {
            purchase = testPurchase;
            testPurchase = null;
            owned.add(purchase);
            result = new IabResult(BILLING_RESPONSE_RESULT_OK);
        } else {
            purchase = null;
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        checkNotDisposed();
        final IabResult result;
        if (owned.remove(purchase)) {
            result = new IabResult(BILLING_RESPONSE_RESULT_OK);
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * The purchase flow answers without starting an activity, so no result is billing's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        disposed = true;
    }

    private void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IabHelper was disposed of");
        }
    }
}
