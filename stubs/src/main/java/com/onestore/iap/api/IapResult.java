package com.onestore.iap.api;

/**
 * Stand-in for the OneStore IAP client's result codes (the client is not served here): the ones
 * the stand-in answers with.
 */
public enum IapResult {
    RESULT_NEED_LOGIN("Login to ONE store is needed."),
    RESULT_ERROR("The store returned no valid purchase data.");

    private final String m_Description;

    IapResult(String description) {
        m_Description = description;
    }

    public String getDescription() {
        return m_Description;
    }
}
