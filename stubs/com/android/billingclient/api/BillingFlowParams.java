// Stand-in for Google Play Billing, which can't be had here: the parameters of a purchase flow.
// Written from the plug-in's calls; not Google's library.
package com.android.billingclient.api;

public final class BillingFlowParams {

    final SkuDetails product;

    private BillingFlowParams(SkuDetails product) {
        this.product = product;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private SkuDetails _product;

        public Builder setSkuDetails(SkuDetails product) {
            _product = product;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(_product);
        }

    }

}
