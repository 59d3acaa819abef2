/*
 * Provides one application-wide Google Analytics tracker, built lazily on first request from a
 * tracking id kept in the manifest's application meta-data. GetTracker reads that id through
 * GetMetadataString, which falls back to the caller's default when the id cannot be read.
 */
package com.bravilor.sonya;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class SBApplication extends Application {

    private Tracker m_Tracker;

    /**
     * Synchronized so that concurrent first calls create only one tracker; later calls return the
     * cached instance. An empty id is only logged, and the tracker is still created with it.
     */
    public synchronized Tracker GetTracker() {
        if (m_Tracker == null) {
            String TrackingId = GetMetadataString("google_analytics_tracker_id", "");
            if (TrackingId.length() == 0) {
                Log.e("GoogleAnalytics", "failed to obtain TrackerID from the meta-data key: \"google_analytics_tracker_id\"");
		    }
            GoogleAnalytics Analytics =  GoogleAnalytics.getInstance(this);
            Analytics.enableAutoActivityReports(this);
            m_Tracker = Analytics.newTracker(TrackingId);
            m_Tracker.enableAutoActivityTracking(true);
            m_Tracker.enableExceptionReporting(true);
        }
        return m_Tracker;
    }

    /**
     * Returns DefaultValue when the key is missing, when the package lookup throws, or when the
     * application declares no meta-data at all, since the null bundle raises the caught
     * NullPointerException.
     */
    public String GetMetadataString(String MetadataKey, String DefaultValue) {
        String Value = null;
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Value = ai.metaData.getString(MetadataKey, DefaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        if (Value == null)
            return DefaultValue;
        return Value;
    }
}
