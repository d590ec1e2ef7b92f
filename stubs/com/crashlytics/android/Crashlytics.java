// Stand-in for Crashlytics (com.crashlytics.android), which no registry serves: logged exceptions
// and keys are kept in memory so they can be observed; nothing is sent.
package com.crashlytics.android;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Kit;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Crashlytics extends Kit {
    public static final List<Throwable> loggedExceptions = new CopyOnWriteArrayList<>();
    public static final Map<String, String> keys = new ConcurrentHashMap<>();

    public final CrashlyticsCore core;
    public final Answers answers;

    Crashlytics(CrashlyticsCore core, Answers answers) {
        this.core = core;
        this.answers = answers;
    }

    public static void logException(Throwable throwable) {
        if (throwable != null) {
            loggedExceptions.add(throwable);
        }
    }

    public static void setString(String key, String value) {
        if (value == null) {
            keys.remove(key);
        } else {
            keys.put(key, value);
        }
    }

    public static class Builder {
        private CrashlyticsCore core;
        private Answers answers;

        public Builder core(CrashlyticsCore core) {
            this.core = core;
            return this;
        }

        public Builder answers(Answers answers) {
            this.answers = answers;
            return this;
        }

        public Crashlytics build() {
            return new Crashlytics(core, answers);
        }
    }
}
