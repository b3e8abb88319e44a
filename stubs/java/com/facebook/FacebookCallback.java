// Stand-in for the Facebook SDK's FacebookCallback: how the stand-in sign-in reports its outcome.
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
