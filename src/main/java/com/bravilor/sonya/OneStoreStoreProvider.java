/*
 * Runs OneStore in-app purchases and purchase restores as a BaseStoreProvider, one operation at a
 * time. BeginPurchase or RestorePurchases calls StartOperation, which creates and connects the
 * PurchaseClient on the UI thread. From there ContinueOperation steps through phases: billing
 * check, then purchase query, then either the purchase flow or delivery of owned items, with
 * detours for login and app update. Each listener callback either moves to the next phase or calls
 * FinishOperation, which resets m_OperationType to NONE so a new operation can start. A purchase
 * is delivered to the app store through FinishPurchase only after a stored random payload, an RSA
 * signature and the product id all match.
 */
package com.bravilor.sonya;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.onestore.iap.api.IapEnum;
import com.onestore.iap.api.IapResult;
import com.onestore.iap.api.PurchaseClient;
import com.onestore.iap.api.PurchaseData;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;
import java.util.concurrent.CountDownLatch;

class OneStoreStoreProvider implements BaseStoreProvider
{
    /**
     * Passed as the API version to each versioned client call: billing check, purchase query,
     * purchase flow and login flow.
     */
    private static final int IAP_API_VERSION = 5;
    private static final String TAG = "OneStore";
    /**
     * Preferences key for the payload made for the latest purchase. SavePayloadString writes it
     * before the purchase flow starts, and IsValidPayload reads it back when the purchase result
     * arrives.
     */
    private static final String KEY_PAYLOAD = "PAYLOAD";
    /**
     * Request code for the login flow; onActivityResult acts only on this code and
     * PURCHASE_REQUEST_CODE and ignores any other.
     */
    private static final int LOGIN_REQUEST_CODE = 1001;
    private static final int PURCHASE_REQUEST_CODE = 2001;

    /**
     * Set by BeginPurchase before the operation starts. It is read when the purchase flow is
     * launched, and read again to check that the purchased product matches, ignoring case.
     */
    private String m_ProductId;

    /**
     * On connect it sets m_IsConnected and starts the billing check. On disconnect it clears the
     * flag and ends any running operation, so the next StartOperation connects again instead of
     * reusing a dead link.
     */
    PurchaseClient.ServiceConnectionListener m_ServiceConnectionListener = new PurchaseClient.ServiceConnectionListener() {
        @Override
        public void onConnected() {
            Log.d(TAG, "Service connected");
            m_IsConnected = true;
            ContinueOperation(OperationPhase.CHECK_BILLING);
        }

        @Override
        public void onDisconnected() {
            Log.d(TAG, "Service disconnected");
            m_IsConnected = false;
            HideProgressDialog();
            FinishOperation();
        }

        @Override
        public void onErrorNeedUpdateException() {
            HandleNeedUpdateException("connect");
        }
    };

    /**
     * Success moves on to the purchase query. Errors end the operation with an alert, except
     * RESULT_NEED_LOGIN, which asks the user to log in instead.
     */
    PurchaseClient.BillingSupportedListener m_BillingSupportedListener = new PurchaseClient.BillingSupportedListener() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "isBillingSupportedAsync onSuccess");
            ContinueOperation(OperationPhase.QUERY_PURCHASES);
        }

        @Override
        public void onError(IapResult iapResult) {
            Log.e(TAG, "isBillingSupportedAsync onError, " + iapResult.toString());
            HideProgressDialog();
            if (IapResult.RESULT_NEED_LOGIN == iapResult) {
                // The operation is not finished here; it stays in progress until the login dialog
                // or the login flow ends it.
                ContinueOperation(OperationPhase.LAUNCH_LOGIN);
            }
            else {
                FinishOperation();
                ShowAlert(iapResult);
            }
        }

        @Override
        public void onErrorRemoteException() {
            HandleRemoteException("isBillingSupportedAsync");
        }

        @Override
        public void onErrorSecurityException() {
            HandleSecurityException("isBillingSupportedAsync");
        }

        @Override
        public void onErrorNeedUpdateException() {
            HandleNeedUpdateException("isBillingSupportedAsync");
        }
    };

    /**
     * Only the IN_APP product type is queried in ContinueOperation. A purchase uses the query just
     * as a step before launching the purchase flow, while a restore delivers each owned item that
     * passes the checks.
     */
    PurchaseClient.QueryPurchaseListener m_QueryPurchaseListener = new PurchaseClient.QueryPurchaseListener() {
        @Override
        public void onSuccess(List<PurchaseData> purchaseDataList, String productType) {
            Log.d(TAG, "queryPurchasesAsync onSuccess, " + purchaseDataList.toString());
            HideProgressDialog();

            if (IapEnum.ProductType.IN_APP.getType().equalsIgnoreCase(productType)) {
                if (OperationType.PURCHASE == m_OperationType) {
                    ContinueOperation(OperationPhase.LAUNCH_PURCHASE);
                    // Returning skips FinishOperation because the purchase operation is still
                    // running inside the purchase flow.
                    return;
                } else if (OperationType.RESTORE == m_OperationType) {
                    // Counts only the items the store accepted. An item must be in state 0, carry
                    // a valid signature and have FinishPurchase return true.
                    int ItemsRestored = 0;
                    for (PurchaseData purchaseData : purchaseDataList) {
                        // purchase state 0 means purchased
                        if ((purchaseData.getPurchaseState() == 0) &&
                            AppSecurity.verifyPurchase(purchaseData.getPurchaseData(), purchaseData.getSignature())) {

                            if (MainActivity.GetInstance().GetStore().FinishPurchase(purchaseData.getProductId(), SBStore.PurchaseState.PURCHASED)) {
                                ++ItemsRestored;
                                Log.e(TAG, "[store] product delivered(restore): " + purchaseData.getProductId());
                            }
                        }
                    }
                    // Also reached when the list is empty or no item passed the checks. The
                    // operation still ends below.
                    if (ItemsRestored < 1) {

                        ShowAlert("onestore_iap_err_no_records");
                    }
                }
            } else if (IapEnum.ProductType.AUTO.getType().equalsIgnoreCase(productType)) {
                // subscriptions are not supported
                ShowAlert("onestore_iap_err_invalid_product_type");
            }
            // Ends a restore, an AUTO result, and any other product type string alike.
            FinishOperation();
        }

        @Override
        public void onErrorRemoteException() {
            HandleRemoteException("queryPurchasesAsync");
        }

        @Override
        public void onErrorSecurityException() {
            HandleSecurityException("queryPurchasesAsync");
        }

        @Override
        public void onErrorNeedUpdateException() {
            HandleNeedUpdateException("queryPurchasesAsync");
        }

        @Override
        public void onError(IapResult iapResult) {
            HandleIapError("queryPurchasesAsync", iapResult);
        }

    };

    /**
     * Runs three checks in order: the payload matches the saved one, the signature verifies, and
     * the product id equals m_ProductId. Each failure shows its own alert and ends the operation.
     * Only after all three pass is the item delivered.
     */
    PurchaseClient.PurchaseFlowListener m_PurchaseFlowListener = new PurchaseClient.PurchaseFlowListener() {
        @Override
        public void onSuccess(PurchaseData purchaseData) {
            Log.d(TAG, "launchPurchaseFlowAsync onSuccess, " + purchaseData.toString());
            HideProgressDialog();

            if (!IsValidPayload(purchaseData.getDeveloperPayload())) {
                Log.d(TAG,"onSuccess() :: payload is not valid.");
                ShowAlert("onestore_iap_err_invalid_payload");
                FinishOperation();

            } else {
                boolean isProductVerify = AppSecurity.verifyPurchase(purchaseData.getPurchaseData(), purchaseData.getSignature());
                Log.d(TAG,"onSuccess() :: verifyPurchase " + isProductVerify);

                if (!isProductVerify) {
                    ShowAlert("onestore_iap_err_invalid_signature");
                    FinishOperation();

                } else {
                    // A null or empty m_ProductId also rejects the purchase. If m_ProductId is
                    // "Coins_100", a purchase of "coins_100" passes because the comparison ignores
                    // case.
                    if (    (m_ProductId == null || m_ProductId.isEmpty()) ||
                            (!purchaseData.getProductId().equalsIgnoreCase(m_ProductId))) {

                        ShowAlert("onestore_iap_err_invalid_product_id");
                        FinishOperation();
                        return;
                    }
                    // The success alert is shown before delivery, so it appears even when
                    // FinishPurchase then returns false, which is only logged.
                    ShowAlert("onestore_iap_msg_purchase_successfull");

                    boolean PurchaseOk = MainActivity.GetInstance().GetStore().FinishPurchase(purchaseData.getProductId(), SBStore.PurchaseState.PURCHASED);

                    if (PurchaseOk) {
                        Log.e(TAG, "[store] product delivered: " + purchaseData.getProductId());
                    } else {
                        Log.e(TAG, "[store] can't deliver product: " + purchaseData.getProductId());
                    }

                    FinishOperation();
                }
            }
        }

        @Override
        public void onError(IapResult iapResult) {
            HandleIapError("launchPurchaseFlowAsync", iapResult);
        }

        @Override
        public void onErrorRemoteException() {
            HandleRemoteException("launchPurchaseFlowAsync");
        }

        @Override
        public void onErrorSecurityException() {
            HandleSecurityException("launchPurchaseFlowAsync");
        }

        @Override
        public void onErrorNeedUpdateException() {
            HandleNeedUpdateException("launchPurchaseFlowAsync");
        }
    };

    /**
     * A successful login only ends the operation. It does not resume the purchase or restore that
     * needed the login, so a new BeginPurchase or RestorePurchases call is needed to go on.
     */
    PurchaseClient.LoginFlowListener m_LoginFlowListener = new PurchaseClient.LoginFlowListener() {
        @Override
        public void onSuccess() {
            Log.d(TAG, "launchLoginFlowAsync onSuccess");
            HideProgressDialog();

            FinishOperation();
        }

        @Override
        public void onError(IapResult iapResult) {
            HandleIapError("launchLoginFlowAsync", iapResult);
        }

        @Override
        public void onErrorRemoteException() {
            HandleRemoteException("launchLoginFlowAsync");
        }

        @Override
        public void onErrorSecurityException() {
            HandleSecurityException("launchLoginFlowAsync");
        }

        @Override
        public void onErrorNeedUpdateException() {
            HandleNeedUpdateException("launchLoginFlowAsync");
        }
    };

    /**
     * Nothing is set up here; the PurchaseClient is created lazily by the first StartOperation.
     */
    public OneStoreStoreProvider()
    {
    }

    // releases the OneStore purchase client
    public void destroy()
    {
        // No client exists until the first operation has started, so there is nothing to terminate
        // yet.
        if( m_PurchaseClient == null ) {
            Log.d(TAG, "PurchaseClient is not initialized");
            return;
        }
        m_PurchaseClient.terminate();
    }

    // used to initiate a purchase
    @Override
    public void BeginPurchase(String productID)
    {
        // Stored before StartOperation so that the LAUNCH_PURCHASE phase and the purchase listener
        // can read it later.
        m_ProductId = productID;
        StartOperation(OperationType.PURCHASE);
    }

    // used to complete an unlock purchase
    @Override
    public boolean BeginUnlockPurchase(String productID, boolean isRestore)
    {
        // Marks the product as purchased at once, without contacting OneStore. isRestore is
        // ignored, the result of FinishPurchase is discarded, and the method always returns true.
        MainActivity.GetInstance().GetStore().FinishPurchase(productID, SBStore.PurchaseState.PURCHASED);
        return true;
    }

    // called to restore previous purchases
    @Override
    public void RestorePurchases()
    {
        StartOperation(OperationType.RESTORE);
    }

    // called to handle an activity result returned from an app store activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.e(TAG, "onActivityResult resultCode " + resultCode);
        // Any other request code skips both cases and is left alone.
        switch(requestCode) {
            case LOGIN_REQUEST_CODE:
            case PURCHASE_REQUEST_CODE:
                HideProgressDialog();
                if( m_PurchaseClient == null ) {
                    Log.d(TAG, "PurchaseClient is not initialized");
                    return;
                }

                // On success the returned intent is handed to the client. A false return is only
                // logged and does not end the operation here.
                if (Activity.RESULT_OK == resultCode) {
                    if (LOGIN_REQUEST_CODE == requestCode) {
                        if (!m_PurchaseClient.handleLoginData(data)) {
                            Log.e(TAG, "onActivityResult handleLoginData failed");
                        }
                    } else {
                        if (!m_PurchaseClient.handlePurchaseData(data)) {
                            Log.e(TAG, "onActivityResult handlePurchaseData failed");
                        }
                    }
                }
                else {
                    // Any result code other than RESULT_OK is treated as a cancel and ends the
                    // operation.
                    Log.e(TAG, "onActivityResult user canceled");
                    FinishOperation();
                }
                break;
        }
    }

    // nothing to do on resume
    @Override
    public void onResume()
    {
    }

    /**
     * Compares exactly, with case, against the payload saved before the purchase flow. A null
     * payload from the server makes equals return false.
     */
    private boolean IsValidPayload(String _Payload)
    {
        String savedPayload = MainActivity.GetInstance().getPreferences(Context.MODE_PRIVATE).getString(KEY_PAYLOAD,"");
        Log.d(TAG, "isValidPayload saved payload ::" + savedPayload);
        Log.d(TAG, "isValidPayload server payload ::" + _Payload);

        return savedPayload.equals(_Payload);
    }

    private void SavePayloadString(String _Payload)
    {
        // commit writes the value synchronously, so the payload is stored before
        // launchPurchaseFlowAsync is called.
        SharedPreferences.Editor spe = MainActivity.GetInstance().getPreferences(Context.MODE_PRIVATE).edit();
        spe.putString(KEY_PAYLOAD, _Payload);
        spe.commit();
    }

    /**
     * Shared failure path for all listeners: hide progress, show the result's description, and end
     * the operation. The method name appears only in the log.
     */
    private void HandleIapError(String _MethodName, IapResult _Result)
    {
        Log.e(TAG, _MethodName + " onError, " + _Result.toString());
        HideProgressDialog();
        ShowAlert(_Result);
        FinishOperation();
    }

    private void HandleRemoteException(String _MethodName)
    {
        Log.e(TAG, _MethodName + " onError, Failed to connect to the OneStore service.");
        HideProgressDialog();
        ShowAlert("onestore_iap_err_connection");
        FinishOperation();
    }

    private void HandleSecurityException(String _MethodName)
    {
        Log.e(TAG, _MethodName + " onError, Payment is requested in an abnormal app.");
        HideProgressDialog();
        ShowAlert("onestore_iap_err_security");
        FinishOperation();
    }

    /**
     * Unlike the other handlers, this one shows no alert. It moves to LAUNCH_UPDATE, which ends
     * the operation and opens the update or install flow.
     */
    private void HandleNeedUpdateException(String _MethodName)
    {
        Log.e(TAG, _MethodName + " onError, Update is needed for the OneStore service app");
        HideProgressDialog();
        ContinueOperation(OperationPhase.LAUNCH_UPDATE);
    }

    /**
     * NONE means idle. Only the runnable in StartOperation sets another value, and only
     * FinishOperation sets it back.
     */
    private enum OperationType {
        NONE,
        PURCHASE,
        RESTORE
    }

    /**
     * Phases that ContinueOperation dispatches on. The listeners choose the next phase from the
     * result of the previous async call.
     */
    private enum OperationPhase {
        CHECK_BILLING,
        QUERY_PURCHASES,
        LAUNCH_PURCHASE,
        LAUNCH_LOGIN,
        LAUNCH_UPDATE
    }

    /**
     * Created once by the first StartOperation and reused by later operations. destroy terminates
     * it but keeps the reference.
     */
    private PurchaseClient m_PurchaseClient;
    /**
     * Volatile because these fields are read on the caller's thread in StartOperation and written
     * inside runnables on the UI thread.
     */
    private volatile boolean m_IsConnected = false;
    private volatile OperationType m_OperationType = OperationType.NONE;

    private void StartOperation(OperationType _OperationType)
    {
        // NONE is rejected, so an operation must be either a purchase or a restore.
        if(    (OperationType.PURCHASE != _OperationType) &&
                (OperationType.RESTORE != _OperationType)) {

            Log.e(TAG, "StartOperation: invalid param: " + _OperationType);
            return;
        }

        // A second request while one is running is only logged; the caller gets no alert and no
        // callback.
        if( OperationType.NONE != m_OperationType ) {
            // return error: can't do two operation in parallel
            Log.e(TAG, "StartOperation: " + _OperationType + "; error: another operation already in progress: " + m_OperationType);
            return;
        }
        // The latch makes the caller wait until the UI thread has set the operation type and
        // started the connect or billing check. When called on the UI thread, runOnUiThread runs
        // the runnable at once, so await returns immediately.
        final CountDownLatch doneSignal = new CountDownLatch(1);
        MainActivity.GetInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_OperationType = _OperationType;
                // A new client is never connected, so the flag is cleared to force connect below.
                if (m_PurchaseClient == null) {
                    m_IsConnected = false;
                    m_PurchaseClient = new PurchaseClient(MainActivity.GetInstance(), AppSecurity.getPublicKey());
                }
                ShowProgressDialog();
                // An already connected client goes straight to the billing check without
                // reconnecting.
                if (!m_IsConnected) {
                    // start working: connect to the onestore service
                    Log.i(TAG, "StartOperation: " + _OperationType + " :: connecting...");
                    m_PurchaseClient.connect(m_ServiceConnectionListener);
                } else {
                    // can continue
                    Log.i(TAG, "StartOperation: " + _OperationType + " :: already connected");
                    ContinueOperation(OperationPhase.CHECK_BILLING);
                }
                doneSignal.countDown();
            }
        });
        try
        {
            doneSignal.await();
            Log.i(TAG, "StartOperation: " + _OperationType + " :: started");
        }
        catch(InterruptedException e)
        {
            // The wait is abandoned, but the posted runnable may still run and start the operation
            // afterward.
            Log.e(TAG, "StartOperation: " + _OperationType + "; await for start : interrupted");
        }
    }

    /**
     * Dispatches one phase. Each async phase registers a listener whose callback calls back in
     * with the next phase. A purchase runs CHECK_BILLING, then QUERY_PURCHASES, then
     * LAUNCH_PURCHASE, and the purchase listener finishes it.
     */
    private void ContinueOperation(OperationPhase _OperationPhase)
    {
        Log.d(TAG, "ContinueOperation: Phase = "+ _OperationPhase);

        // LAUNCH_UPDATE is exempt because it uses a static client method and needs no instance.
        if( (OperationPhase.LAUNCH_UPDATE != _OperationPhase) &&
            (m_PurchaseClient == null) ) {

            Log.d(TAG, "PurchaseClient is not initialized");
            FinishOperation();
            return;
        }

        switch (_OperationPhase) {
            case CHECK_BILLING:
                // check billing
                ShowProgressDialog();
                m_PurchaseClient.isBillingSupportedAsync(IAP_API_VERSION, m_BillingSupportedListener);
                break;
            case QUERY_PURCHASES:
                // query purchases
                ShowProgressDialog();
                m_PurchaseClient.queryPurchasesAsync(IAP_API_VERSION, IapEnum.ProductType.IN_APP.getType(), m_QueryPurchaseListener);
                break;
            case LAUNCH_PURCHASE:
                // launch purchase flow
                String devPayload = AppSecurity.generatePayload();
                SavePayloadString(devPayload);

                ShowProgressDialog();
                // Only the IN_APP type is purchased, with empty promotion and game user fields and
                // the final flag set to false.
                m_PurchaseClient.launchPurchaseFlowAsync(IAP_API_VERSION, MainActivity.GetInstance(),PURCHASE_REQUEST_CODE, m_ProductId, "" /* promotionApplicable */,
                IapEnum.ProductType.IN_APP.getType(), devPayload, "" /* gameUserId */,false /* withOkCashBag */,m_PurchaseFlowListener);
                break;
            case LAUNCH_LOGIN:
                // A one-element array gives the two anonymous listeners a shared flag they can
                // change, since captured locals must be effectively final.
                final boolean[] onClickHandled = new boolean[1];
                onClickHandled[0] = false;
                // launch login flow
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onClickHandled[0] = true;
                        // The positive button starts the login flow. Its result comes back through
                        // onActivityResult with LOGIN_REQUEST_CODE.
                        if( DialogInterface.BUTTON_POSITIVE == which ) {
                            Log.i(TAG, "LAUNCH_LOGIN; onClick: button pressed: BUTTON_POSITIVE");
                            if (!m_PurchaseClient.launchLoginFlowAsync(IAP_API_VERSION, MainActivity.GetInstance(), LOGIN_REQUEST_CODE, m_LoginFlowListener)) {
                            }
                        } else {
                            // Any button other than the positive one ends the operation.
                            Log.i(TAG, "LAUNCH_LOGIN; onClick: button pressed: " + which + " (NEGATIVE)");
                            FinishOperation();
                        }
                    }
                };
                DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener()
                {
                    public void onDismiss(DialogInterface dialog)
                    {
                        Log.i(TAG, "LAUNCH_LOGIN; onDismiss: user made any choice: " + onClickHandled[0]);
                        // A dismissal without a button press, such as back or a touch outside,
                        // ends the operation. The flag keeps a dismissal that follows a button
                        // press from resetting the login flow that press started.
                        if (!onClickHandled[0]) {
                            // dialog cancelled - always invoked AFTER onClick()
                            FinishOperation();
                        }
                    }
                };
                ShowAlertDecision("onestore_iap_alert_login", onClickListener, onDismissListener);
                break;
            case LAUNCH_UPDATE:
                // launch update-install flow
                FinishOperation();
                PurchaseClient.launchUpdateOrInstallFlow(MainActivity.GetInstance());
                break;
        }
    }

    /**
     * Only the operation type is reset. The client and its connection state are kept for reuse,
     * and hiding progress is left to the callers.
     */
    private void FinishOperation()
    {
        Log.i(TAG, "FinishOperation: " + m_OperationType + "; PurchaseClient is " + ((m_PurchaseClient==null) ? "INACTIVE" : "ACTIVE") + "; Connected = " + m_IsConnected);

        m_OperationType = OperationType.NONE;
    }

    private String GetString(String stringId) {
        return MainActivity.GetString(stringId);
    }

    private void ShowAlert(String stringId) {
        MainActivity.ShowAlert(GetString("onestore_iap_alert_title"), GetString(stringId));
    }
    private void ShowAlert(IapResult result) {
        // A null result shows only the generic failure text with a trailing space.
        MainActivity.ShowAlert(GetString("onestore_iap_alert_title"), GetString("onestore_iap_err_purchase_failed_with_descr") + " " + ((result==null) ? "" : result.getDescription()));
    }
    /**
     * Posts to the UI thread to build the dialog. Both buttons share one click listener, which
     * tells them apart by the which value.
     */
    private void ShowAlertDecision(final String stringId, final DialogInterface.OnClickListener _ClickListener, final DialogInterface.OnDismissListener _DismissListener) {
        MainActivity.GetInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder bld = new AlertDialog.Builder(MainActivity.GetInstance());
                bld.setMessage(GetString(stringId))
                        .setPositiveButton("Yes", _ClickListener)
                        .setNegativeButton("No",  _ClickListener);
                AlertDialog dlg = bld.create();
                dlg.setOnDismissListener(_DismissListener);
                dlg.show();
            }
        });
    }

    private void ShowProgressDialog() {
        MainActivity.ShowProgressDialog(GetString("onestore_iap_progress_title"));
    }
    private void HideProgressDialog() {
        MainActivity.HideProgressDialog();
    }

    /**
     * Static helpers: they supply the key given to PurchaseClient, check purchase signatures
     * against it, and make random developer payloads.
     */
    private static class AppSecurity {
        private static final String AS_TAG = AppSecurity.class.getSimpleName();

        /**
         * Base64 text of an X.509-encoded public key. It is given to the PurchaseClient
         * constructor and decoded for each signature check.
         */
        private static final String PUBLIC_KEY =
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCkAIiBkLNFiPdrJyf7xUTYy1Ub"
                        + "DWHyctj2RnlO3jkot8rfo/hUgVEGi8CmRBQrIJ0JP6DScS/MmCfMpjgq3XNzkdL5"
                        + "mNOVOTSjYOQguwSgjnUrmpMnHs/lXDCdaC7i4qmADJqfYmZGIcTAEMpN+dOAEtIm"
                        + "pHGWSZZNlqVPujhKZQIDAQAB";

        private static final String KEY_FACTORY_ALGORITHM = "RSA";
        private static final String SIGNATURE_ALGORITHM = "SHA512withRSA";

        public static String getPublicKey() {
            return PUBLIC_KEY;
        }

        /**
         * Empty or null data or signature returns false before any key work. Otherwise the key is
         * decoded again on every call.
         */
        public static boolean verifyPurchase(String signedData, String signature) {
            boolean returnValue = false;

            Log.d(AS_TAG, "\n========== Security verifyPurchase ==========");
            Log.d(AS_TAG, "BASE64 PUBLICKEY :: " + PUBLIC_KEY);
            Log.d(AS_TAG, "SIGNED DATA :: " + signedData);
            Log.d(AS_TAG, "SIGNATURE :: " + signature);
            Log.d(AS_TAG, "=============================================\n");


            if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
                return returnValue;
            }

            PublicKey key = generatePublicKey(PUBLIC_KEY);
            returnValue = verify(key, signedData, signature);

            return returnValue;
        }

        /**
         * Unchecked exceptions escape from here: SecurityException if RSA is missing and
         * IllegalArgumentException for a bad key. They propagate through verifyPurchase into the
         * calling listener.
         */
        public static PublicKey generatePublicKey(String encodedPublicKey) {
            PublicKey key = null;
            try {
                byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
                KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
                key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
            } catch (NoSuchAlgorithmException e) {
                throw new SecurityException(KEY_FACTORY_ALGORITHM + " not available", e);
            } catch (InvalidKeySpecException e) {
                Log.e(AS_TAG, "Invalid key specification.");
                throw new IllegalArgumentException(e);
            }

            return key;
        }

        /**
         * Every failure, including a signature that is not valid Base64 (IllegalArgumentException
         * from Base64.decode), returns false. The data is turned into bytes with the platform's
         * default charset.
         */
        public static boolean verify(PublicKey publicKey, String signedData, String signature) {
            boolean returnVerify = false;
            Signature signatureAlgorithm;

            try {
                signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
                signatureAlgorithm.initVerify(publicKey);
                signatureAlgorithm.update(signedData.getBytes());

                if (!signatureAlgorithm.verify(Base64.decode(signature, Base64.DEFAULT))) {
                    Log.e(AS_TAG, "Signature verification failed.");
                    return returnVerify;
                } else {
                    returnVerify = true;
                }
            } catch (NoSuchAlgorithmException e) {
                Log.e(AS_TAG, "NoSuchAlgorithmException.");
            } catch (InvalidKeyException e) {
                Log.e(AS_TAG, "Invalid key specification.");
            } catch (SignatureException e) {
                Log.e(AS_TAG, "SignatureTest exception.");
            } catch (IllegalArgumentException e) {
                Log.e(AS_TAG, "Base64 decoding failed.");
            }

            return returnVerify;
        }

        /**
         * The alphabet is 10 digits, 26 lowercase letters, 26 uppercase letters and 27 specials,
         * 89 characters in all. '.' is listed twice, so it is drawn with chance 2/89.
         */
        public static String generatePayload() {
            final char[] specials = {'~','!','@','#', '$', '%', '^', '&', '*', '(', ')', '_', '+', '-', '{', '}', '|', '\\', '/', '.', '.', '=', '[', ']', '?', '<', '>'};
            final StringBuilder buffer = new StringBuilder();
            for (char ch = '0'; ch <= '9'; ++ch) {
                buffer.append(ch);
            }
            for (char ch = 'a'; ch <= 'z'; ++ch) {
                buffer.append(ch);
            }
            for (char ch = 'A'; ch <= 'Z'; ++ch) {
                buffer.append(ch);
            }
            for (char special : specials) {
                buffer.append(special);
            }

            final char[] payload = buffer.toString().toCharArray();
            StringBuilder randomString = new StringBuilder();
            SecureRandom random = new SecureRandom();
            // Makes 20 draws, each a uniform index from 0 to 88 taken from SecureRandom.
            for (int i = 0; i < 20; ++i) {
                randomString.append(payload[random.nextInt(payload.length)]);
            }
            return randomString.toString();
        }
    }
}
