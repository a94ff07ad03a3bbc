/*
 * Reasons that a purchase can fail, each with an explicit int from getValue(). That int suits the
 * failureCode parameter of OnProductPurchaseFailed, which also carries the product id.
 */
package com.solnorel.googleiap.enums;

public enum PurchaseFailureCode {

    // *********************************************************************************************************************************************************************************************
    // * MEMBERS
    // *********************************************************************************************************************************************************************************************

    GENERIC_ERROR(0),
    STORE_UNAVAILABLE(1),
    PRODUCT_UNAVAILABLE(2),
    EXISTING_PURCHASE_PENDING(3),
    USER_CANCELLED(4),
    PAYMENT_DECLINED(5),
    PRODUCT_NOT_FOUND(6),
    DEVELOPER_ERROR(7),
    PRODUCT_ALREADY_OWNED(8);

    /**
     * The codes are fixed at 0 to 8 and do not depend on ordinal(), so reordering the constants or
     * inserting a new one keeps the existing codes.
     */
    private final int _value;

    public int getValue() {
        return _value;
    }

    PurchaseFailureCode(int value) {
        this._value = value;
    }

}
