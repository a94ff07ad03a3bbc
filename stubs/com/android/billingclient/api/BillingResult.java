// Stand-in for Google Play Billing, which can't be had here: a billing result. Written from the
// plug-in's calls; not Google's library.
package com.android.billingclient.api;

public final class BillingResult {

    private final int _responseCode;
    private final String _debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        _responseCode = responseCode;
        _debugMessage = debugMessage;
    }

    /** The debug message. */
    public String getDebugMessage() {
        return _debugMessage;
    }

    /** The response code: 0 OK, -1 SERVICE_DISCONNECTED, 4 ITEM_UNAVAILABLE, 7 ITEM_ALREADY_OWNED, 8 ITEM_NOT_OWNED. */
    public int getResponseCode() {
        return _responseCode;
    }

}
