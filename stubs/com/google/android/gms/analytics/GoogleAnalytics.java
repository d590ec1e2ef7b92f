// Stand-in for Google Analytics (play-services-analytics), which no registry serves in full: makes
// Trackers that keep their hits in memory; nothing is sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The configuration resource is only remembered by the tracker.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }

    public void setDryRun(boolean dryRun) {
    }
}
