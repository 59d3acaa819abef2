/*
 * Connects the engine's store to Amazon in-app purchasing. The constructor registers one listener,
 * and BeginPurchase, RestorePurchases and onResume send requests through PurchasingService. The
 * listener's callbacks report each outcome through SBStore.FinishPurchase. m_ProductId carries the
 * product from BeginPurchase to responses that are read without a receipt, so a second
 * BeginPurchase made before the first is answered replaces it.
 */
package com.bravilor.sonya;

import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

/**
 * Store provider for the Amazon Appstore through Amazon in-app purchasing; SBStore uses it for
 * ".amzn" packages.
 */
class AmazonStoreProvider implements BaseStoreProvider {
    private static final String TAG = "Amazon";

    /**
     * Last product passed to BeginPurchase. ALREADY_PURCHASED and failed responses report this id,
     * not a receipt's sku.
     */
    private String m_ProductId;

    PurchasingListener m_PurchasingListener = new PurchasingListener() {
        @Override
        public void onUserDataResponse(UserDataResponse response) {
        }

        @Override
        public void onProductDataResponse(ProductDataResponse response) {
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse response) {
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    Receipt receipt = response.getReceipt();
                    // Uses the receipt's sku. FinishPurchase's answer picks the fulfillment reply:
                    // true sends FULFILLED and false sends UNAVAILABLE.
                    boolean Delivered = MainActivity.GetInstance().GetStore().FinishPurchase(receipt.getSku(), SBStore.PurchaseState.PURCHASED);
                    PurchasingService.notifyFulfillment(receipt.getReceiptId(), Delivered ? FulfillmentResult.FULFILLED : FulfillmentResult.UNAVAILABLE);
                    break;
                case ALREADY_PURCHASED:
                    // No receipt is read and no fulfillment is sent; the pending product is
                    // delivered again as PURCHASED.
                    MainActivity.GetInstance().GetStore().FinishPurchase(m_ProductId, SBStore.PurchaseState.PURCHASED);
                    break;
                default:
                    Log.e(TAG, "purchase onError, " + response.getRequestStatus());
                    // Every other status, such as INVALID_SKU, cancels the pending product.
                    MainActivity.GetInstance().GetStore().FinishPurchase(m_ProductId, SBStore.PurchaseState.CANCELED);
                    break;
            }
        }

        /**
         * A canceled receipt was refunded. Pages through the updates while there are more.
         */
        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            // A failed request is only logged, and the engine hears nothing.
            if (PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL != response.getRequestStatus()) {
                Log.e(TAG, "getPurchaseUpdates onError, " + response.getRequestStatus());
                return;
            }
            for (Receipt receipt : response.getReceipts()) {
                // Canceled receipts become REFUNDED and all others PURCHASED, so an update can
                // take an item back.
                MainActivity.GetInstance().GetStore().FinishPurchase(receipt.getSku(),
                        receipt.isCanceled() ? SBStore.PurchaseState.REFUNDED : SBStore.PurchaseState.PURCHASED);
            }
            if (response.hasMore()) {
                // Fetches the next page. The chain stops at the first response that has no more.
                PurchasingService.getPurchaseUpdates(false);
            }
        }
    };

    AmazonStoreProvider() {
        // Registers with the application context, so MainActivity's instance must be set before
        // this provider is built.
        PurchasingService.registerListener(MainActivity.GetInstance().getApplicationContext(), m_PurchasingListener);
    }

    @Override
    public void BeginPurchase(String purchaseID) {
        m_ProductId = purchaseID;
        PurchasingService.purchase(purchaseID);
    }

    @Override
    public void RestorePurchases() {
        // true asks for the whole purchase history, not only the changes since the last request.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public boolean BeginUnlockPurchase(String productID, boolean isRestore) {
        // Unlocks skip the store: the product is finished as PURCHASED at once, and the call
        // always returns true.
        MainActivity.GetInstance().GetStore().FinishPurchase(productID, SBStore.PurchaseState.PURCHASED);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // DO nothing
    }

    /**
     * Purchases finished outside the app reach the engine.
     */
    @Override
    public void onResume() {
        // false asks only for changes since the last request.
        PurchasingService.getPurchaseUpdates(false);
    }
}
