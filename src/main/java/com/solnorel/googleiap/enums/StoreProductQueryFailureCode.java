/*
 * Reasons that a store product query can fail. Each explicit int from getValue() matches the
 * failureCode parameter of OnStoreProductsQueryFailed.
 */
package com.solnorel.googleiap.enums;

public enum StoreProductQueryFailureCode {

    // *********************************************************************************************************************************************************************************************
    // * MEMBERS
    // *********************************************************************************************************************************************************************************************

    GENERIC_ERROR(0),
    NETWORK_ERROR(1),
    DEVELOPER_ERROR(2);

    /**
     * Set explicitly to 0 to 2, so these codes do not shift if the constants are reordered.
     */
    private final int _value;

    public int getValue() {
        return _value;
    }

    StoreProductQueryFailureCode(int value) {
        this._value = value;
    }

}
