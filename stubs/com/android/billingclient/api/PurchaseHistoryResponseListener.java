// Stand-in for Google Play Billing, which can't be had here: the purchase history listener. Written from
// the plug-in's calls; not Google's library.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {

    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryList);

}
