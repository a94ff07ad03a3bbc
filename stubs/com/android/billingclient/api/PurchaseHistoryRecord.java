// Stand-in for Google Play Billing, which can't be had here: a purchase history record. Written
// from the plug-in's calls; not Google's library.
package com.android.billingclient.api;

public final class PurchaseHistoryRecord {

    private final String _productId;
    private final long _purchaseTime;

    PurchaseHistoryRecord(String productId, long purchaseTime) {
        _productId = productId;
        _purchaseTime = purchaseTime;
    }

    public long getPurchaseTime() {
        return _purchaseTime;
    }

    public String getSku() {
        return _productId;
    }

}
