/*
 * Tests AmazonStoreProvider in an app started under a ".amzn" package name, with finished
 * purchases recorded in ShadowSBStore's list as product and state. One test lets the real
 * PurchasingService answer and waits until that answer is recorded as a cancel. The other mocks
 * PurchasingService statically and calls the provider's listener by hand, using responses built
 * with the library's builders.
 */
package com.bravilor.sonya;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mockStatic;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class AmazonStoreProviderTest {

    /**
     * Shared user data for every response built below.
     */
    private static final UserData USER = new UserDataBuilder().setUserId("user").setMarketplace("US").build();

    private SBStore m_Store;

    @Before
    public void StartOnAmazon() {
        // m_Purchases is static, so it is cleared before each test to keep out entries from
        // earlier tests.
        ShadowSBStore.m_Purchases.clear();
        // The .amzn package name makes SBStore pick AmazonStoreProvider.
        m_Store = MainActivityTest.Start("com.bravilor.sonya.amzn").get().GetStore();
    }

    /**
     * The receipt id is "receipt-" plus the sku. A non-null cancelDate makes the receipt canceled,
     * which the provider reports as REFUNDED.
     */
    private static Receipt Receipt(String sku, Date cancelDate) {
        return new ReceiptBuilder().setReceiptId("receipt-" + sku).setSku(sku).setProductType(ProductType.CONSUMABLE)
                .setPurchaseDate(new Date()).setCancelDate(cancelDate).build();
    }

    private static PurchaseResponse Purchase(PurchaseResponse.RequestStatus status, Receipt receipt) {
        return new PurchaseResponseBuilder().setRequestId(new RequestId()).setUserData(USER).setRequestStatus(status).setReceipt(receipt).build();
    }

    private static PurchaseUpdatesResponse Updates(boolean hasMore, Receipt... receipts) {
        return new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setUserData(USER)
                .setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setReceipts(Arrays.asList(receipts)).setHasMore(hasMore).build();
    }

    @Test
    public void purchaseWithoutAppstoreIsCanceled() throws Exception {
        m_Store.BeginPurchase("coins");

        // The real service answers asynchronously. The loop idles the main looper every 100 ms for
        // at most 900 rounds, about 90 seconds, and stops as soon as anything is recorded.
        for (int i = 0; i < 900 && ShadowSBStore.m_Purchases.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // coins:1 is the CANCELED state that the provider's default branch reports, as the trace
        // in the next test shows.
        assertEquals(Arrays.asList("coins:1"), ShadowSBStore.m_Purchases);
    }

    @Test
    public void responsesDeliverFulfilRefundAndPage() {
        // The provider and its listener are read by reflection, so renaming m_StoreProvider or
        // m_PurchasingListener breaks this test.
        PurchasingListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(m_Store, "m_StoreProvider"), "m_PurchasingListener");
        // The static mock turns purchase, getPurchaseUpdates and notifyFulfillment into recorded
        // no-ops, so only the listener calls below produce entries.
        try (MockedStatic<PurchasingService> service = mockStatic(PurchasingService.class)) {
            m_Store.BeginPurchase("coins");
            listener.onPurchaseResponse(Purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, Receipt("coins", null)));
            // With a null receipt the provider falls back to m_ProductId, which BeginPurchase
            // above set to coins.
            listener.onPurchaseResponse(Purchase(PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null));
            listener.onPurchaseResponse(Purchase(PurchaseResponse.RequestStatus.INVALID_SKU, null));
            m_Store.RestorePurchases();
            // hasMore true makes the listener request the next page with
            // getPurchaseUpdates(false), as verified below.
            listener.onPurchaseUpdatesResponse(Updates(true, Receipt("no_ads", null)));
            listener.onPurchaseUpdatesResponse(Updates(false, Receipt("gems", new Date())));

            service.verify(() -> PurchasingService.notifyFulfillment("receipt-coins", FulfillmentResult.FULFILLED));
            service.verify(() -> PurchasingService.getPurchaseUpdates(true));
            service.verify(() -> PurchasingService.getPurchaseUpdates(false));
        }

        // Traced in order: SUCCESSFUL and ALREADY_PURCHASED each give coins as PURCHASED (0),
        // INVALID_SKU gives coins as CANCELED (1), the first page gives no_ads as PURCHASED, and
        // the canceled gems receipt gives REFUNDED (2).
        assertEquals(Arrays.asList("coins:0", "coins:0", "coins:1", "no_ads:0", "gems:2"), ShadowSBStore.m_Purchases);
    }
}
