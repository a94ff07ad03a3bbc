// Stand-in for Google Play Billing, which can't be had here: a store product, read by Gson from
// the catalogue store-products.json. Written from the plug-in's calls; not Google's library.
package com.android.billingclient.api;

public final class SkuDetails {

    private String id;
    private String title;
    private String description;
    private String currency;
    private String priceText;
    private long priceMicros;
    private String originalPriceText;
    private long originalPriceMicros;
    private boolean rewarded;

    public String a() {
        return description;
    }

    public String b() {
        return originalPriceText;
    }

    public long c() {
        return originalPriceMicros;
    }

    public String d() {
        return priceText;
    }

    public long e() {
        return priceMicros;
    }

    public String f() {
        return currency;
    }

    public String g() {
        return id;
    }

    public String i() {
        return title;
    }

    public boolean k() {
        return rewarded;
    }

}
