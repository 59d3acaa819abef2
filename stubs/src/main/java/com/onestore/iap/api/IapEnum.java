package com.onestore.iap.api;

/**
 * Stand-in for the OneStore IAP client's enums (the client is not served here).
 */
public class IapEnum {
    public enum ProductType {
        IN_APP("inapp"),
        AUTO("auto");

        private final String m_Type;

        ProductType(String type) {
            m_Type = type;
        }

        public String getType() {
            return m_Type;
        }
    }
}
