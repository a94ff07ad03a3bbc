// Stand-in for Google Play Billing, which can't be had here: the parameters of a consumption.
// Written from the plug-in's calls; not Google's library.
package com.android.billingclient.api;

public final class ConsumeParams {

    final String purchaseToken;

    private ConsumeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private String _purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            _purchaseToken = purchaseToken;
            return this;
        }

        public ConsumeParams build() {
            return new ConsumeParams(_purchaseToken);
        }

    }

}
