/*
 * Reports to Google Analytics through one Tracker built from the global_tracker XML config. Events
 * become event hits, parameter lists become one screen view carrying custom dimensions, and
 * referrer broadcasts go to the library's campaign receiver. initialize must be called before
 * tracking, since it creates the tracker.
 */
package ru.landaria.player.Helpers.analytics;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import ru.landaria.player.App;
import ru.landaria.player.Helpers.analytics.events.Event;
import ru.landaria.player.Helpers.analytics.params.Param;
import ru.landaria.player.Helpers.analytics.params.ParamList;
import ru.landaria.player.R;

public class GoogleAnalyticsTracker implements AnalyticsTracker {
    private Tracker tracker;

    @Override
    public void initialize(Context context) {
        // Uses the application instance rather than the context passed in.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(App.getInstance());
        this.tracker = analytics.newTracker(R.xml.global_tracker);
        analytics.setDryRun(false);
        this.tracker.enableAdvertisingIdCollection(false);
        this.tracker.enableExceptionReporting(true);
        this.tracker.enableAutoActivityTracking(true);
    }

    @Override
    public void onReferrerReceived(Context context, Intent intent, Map map) {
        // The parsed map is ignored; the receiver is handed the raw intent instead.
        new CampaignTrackingReceiver().onReceive(context, intent);
    }

    @Override
    public void trackEvent(Event event) {
        // Category and action are both the event name. fillParams then writes the event's
        // attributes into the same hit map before it is sent.
        Map params = new HitBuilders.EventBuilder().setCategory(event.getEventName()).setAction(event.getEventName()).build();
        event.fillParams(params);
        this.tracker.send(params);
    }

    @Override
    public void trackParams(ParamList paramList) {
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        for (Param param : paramList.getParams()) {
            // Param.order serves as the dimension index: daySinceFirstOpened (order 10) fills
            // dimension 10, and vkPluginInstalled (order 1) fills dimension 1.
            builder.setCustomDimension(param.order, param.value);
        }
        this.tracker.send(builder.build());
    }
}
