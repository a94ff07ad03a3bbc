/*
 * Reasons that consuming a purchase can fail, each with an explicit int code from getValue(). That
 * int form matches the failureCode parameter of OnPurchaseConsumptionFailed.
 */
package com.solnorel.googleiap.enums;

public enum PurchaseConsumptionFailureCode {

    // *********************************************************************************************************************************************************************************************
    // * MEMBERS
    // *********************************************************************************************************************************************************************************************

    GENERIC_ERROR(0),
    TRANSACTION_ID_NOT_FOUND(1),
    ALREADY_ACKNOWLEDGED(2),
    PAYMENT_PENDING(3),
    SKU_NOT_FOUND(4),
    NETWORK_ERROR(5),
    DEVELOPER_ERROR(6);

    /**
     * Values run 0 to 6 in declaration order but are set explicitly, so reordering the constants
     * leaves the codes unchanged.
     */
    private final int _value;

    public int getValue() {
        return _value;
    }

    PurchaseConsumptionFailureCode(int value) {
        this._value = value;
    }

}
