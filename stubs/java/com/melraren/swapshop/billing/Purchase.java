// Stand-in for Google Play in-app billing (Purchase): a paid purchase of one SKU. Only a test
// makes one (see IabHelper.setTestPurchase).
package com.melraren.swapshop.billing;

public class Purchase {

    private final String sku;

    public Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
