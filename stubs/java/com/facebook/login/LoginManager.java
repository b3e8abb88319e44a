// Stand-in for the Facebook SDK's LoginManager: signs the Facebook account out.
package com.facebook.login;

import com.facebook.AccessToken;

public class LoginManager {

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
