// Stand-in for Google Play Billing, which can't be had here: the parameters of a consumption.
// Written from the plug-in's calls; not Google's library.
package com.android.billingclient.api;

public final class G {

    final String purchaseToken;

    private G(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static a_2 c() {
        return new a_2();
    }

    public static final class a_2 {

        private String _purchaseToken;

        public a_2 a(String purchaseToken) {
            _purchaseToken = purchaseToken;
            return this;
        }

        public G a() {
            return new G(_purchaseToken);
        }

    }

}
