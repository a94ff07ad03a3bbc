package com.solnorel.googleiap;

/**
 * Callbacks into Unity. Failure codes are the int values of the enums in the enums package.
 */
interface UnityCallbackInterface {

    // *********************************************************************************************************************************************************************************************
    // * PUBLIC METHODS
    // *********************************************************************************************************************************************************************************************

    void LogCatMessage(int messageType, Boolean outputToLogCat, String message);
    /**
     * Sent once the billing connection is ready.
     */
    void OnInitialised();
    void OnInitialiseFailed(int failureCode, String message);
    void OnDisconnected();
    void OnStoreProductsQueried(String json);
    void OnStoreProductsQueryFailed(int failureCode, String message);
    /**
     * autoRenewing is an int rather than a boolean, which keeps the call signature to primitives
     * and strings.
     */
    void OnProductPurchased(String productId, String purchaseToken, String transactionId, long purchaseTime, String purchaseSignature, int autoRenewing);
    void OnProductPurchaseFailed(String productId, int failureCode, String message);
    /**
     * Consumption results are keyed by the purchase token, not the transaction id.
     */
    void OnPurchaseConsumed(String purchaseToken);
    void OnPurchaseConsumptionFailed(String purchaseToken, int failureCode, String message);

}
