// Stand-in for Google Play Billing, which can't be had here: the billing client, playing the Play
// store too. It sells the products of the catalogue store-products.json and holds the purchases made
// on it. It answers unpaid: a new purchase stays pending until a test calls CompletePendingPurchases.
// Written from the plug-in's calls; not Google's library.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class BillingClient {

    private static final int OK = 0;
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int ITEM_UNAVAILABLE = 4;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    private static int _lastOrderNumber;
    private static BillingClient _lastBuilt;

    private final PurchasesUpdatedListener _purchasesListener;
    private final List<SkuDetails> _catalogue;
    private final List<Purchase> _ownedPurchases = new ArrayList<>();
    private final List<Purchase> _madePurchases = new ArrayList<>();
    private BillingClientStateListener _connectionListener;
    private boolean _ready;

    private BillingClient(PurchasesUpdatedListener purchasesListener) {
        _purchasesListener = purchasesListener;
        try (Reader reader = new InputStreamReader(BillingClient.class.getResourceAsStream("/store-products.json"), StandardCharsets.UTF_8)) {
            _catalogue = List.of(new Gson().fromJson(reader, SkuDetails[].class));
        } catch (java.io.IOException ex) {
            throw new IllegalStateException("Unable to read the store catalogue", ex);
        }
    }

    /**
     * The context is ignored here. Google's BillingClient.newBuilder uses it to bind to the Play
     * billing service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    // *********************************************************************************************************************************************************************************************
    // * CONNECTION
    // *********************************************************************************************************************************************************************************************

    public void startConnection(BillingClientStateListener listener) {
        _connectionListener = listener;
        _ready = true;
        // Setup finishes, always with OK, before startConnection returns. The library reports
        // setup asynchronously.
        listener.onBillingSetupFinished(Result(OK));
    }

    public boolean isReady() {
        return _ready;
    }

    public void endConnection() {
        _ready = false;
    }

    // *********************************************************************************************************************************************************************************************
    // * STORE
    // *********************************************************************************************************************************************************************************************

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        if (!_ready) {
            listener.onSkuDetailsResponse(Result(SERVICE_DISCONNECTED), null);
            return;
        }

        List<SkuDetails> details = new ArrayList<>();
        for (String productId : params.productIds) {
            SkuDetails product = FindProduct(productId);
            if (product != null) {
                details.add(product);
            }
        }
        listener.onSkuDetailsResponse(Result(OK), details);
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!_ready) {
            return Result(SERVICE_DISCONNECTED);
        }

        String productId = params.product.getSku();
        if (FindProduct(productId) == null) {
            return Result(ITEM_UNAVAILABLE);
        }

        for (Purchase owned : _ownedPurchases) {
            if (owned.getSku().equals(productId)) {
                return Result(ITEM_ALREADY_OWNED);
            }
        }

        // There is no Play key here to sign with, so the signature is empty.
        Purchase purchase = new Purchase("GPA." + (++_lastOrderNumber), UUID.randomUUID().toString(), productId, "", System.currentTimeMillis(), 2);
        _ownedPurchases.add(purchase);
        _madePurchases.add(purchase);
        // The purchase flow ends after this call returns, as on a device.
        new Handler(Looper.getMainLooper()).post(() -> _purchasesListener.onPurchasesUpdated(Result(OK), List.of(purchase)));
        return Result(OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        if (!_ready) {
            listener.onConsumeResponse(Result(SERVICE_DISCONNECTED), params.purchaseToken);
            return;
        }

        // The consume answer comes before consumeAsync returns, whereas the library calls this
        // listener asynchronously.
        for (Purchase owned : _ownedPurchases) {
            if (owned.getPurchaseToken().equals(params.purchaseToken) && owned.getPurchaseState() == 1) {
                _ownedPurchases.remove(owned);
                listener.onConsumeResponse(Result(OK), params.purchaseToken);
                return;
            }
        }
        listener.onConsumeResponse(Result(ITEM_NOT_OWNED), params.purchaseToken);
    }

    public Purchase.PurchasesResult queryPurchases(String productType) {
        if (!_ready) {
            return new Purchase.PurchasesResult(Result(SERVICE_DISCONNECTED), Collections.emptyList());
        }
        return new Purchase.PurchasesResult(Result(OK), new ArrayList<>(_ownedPurchases));
    }

    public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener listener) {
        if (!_ready) {
            listener.onPurchaseHistoryResponse(Result(SERVICE_DISCONNECTED), null);
            return;
        }

        List<PurchaseHistoryRecord> history = new ArrayList<>();
        for (Purchase purchase : _madePurchases) {
            history.add(new PurchaseHistoryRecord(purchase.getSku(), purchase.getPurchaseTime()));
        }
        listener.onPurchaseHistoryResponse(Result(OK), history);
    }

    // *********************************************************************************************************************************************************************************************
    // * TEST CALLS: only a test's own call reaches these
    // *********************************************************************************************************************************************************************************************

    /** Pays the pending purchases of the client built last and hands them to its purchases listener. */
    public static void CompletePendingPurchases() {
        List<Purchase> owned = _lastBuilt._ownedPurchases;
        List<Purchase> paid = new ArrayList<>();
        for (int i = 0; i < owned.size(); i++) {
            Purchase purchase = owned.get(i);
            if (purchase.getPurchaseState() == 2) {
                owned.set(i, new Purchase(purchase.getOrderId(), purchase.getPurchaseToken(), purchase.getSku(), purchase.getSignature(), purchase.getPurchaseTime(), 1));
                paid.add(owned.get(i));
            }
        }
        if (!paid.isEmpty()) {
            _lastBuilt._purchasesListener.onPurchasesUpdated(Result(OK), paid);
        }
    }

    /** Drops the service of the client built last. */
    public static void DisconnectService() {
        _lastBuilt._ready = false;
        _lastBuilt._connectionListener.onBillingServiceDisconnected();
    }

    private SkuDetails FindProduct(String productId) {
        for (SkuDetails product : _catalogue) {
            if (product.getSku().equals(productId)) {
                return product;
            }
        }
        return null;
    }

    private static BillingResult Result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    public static final class Builder {

        private PurchasesUpdatedListener _purchasesListener;

        public Builder setListener(PurchasesUpdatedListener purchasesListener) {
            _purchasesListener = purchasesListener;
            return this;
        }

        /** Every purchase here starts pending, so pending purchases are always on. */
        public Builder enablePendingPurchases() {
            // Empty here. In the library this call is required: its build throws an
            // IllegalArgumentException when it was not made, a check this build lacks.
            return this;
        }

        public BillingClient build() {
            _lastBuilt = new BillingClient(_purchasesListener);
            return _lastBuilt;
        }

    }

}
