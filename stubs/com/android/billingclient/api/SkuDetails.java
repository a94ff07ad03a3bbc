// Stand-in for Google Play Billing, which can't be had here: a store product, read by Gson from
// the catalogue store-products.json. Written from the plug-in's calls; not Google's library.
package com.android.billingclient.api;

public final class SkuDetails {

    /**
     * Gson fills these by field name, unlike Play Billing's JSON constructor.
     */
    private String id;
    private String title;
    private String description;
    private String currency;
    private String priceText;
    private long priceMicros;
    private String originalPriceText;
    private long originalPriceMicros;
    private boolean rewarded;

    public String getDescription() {
        return description;
    }

    public String getOriginalPrice() {
        return originalPriceText;
    }

    public long getOriginalPriceAmountMicros() {
        return originalPriceMicros;
    }

    public String getPrice() {
        return priceText;
    }

    public long getPriceAmountMicros() {
        return priceMicros;
    }

    public String getPriceCurrencyCode() {
        return currency;
    }

    public String getSku() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isRewarded() {
        return rewarded;
    }

}
