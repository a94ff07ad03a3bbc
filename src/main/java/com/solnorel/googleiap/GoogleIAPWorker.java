/*
 * Connects a Unity game to the Google Play Billing library through one lazily created worker.
 * Initialise parses a JSON array of product ids, builds the BillingClient and starts its
 * connection. QueryStoreProducts then fetches SkuDetails for those ids, and BuyProduct and
 * ConsumePurchase look these up before they start a purchase or a consumption. Purchases arrive
 * asynchronously through the purchases-updated listener (or from QueryPurchases), go into the
 * PurchaseCache and are forwarded to Unity; a later ConsumePurchase finds them again in that
 * cache. Most results and failures reach Unity through UnityCallbackInterface, with billing
 * response codes turned into the plugin's own failure codes, and Close ends the connection and
 * drops the instance.
 */
package com.solnorel.googleiap;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.GsonBuilder;
import com.solnorel.googleiap.enums.InitialisationFailureCode;
import com.solnorel.googleiap.enums.PurchaseConsumptionFailureCode;
import com.solnorel.googleiap.enums.PurchaseFailureCode;
import com.solnorel.googleiap.enums.PurchaseStatus;
import com.solnorel.googleiap.enums.StoreProductQueryFailureCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * GoogleIAPWorker is the dedicated worker class performing the GoogleIAP magic
 */
final class GoogleIAPWorker
{
    /**
     * Text used in log lines and callbacks in place of a missing value, such as an unknown product
     * id or order id.
     */
    private String _nullString = "null";
    /**
     * True while a connection attempt is under way, from the argument checks in Initialise until
     * onBillingSetupFinished or a failure clears it. Together with initialised it makes a second
     * Initialise call fail instead of building another client.
     */
    private boolean initalising;
    /**
     * Set only by a successful onBillingSetupFinished. It is cleared on setup failure, on an
     * exception in Initialise and by Close.
     */
    private boolean initialised = false;

    /**
     * Product ids parsed from the JSON given to Initialise. BuyProduct refuses any id not in this
     * list, and QueryStoreProducts asks the store for exactly these ids. It is null before
     * Initialise and after Close.
     */
    private List<String> _productIds;
    /**
     * Store details from the last successful QueryStoreProducts, which replaces the whole list.
     * BuyProduct and ConsumePurchase both need a matching entry here, so products must be queried
     * before they can be bought or consumed.
     */
    private List<SkuDetails> _skuDetails = new ArrayList<>();
    /**
     * Created in Initialise and filled by ProcessPurchase. ConsumePurchase searches it by
     * transaction id, and the consumption listener searches it by purchase token.
     */
    private PurchaseCache _purchaseCache;
    /**
     * Stored by Initialise only after all argument checks pass, and cleared by Close. Nearly every
     * path checks it for null before calling Unity.
     */
    public UnityCallbackInterface unityCallbackInterface;
    /**
     * Built in Initialise. Every other public operation dereferences it, so a call made before
     * Initialise throws inside its try block and ends in that method's catch.
     */
    private BillingClient _billingClient;
    private Context _unityContext;
    /**
     * The activity passed to launchBillingFlow, which shows the purchase dialog over it.
     */
    private Activity _unityActivity;
    /**
     * Built with serializeNulls, so any null field of a Product is still written into the JSON
     * sent to Unity, as null.
     */
    private Gson _gson;

    /**
     * The single worker returned by GetInstance. Close sets it back to null.
     */
    private static GoogleIAPWorker _instance;

    /**
     * Private so that instances come only from GetInstance.
     */
    private GoogleIAPWorker()
    {
    }

    /**
     * Builds a one-line description of a billing result for log lines and failure messages: the
     * code's name, its number and the library's debug message. For example, code 7 gives "Billing
     * Result: ITEM_ALREADY_OWNED Billing Code: 7 Debug Message: ..." followed by that message. A
     * null result returns the null text instead of throwing, so catch blocks can call it even when
     * the result is the missing value.
     */
    private String BillingResultToString(BillingResult billingResult) {
        if (billingResult == null) {
            return _nullString;
        }

        return "Billing Result: " + ConvertBillingResponseCodeToName(billingResult.getResponseCode()) + " Billing Code: " + billingResult.getResponseCode() + " Debug Message: " + billingResult.getDebugMessage();
    }

    /**
     * Returns the first SkuDetails whose sku equals the product id, searching _skuDetails in
     * order. A blank id or no match gives null with a warning logged. ConsumePurchase uses it;
     * BuyProduct has its own loop without the warnings.
     */
    private SkuDetails FindSku(String productId) {
        if (Utilities.StringIsNullOrWhitespace(productId)) {
            Logger.w("Unable to find Sku with null or empty productId");
            return null;
        }

        for (SkuDetails skuDetail : _skuDetails) {
            if (Utilities.StringEquals(skuDetail.getSku(), productId)) {
                return skuDetail;
            }
        }

        Logger.w("Unable to find Sku with productId: " + productId);

        return null;
    }

    /**
     * Creates the worker on first use and returns the same one until Close clears it, after which
     * the next call creates a fresh, uninitialised worker.
     */
    public static GoogleIAPWorker GetInstance()
    {
        if (_instance == null)
        {
            _instance = new GoogleIAPWorker();
        }

        return _instance;
    }

    /**
     * Reports the immediate result of a billing call for one product. Code 0 only logs; any other
     * code is mapped to a PurchaseFailureCode and a message and sent to OnProductPurchaseFailed.
     * Several library codes share one plugin code: for example 2, -1 and -3 all become
     * STORE_UNAVAILABLE, and 3, 5 and -2 become DEVELOPER_ERROR. Code 8 becomes GENERIC_ERROR
     * here, while the purchases-updated listener maps it to PAYMENT_DECLINED. Any exception,
     * including one caused by a null result, is reported as GENERIC_ERROR.
     */
    private void ProcessBillingResult(BillingResult billingResult, String productId) {
        try {
            int responseCode = billingResult.getResponseCode();
            String failureMessage;
            PurchaseFailureCode failureCode;
            switch (responseCode) {
                case 0:
                    Logger.i("OK. Code: " + responseCode + " Product: " + productId);
                    // Returning here skips the failure report. For a purchase flow, the outcome
                    // comes later through the purchases-updated listener.
                    return;
                case 1:
                    failureCode = PurchaseFailureCode.USER_CANCELLED;
                    failureMessage = "Unable to complete purchase. Google Billing returned: " + "USER_CANCELED. User pressed back or canceled a dialog.";
                    break;
                case 2:
                    failureCode = PurchaseFailureCode.STORE_UNAVAILABLE;
                    failureMessage = "Unable to complete purchase. Google Billing returned: " + "SERVICE_UNAVAILABLE. Network connection is down.";
                    break;
                case 3:
                    failureCode = PurchaseFailureCode.DEVELOPER_ERROR;
                    failureMessage = "Unable to complete purchase. Google Billing returned: " + "BILLING_UNAVAILABLE. Billing API version is not supported for the type requested.";
                    break;
                case 4:
                    failureCode = PurchaseFailureCode.PRODUCT_UNAVAILABLE;
                    failureMessage = "Unable to complete purchase. Google Billing returned: " + "ITEM_UNAVAILABLE. Requested product is not available for purchase.";
                    break;
                case 5:
                    failureCode = PurchaseFailureCode.DEVELOPER_ERROR;
                    failureMessage = "Unable to complete purchase. Google Billing returned: " + "DEVELOPER_ERROR. Invalid arguments provided to the API.";
                    break;
                case 6:
                    failureCode = PurchaseFailureCode.GENERIC_ERROR;
                    failureMessage = "Unable to complete purchase. Google Billing returned: " + "ERROR. Fatal error during the API action.";
                    break;
                case 7:
                    failureCode = PurchaseFailureCode.PRODUCT_ALREADY_OWNED;
                    failureMessage = "Unable to complete purchase. Google Billing returned: " + "ITEM_ALREADY_OWNED. Failed to purchase since item is already owned.";
                    break;
                case 8:
                    failureCode = PurchaseFailureCode.GENERIC_ERROR;
                    failureMessage = "Unable to complete purchase. Google Billing returned: " + "ITEM_NOT_OWNED. Failed to consume since item is not owned.";
                    break;
                case -3:
                    failureCode = PurchaseFailureCode.STORE_UNAVAILABLE;
                    failureMessage = "Unable to complete purchase. Google Billing returned: " + "SERVICE_TIMEOUT. The request has reached the maximum timeout before Google Play responds.";
                    break;
                case -2:
                    failureCode = PurchaseFailureCode.DEVELOPER_ERROR;
                    failureMessage = "Unable to complete purchase. Google Billing returned: " + "FEATURE_NOT_SUPPORTED. Requested feature is not supported by Play Store on the current device.";
                    break;
                case -1:
                    failureCode = PurchaseFailureCode.STORE_UNAVAILABLE;
                    failureMessage = "Unable to complete purchase. Google Billing returned: " + "SERVICE_DISCONNECTED. Play Store service is not connected now - potentially transient state.";
                    break;
                // Any code not listed, for example 12, is reported as DEVELOPER_ERROR with a
                // generic message.
                default:
                    failureCode = PurchaseFailureCode.DEVELOPER_ERROR;
                    failureMessage = "Unable to complete purchase. Google Billing returned: " + "Unexpected Error Code.";
                    break;
            }

            // The full text, including the library's debug message, is both logged and passed to
            // Unity as the failure description.
            String responseString = failureMessage + " " + this.BillingResultToString(billingResult);
            Logger.e(responseString);
            if (this.unityCallbackInterface != null) {
                this.unityCallbackInterface.OnProductPurchaseFailed(productId, failureCode.getValue(), responseString);
            }
        } catch (Exception ex) {
            // The product id may be null here, so the null text stands in for it in the message;
            // the callback still receives the original value.
            String productIdText = productId == null ? this._nullString : productId;
            String failureMessage = "Unable to process BillingResult: " + this.BillingResultToString(billingResult) + " ProductId: " + productIdText + " due to Exception: " + ex;
            Logger.e(failureMessage);
            if (this.unityCallbackInterface != null) {
                this.unityCallbackInterface.OnProductPurchaseFailed(productId, PurchaseFailureCode.GENERIC_ERROR.getValue(), failureMessage);
            }
        }

    }

    /**
     * Records one purchase and passes it to Unity. The library's purchase state is mapped to
     * PurchaseStatus: 1 becomes PAYMENT_COMPLETE, 2 becomes PENDING_PAYMENT, and 0 or any other
     * value stays UNKNOWN. Exceptions are only logged, so Unity gets no failure callback from this
     * method.
     */
    private void ProcessPurchase(Purchase purchase) {
        try {
            String productId = purchase.getSku();
            int purchaseStatus = PurchaseStatus.UNKNOWN.getValue();
            switch(purchase.getPurchaseState()) {
                case 0:
                    purchaseStatus = PurchaseStatus.UNKNOWN.getValue();
                    break;
                case 1:
                    purchaseStatus = PurchaseStatus.PAYMENT_COMPLETE.getValue();
                    break;
                case 2:
                    // This is the last case, so no break is needed. A state outside 0 to 2 keeps
                    // the UNKNOWN value set above.
                    purchaseStatus = PurchaseStatus.PENDING_PAYMENT.getValue();
            }

            // The purchase is cached before Unity hears of it, so a ConsumePurchase made in
            // response to the callback can already find it.
            _purchaseCache.AddPurchase(purchase);
            if (this.unityCallbackInterface != null) {
                this.unityCallbackInterface.OnProductPurchased(purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getSignature(), purchase.getPurchaseTime(), productId, purchaseStatus);
            }
        } catch (Exception ex) {
            String logMessage = "Failed to process Purchase: " + (purchase == null ? this._nullString : "Product: " + purchase.getSku() + " Id: " + purchase.getOrderId()) + " due to exception: " + ex.toString();
            Logger.e(logMessage);
        }

    }

    /**
     * Starts the Google Play purchase dialog for one product. The id must be in the configured
     * product list and must also have SkuDetails from the last successful QueryStoreProducts;
     * either miss is reported as PRODUCT_NOT_FOUND without contacting the store. The result of
     * launchBillingFlow only says whether the dialog started. The purchase itself is delivered
     * later to the purchases-updated listener set up in Initialise.
     */
    public void BuyProduct(String productId) {
        try {
            Logger.i("Attempting to buy product: " + (productId == null ? _nullString : productId));
            // Readiness is only logged here; the method goes on either way, and a call on a client
            // that is not connected shows up in the billing result.
            if (_billingClient.isReady()) {
                Logger.i("Store status is Ready");
            }
            else {
                Logger.e("Store status is NOT READY");
            }

            // Checked against the configured ids first, so an id never passed to Initialise fails
            // even if the store knows it.
            Boolean isProductPresent = false;
            for (String id : _productIds) {
                if (Utilities.StringEquals(productId, id)) {
                    isProductPresent = true;
                    break;
                }
            }

            if (!isProductPresent) {
                String errorText = "Unable to find productID " + productId + " in products.";
                if (this.unityCallbackInterface != null) {
                    this.unityCallbackInterface.OnProductPurchaseFailed(productId, PurchaseFailureCode.PRODUCT_NOT_FOUND.getValue(),
                                                                        errorText);
                }
            }
            else {
                // Same search as FindSku, without its warnings. A configured id that the store did
                // not return in the last product query ends up null here.
                SkuDetails selectedSkuDetails = null;
                for (SkuDetails sku : _skuDetails) {
                    if (Utilities.StringEquals(productId, sku.getSku())) {
                        selectedSkuDetails = sku;
                        break;
                    }
                }

                if (selectedSkuDetails == null) {
                    String errorText = "Unable to find matching SkuDetails for productId " + productId + " in skuDetails." ;
                    if (this.unityCallbackInterface != null) {
                        this.unityCallbackInterface.OnProductPurchaseFailed(productId,
                                                                            PurchaseFailureCode.PRODUCT_NOT_FOUND.getValue(),
                                                                            errorText);
                    }
                }
                else {
                    BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                    flowParamsBuilder.setSkuDetails(selectedSkuDetails);
                    BillingFlowParams flowParams = flowParamsBuilder.build();

                    // Needs the Unity activity stored by Initialise to show the purchase dialog.
                    BillingResult  result = _billingClient.launchBillingFlow(_unityActivity, flowParams);
                    this.ProcessBillingResult(result, productId);
                }
            }
        }
        catch (Exception ex) {
            String message = "Unable to buy product: " + (productId == null ? _nullString : productId) + " due to exception: " + ex;
            Logger.e(message);
            if (this.unityCallbackInterface != null) {
                this.unityCallbackInterface.OnProductPurchaseFailed(productId, PurchaseFailureCode.GENERIC_ERROR.getValue(), message);
            }
        }

    }

    /**
     * Ends the billing connection, if there is one, and clears every field, so the worker must go
     * through Initialise again before any store call. Pending asynchronous listeners may still
     * fire after this; those that go through GetInstance then reach a new worker whose callback
     * interface is null.
     */
    public void Close() {
        try {
            Logger.i("Closing Native IAP Plugin");
            if (_billingClient != null && _billingClient.isReady()) {
                Logger.i("Store status is Ready");
            }
            else {
                Logger.e("Store status is NOT READY");
            }

            // The billing connection is ended whether or not it reports ready, so one that is
            // still connecting or was dropped is released too. The fields are reset after it.
            if (_billingClient != null)
                _billingClient.endConnection();

            _productIds = null;
            _skuDetails = null;
            _gson = null;
            initalising = false;
            initialised = false;
            _unityContext = null;
            _unityActivity = null;
            _purchaseCache = null;
            // Clearing the singleton makes the next GetInstance build a new worker instead of
            // reusing this cleared one.
            _instance = null;
            unityCallbackInterface = null;

        } catch(Exception ex) {
            Logger.e("There was an exception during Close(). Exception: " + ex.toString());
        }
    }

    /**
     * Consumes a cached purchase found by the transaction id Unity passes, so the store can sell
     * that product again. The purchase must be cached and in the purchased state (1), and its
     * product must have SkuDetails loaded; a missing purchase, a pending one (2) or a missing sku
     * each fail straight away with their own code. The consumption is asynchronous: the listener
     * reports OnPurchaseConsumed or OnPurchaseConsumptionFailed later. A purchase in any other
     * state, such as 0, falls through with no store call and no callback.
     */
    public void ConsumePurchase(String transactionId) {
        try {
            Logger.i("Consuming Purchase. Transaction Id:" + transactionId);
            if (_billingClient.isReady()) {
                Logger.i("Store status is Ready");
            } else {
                Logger.e("Store status is NOT READY");
            }

            String errorText;
            // The cache is filled only by ProcessPurchase, so the purchase must first have come
            // through onPurchasesUpdated or QueryPurchases in this session.
            Purchase purchase = _purchaseCache.FindPurchaseWithTransactionId(transactionId);
            if (purchase == null) {
                errorText = "Unable to consume purchase " + transactionId + " as transaction cannot be found";
                Logger.e(errorText);
                this.unityCallbackInterface.OnPurchaseConsumptionFailed(transactionId, PurchaseConsumptionFailureCode.TRANSACTION_ID_NOT_FOUND.getValue(), errorText);
                return;
            }

            // State 2 is a pending payment, which is refused until the payment completes.
            if (purchase.getPurchaseState() == 2) {
                errorText = "Unable to consume purchase " + transactionId + " as transaction is pending";
                Logger.e(errorText);
                this.unityCallbackInterface.OnPurchaseConsumptionFailed(transactionId, PurchaseConsumptionFailureCode.PAYMENT_PENDING.getValue(), errorText);
                return;
            }

            // State 1 is a completed purchase, the only state this method sends to the store.
            if (purchase.getPurchaseState() == 1)
            {
                // The sku lookup needs a prior successful QueryStoreProducts even though the
                // consume request uses only the purchase token.
                SkuDetails sku = FindSku(purchase.getSku());

                if (sku == null) {
                    errorText = "Unable to consume purchase " + transactionId + " as sku cannot be found";
                    Logger.e(errorText);
                    this.unityCallbackInterface.OnPurchaseConsumptionFailed(transactionId, PurchaseConsumptionFailureCode.SKU_NOT_FOUND.getValue(), errorText);
                    return;
                }

                ConsumeParams.Builder consumeBuilder = ConsumeParams.newBuilder();
                // The store identifies the purchase to consume by its token, not by the order id
                // Unity uses.
                consumeBuilder.setPurchaseToken(purchase.getPurchaseToken());
                ConsumeParams consumeParams = consumeBuilder.build();

                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    // Runs when the store answers. The answer carries only the purchase token, so
                    // each branch searches the cache by that token to get the order id Unity
                    // knows; if none is found, the null text is reported as the transaction id
                    // instead.
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        try {
                            // Code 0 means the purchase was consumed.
                            if (billingResult.getResponseCode() == 0) {
                                String purchaseTransactionId = GoogleIAPWorker.this._nullString;
                                Purchase purchase = GoogleIAPWorker.this._purchaseCache.FindPurchaseWithPurchaseToken(purchaseToken);
                                if (purchase != null) {
                                    purchaseTransactionId = purchase.getOrderId();
                                }

                                Logger.i("Consumption of purchase successful");
                                if (GoogleIAPWorker.this.unityCallbackInterface != null) {
                                    GoogleIAPWorker.this.unityCallbackInterface.OnPurchaseConsumed(purchaseTransactionId);
                                }
                            } else {
                                int responseCode = billingResult.getResponseCode();
                                PurchaseConsumptionFailureCode failureCode;
                                String failureMessage;
                                // Maps the library code to a consumption failure code: -3, -1 and
                                // 2 become NETWORK_ERROR; -2, 3 and 5 become DEVELOPER_ERROR; 6
                                // becomes GENERIC_ERROR. Every other code, for example 8
                                // (ITEM_NOT_OWNED), falls to the default and becomes
                                // DEVELOPER_ERROR with a generic message.
                                switch (responseCode) {
                                    case -3:
                                        failureCode = PurchaseConsumptionFailureCode.NETWORK_ERROR;
                                        failureMessage = "Failed to consume purchase. Google Billing returned: " + "SERVICE_TIMEOUT. The request has reached the maximum timeout before Google Play responds.";
                                        break;
                                    case -2:
                                        failureCode = PurchaseConsumptionFailureCode.DEVELOPER_ERROR;
                                        failureMessage = "Failed to consume purchase. Google Billing returned: " + "FEATURE_NOT_SUPPORTED. Requested feature is not supported by Play Store on the current device.";
                                        break;
                                    case -1:
                                        failureCode = PurchaseConsumptionFailureCode.NETWORK_ERROR;
                                        failureMessage = "Failed to consume purchase. Google Billing returned: " + "SERVICE_DISCONNECTED. Play Store service is not connected now - potentially transient state.";
                                        break;
                                    case 2:
                                        failureCode = PurchaseConsumptionFailureCode.NETWORK_ERROR;
                                        failureMessage = "Failed to consume purchase. Google Billing returned: " + "SERVICE_UNAVAILABLE. Network connection is down.";
                                        break;
                                    case 3:
                                        failureCode = PurchaseConsumptionFailureCode.DEVELOPER_ERROR;
                                        failureMessage = "Failed to consume purchase. Google Billing returned: " + "BILLING_UNAVAILABLE. Billing API version is not supported for the type requested.";
                                        break;
                                    case 5:
                                        failureCode = PurchaseConsumptionFailureCode.DEVELOPER_ERROR;
                                        failureMessage = "Failed to consume purchase. Google Billing returned: " + "DEVELOPER_ERROR. Invalid arguments provided to the API.";
                                        break;
                                    case 6:
                                        failureCode = PurchaseConsumptionFailureCode.GENERIC_ERROR;
                                        failureMessage = "Failed to consume purchase. Google Billing returned: " + "ERROR. Fatal error during the API action.";
                                        break;
                                    default:
                                        failureCode = PurchaseConsumptionFailureCode.DEVELOPER_ERROR;
                                        failureMessage = "Failed to consume purchase. Google Billing returned: " + "Unexpected Error Code.";
                                }

                                // The library's own description is appended so the log line and
                                // the Unity message carry the raw code and debug text.
                                failureMessage = failureMessage + " " + GoogleIAPWorker.this.BillingResultToString(billingResult);
                                Logger.e(failureMessage);
                                if (GoogleIAPWorker.this.unityCallbackInterface != null) {
                                    String purchaseTransactionId = GoogleIAPWorker.this._nullString;
                                    Purchase purchase = GoogleIAPWorker.this._purchaseCache.FindPurchaseWithPurchaseToken(purchaseToken);
                                    if (purchase != null) {
                                        purchaseTransactionId = purchase.getOrderId();
                                    }

                                    GoogleIAPWorker.this.unityCallbackInterface.OnPurchaseConsumptionFailed(purchaseTransactionId, failureCode.getValue(), failureMessage);
                                }
                            }
                        } catch (Exception ex) {
                            // Any exception inside the listener is turned into a GENERIC_ERROR
                            // consumption failure, so Unity still gets an answer for this request.
                            String failureMessage = "Failed to consume purchase due to exception. BillingResult: " + GoogleIAPWorker.this.BillingResultToString(billingResult) + " Exception: " + ex;
                            Logger.e(failureMessage);
                            if (GoogleIAPWorker.this.unityCallbackInterface != null) {
                                String purchaseTransactionId = GoogleIAPWorker.this._nullString;
                                Purchase purchase = GoogleIAPWorker.this._purchaseCache.FindPurchaseWithPurchaseToken(purchaseToken);
                                if (purchase != null) {
                                    purchaseTransactionId = purchase.getOrderId();
                                }

                                GoogleIAPWorker.this.unityCallbackInterface.OnPurchaseConsumptionFailed(purchaseTransactionId, PurchaseConsumptionFailureCode.GENERIC_ERROR.getValue(), failureMessage);
                            }
                        }

                    }
                };
                // Returns at once; the result only arrives through the listener above.
                _billingClient.consumeAsync(consumeParams, listener);
            }
        } catch(Exception ex) {
            String errorText = "Failed to consume purchase due to exception. Exception: " + ex;
            Logger.e(errorText);
            if (this.unityCallbackInterface != null) {
                this.unityCallbackInterface.OnPurchaseConsumptionFailed(transactionId, PurchaseConsumptionFailureCode.GENERIC_ERROR
                                                                        .getValue(),
                                                                        errorText);
            }
        }
    }

    /**
     * Validates its arguments, parses the product ids and starts an asynchronous connection to the
     * billing service. Success is reported only later, when onBillingSetupFinished calls
     * OnInitialised. Calls made while already initialised or still connecting fail at once, and
     * each early failure clears initalising again so a corrected call can retry. A null callback
     * interface is only logged, since there is no other way to report it.
     */
    public void Initialise(Context unityContext, Activity unityActivity, UnityCallbackInterface unityCallbackInterface, String
    productsJson)
    {
        try
        {
            Logger.i(true, "Initialising Native GoogleIAP");

            // This path and the next report through the interface stored by the earlier call, not
            // through the argument of this one.
            if (initialised)
            {
                String logDetails = "GoogleIAP initialisation failure: " + " GoogleIAP is already initialised";
                Logger.e(true, logDetails);
                this.unityCallbackInterface.OnInitialiseFailed(InitialisationFailureCode.ALREADY_INITIALISED.getValue(), logDetails);
                return;
            }

            else if (initalising)
            {
                String logDetails = "GoogleIAP initialisation failure: " + " GoogleIAP is already currently initialising";
                Logger.e(true, logDetails);
                this.unityCallbackInterface.OnInitialiseFailed(InitialisationFailureCode.CURRENTLY_INITIALISING.getValue(), logDetails);
                return;
            }

            // set the flag so we don't try and initialise again
            initalising = true;

            // Checked before the other arguments, because every later failure is reported through
            // this interface.
            if (unityCallbackInterface == null)
            {
                String logDetails = "GoogleIAP initialisation failure: "
                        + " Unity's callback interface is null. Unable to notify unity as this callback is required for such notification";
                Logger.e(true, logDetails);
                initalising = false;
                return;
            }

            // make sure productsJson not null or whitespace
            if (productsJson == null)
            {
                String logDetails = "GoogleIAP initialisation failure: " + " productsJson is null";
                Logger.e(true, logDetails);
                initalising = false;
                unityCallbackInterface.OnInitialiseFailed(InitialisationFailureCode.INVALID_PRODUCT_CONFIGURATION.getValue(), logDetails);
                return;
            }

            else if (Utilities.StringIsNullOrWhitespace(productsJson))
            {
                String logDetails = "GoogleIAP initialisation failure: " + " productsJson is empty";
                Logger.e(true, logDetails);
                initalising = false;
                unityCallbackInterface.OnInitialiseFailed(InitialisationFailureCode.INVALID_PRODUCT_CONFIGURATION.getValue(), logDetails);
                return;
            }

            // The context is used to build the BillingClient, and the activity is needed later to
            // show purchase dialogs, so both must be present.
            if (unityContext == null)
            {
                String logDetails = "GoogleIAP initialisation failure: " + " The provided unity context is null";
                Logger.e(true, logDetails);
                initalising = false;
                unityCallbackInterface.OnInitialiseFailed(InitialisationFailureCode.DEVELOPER_ERROR.getValue(), logDetails);
                return;
            }

            if (unityActivity == null)
            {
                String logDetails = "GoogleIAP initialisation failure: " + " The provided unity activity is null";
                Logger.e(true, logDetails);
                initalising = false;
                unityCallbackInterface.OnInitialiseFailed(InitialisationFailureCode.DEVELOPER_ERROR.getValue(), logDetails);
                return;
            }

            // Stored only after every argument check has passed, so a failed call leaves the
            // previous values in place.
            _unityActivity = unityActivity;
            _unityContext = unityContext;
            this.unityCallbackInterface = unityCallbackInterface;

            try
            {
                // The same Gson instance is kept for serialising the product list in
                // QueryStoreProducts.
                GsonBuilder builder = new GsonBuilder();
                builder.serializeNulls();
                _gson = builder.create();
                // The JSON must be an array of strings. For example, ["coins_100","gems_5"] gives
                // a fixed-size list of two ids.
                _productIds = Arrays.asList(_gson.fromJson(productsJson, String[].class));
            }
            catch (JsonSyntaxException ex) {
                String logDetails = "GoogleIAP initialisation failure:  JSON products id array deserilization failure! Exception: " + ex.toString();
                Logger.e(true, logDetails);

                initalising = false;
                unityCallbackInterface.OnInitialiseFailed(InitialisationFailureCode.DEVELOPER_ERROR.getValue(), logDetails);
                return;
            }

            // A new, empty cache for each successful initialisation.
            _purchaseCache = new PurchaseCache();

            // Receives every purchase update from the library, including the outcome of each
            // purchase dialog started by BuyProduct. A null purchase list is reported as a single
            // failure with the null text as product id. Otherwise each purchase is processed when
            // the code is 0, or reported as a failure for its own product when it is not.
            PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
                public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    try {
                        if (purchases == null) {
                            String failureMessage = "User purchase failed. " + GoogleIAPWorker.this.BillingResultToString(billingResult);
                            Logger.e(failureMessage);
                            PurchaseFailureCode failureCode = PurchaseFailureCode.GENERIC_ERROR;
                            // Codes not listed here, for example 12, keep GENERIC_ERROR from the
                            // initial value. Code 0 with no purchases is also GENERIC_ERROR, since
                            // the result claims success but carries nothing. For example, code 1
                            // becomes USER_CANCELLED and code 8 becomes PAYMENT_DECLINED.
                            switch(billingResult.getResponseCode()) {
                                case -3:
                                case -1:
                                case 2:
                                case 3:
                                    failureCode = PurchaseFailureCode.STORE_UNAVAILABLE;
                                    break;
                                case -2:
                                case 5:
                                    failureCode = PurchaseFailureCode.DEVELOPER_ERROR;
                                    break;
                                case 0:
                                case 6:
                                    failureCode = PurchaseFailureCode.GENERIC_ERROR;
                                    break;
                                case 1:
                                    failureCode = PurchaseFailureCode.USER_CANCELLED;
                                    break;
                                case 4:
                                    failureCode = PurchaseFailureCode.PRODUCT_UNAVAILABLE;
                                    break;
                                case 7:
                                    failureCode = PurchaseFailureCode.PRODUCT_ALREADY_OWNED;
                                    break;
                                case 8:
                                    failureCode = PurchaseFailureCode.PAYMENT_DECLINED;
                            }

                            // Uses the interface passed to Initialise, captured by this listener,
                            // rather than the field, and does not check it for null.
                            unityCallbackInterface.OnProductPurchaseFailed(GoogleIAPWorker.this._nullString, failureCode.getValue(), failureMessage);
                        } else {
                            // A first pass only builds one log line naming the sku of every
                            // purchase; the second pass below processes them.
                            StringBuilder logMessage = new StringBuilder();
                            logMessage.append("Received onPurchasesUpdated. Code: ");
                            logMessage.append(billingResult.getResponseCode());
                            logMessage.append(" Purchases: ");
                            Iterator<Purchase> purchaseIterator = purchases.iterator();

                            while (purchaseIterator.hasNext()) {
                                Purchase purchase = purchaseIterator.next();
                                logMessage.append(purchase.getSku());
                                logMessage.append(" ");
                            }

                            Logger.i(logMessage.toString());
                            purchaseIterator = purchases.iterator();

                            while (purchaseIterator.hasNext()) {
                                Purchase purchase = purchaseIterator.next();
                                // The response code is the same for every purchase in one update,
                                // so either all of them are processed or all of them are reported
                                // as failures.
                                if (billingResult.getResponseCode() == 0) {
                                    GoogleIAPWorker.this.ProcessPurchase(purchase);
                                } else {
                                    GoogleIAPWorker.this.ProcessBillingResult(billingResult, purchase.getSku());
                                }
                            }
                        }
                    } catch (Exception ex) {
                        Logger.e("There was an exception while updating GoogleIAP purchases. Exception: " + ex.toString());
                    }

                }
            };
            BillingClient.Builder builder = BillingClient.newBuilder(unityContext);
            builder.setListener(purchasesUpdatedListener);
            // Lets purchases arrive in the pending state, which ProcessPurchase maps to
            // PENDING_PAYMENT and ConsumePurchase refuses.
            builder.enablePendingPurchases();
            _billingClient = builder.build();

            // Receives the outcome of startConnection and any later loss of the connection. Its
            // callbacks reach Unity through GetInstance rather than the enclosing worker.
            BillingClientStateListener billingClientStateListener = new BillingClientStateListener() {
                // Only tells Unity about the disconnection. It neither reconnects nor changes
                // initialised or initalising.
                public void onBillingServiceDisconnected() {
                    try {
                        Logger.i("GoogleIAP was disconnected from the Google server");
                        if (GoogleIAPWorker.GetInstance().unityCallbackInterface == null) {
                            Logger.e(true, "GoogleIAP Disconnected - Unity Callback Interface is null");
                            return;
                        }

                        GoogleIAPWorker.GetInstance().unityCallbackInterface.OnDisconnected();
                    } catch (Exception ex) {
                        Logger.e("There was an exception during onBillingServiceDisconnected(). Exception: " + ex.toString());
                        return;
                    }

                }

                // Finishes initialisation. Code 0 sets initialised and reports OnInitialised. Any
                // other code clears both flags, so Initialise may be called again, and is mapped
                // to a failure code: -3, -1 and 2 become NETWORK_ERROR; 1, 4, 6, 7 and 8 become
                // GENERIC_ERROR; -2 and 3 become DEVICE_ERROR_BAD_GOOGLE_ACCOUNT_OR_PLAYSTORE; 5
                // and any unlisted code become DEVELOPER_ERROR. For example, code 3
                // (BILLING_UNAVAILABLE) is reported as a device or account problem.
                public void onBillingSetupFinished(BillingResult billingResult) {
                    try {
                        Logger.i("Received onBillingSetupFinished (Initialisation Complete). Code: " + billingResult.getResponseCode());
                        String logDetails;
                        if (billingResult.getResponseCode() == 0) {
                            Logger.i("Initialisation of GoogleIAP Finished");
                            // The flags are updated before the null check below, so the worker
                            // counts as initialised even when Unity cannot be told.
                            GoogleIAPWorker.this.initalising = false;
                            GoogleIAPWorker.this.initialised = true;
                            if (GoogleIAPWorker.GetInstance().unityCallbackInterface == null) {
                                Logger.e("GoogleIAP OnInitialiseFailed - Unity Callback Interface is null");
                                return;
                            }

                            GoogleIAPWorker.GetInstance().unityCallbackInterface.OnInitialised();
                            return;
                        }

                        InitialisationFailureCode errorCode = InitialisationFailureCode.DEVELOPER_ERROR;
                        switch(billingResult.getResponseCode()) {
                            case -3:
                            case -1:
                            case 2:
                                errorCode = InitialisationFailureCode.NETWORK_ERROR;
                                break;
                            // Code 0 never reaches this switch because it returns above; it is
                            // listed with the default only for completeness of the mapping.
                            case 0:
                            case 5:
                            default:
                                errorCode = InitialisationFailureCode.DEVELOPER_ERROR;
                                break;
                            case 1:
                            case 4:
                            case 6:
                            case 7:
                            case 8:
                                errorCode = InitialisationFailureCode.GENERIC_ERROR;
                                break;
                            case -2:
                            case 3:
                                errorCode = InitialisationFailureCode.DEVICE_ERROR_BAD_GOOGLE_ACCOUNT_OR_PLAYSTORE;
                        }

                        logDetails = "Unable to initialise billing due to error.  InitialisationFailureCode: " +
                        errorCode.getValue() + " " + GoogleIAPWorker.this.BillingResultToString(billingResult);
                        Logger.e(logDetails);
                        GoogleIAPWorker.this.initalising = false;
                        GoogleIAPWorker.this.initialised = false;
                        if (GoogleIAPWorker.GetInstance().unityCallbackInterface == null) {
                            Logger.e("GoogleIAP OnInitialiseFailed - Unity Callback Interface is null");
                            return;
                        }

                        GoogleIAPWorker.GetInstance().unityCallbackInterface.OnInitialiseFailed(errorCode.getValue(), logDetails);
                    } catch (Exception ex) {
                        String errorMessage = "There was an exception while doing final billing setup inside onBillingSetupFinished(). Exception: " + ex.toString();
                        Logger.e(errorMessage);
                        GoogleIAPWorker.GetInstance().unityCallbackInterface.OnInitialiseFailed(InitialisationFailureCode.GENERIC_ERROR.getValue(), errorMessage);
                    }

                }
            };

            // Returns at once. Initialise finishes before the connection result is known, and that
            // result arrives in onBillingSetupFinished.
            _billingClient.startConnection(billingClientStateListener);
        }
        catch (Exception e)
        {
            String errorMessage = "There was an exception while initialising GoogleIAP. Exception: " + e.toString();
            Logger.e(true, errorMessage);
            // Both flags are cleared so a later Initialise is not refused as already initialised
            // or still initialising.
            initialised = false;
            initalising = false;

            GetInstance().unityCallbackInterface.OnInitialiseFailed(InitialisationFailureCode.GENERIC_ERROR.getValue(),
                                                                    errorMessage);
        }
    }

    /**
     * Asks the store for the purchase history of one-time products ("inapp") and only logs each
     * record's sku and purchase time. Nothing is cached or sent to Unity, and exceptions are only
     * logged.
     */
    public void QueryPurchaseHistory() {
        try {
            Logger.i("Querying Google Store purchase history async");
            if (_billingClient.isReady()) {
                Logger.i("Store status is Ready");
            } else {
                Logger.e("Store status is NOT READY");
            }

            PurchaseHistoryResponseListener purchaseHistoryListener = new PurchaseHistoryResponseListener() {
                public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchasesHistoryList) {
                    Logger.i("Google Store Purchase History Response was called from Google. Billing Result Code: " + billingResult.getResponseCode() + " Debug Message:" + billingResult.getDebugMessage());
                    // A null history list, which can come with a failed result, is skipped after
                    // the result code has been logged.
                    if (purchasesHistoryList != null) {
                        Iterator<PurchaseHistoryRecord> historyIterator = purchasesHistoryList.iterator();

                        while (historyIterator.hasNext()) {
                            PurchaseHistoryRecord purchaseHistory = historyIterator.next();
                            Logger.i("queryPurchaseHistoryAsync - sku: " + purchaseHistory.getSku() + " purchase time:" + purchaseHistory.getPurchaseTime());
                        }
                    }

                }
            };
            _billingClient.queryPurchaseHistoryAsync("inapp", purchaseHistoryListener);
        } catch (Exception ex) {
            String logMessage = "Failed to query historical purchases async due to exception: " + ex.toString();
            Logger.e(logMessage);
        }

    }

    /**
     * Reads the purchases the store currently holds for one-time products and treats each like an
     * update: with code 0 each one is cached and sent to Unity through ProcessPurchase, otherwise
     * each is reported as a purchase failure for its product. An empty list produces no callback
     * at all, and exceptions are only logged.
     */
    public void QueryPurchases() {
        try {
            Logger.i("Querying existing Google Store purchases");
            if (_billingClient.isReady()) {
                Logger.i("Store status is Ready");
            } else {
                Logger.e("Store status is NOT READY");
            }

            // Unlike the other store calls here, this one is synchronous and returns its result
            // directly.
            Purchase.PurchasesResult result = _billingClient.queryPurchases("inapp");
            BillingResult billingResult = result.getBillingResult();
            // A null purchase list throws at this point and ends in the catch below, which only
            // logs.
            Iterator<Purchase> purchaseIterator = result.getPurchasesList().iterator();

            while (purchaseIterator.hasNext()) {
                Purchase purchase = purchaseIterator.next();
                if (billingResult.getResponseCode() == 0) {
                    this.ProcessPurchase(purchase);
                } else {
                    this.ProcessBillingResult(billingResult, purchase.getSku());
                }
            }
        } catch (Exception ex) {
            String failureMessage = "Failed to query existing purchases due to exception: " + ex.toString();
            Logger.e(failureMessage);
        }

    }

    /**
     * Requests SkuDetails for every configured product id as one-time products. A null or empty id
     * list fails at once with DEVELOPER_ERROR. On success the store's answer replaces _skuDetails,
     * is converted to Product objects, serialised to JSON and sent to OnStoreProductsQueried. Any
     * configured id missing from the answer later fails in BuyProduct with PRODUCT_NOT_FOUND.
     */
    public void QueryStoreProducts() {
        try {
            Logger.i("Querying Google Store Products");
            if (_billingClient.isReady()) {
                Logger.i("Store status is Ready");
            } else {
                Logger.e("Store status is NOT READY");
            }

            String errorText;
            // The list is null before Initialise and after Close.
            if (_productIds == null) {
                errorText = "Unable to query store products because the product ids list is null.";
                Logger.e(errorText);
                this.unityCallbackInterface.OnStoreProductsQueryFailed(StoreProductQueryFailureCode.DEVELOPER_ERROR.getValue(), errorText);
                return;
            }

            if (_productIds.size() == 0) {
                errorText = "Unable to query store products because there are no product ids in the list";
                Logger.e(errorText);
                this.unityCallbackInterface.OnStoreProductsQueryFailed(StoreProductQueryFailureCode.DEVELOPER_ERROR.getValue(), errorText);
                return;
            }

            SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
            paramsBuilder.setSkusList(_productIds);
            paramsBuilder.setType("inapp");
            SkuDetailsResponseListener listener = new SkuDetailsResponseListener() {
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    try {
                        String failureMessage;
                        if (billingResult.getResponseCode() == 0) {
                            try {
                                Logger.i("Query of store products is successful. Total products retrieved: " + skuDetailsList.size());
                                // The whole list is replaced, not merged, so only the products in
                                // the latest successful answer can be bought or consumed.
                                GoogleIAPWorker.this._skuDetails = skuDetailsList;
                                List<Product> products = new ArrayList<>();
                                Iterator<SkuDetails> skuIterator = GoogleIAPWorker.this._skuDetails.iterator();

                                while (skuIterator.hasNext()) {
                                    SkuDetails skuDetails = skuIterator.next();
                                    Product product = new Product();
                                    product.storeId = skuDetails.getSku();
                                    product.name = skuDetails.getTitle();
                                    product.description = skuDetails.getDescription();
                                    product.isoCurrencyCode = skuDetails.getPriceCurrencyCode();
                                    // Prices are in micro-units, a millionth of the currency unit,
                                    // so a price of 0.99 arrives as 990000.
                                    product.priceMicros = skuDetails.getPriceAmountMicros();
                                    product.priceString = skuDetails.getPrice();
                                    product.originalPriceMicros = skuDetails.getOriginalPriceAmountMicros();
                                    product.originalPriceString = skuDetails.getOriginalPrice();
                                    product.isReward = skuDetails.isRewarded();
                                    products.add(product);
                                }

                                // Serialised with the Gson built in Initialise, so null fields
                                // stay in the JSON as null.
                                String jsonProducts = GoogleIAPWorker.this._gson.toJson(products);
                                if (GoogleIAPWorker.this.unityCallbackInterface != null) {
                                    GoogleIAPWorker.this.unityCallbackInterface.OnStoreProductsQueried(jsonProducts);
                                } else {
                                    Logger.e("Unable to Query Store Products. UnityCallbackInterface is null");
                                }
                            } catch (Exception ex) {
                                failureMessage = "Failed to process response for store product query. Exception: " + ex.toString();
                                Logger.e(failureMessage);
                                if (GoogleIAPWorker.this.unityCallbackInterface != null) {
                                    GoogleIAPWorker.this.unityCallbackInterface.OnStoreProductsQueryFailed(StoreProductQueryFailureCode.DEVELOPER_ERROR.getValue(), failureMessage);
                                } else {
                                    Logger.e("Failed to query store products and unable to call callback as unityCallbackInterface is null. Exception: " + ex.toString());
                                }
                            }
                        } else {
                            StoreProductQueryFailureCode failureCode;
                            failureMessage = "Unable to query Google Store for products. Google Billing returned: ";
                            // Network codes -3, -1 and 2 become NETWORK_ERROR; -2, 3 and 5 become
                            // DEVELOPER_ERROR; 6 becomes GENERIC_ERROR. Any other code, for
                            // example 4, becomes DEVELOPER_ERROR, and the message notes that the
                            // code was unexpected.
                            switch(billingResult.getResponseCode()) {
                                case -3:
                                case -1:
                                case 2:
                                    failureCode = StoreProductQueryFailureCode.NETWORK_ERROR;
                                    break;
                                case -2:
                                case 3:
                                case 5:
                                    failureCode = StoreProductQueryFailureCode.DEVELOPER_ERROR;
                                    break;
                                case 6:
                                    failureCode = StoreProductQueryFailureCode.GENERIC_ERROR;
                                    break;
                                default:
                                    failureCode = StoreProductQueryFailureCode.DEVELOPER_ERROR;
                                    failureMessage = failureMessage + "Unexpected Billing Result Code.";
                            }

                            failureMessage = failureMessage + " " + GoogleIAPWorker.this.BillingResultToString(billingResult);
                            Logger.e(failureMessage);
                            if (GoogleIAPWorker.this.unityCallbackInterface != null) {
                                GoogleIAPWorker.this.unityCallbackInterface.OnStoreProductsQueryFailed(failureCode.getValue(), failureMessage);
                            } else {
                                Logger.e("Unable to use unityCallbackInterface.OnStoreProductsQueryFailed as unityCallbackInterface is null");
                            }
                        }
                    } catch (Exception ex) {
                        String failureMessage = "There was an exception during onSkuDetailsResponse(). Exception: " + ex.toString();
                        Logger.e(failureMessage);
                        if (GoogleIAPWorker.this.unityCallbackInterface != null) {
                            GoogleIAPWorker.this.unityCallbackInterface.OnStoreProductsQueryFailed(StoreProductQueryFailureCode.GENERIC_ERROR.getValue(), failureMessage);
                        } else {
                            Logger.e("Unable to use unityCallbackInterface.OnStoreProductsQueryFailed as unityCallbackInterface is null");
                        }
                    }

                }
            };
            // Returns at once; the answer arrives through the listener above.
            _billingClient.querySkuDetailsAsync(paramsBuilder.build(), listener);
        } catch (Exception ex) {
            String failureMessage = "Failed to process store product query due to exception: " + ex.toString();
            Logger.e(failureMessage);
            if (this.unityCallbackInterface != null) {
                this.unityCallbackInterface.OnStoreProductsQueryFailed(StoreProductQueryFailureCode.GENERIC_ERROR.getValue(), failureMessage);
            } else {
                Logger.e("Unable to use unityCallbackInterface.OnStoreProductsQueryFailed as unityCallbackInterface is null");
            }
        }

    }

    /**
     * Gives the library's name for a billing response code, used only by BillingResultToString. An
     * unlisted code, for example 12, gives UNKNOWN_BILLING_RESPONSE_CODE.
     */
    private String ConvertBillingResponseCodeToName(int responseCode) {
        switch(responseCode) {
            case -3:
                return "SERVICE_TIMEOUT";
            case -2:
                return "FEATURE_NOT_SUPPORTED";
            case -1:
                return "SERVICE_DISCONNECTED";
            case 0:
                return "OK";
            case 1:
                return "USER_CANCELED";
            case 2:
                return "SERVICE_UNAVAILABLE";
            case 3:
                return "BILLING_UNAVAILABLE";
            case 4:
                return "ITEM_UNAVAILABLE";
            case 5:
                return "DEVELOPER_ERROR";
            case 6:
                return "ERROR";
            case 7:
                return "ITEM_ALREADY_OWNED";
            case 8:
                return "ITEM_NOT_OWNED";
            default:
                return "UNKNOWN_BILLING_RESPONSE_CODE";
        }
    }
}
