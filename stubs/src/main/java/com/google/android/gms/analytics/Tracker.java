package com.google.android.gms.analytics;

/**
 * Stand-in for the Google Analytics tracker (not served here): keeps its id and settings, sends
 * nothing.
 */
public class Tracker {

    private final String m_TrackingId;
    private boolean m_AutoActivityTracking;
    private boolean m_ExceptionReporting;

    Tracker(String trackingId) {
        m_TrackingId = trackingId;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        m_AutoActivityTracking = enabled;
    }

    public void enableExceptionReporting(boolean enabled) {
        m_ExceptionReporting = enabled;
    }
}
