// Stand-in for Parse's Facebook utils (ParseFacebookUtils, tied to the Facebook SDK): signs in to
// Parse with the stand-in Facebook token as "facebook" authData.
package com.parse;

import android.content.Intent;

import com.facebook.AccessToken;

import java.util.HashMap;
import java.util.Map;

import bolts.Continuation;
import bolts.Task;

public final class ParseFacebookUtils {

    private ParseFacebookUtils() {
    }

    /**
     * Signs in (or signs up) the Parse user linked to the token's Facebook account, and calls
     * back on the main thread. A cancelled sign-in answers no user and no error.
     */
    public static void logInInBackground(AccessToken accessToken, final LogInCallback callback) {
        Map<String, String> authData = new HashMap<String, String>();
        authData.put("id", accessToken.getUserId());
        authData.put("access_token", accessToken.getToken());
        authData.put("expiration_date", ParseDateFormat.getInstance().format(accessToken.getExpires()));
        ParseUser.logInWithInBackground("facebook", authData).continueWith(new Continuation<ParseUser, Void>() {
            @Override
            public Void then(Task<ParseUser> task) throws Exception {
                Exception error = task.getError();
                ParseException parseError = null;
                if (error instanceof ParseException) {
                    parseError = (ParseException) error;
                } else if (error != null) {
                    parseError = new ParseException(error);
                }
                callback.done(task.getResult(), parseError);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * The stand-in sign-in starts no activity, so no result is Facebook's.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
