// Stand-in for Google Play Billing, which can't be had here: a purchase, and a purchases query
// result. Written from the plug-in's calls; not Google's library.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {

    private final String _transactionId;
    private final String _purchaseToken;
    private final String _productId;
    private final String _signature;
    private final long _purchaseTime;
    /** 0 unknown, 1 purchased, 2 pending. */
    private final int _state;

    /**
     * The library's Purchase is built from purchase JSON and a signature. This one takes each
     * field directly, with no parsing and no JSONException.
     */
    public Purchase(String transactionId, String purchaseToken, String productId, String signature, long purchaseTime, int state) {
        _transactionId = transactionId;
        _purchaseToken = purchaseToken;
        _productId = productId;
        _signature = signature;
        _purchaseTime = purchaseTime;
        _state = state;
    }

    public String getOrderId() {
        return _transactionId;
    }

    public String getSignature() {
        return _signature;
    }

    public int getPurchaseState() {
        return _state;
    }

    public long getPurchaseTime() {
        return _purchaseTime;
    }

    public String getPurchaseToken() {
        return _purchaseToken;
    }

    public String getSku() {
        return _productId;
    }

    public static final class PurchasesResult {

        private final BillingResult _billingResult;
        private final List<Purchase> _purchases;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            _billingResult = billingResult;
            _purchases = purchases;
        }

        public BillingResult getBillingResult() {
            return _billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return _purchases;
        }

    }

}
