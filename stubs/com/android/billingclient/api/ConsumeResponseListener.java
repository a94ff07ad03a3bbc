// Stand-in for Google Play Billing, which can't be had here: the consumption listener. Written from
// the plug-in's calls; not Google's library.
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);

}
