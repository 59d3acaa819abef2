/*
 * Connects the engine's store to Google Play Billing. A purchase connects the client if needed,
 * queries the product's details, then launches the billing flow, and its result arrives in
 * m_PurchasesUpdatedListener. RestorePurchases instead queries owned in-app purchases into
 * m_PurchasesResponseListener. Both paths meet in DeliverPurchases, which hands purchased items to
 * SBStore.FinishPurchase and acknowledges those the engine took. Any failure on the purchase path
 * goes through FailPurchase, which reports the product saved in m_ProductId as CANCELED.
 */
package com.bravilor.sonya;

import android.content.Intent;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.Collections;
import java.util.List;

/**
 * Store provider for Google Play through the Play Billing library; SBStore's default. The
 * library's callbacks arrive on the UI thread.
 */
class GoogleStoreProvider implements BaseStoreProvider {
    private static final String TAG = "GooglePlay";

    /**
     * Product of the purchase in progress. The details query and FailPurchase read it later from
     * callbacks, so a new BeginPurchase overwrites the one before.
     */
    private String m_ProductId;

    PurchasesUpdatedListener m_PurchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
            // OK with a null list is treated as a failure as well, so the pending product is
            // canceled rather than left waiting.
            if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode() && purchases != null) {
                DeliverPurchases(purchases);
            } else {
                // User cancels and errors take the same path: every non-OK code, or a null list,
                // reports m_ProductId as CANCELED.
                FailPurchase("onPurchasesUpdated", billingResult);
            }
        }
    };

    ProductDetailsResponseListener m_ProductDetailsResponseListener = new ProductDetailsResponseListener() {
        @Override
        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
            // An empty list means no details came back for the id, and it is failed just like an
            // error code.
            if (BillingClient.BillingResponseCode.OK != billingResult.getResponseCode() || productDetailsList.isEmpty()) {
                FailPurchase("queryProductDetailsAsync", billingResult);
                return;
            }
            // Only the first details entry is used, since the query asked for a single product.
            BillingFlowParams params = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetailsList.get(0))
                            .build()))
                    .build();
            // Opens Play's purchase screen over MainActivity. Only the launch is checked here; the
            // purchase's outcome comes later through m_PurchasesUpdatedListener.
            BillingResult result = m_BillingClient.launchBillingFlow(MainActivity.GetInstance(), params);
            if (BillingClient.BillingResponseCode.OK != result.getResponseCode()) {
                FailPurchase("launchBillingFlow", result);
            }
        }
    };

    PurchasesResponseListener m_PurchasesResponseListener = new PurchasesResponseListener() {
        @Override
        public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
            if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode()) {
                // Restored purchases go through the same delivery as new ones, so any that are
                // still unacknowledged get acknowledged now.
                DeliverPurchases(purchases);
            } else {
                // A failed restore is only logged, and no product is canceled.
                Log.e(TAG, "queryPurchasesAsync onError, " + billingResult);
            }
        }
    };

    AcknowledgePurchaseResponseListener m_AcknowledgeListener = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
            // The acknowledgement result is only logged.
            Log.d(TAG, "acknowledgePurchase " + billingResult);
        }
    };

    /**
     * Built in a field initializer, so it must stay declared after m_PurchasesUpdatedListener;
     * declared earlier, setListener would receive null. enablePendingPurchases lets pending
     * purchases arrive, and DeliverPurchases holds them back.
     */
    private final BillingClient m_BillingClient = BillingClient.newBuilder(MainActivity.GetInstance())
            .setListener(m_PurchasesUpdatedListener)
            .enablePendingPurchases()
            .build();

    @Override
    public void BeginPurchase(String purchaseID) {
        // Saved before connecting because the details query and FailPurchase read it later, from
        // callbacks.
        m_ProductId = purchaseID;
        // The true passed below marks this as a purchase, so a failed connection cancels
        // m_ProductId.
        Connect(new Runnable() {
            public void run() {
                QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                        .setProductList(Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(m_ProductId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()))
                        .build();
                m_BillingClient.queryProductDetailsAsync(params, m_ProductDetailsResponseListener);
            }
        }, true);
    }

    @Override
    public void RestorePurchases() {
        // The false passed below marks a restore, so a failed connection is only logged.
        Connect(new Runnable() {
            public void run() {
                // Asks for the in-app purchases the account owns; the answer arrives in
                // m_PurchasesResponseListener.
                m_BillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        m_PurchasesResponseListener);
            }
        }, false);
    }

    @Override
    public boolean BeginUnlockPurchase(String productID, boolean isRestore) {
        // Unlocks skip Play: the product is finished as PURCHASED at once, and the call always
        // returns true.
        MainActivity.GetInstance().GetStore().FinishPurchase(productID, SBStore.PurchaseState.PURCHASED);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // DO nothing: the library has its own activity
    }

    @Override
    public void onResume() {
        // DO nothing
    }

    /**
     * Runs _OnReady once the client is connected. A purchase that can't connect is reported
     * CANCELED; a restore only logs it.
     */
    private void Connect(final Runnable _OnReady, final boolean _IsPurchase) {
        // An already connected client runs the action at once, on the caller's thread.
        if (m_BillingClient.isReady()) {
            _OnReady.run();
            return;
        }
        // Otherwise the action waits for setup and runs only if setup returns OK.
        m_BillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (BillingClient.BillingResponseCode.OK == billingResult.getResponseCode()) {
                    _OnReady.run();
                } else if (_IsPurchase) {
                    FailPurchase("startConnection", billingResult);
                } else {
                    Log.e(TAG, "startConnection onError, " + billingResult);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect is only logged. A later Connect sees isReady as false and starts a
                // new connection.
                Log.d(TAG, "Service disconnected");
            }
        });
    }

    /**
     * Each purchased item goes to the engine, and is acknowledged once the engine took it; pending
     * ones wait for their update.
     */
    private void DeliverPurchases(List<Purchase> _Purchases) {
        for (Purchase purchase : _Purchases) {
            // Pending and other non-purchased states are neither delivered nor acknowledged.
            if (Purchase.PurchaseState.PURCHASED != purchase.getPurchaseState()) {
                Log.d(TAG, "not delivered, purchase state " + purchase.getPurchaseState() + ": " + purchase.getProducts());
                continue;
            }
            // Delivered is the AND over every product in the purchase, so one refused product
            // keeps the whole purchase unacknowledged. The &= operator does not short-circuit, so
            // FinishPurchase is still called for each product.
            boolean Delivered = true;
            for (String productId : purchase.getProducts()) {
                Delivered &= MainActivity.GetInstance().GetStore().FinishPurchase(productId, SBStore.PurchaseState.PURCHASED);
            }
            Log.d(TAG, "[store] product delivered: " + purchase.getProducts() + " " + Delivered);
            // Purchases that are already acknowledged, as restores can return, are not
            // acknowledged a second time.
            if (Delivered && !purchase.isAcknowledged()) {
                m_BillingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                        m_AcknowledgeListener);
            }
        }
    }

    /**
     * Reports m_ProductId rather than anything from the result, because a failing result carries
     * no purchase.
     */
    private void FailPurchase(String _MethodName, BillingResult _Result) {
        Log.e(TAG, _MethodName + " onError, " + _Result);
        MainActivity.GetInstance().GetStore().FinishPurchase(m_ProductId, SBStore.PurchaseState.CANCELED);
    }
}
