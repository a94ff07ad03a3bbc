package com.solnorel.googleiap.enums;

/**
 * Values match android.util.Log priority constants: VERBOSE=2 up to ERROR=6, skipping ASSERT=7.
 */
public enum LogCatMessageType {

    // *********************************************************************************************************************************************************************************************
    // * MEMBERS
    // *********************************************************************************************************************************************************************************************

    VERBOSE(2),
    DEBUG(3),
    INFO(4),
    WARNING(5),
    ERROR(6);

    private final int _value;

    public int getValue() {
        return _value;
    }

    LogCatMessageType(int value) {
        this._value = value;
    }

}
