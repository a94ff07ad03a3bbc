// Stand-in for Google Play Billing, which can't be had here: the parameters of a product details
// query. Written from the plug-in's calls; not Google's library.
package com.android.billingclient.api;

import java.util.List;

public final class SkuDetailsParams {

    final List<String> productIds;

    private SkuDetailsParams(List<String> productIds) {
        this.productIds = productIds;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {

        private List<String> _productIds;

        public Builder setSkusList(List<String> productIds) {
            _productIds = productIds;
            return this;
        }

        /** The product type; this store sells one-time products only. */
        public Builder setType(String productType) {
            // Unlike Google's builder, this stub drops the product type.
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(_productIds);
        }

    }

}
