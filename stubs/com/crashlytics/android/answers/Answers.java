// Stand-in for Answers (Crashlytics), which no registry serves: logged events are kept in memory
// so they can be observed; nothing is sent.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Answers extends Kit {
    public final List<CustomEvent> loggedEvents = new CopyOnWriteArrayList<>();

    public void logCustom(CustomEvent event) {
        loggedEvents.add(event);
    }
}
