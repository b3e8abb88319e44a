/*
 * Persists two per-install settings, the chosen search distance and a tutorial flag, in one
 * private SharedPreferences file that is opened lazily from the application instance and reused by
 * every accessor.
 */
package com.melraren.swapshop.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melraren.swapshop.SwapShopApplication;

public class Preference {

    // store selected distance
    private static final String USER_DISTANCE = "user_launch";
    private static final String USER_TUTORIAL = "user_tutorial";
    private static final String PREF = "swap_shop";

    private static SharedPreferences sharedPreferences = null;

    /**
     * Opens the file on first use and caches it in the static field, so the application instance
     * must already exist before any accessor runs.
     */
    public static SharedPreferences getSharedPreferences() {
        if(sharedPreferences == null) {
            sharedPreferences = SwapShopApplication.instance().getSharedPreferences(PREF,
                    Context.MODE_PRIVATE);
        }
        return sharedPreferences;
    }

    public static synchronized void saveUserDistance(int data) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(USER_DISTANCE, data);
        // commit writes to disk synchronously before returning, and its success flag is ignored.
        editor.commit();
    }

    public static synchronized int getUserDistance() {
        return getSharedPreferences().getInt(USER_DISTANCE, Constants.DEFAULT_DISTANCE);
    }

    public static synchronized void saveUserTutorial(boolean data) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(USER_TUTORIAL, data);
        editor.commit();
    }

    public static synchronized boolean getUserTutorial() {
        return getSharedPreferences().getBoolean(USER_TUTORIAL, false);
    }

    /**
     * Removes every key in the file, so getUserDistance then falls back to 10000 and
     * getUserTutorial to false.
     */
    public static void clearData() {
        getSharedPreferences().edit().clear().commit();
    }

}
