/*
 * Tests GoogleStoreProvider in an app started under its default package name. One test lets the
 * real BillingClient run and expects the purchase to end as CANCELED. The other swaps in a mock
 * client by reflection and calls the provider's listeners directly to check delivery, cancelling
 * and acknowledgement.
 */
package com.bravilor.sonya;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GoogleStoreProviderTest {

    private SBStore m_Store;

    @Before
    public void StartOnGooglePlay() {
        ShadowSBStore.m_Purchases.clear();
        // null keeps the test's own package name, which SBStore maps to GoogleStoreProvider.
        m_Store = MainActivityTest.Start(null).get().GetStore();
    }

    private static BillingResult Result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /**
     * Builds a Purchase from JSON. Its token is "token-" plus the product id, so acknowledgements
     * can be matched to a product. purchaseState is passed through as the raw JSON value.
     */
    private static Purchase Purchase(String productId, int purchaseState, boolean acknowledged) throws Exception {
        String json = "{\"productId\":\"" + productId + "\",\"purchaseToken\":\"token-" + productId + "\",\"purchaseState\":" + purchaseState
                + ",\"acknowledged\":" + acknowledged + "}";
        return new Purchase(json, "signature");
    }

    @Test
    public void purchaseWithoutPlayStoreIsCanceled() {
        m_Store.BeginPurchase("coins");
        // Lets the queued main-thread callbacks run before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("coins:1"), ShadowSBStore.m_Purchases);
    }

    @Test
    public void purchaseUpdateDeliversAndAcknowledgesOnlyPurchasedItems() throws Exception {
        Object provider = ReflectionHelpers.getField(m_Store, "m_StoreProvider");
        BillingClient client = mock(BillingClient.class);
        // The mock replaces the final field by reflection. On a mock, isReady returns false and
        // startConnection does nothing, so BeginPurchase below only sets m_ProductId to coins.
        ReflectionHelpers.setField(provider, "m_BillingClient", client);
        PurchasesUpdatedListener updates = ReflectionHelpers.getField(provider, "m_PurchasesUpdatedListener");
        m_Store.BeginPurchase("coins");

        // coins, with state 0, is delivered and acknowledged; gems, with state 4, is skipped by
        // DeliverPurchases.
        updates.onPurchasesUpdated(Result(BillingClient.BillingResponseCode.OK),
                Arrays.asList(Purchase("coins", 0, false), Purchase("gems", 4, false)));
        // USER_CANCELED goes to FailPurchase, which cancels coins because it is still held in
        // m_ProductId.
        updates.onPurchasesUpdated(Result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        PurchasesResponseListener restore = ReflectionHelpers.getField(provider, "m_PurchasesResponseListener");
        // no_ads is already acknowledged, so it is delivered but not acknowledged again.
        restore.onQueryPurchasesResponse(Result(BillingClient.BillingResponseCode.OK), Arrays.asList(Purchase("no_ads", 0, true)));

        assertEquals(Arrays.asList("coins:0", "coins:1", "no_ads:0"), ShadowSBStore.m_Purchases);
        ArgumentCaptor<AcknowledgePurchaseParams> acknowledged = ArgumentCaptor.forClass(AcknowledgePurchaseParams.class);
        // verify without a count means exactly one call, so coins is the only purchase
        // acknowledged.
        verify(client).acknowledgePurchase(acknowledged.capture(), any());
        assertEquals("token-coins", acknowledged.getValue().getPurchaseToken());
    }
}
