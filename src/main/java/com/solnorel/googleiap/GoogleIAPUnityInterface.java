/*
 * Static entry points for Unity that keep no state of their own. Each method fetches the worker
 * from GoogleIAPWorker.GetInstance() and passes its arguments on unchanged, so all calls reach
 * whatever instance that method returns.
 */
package com.solnorel.googleiap;

import android.app.Activity;
import android.content.Context;

/**
 * The class is final and has only static methods, so callers reach it by class name and never
 * through an instance.
 */
public final class GoogleIAPUnityInterface {

    // *********************************************************************************************************************************************************************************************
    // * PUBLIC INTERFACE
    // *********************************************************************************************************************************************************************************************

    public static void Initialise(Context context, Activity activity, UnityCallbackInterface unityCallbackInterface, String productsJson) {
        // Logger forwards messages only while the worker's unityCallbackInterface field is
        // non-null.
        GoogleIAPWorker.GetInstance().Initialise(context, activity, unityCallbackInterface, productsJson);
    }

    public static void Close() {
        GoogleIAPWorker.GetInstance().Close();
    }

    public static void BuyProduct(String productId) {
        GoogleIAPWorker.GetInstance().BuyProduct(productId);
    }

    /**
     * Consumption is addressed by transaction id rather than purchase token, which matches how
     * OnPurchaseConsumed reports its result.
     */
    public static void ConsumePurchase(String transactionId) {
        GoogleIAPWorker.GetInstance().ConsumePurchase(transactionId);
    }

    public static void QueryStoreProducts() {
        GoogleIAPWorker.GetInstance().QueryStoreProducts();
    }

    public static void QueryPurchases() {
        GoogleIAPWorker.GetInstance().QueryPurchases();
    }

    public static void QueryStorePurchaseHistory() {
        // The public name says StorePurchaseHistory but it forwards to the worker's
        // QueryPurchaseHistory.
        GoogleIAPWorker.GetInstance().QueryPurchaseHistory();
    }

}
