// Stand-in for Google Analytics' Tracker (play-services-analytics), which no registry serves in
// full: keeps the hits it was sent and its switches; nothing is sent.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Tracker {
    public final List<Map<String, String>> sentHits = new CopyOnWriteArrayList<>();
    final int configResId;
    boolean advertisingIdCollection;
    boolean exceptionReporting;
    boolean autoActivityTracking;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void enableExceptionReporting(boolean enabled) {
        exceptionReporting = enabled;
    }

    public void enableAutoActivityTracking(boolean enabled) {
        autoActivityTracking = enabled;
    }

    public void send(Map<String, String> params) {
        sentHits.add(new HashMap<>(params));
    }
}
