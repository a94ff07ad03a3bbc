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
     * purchaseStatus is the int value of PurchaseStatus rather than the enum, which keeps the call
     * signature to primitives and strings.
     */
    void OnProductPurchased(String transactionId, String purchaseToken, String purchaseSignature, long purchaseTime, String productId, int purchaseStatus);
    void OnProductPurchaseFailed(String productId, int failureCode, String message);
    /**
     * Consumption results are keyed by the transaction id, not the purchase token.
     */
    void OnPurchaseConsumed(String transactionId);
    void OnPurchaseConsumptionFailed(String transactionId, int failureCode, String message);

}
