package com.bravilor.sonya;

import android.content.Intent;

/**
 * One app store's purchase flow; SBStore picks the provider and forwards to it.
 */
interface BaseStoreProvider {
    void BeginPurchase(String purchaseID);

    void RestorePurchases();

    boolean BeginUnlockPurchase(String productID, boolean isRestore);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onResume();
}
