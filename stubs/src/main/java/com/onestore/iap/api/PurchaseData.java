package com.onestore.iap.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the OneStore IAP client's purchase (the client is not served here): the purchase
 * data text as the store signed it, with the fields read from it.
 */
public class PurchaseData {

    private final String m_PurchaseData;
    private final String m_Signature;
    private final String m_ProductId;
    private final int m_PurchaseState;
    private final String m_DeveloperPayload;

    public PurchaseData(String purchaseData, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseData);
        m_PurchaseData = purchaseData;
        m_Signature = signature;
        m_ProductId = json.getString("productId");
        m_PurchaseState = json.optInt("purchaseState");
        m_DeveloperPayload = json.optString("developerPayload");
    }

    public String getPurchaseData() {
        return m_PurchaseData;
    }

    public String getSignature() {
        return m_Signature;
    }

    public String getProductId() {
        return m_ProductId;
    }

    public int getPurchaseState() {
        return m_PurchaseState;
    }

    public String getDeveloperPayload() {
        return m_DeveloperPayload;
    }
}
