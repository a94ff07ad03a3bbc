// Stand-in for Google Play Billing, which can't be had here: the purchases updated listener. Written from
// the plug-in's calls; not Google's library.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);

}
