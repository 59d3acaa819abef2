package com.onestore.iap.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the OneStore IAP client (not served here). It plays the OneStore app's part as
 * Android sees it: its login, purchase and update screens are activities that the client starts.
 * It is a billing service that answers unpaid: it owns no purchase unless a test adds one.
 */
public class PurchaseClient {

    public static final String ACTION_LOGIN = "com.onestore.iap.action.LOGIN";
    public static final String ACTION_PURCHASE = "com.onestore.iap.action.PURCHASE";
    public static final String ACTION_UPDATE = "com.onestore.iap.action.UPDATE";
    public static final String EXTRA_PRODUCT_ID = "productId";
    public static final String EXTRA_PRODUCT_TYPE = "productType";
    public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";
    public static final String EXTRA_PURCHASE_DATA = "purchaseData";
    public static final String EXTRA_PURCHASE_SIGNATURE = "purchaseSignature";

    public interface ErrorListener {
        void onError(IapResult iapResult);

        void onErrorRemoteException();

        void onErrorSecurityException();

        void onErrorNeedUpdateException();
    }

    public interface ServiceConnectionListener {
        void onConnected();

        void onDisconnected();

        void onErrorNeedUpdateException();
    }

    public interface BillingSupportedListener extends ErrorListener {
        void onSuccess();
    }

    public interface QueryPurchaseListener extends ErrorListener {
        void onSuccess(List<PurchaseData> purchaseDataList, String productType);
    }

    public interface PurchaseFlowListener extends ErrorListener {
        void onSuccess(PurchaseData purchaseData);
    }

    public interface LoginFlowListener extends ErrorListener {
        void onSuccess();
    }

    private final Map<String, List<PurchaseData>> m_OwnedPurchases = new HashMap<>();
    private boolean m_IsConnected;
    private boolean m_IsLoggedIn;
    private LoginFlowListener m_LoginFlowListener;
    private PurchaseFlowListener m_PurchaseFlowListener;

    public PurchaseClient(Context context, String base64PublicKey) {
    }

    /**
     * Answers onConnected at once. The OneStore client first binds to the OneStore service and
     * reports onConnected only once it is bound, or onErrorNeedUpdateException when that service
     * is missing or too old.
     */
    public void connect(ServiceConnectionListener listener) {
        m_IsConnected = true;
        listener.onConnected();
    }

    public void terminate() {
        m_IsConnected = false;
    }

    /** Only a test calls this: the store owns what the user bought elsewhere. */
    public void addOwnedPurchase(String productType, PurchaseData purchaseData) {
        List<PurchaseData> purchases = m_OwnedPurchases.get(productType);
        if (purchases == null) {
            purchases = new ArrayList<>();
            m_OwnedPurchases.put(productType, purchases);
        }
        purchases.add(purchaseData);
    }

    public void isBillingSupportedAsync(int apiVersion, BillingSupportedListener listener) {
        if (m_IsLoggedIn) {
            listener.onSuccess();
        } else {
            listener.onError(IapResult.RESULT_NEED_LOGIN);
        }
    }

    /**
     * Answers at once, and only with purchases that a test added through addOwnedPurchase. The
     * OneStore client asks the OneStore service for the signed-in account's purchases.
     */
    public void queryPurchasesAsync(int apiVersion, String productType, QueryPurchaseListener listener) {
        List<PurchaseData> purchases = m_OwnedPurchases.get(productType);
        listener.onSuccess(purchases == null ? new ArrayList<PurchaseData>() : new ArrayList<>(purchases), productType);
    }

    public boolean launchPurchaseFlowAsync(int apiVersion, Activity activity, int requestCode, String productId, String promotionApplicable,
                                           String productType, String devPayload, String gameUserId, boolean withOkCashBag,
                                           PurchaseFlowListener listener) {
        m_PurchaseFlowListener = listener;
        activity.startActivityForResult(new Intent(ACTION_PURCHASE)
                .putExtra(EXTRA_PRODUCT_ID, productId)
                .putExtra(EXTRA_PRODUCT_TYPE, productType)
                .putExtra(EXTRA_DEVELOPER_PAYLOAD, devPayload), requestCode);
        return true;
    }

    public boolean launchLoginFlowAsync(int apiVersion, Activity activity, int requestCode, LoginFlowListener listener) {
        m_LoginFlowListener = listener;
        activity.startActivityForResult(new Intent(ACTION_LOGIN), requestCode);
        return true;
    }

    /** Reads the purchase that the purchase screen returned; false when no purchase flow waits. */
    public boolean handlePurchaseData(Intent data) {
        PurchaseFlowListener listener = m_PurchaseFlowListener;
        if (listener == null) {
            return false;
        }
        m_PurchaseFlowListener = null;
        String purchaseData = (data == null) ? null : data.getStringExtra(EXTRA_PURCHASE_DATA);
        if (purchaseData != null) {
            try {
                listener.onSuccess(new PurchaseData(purchaseData, data.getStringExtra(EXTRA_PURCHASE_SIGNATURE)));
                return true;
            } catch (JSONException e) {
                // answered below as an error
            }
        }
        listener.onError(IapResult.RESULT_ERROR);
        return true;
    }

    /** Records the login that the login screen returned; false when no login flow waits. */
    public boolean handleLoginData(Intent data) {
        LoginFlowListener listener = m_LoginFlowListener;
        if (listener == null) {
            return false;
        }
        m_LoginFlowListener = null;
        m_IsLoggedIn = true;
        listener.onSuccess();
        return true;
    }

    public static void launchUpdateOrInstallFlow(Activity activity) {
        activity.startActivity(new Intent(ACTION_UPDATE));
    }
}
