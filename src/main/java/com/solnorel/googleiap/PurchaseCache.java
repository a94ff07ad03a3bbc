package com.solnorel.googleiap;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;

/**
 * In-memory list of purchases. Entries are matched by getPurchaseToken() when added and looked up
 * by token, and by getOrderId() when looked up or removed by transaction id.
 */
final class PurchaseCache {

    // *********************************************************************************************************************************************************************************************
    // * MEMBERS
    // *********************************************************************************************************************************************************************************************

    private ArrayList<Purchase> _purchases = new ArrayList<>();
    /**
     * Returns the live list rather than a copy, so callers that change it change the cache.
     */
    public ArrayList<Purchase> getPurchases() {
        return _purchases;
    }

    // *********************************************************************************************************************************************************************************************
    // * CONSTRUCTOR
    // *********************************************************************************************************************************************************************************************

    public PurchaseCache() {
        // noop
    }

    // *********************************************************************************************************************************************************************************************
    // * PUBLIC INTERFACE
    // *********************************************************************************************************************************************************************************************

    public void AddPurchase(Purchase purchase) {
        // Linear scan, which keeps at most one entry per getPurchaseToken() value; adding the same
        // purchase again replaces it in place and keeps its position.
        for (int i = 0; i < _purchases.size(); i++) {
            if (_purchases.get(i).getPurchaseToken().equals(purchase.getPurchaseToken())) {
                // purchase exists, so update
                _purchases.set(i, purchase);
                return; // finished
            }
        }

        // purchase not found, so just add it
        _purchases.add(purchase);
    }

    /**
     * The name is spelled ClearPurhases; callers use it as it stands.
     */
    public void ClearPurhases() {
        _purchases.clear();
    }

    public Purchase FindPurchaseWithPurchaseToken(String purchaseToken) {
        // Blank, whitespace-only and the literal "null" are all treated as missing, so the lookup
        // returns null without scanning.
        if (Utilities.StringIsNullOrWhitespace(purchaseToken)) {
            Logger.w("Unable to find purchase with null or empty purchaseToken");
            return null;
        }

        for (int i = 0; i < _purchases.size(); i++) {
            if (Utilities.StringEquals(_purchases.get(i).getPurchaseToken(), purchaseToken)) {
                // found purchase from purchaseToken
                return _purchases.get(i);
            }
        }

        Logger.w("Unable to find purchase with purchaseToken: " + purchaseToken);
        return null;
    }

    /**
     * Looks up by getOrderId(), the transaction id, unlike AddPurchase, which dedupes on
     * getPurchaseToken().
     */
    public Purchase FindPurchaseWithTransactionId(String transactionId) {
        if (Utilities.StringIsNullOrWhitespace(transactionId)) {
            Logger.w("Unable to find purchase with null or empty transactionId");
            return null;
        }

        for (int i = 0; i < _purchases.size(); i++) {
            if (Utilities.StringEquals(_purchases.get(i).getOrderId(), transactionId)) {
                // transaction found
                return _purchases.get(i);
            }
        }

        Logger.w("Unable to find purchase with transactionId: " + transactionId);
        return null;
    }

    /**
     * Removes only the first entry whose getOrderId() matches; an entry whose getOrderId() is null
     * never matches, because StringEquals rejects null.
     */
    public void RemovePurchase(Purchase purchase) {
        if (purchase == null) {
            Logger.w("Unable to remove purchase from purchaseCache as purchase is null");
            return;
        }

        for (int i = 0; i < _purchases.size(); i++) {
            if (Utilities.StringEquals(_purchases.get(i).getOrderId(), purchase.getOrderId())) {
                // transaction found, so remove it
                _purchases.remove(i);
                return; // purchase removed, so finished
            }
        }

        // purchase with matching transaction id not found
        Logger.w("Unable to remove purchase from purchaseCache with transactionId: " + purchase.getOrderId());
    }

}
