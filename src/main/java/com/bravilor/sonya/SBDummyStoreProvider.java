/*
 * Simulates store purchases by asking the user, in an alert dialog, whether a purchase or restore
 * succeeded, then reporting the answer to native code through the shared SBStore's FinishPurchase.
 * BeginPurchase records the requested id and shows a Buy/Cancel dialog. RestorePurchases shows a
 * Restore/Cancel dialog that reports against the package name. BeginUnlockPurchase skips the
 * dialog and reports PURCHASED at once, and each dialog is built on the UI thread of the
 * MainActivity singleton.
 */
package com.bravilor.sonya;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

class SBDummyStoreProvider implements BaseStoreProvider {

    /**
     * Maps the purchase dialog's buttons to a finished purchase of m_PurchaseId; any other `which`
     * value matches neither case and reports nothing.
     */
    private DialogInterface.OnClickListener purchaseDialogClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            Log.d("[SBDummyStoreProvider]", "FinishPurchase PURCHASED");
                            MainActivity.GetInstance().GetStore().FinishPurchase(m_PurchaseId, SBStore.PurchaseState.PURCHASED);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            Log.d("[SBDummyStoreProvider]", "FinishPurchase CANCELED");
                            MainActivity.GetInstance().GetStore().FinishPurchase(m_PurchaseId, SBStore.PurchaseState.CANCELED);
                            break;
                    }
                }
            };

    /**
     * Restore results are reported under m_ProductId, which holds the package name rather than an
     * id supplied by a caller.
     */
    private DialogInterface.OnClickListener restoreDialogClickListener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            Log.d("[SBDummyStoreProvider]", "FinishRestore PURCHASED");
                            MainActivity.GetInstance().GetStore().FinishPurchase(m_ProductId, SBStore.PurchaseState.PURCHASED);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            Log.d("[SBDummyStoreProvider]", "FinishRestore CANCELED");
                            MainActivity.GetInstance().GetStore().FinishPurchase(m_ProductId, SBStore.PurchaseState.CANCELED);
                            break;
                    }
                }
            };

    /**
     * Field initializers run during construction, so MainActivity's instance must already exist
     * when this provider is created.
     */
    String m_ProductId= MainActivity.GetInstance().getPackageName();
    String m_PurchaseId = m_ProductId;

    @Override
    public void BeginPurchase(String purchaseID) {
        // Stored before the dialog opens because the listener reads it only when a button is
        // pressed; a second BeginPurchase made before the first is answered overwrites it, and
        // both answers then report the newer id.
        m_PurchaseId = purchaseID;
        ShowDialog("SBDummyStoreProvider", "Begin purchase: " + purchaseID, "Buy", "Cancel", purchaseDialogClickListener);
    }

    @Override
    public void RestorePurchases() {
        ShowDialog("SBDummyStoreProvider", "Restore purchase", "Restore", "Cancel", restoreDialogClickListener);
    }

    @Override
    public boolean BeginUnlockPurchase(String productID, boolean isRestore) {
        MainActivity.GetInstance().GetStore().FinishPurchase(productID, SBStore.PurchaseState.PURCHASED);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // DO nothing
    }

    @Override
    public void onResume() {
        // DO nothing
    }

    /**
     * Posts the work to the UI thread, because Android dialogs must be built and shown there, so
     * callers may invoke the store from any thread. Both buttons share one listener, which tells
     * them apart by the `which` value.
     */
    private void ShowDialog(final String title, final String text, final String yesBtnText, final String noBtnText, final DialogInterface.OnClickListener listener) {
        MainActivity.GetInstance().runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(MainActivity.GetInstance());
                alertBuilder.setTitle(title);
                alertBuilder.setMessage(text);
                alertBuilder.setPositiveButton(yesBtnText, listener);
                alertBuilder.setNegativeButton(noBtnText, listener);
                alertBuilder.create().show();
            }
        });
    }

}
