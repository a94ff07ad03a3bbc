// Stand-in for Google Play Billing, which can't be had here: the parameters of a purchase flow.
// Written from the plug-in's calls; not Google's library.
package com.android.billingclient.api;

public final class B {

    final N product;

    private B(N product) {
        this.product = product;
    }

    public static a_2 k() {
        return new a_2();
    }

    public static final class a_2 {

        private N _product;

        public a_2 a(N product) {
            _product = product;
            return this;
        }

        public B a() {
            return new B(_product);
        }

    }

}
