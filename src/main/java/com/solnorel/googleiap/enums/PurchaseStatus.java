package com.solnorel.googleiap.enums;

/**
 * Status sent with OnProductPurchased. Unity reads the int value, so the numbers must stay fixed.
 */
public enum PurchaseStatus {

    // *********************************************************************************************************************************************************************************************
    // * MEMBERS
    // *********************************************************************************************************************************************************************************************

    UNKNOWN(0),
    /**
     * These match the purchase states 1 (purchased) and 2 (pending) of the billing stub's
     * Purchase.
     */
    PAYMENT_COMPLETE(1),
    PENDING_PAYMENT(2);

    private final int _value;

    public int getValue() {
        return _value;
    }

    PurchaseStatus(int value) {
        this._value = value;
    }

}
