// Stand-in for Google Play Billing, which can't be had here: the product details listener. Written from
// the plug-in's calls; not Google's library.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {

    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> productDetailsList);

}
