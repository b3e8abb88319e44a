// Stand-in for the Facebook SDK's LoginButton: a click signs in the Facebook account named by the
// JVM system properties fb.id (and fb.name, fb.gender, answered by GraphRequest) and reports
// onSuccess; with no fb.id set it reports onCancel, as when the user backs out of the dialog.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {

    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logIn();
            }
        });
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    private void logIn() {
        String id = System.getProperty("fb.id");
        if (id == null || id.isEmpty()) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        AccessToken token = new AccessToken("local-" + id, id);
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token));
        }
    }
}
