package com.google.android.gms.analytics;

/**
 * Stand-in for the Google Analytics tracker (not served here): keeps its id and sends nothing.
 */
public class Tracker {

    private final String m_TrackingId;

    Tracker(String trackingId) {
        m_TrackingId = trackingId;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        // nothing is tracked here
    }

    public void enableExceptionReporting(boolean enabled) {
        // nothing is reported here
    }
}
