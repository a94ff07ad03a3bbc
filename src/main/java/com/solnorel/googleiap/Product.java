package com.solnorel.googleiap;

/**
 * A store product as sent to Unity; QueryStoreProducts fills one per store entry and Gson turns
 * the list into the JSON of OnStoreProductsQueried.
 */
final class Product {

    // *********************************************************************************************************************************************************************************************
    // * MEMBERS
    // *********************************************************************************************************************************************************************************************

    public String storeId;
    /**
     * Gson writes these fields under their names and in this order; the tests expect storeId
     * directly before name and priceMicros before priceString, so renaming or moving them breaks
     * both.
     */
    public String name;
    public String description;
    public String isoCurrencyCode;
    public long priceMicros;
    public String priceString;
    public long originalPriceMicros;
    public String originalPriceString;
    public boolean isReward;

}
