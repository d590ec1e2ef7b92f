/*
 * Sends each analytics call on to a fixed set of trackers, so callers can address several backends
 * as one AnalyticsTracker.
 */
package ru.landaria.player.Helpers.analytics;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import ru.landaria.player.Helpers.analytics.events.Event;
import ru.landaria.player.Helpers.analytics.params.ParamList;

public class CompositeTracker implements AnalyticsTracker {
    private final AnalyticsTracker[] trackers;

    /**
     * Keeps the given array as is. Every call visits the trackers in argument order, and an
     * exception from one tracker ends the loop, so later trackers miss that call. With no
     * arguments every method does nothing.
     */
    public CompositeTracker(AnalyticsTracker... trackerArr) {
        this.trackers = trackerArr;
    }

    @Override
    public void initialize(Context context) {
        for (AnalyticsTracker tracker : this.trackers) {
            tracker.initialize(context);
        }
    }

    @Override
    public void onReferrerReceived(Context context, Intent intent, Map map) {
        for (AnalyticsTracker tracker : this.trackers) {
            tracker.onReferrerReceived(context, intent, map);
        }
    }

    @Override
    public void trackEvent(Event event) {
        for (AnalyticsTracker tracker : this.trackers) {
            tracker.trackEvent(event);
        }
    }

    @Override
    public void trackParams(ParamList paramList) {
        for (AnalyticsTracker tracker : this.trackers) {
            tracker.trackParams(paramList);
        }
    }
}
