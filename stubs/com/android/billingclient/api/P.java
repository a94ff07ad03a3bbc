// Stand-in for Google Play Billing, which can't be had here: the parameters of a product details
// query. Written from the plug-in's calls; not Google's library.
package com.android.billingclient.api;

import java.util.List;

public final class P {

    final List<String> productIds;

    private P(List<String> productIds) {
        this.productIds = productIds;
    }

    public static a_2 c() {
        return new a_2();
    }

    public static final class a_2 {

        private List<String> _productIds;

        public a_2 a(List<String> productIds) {
            _productIds = productIds;
            return this;
        }

        /** The product type; this store sells one-time products only. */
        public a_2 a(String productType) {
            return this;
        }

        public P a() {
            return new P(_productIds);
        }

    }

}
