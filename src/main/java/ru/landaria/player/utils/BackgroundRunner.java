package ru.landaria.player.utils;

import com.trello.rxlifecycle.a_2;

import java.util.concurrent.Callable;

import rx.e_2;

public final class BackgroundRunner {

    public static e_2 runInBackground(Callable callable) {
        return runOn(callable, rx.f.a.a());
    }

    /**
     * Same pipeline as runInBackground, with lifecycleTransformer applied last so it wraps the
     * scheduled observable.
     */
    public static e_2 runInBackgroundBound(Callable callable, a_2 lifecycleTransformer) {
        return runOn(callable, rx.f.a.a()).a(lifecycleTransformer);
    }

    // Subscribes on the given scheduler and delivers results on the main thread.
    private static e_2 applySchedulers(e_2 observable, rx.k scheduler) {
        return observable
                .b(scheduler)
                .a(rx.a.b.a.a());
    }

    private static e_2 runOn(Callable callable, rx.k scheduler) {
        return applySchedulers(e_2.a(callable), scheduler);
    }

}
