/*
 * Checks PurchaseCache on its own, with purchases built directly: a repeat purchase token replaces
 * the cached entry, and lookups match by token or by transaction id.
 */
package com.solnorel.googleiap;

import com.android.billingclient.api.Purchase;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class PurchaseCacheTest {

    @Test
    public void AddingTheSameTokenAgainReplacesThePurchase() {
        PurchaseCache cache = new PurchaseCache();
        cache.AddPurchase(new Purchase("GPA.1", "token-1", "coins_100", "", 1L, 2));
        // Same transaction id and token as the cached purchase, but state 1 (paid) instead of 2
        // (pending). It must replace that entry, not be added beside it.
        Purchase paid = new Purchase("GPA.1", "token-1", "coins_100", "", 1L, 1);

        cache.AddPurchase(paid);

        assertEquals(1, cache.getPurchases().size());
        assertSame(paid, cache.getPurchases().get(0));
    }

    @Test
    public void FindsByTokenAndByTransactionIdButNotByBlankKeys() {
        PurchaseCache cache = new PurchaseCache();
        Purchase other = new Purchase("GPA.1", "token-1", "coins_100", "", 1L, 1);
        Purchase purchase = new Purchase("GPA.2", "token-2", "no_ads", "", 2L, 1);
        cache.AddPurchase(other);
        cache.AddPurchase(purchase);

        assertSame(purchase, cache.FindPurchaseWithPurchaseToken("token-2"));
        assertSame(purchase, cache.FindPurchaseWithTransactionId("GPA.2"));
        // A blank token and a null transaction id must find nothing, even though the cache is not
        // empty.
        assertNull(cache.FindPurchaseWithPurchaseToken(" "));
        assertNull(cache.FindPurchaseWithTransactionId(null));
    }

}
