// Stand-in for Google Play in-app billing (IabResult): the outcome of a billing call.
package com.melraren.swapshop.billing;

public class IabResult {

    private final int response;

    IabResult(int response) {
        this.response = response;
    }

    public boolean isSuccess() {
        return response == IabHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }
}
