package com.melraren.swapshop.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Counts the application's resumed activities, so the push receiver can tell whether the user
 * is looking at the app. Registered once by SwapShopApplication.
 */
public class ActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

    private static int resumed = 0;

    public ActivityLifecycleCallback() {
        // A new application starts with no activity resumed.
        resumed = 0;
    }

    /**
     * True while one of the application's activities is resumed.
     */
    public static boolean isApplicationInForeground() {
        return resumed > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed++;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed--;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
