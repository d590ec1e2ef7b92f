/*
 * Sends analytics to Fabric Answers as custom events. Each Event becomes one custom event whose
 * attributes come from fillParams, each Param becomes its own event, and referrer data becomes a
 * single receiveReferrer event. initialize must run first, because it creates the Answers instance
 * that every other method logs through.
 */
package ru.landaria.player.Helpers.analytics;

import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import ru.landaria.player.Helpers.analytics.events.Event;
import ru.landaria.player.Helpers.analytics.params.Param;
import ru.landaria.player.Helpers.analytics.params.ParamList;

public class CrashlyticsTracker implements AnalyticsTracker {
    private Answers answers;

    @Override
    public void onReferrerReceived(Context context, Intent intent, Map map) {
        // Null referrer values become the string "undefined". Keys and values are cast to String,
        // so the map must hold only strings.
        CustomEvent customEvent = new CustomEvent("receiveReferrer");
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            String value = (String) entry.getValue();
            String key = (String) entry.getKey();
            if (value == null) {
                value = "undefined";
            }
            customEvent.putCustomAttribute(key, value);
        }
        this.answers.logCustom(customEvent);
    }

    @Override
    public void initialize(Context context) {
        // The same Answers kit is passed to Fabric directly and also attached to the Crashlytics
        // builder, with the core explicitly not disabled.
        this.answers = new Answers();
        Fabric.with(context, this.answers, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).answers(this.answers).build());
    }

    @Override
    public void trackParams(ParamList paramList) {
        // Logs one event per param, named after the param and holding its value under "value". For
        // example, daySinceFirstOpened with "3" logs an event daySinceFirstOpened with value 3.
        for (Param param : paramList.getParams()) {
            CustomEvent customEvent = new CustomEvent(param.name);
            customEvent.putCustomAttribute("value", param.value);
            this.answers.logCustom(customEvent);
        }
    }

    @Override
    public void trackEvent(Event event) {
        CustomEvent customEvent = new CustomEvent(event.getEventName());
        Map params = new HashMap();
        // The map starts empty and each value is cast to String, which is why event subclasses
        // store numbers as strings.
        event.fillParams(params);
        for (Map.Entry entry : (Set<Map.Entry>) params.entrySet()) {
            customEvent.putCustomAttribute((String) entry.getKey(), (String) entry.getValue());
        }
        this.answers.logCustom(customEvent);
    }
}
