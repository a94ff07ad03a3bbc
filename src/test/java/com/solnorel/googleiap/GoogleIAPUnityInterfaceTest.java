/*
 * Drives the static GoogleIAPUnityInterface facade the way Unity would and records each callback
 * it makes through a dynamic proxy of UnityCallbackInterface. Tests then assert on callback names,
 * counts and arguments. Each test builds a fresh Robolectric activity and ends with Close, because
 * the facade's state outlives a test and a second Initialise is refused as already initialised. A
 * purchase reaches OnProductPurchased only after the main looper runs, so the Buy helper idles
 * that looper before it reads the callback.
 */
package com.solnorel.googleiap;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.solnorel.googleiap.enums.InitialisationFailureCode;
import com.solnorel.googleiap.enums.PurchaseConsumptionFailureCode;
import com.solnorel.googleiap.enums.PurchaseFailureCode;
import com.solnorel.googleiap.enums.PurchaseStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls the facade as Unity does, through the Google Play Billing stand-in, and records the
 * callbacks that come back.
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleIAPUnityInterfaceTest {

    /**
     * JSON array of the configured product ids. gems_50 is configured but is expected to be
     * missing from the store's answer, so it exercises dropping products the catalogue lacks.
     */
    private static final String PRODUCTS = "[\"coins_100\",\"no_ads\",\"gems_50\"]";

    /**
     * This list and the next are parallel: entry i of each describes the i-th callback, in call
     * order, which is what Count and Last rely on.
     */
    private final List<String> _callbackNames = new ArrayList<>();
    private final List<Object[]> _callbackValues = new ArrayList<>();
    /**
     * Records any UnityCallbackInterface method without needing a class; returning null is enough
     * because the callbacks return nothing, as the void implementations in UnityHostExample show.
     */
    private final UnityCallbackInterface _unity = (UnityCallbackInterface) Proxy.newProxyInstance(
        UnityCallbackInterface.class.getClassLoader(), new Class<?>[] { UnityCallbackInterface.class }, (proxy, method, values) -> {
            _callbackNames.add(method.getName());
            // Proxy passes null for methods with no parameters, such as OnInitialised and
            // OnDisconnected, so an empty array keeps every recorded entry non-null.
            _callbackValues.add(values == null ? new Object[0] : values);
            return null;
        });
    private Activity _activity;

    @Before
    public void SetUp() {
        // setup() takes the activity through create, start and resume. The same object is then
        // passed to Initialise both as context and as activity.
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void TearDown() {
        // Without this, the next test's Initialise would get ALREADY_INITIALISED, as the last step
        // of InitialiseRefusals shows.
        GoogleIAPUnityInterface.Close();
    }

    // *********************************************************************************************************************************************************************************************
    // * JOBS
    // *********************************************************************************************************************************************************************************************

    @Test
    public void InitialiseReportsInitialised() {
        GoogleIAPUnityInterface.Initialise(_activity, _activity, _unity, PRODUCTS);

        assertEquals(1, Count("OnInitialised"));
    }

    @Test
    public void QueryStoreProductsSendsTheConfiguredProductsTheStoreHas() {
        GoogleIAPUnityInterface.Initialise(_activity, _activity, _unity, PRODUCTS);
        GoogleIAPUnityInterface.QueryStoreProducts();

        // The JSON is read as soon as QueryStoreProducts returns, so the test relies on the
        // product query answering before that call returns.
        String json = (String) Last("OnStoreProductsQueried")[0];
        // Each substring needs two Product fields serialised side by side, storeId then name, and
        // priceMicros then priceString, so reordering Product's fields breaks these checks. 990000
        // micros is the 0.99 shown in priceString.
        assertTrue(json, json.contains("\"storeId\":\"coins_100\",\"name\":\"100 Coins\""));
        assertTrue(json, json.contains("\"priceMicros\":990000,\"priceString\":\"$0.99\""));
        assertTrue(json, json.contains("\"storeId\":\"no_ads\""));
        // gems_50 is in PRODUCTS but not in the store catalogue, so it must be left out of the
        // JSON.
        assertFalse(json, json.contains("gems_50"));
    }

    @Test
    public void BuyProductReportsThePurchasePendingThenPaid() {
        // The argument order is transactionId, purchaseToken, purchaseSignature, purchaseTime,
        // productId, purchaseStatus, so index 4 is the product and index 5 the status. A new
        // purchase comes back pending.
        Object[] purchase = Buy("coins_100");
        assertEquals("coins_100", purchase[4]);
        assertEquals(PurchaseStatus.PENDING_PAYMENT.getValue(), purchase[5]);

        // Pays every pending purchase and calls the purchases listener before returning, so the
        // last OnProductPurchased is the paid report. The equal transaction ids show it is the
        // same purchase.
        BillingClient.CompletePendingPurchases();

        Object[] paid = Last("OnProductPurchased");
        assertEquals(purchase[0], paid[0]);
        assertEquals(PurchaseStatus.PAYMENT_COMPLETE.getValue(), paid[5]);
    }

    @Test
    public void ConsumePurchaseOfAPaidPurchaseReportsItsTransactionId() {
        String transactionId = (String) Buy("coins_100")[0];
        // Consumption needs a paid purchase; a pending one is refused with PAYMENT_PENDING, as
        // ConsumeRefusals checks.
        BillingClient.CompletePendingPurchases();

        GoogleIAPUnityInterface.ConsumePurchase(transactionId);

        assertEquals(transactionId, Last("OnPurchaseConsumed")[0]);
    }

    @Test
    public void QueryPurchasesReportsAnOwnedPurchaseAgain() {
        String transactionId = (String) Buy("coins_100")[0];
        // Clearing the records means the OnProductPurchased from Buy can't satisfy the check
        // below; only a report made by QueryPurchases can.
        _callbackNames.clear();
        _callbackValues.clear();

        GoogleIAPUnityInterface.QueryPurchases();

        assertEquals(transactionId, Last("OnProductPurchased")[0]);
    }

    @Test
    public void QueryStorePurchaseHistoryLogsTheBoughtProduct() {
        Buy("no_ads");

        GoogleIAPUnityInterface.QueryStorePurchaseHistory();

        // LogCatMessage's third argument is the message text. The history is expected to be logged
        // with an "sku: " prefix before each product id.
        assertTrue(LogCatMessages().stream().anyMatch(message -> message.contains("sku: no_ads")));
    }

    @Test
    public void CloseLetsTheNextInitialiseSucceed() {
        GoogleIAPUnityInterface.Initialise(_activity, _activity, _unity, PRODUCTS);
        GoogleIAPUnityInterface.Close();

        GoogleIAPUnityInterface.Initialise(_activity, _activity, _unity, PRODUCTS);

        // Two OnInitialised and no failure show that Close cleared the state that makes a repeat
        // Initialise fail.
        assertEquals(2, Count("OnInitialised"));
        assertEquals(0, Count("OnInitialiseFailed"));
    }

    @Test
    public void DroppedServiceReportsDisconnected() {
        GoogleIAPUnityInterface.Initialise(_activity, _activity, _unity, PRODUCTS);

        // Acts on the billing client built last, which is the one Initialise created. It marks
        // that client not ready and calls its connection listener.
        BillingClient.DisconnectService();

        assertEquals(1, Count("OnDisconnected"));
    }

    // *********************************************************************************************************************************************************************************************
    // * REFUSALS
    // *********************************************************************************************************************************************************************************************

    @Test
    public void InitialiseRefusals() {
        // A blank configuration fails before any JSON parsing and gives
        // INVALID_PRODUCT_CONFIGURATION.
        GoogleIAPUnityInterface.Initialise(_activity, _activity, _unity, "  ");
        assertEquals(InitialisationFailureCode.INVALID_PRODUCT_CONFIGURATION.getValue(), Last("OnInitialiseFailed")[0]);

        // A bare id is not a JSON array, so it gives DEVELOPER_ERROR with a message that mentions
        // JSON.
        GoogleIAPUnityInterface.Initialise(_activity, _activity, _unity, "coins_100");
        assertEquals(InitialisationFailureCode.DEVELOPER_ERROR.getValue(), Last("OnInitialiseFailed")[0]);
        assertTrue((String) Last("OnInitialiseFailed")[1], ((String) Last("OnInitialiseFailed")[1]).contains("JSON"));

        // The second argument is the activity; null is reported rather than thrown.
        GoogleIAPUnityInterface.Initialise(_activity, null, _unity, PRODUCTS);
        assertEquals(InitialisationFailureCode.DEVELOPER_ERROR.getValue(), Last("OnInitialiseFailed")[0]);
        assertTrue((String) Last("OnInitialiseFailed")[1], ((String) Last("OnInitialiseFailed")[1]).contains("activity is null"));

        // The three refused calls above must leave the facade uninitialised, or this Initialise
        // would fail too. The repeat that follows is refused, and OnInitialised stays at one.
        GoogleIAPUnityInterface.Initialise(_activity, _activity, _unity, PRODUCTS);
        GoogleIAPUnityInterface.Initialise(_activity, _activity, _unity, PRODUCTS);
        assertEquals(InitialisationFailureCode.ALREADY_INITIALISED.getValue(), Last("OnInitialiseFailed")[0]);
        assertEquals(1, Count("OnInitialised"));
    }

    @Test
    public void BuyRefusals() {
        GoogleIAPUnityInterface.Initialise(_activity, _activity, _unity, PRODUCTS);
        // No QueryStoreProducts has run yet, so even a configured, stocked product is reported as
        // not found. A product must be queried before it can be bought. Index 1 is the failure
        // code.
        GoogleIAPUnityInterface.BuyProduct("coins_100");
        assertEquals(PurchaseFailureCode.PRODUCT_NOT_FOUND.getValue(), Last("OnProductPurchaseFailed")[1]);

        GoogleIAPUnityInterface.QueryStoreProducts();
        // sword is neither configured nor in the catalogue.
        GoogleIAPUnityInterface.BuyProduct("sword");
        assertEquals(PurchaseFailureCode.PRODUCT_NOT_FOUND.getValue(), Last("OnProductPurchaseFailed")[1]);

        // The looper is not idled, yet the second buy is refused. The billing client records
        // ownership before the launch returns, so ITEM_ALREADY_OWNED comes back straight away and
        // is reported as PRODUCT_ALREADY_OWNED.
        GoogleIAPUnityInterface.BuyProduct("coins_100");
        GoogleIAPUnityInterface.BuyProduct("coins_100");
        assertEquals("coins_100", Last("OnProductPurchaseFailed")[0]);
        assertEquals(PurchaseFailureCode.PRODUCT_ALREADY_OWNED.getValue(), Last("OnProductPurchaseFailed")[1]);
    }

    @Test
    public void ConsumeRefusals() {
        String transactionId = (String) Buy("coins_100")[0];

        // An id that matches no cached purchase gives TRANSACTION_ID_NOT_FOUND.
        GoogleIAPUnityInterface.ConsumePurchase("GPA.unknown");
        assertEquals(PurchaseConsumptionFailureCode.TRANSACTION_ID_NOT_FOUND.getValue(), Last("OnPurchaseConsumptionFailed")[1]);

        GoogleIAPUnityInterface.ConsumePurchase(transactionId);
        assertEquals(PurchaseConsumptionFailureCode.PAYMENT_PENDING.getValue(), Last("OnPurchaseConsumptionFailed")[1]);

        BillingClient.CompletePendingPurchases();
        // The first consume succeeds. The second finds the purchase already used up, so failures
        // total three: unknown id, pending payment and repeat.
        GoogleIAPUnityInterface.ConsumePurchase(transactionId);
        GoogleIAPUnityInterface.ConsumePurchase(transactionId);
        assertEquals(1, Count("OnPurchaseConsumed"));
        assertEquals(3, Count("OnPurchaseConsumptionFailed"));
        assertEquals(transactionId, Last("OnPurchaseConsumptionFailed")[0]);
    }

    // *********************************************************************************************************************************************************************************************
    // * HELPERS
    // *********************************************************************************************************************************************************************************************

    /** Initialises, queries the store and buys the product; returns the values of OnProductPurchased. */
    private Object[] Buy(String productId) {
        // Each test that uses Buy gets its Initialise and product query here, so it must not call
        // Initialise itself.
        GoogleIAPUnityInterface.Initialise(_activity, _activity, _unity, PRODUCTS);
        GoogleIAPUnityInterface.QueryStoreProducts();
        GoogleIAPUnityInterface.BuyProduct(productId);
        // The billing client posts onPurchasesUpdated to the main looper. Without idling it,
        // OnProductPurchased would not have happened yet and Last would fail.
        shadowOf(Looper.getMainLooper()).idle();
        return Last("OnProductPurchased");
    }

    private int Count(String callback) {
        return (int) _callbackNames.stream().filter(callback::equals).count();
    }

    private Object[] Last(String callback) {
        int index = _callbackNames.lastIndexOf(callback);
        if (index < 0) {
            // fail throws an AssertionError, so the get below never runs with index -1.
            fail(callback + " was not called; calls: " + _callbackNames);
        }
        return _callbackValues.get(index);
    }

    private List<String> LogCatMessages() {
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < _callbackNames.size(); i++) {
            if (_callbackNames.get(i).equals("LogCatMessage")) {
                // Index 2 is the message; the first two arguments are messageType and
                // outputToLogCat.
                messages.add((String) _callbackValues.get(i)[2]);
            }
        }
        return messages;
    }

}
