/*
 * Picks a store backend once, from the package name, and forwards purchase, restore, unlock,
 * resume and activity-result calls to it. Providers report results back through FinishPurchase,
 * which passes the product id and the PurchaseState ordinal to native code.
 */
package com.bravilor.sonya;

import android.content.Intent;
import android.util.Log;

class SBStore {
    /**
     * The ordinal is what native code receives (PURCHASED 0, CANCELED 1, REFUNDED 2), so
     * reordering or inserting constants changes those numbers.
     */
    enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED,
    }

    private BaseStoreProvider m_StoreProvider;

    /**
     * Checks run in order, and the first match wins: the ".oem.full" suffix, then the
     * ".mobowl.onestore" suffix, then ".amzn" anywhere in the name, and Google otherwise. For
     * example, "a.amzn.oem.full" gets the dummy provider. MainActivity's instance must exist
     * before this runs.
     */
    SBStore() {
        String packageName = MainActivity.GetInstance().getPackageName();

        if(packageName.endsWith(".oem.full")){
            this.m_StoreProvider = new SBDummyStoreProvider();
            Log.d("[STORE]", "Disabled; using DummyStoreProvider.");
            return;
        }

        // OneStore
        if(packageName.endsWith(".mobowl.onestore")) {
            this.m_StoreProvider = new OneStoreStoreProvider();
            Log.d("[STORE]", "using OneStore StoreProvider.");
            return;
        }
        // Amazon
        if (packageName.contains(".amzn")) {
            this.m_StoreProvider = new AmazonStoreProvider();
            return;
        }
        // Google
        this.m_StoreProvider = new GoogleStoreProvider();
    }
    /**
     * Only the OneStore provider receives an explicit teardown call; other providers are left
     * untouched.
     */
    public void DestroyStore() {
        if (m_StoreProvider instanceof OneStoreStoreProvider) {
            ((OneStoreStoreProvider) m_StoreProvider).destroy();
        }
    }
    public void BeginPurchase(String purchaseID) {
        this.m_StoreProvider.BeginPurchase(purchaseID);
    }
    public void RestorePurchases() {
        this.m_StoreProvider.RestorePurchases();
    }
    public boolean BeginUnlockPurchase(String productID, boolean isRestore) {
        return this.m_StoreProvider.BeginUnlockPurchase(productID, isRestore);
    }

    public boolean FinishPurchase(String purchaseID, PurchaseState state) {
        return StoreEndPurchase(purchaseID, state.ordinal());
    }
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.m_StoreProvider.onActivityResult(requestCode, resultCode, data);
    }

    public void onResume() {
        if (null != m_StoreProvider) {
            m_StoreProvider.onResume();
        }
    }

    static native boolean StoreEndPurchase(String productId, int state);
}
