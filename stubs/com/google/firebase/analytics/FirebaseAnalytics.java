// Stand-in for Firebase Analytics, which no registry serves: logged events are kept in memory;
// nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    /** Names of the logged events, in order. */
    public final List<String> loggedEvents = new CopyOnWriteArrayList<>();
    /** Their parameters (null when none were given), in the same order. */
    public final List<Bundle> loggedParams = new CopyOnWriteArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        loggedEvents.add(name);
        loggedParams.add(params);
    }
}
