/*
 * Runs the whole plug-in flow once against Robolectric and prints every callback, with no
 * assertions. The test class is itself the UnityCallbackInterface handed to Initialise. The
 * purchase callback stores the transaction id so the later ConsumePurchase call can use it. Output
 * order shows the order in which the facade calls back.
 */
package com.solnorel.googleiap;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Unity's part: hands in a callback interface that prints each callback, and calls the facade
 * as a game would. Robolectric is the Android host. Run with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample implements UnityCallbackInterface {

    /**
     * Set by each OnProductPurchased, so it holds the last transaction reported before
     * ConsumePurchase reads it.
     */
    private String _transactionId;

    @Test
    public void Run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        GoogleIAPUnityInterface.Initialise(activity, activity, this, "[\"coins_100\",\"no_ads\",\"gems_50\"]");
        GoogleIAPUnityInterface.QueryStoreProducts();
        GoogleIAPUnityInterface.BuyProduct("coins_100");
        // The purchase flow ends on the main loop, as it does on a device.
        shadowOf(Looper.getMainLooper()).idle();
        // sword is not in the configuration, so this call is expected to end in
        // OnProductPurchaseFailed.
        GoogleIAPUnityInterface.BuyProduct("sword");
        // Reports the owned purchase again through OnProductPurchased, which sets _transactionId
        // once more.
        GoogleIAPUnityInterface.QueryPurchases();
        // Nothing pays the purchase here, so it is still pending. The consumption is expected to
        // fail with PAYMENT_PENDING, as GoogleIAPUnityInterfaceTest checks.
        GoogleIAPUnityInterface.ConsumePurchase(_transactionId);
        GoogleIAPUnityInterface.QueryStorePurchaseHistory();
        // Closing lets any later test in the same run initialise again.
        GoogleIAPUnityInterface.Close();
    }

    // *********************************************************************************************************************************************************************************************
    // * UNITY CALLBACKS
    // *********************************************************************************************************************************************************************************************

    public void LogCatMessage(int messageType, Boolean outputToLogCat, String message) {
        // outputToLogCat is a Boolean, so a null value prints as "null".
        System.out.println("LogCatMessage messageType=" + messageType + " outputToLogCat=" + outputToLogCat + " message=" + message);
    }

    public void OnInitialised() {
        System.out.println("OnInitialised");
    }

    public void OnInitialiseFailed(int failureCode, String message) {
        System.out.println("OnInitialiseFailed failureCode=" + failureCode + " message=" + message);
    }

    public void OnDisconnected() {
        System.out.println("OnDisconnected");
    }

    public void OnStoreProductsQueried(String json) {
        System.out.println("OnStoreProductsQueried json=" + json);
    }

    public void OnStoreProductsQueryFailed(int failureCode, String message) {
        System.out.println("OnStoreProductsQueryFailed failureCode=" + failureCode + " message=" + message);
    }

    public void OnProductPurchased(String transactionId, String purchaseToken, String purchaseSignature, long purchaseTime, String productId, int purchaseStatus) {
        _transactionId = transactionId;
        System.out.println("OnProductPurchased transactionId=" + transactionId + " purchaseToken=" + purchaseToken + " purchaseSignature=" + purchaseSignature
                           + " purchaseTime=" + purchaseTime + " productId=" + productId + " purchaseStatus=" + purchaseStatus);
    }

    public void OnProductPurchaseFailed(String productId, int failureCode, String message) {
        System.out.println("OnProductPurchaseFailed productId=" + productId + " failureCode=" + failureCode + " message=" + message);
    }

    public void OnPurchaseConsumed(String transactionId) {
        System.out.println("OnPurchaseConsumed transactionId=" + transactionId);
    }

    public void OnPurchaseConsumptionFailed(String transactionId, int failureCode, String message) {
        System.out.println("OnPurchaseConsumptionFailed transactionId=" + transactionId + " failureCode=" + failureCode + " message=" + message);
    }

}
