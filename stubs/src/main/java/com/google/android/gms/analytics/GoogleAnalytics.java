package com.google.android.gms.analytics;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for Google Analytics (not served here): one instance per process that builds trackers.
 * Nothing is sent anywhere.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics m_Instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (m_Instance == null) {
            m_Instance = new GoogleAnalytics();
        }
        return m_Instance;
    }

    public void enableAutoActivityReports(Application application) {
        // nothing is reported here
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
