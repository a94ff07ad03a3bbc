/*
 * Reasons that initialisation can fail. Each carries an explicit int returned by getValue(), which
 * suits the int failureCode parameters of UnityCallbackInterface.
 */
package com.solnorel.googleiap.enums;

public enum InitialisationFailureCode {

    // *********************************************************************************************************************************************************************************************
    // * MEMBERS
    // *********************************************************************************************************************************************************************************************

    GENERIC_ERROR(0),
    INVALID_PRODUCT_CONFIGURATION(1),
    DEVELOPER_ERROR(2),
    ALREADY_INITIALISED(3),
    CURRENTLY_INITIALISING(4),
    NETWORK_ERROR(5),
    DEVICE_ERROR_BAD_GOOGLE_ACCOUNT_OR_PLAYSTORE(6);

    /**
     * These fixed values, 0 to 6 in declaration order, do not depend on ordinal(), so reordering
     * the constants does not change the codes.
     */
    private final int _value;

    public int getValue() {
        return _value;
    }

    InitialisationFailureCode(int value) {
        this._value = value;
    }

}
