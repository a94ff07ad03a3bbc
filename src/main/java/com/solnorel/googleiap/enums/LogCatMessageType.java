/*
 * Log levels used by Logger. Each is tied to the matching android.util.Log priority constant, so
 * getValue() yields the platform's int rather than a position in this enum.
 */
package com.solnorel.googleiap.enums;

import android.util.Log;

public enum LogCatMessageType {

    // *********************************************************************************************************************************************************************************************
    // * MEMBERS
    // *********************************************************************************************************************************************************************************************

    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    /**
     * The platform spells this level Log.WARN, not WARNING.
     */
    WARNING(Log.WARN),
    ERROR(Log.ERROR);

    /**
     * This value is what Logger passes to LogCatMessage as messageType.
     */
    private final int _value;

    public int getValue() {
        return _value;
    }

    LogCatMessageType(int value) {
        this._value = value;
    }

}
