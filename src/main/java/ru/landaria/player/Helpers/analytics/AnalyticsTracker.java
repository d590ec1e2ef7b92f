/*
 * Defines the contract each analytics backend implements: one-time setup with a Context, handling
 * an install-referrer broadcast with its parsed parameters, and sending single events or parameter
 * lists.
 */
package ru.landaria.player.Helpers.analytics;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

import ru.landaria.player.Helpers.analytics.events.Event;
import ru.landaria.player.Helpers.analytics.params.ParamList;

public interface AnalyticsTracker {
    void initialize(Context context);
    void onReferrerReceived(Context context, Intent intent, Map referrerParams);
    void trackEvent(Event event);
    void trackParams(ParamList paramList);
}
