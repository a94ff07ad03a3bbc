// Stand-in for Google Play Billing, which can't be had here: the connection listener. Written from
// the plug-in's calls; not Google's library.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingServiceDisconnected();

    void onBillingSetupFinished(BillingResult billingResult);

}
