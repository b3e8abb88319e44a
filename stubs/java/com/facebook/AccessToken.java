// Stand-in for the Facebook SDK's AccessToken: the token of the signed-in Facebook account
// (sign-in is done by the stand-in LoginButton; LoginManager.logOut clears it).
package com.facebook;

import java.util.Date;

public final class AccessToken {

    // Facebook's long-lived tokens last 60 days.
    private static final long LIFETIME_MILLIS = 60L * 24 * 60 * 60 * 1000;

    private static AccessToken currentAccessToken;

    private final String token;
    private final String userId;
    private final Date expires;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
        this.expires = new Date(System.currentTimeMillis() + LIFETIME_MILLIS);
    }

    public static AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Date getExpires() {
        return expires;
    }
}
