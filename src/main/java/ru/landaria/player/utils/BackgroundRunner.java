/*
 * Wraps a Callable in an RxJava Observable that runs it on the io scheduler and delivers its
 * result on the Android main thread. Nothing runs until the Observable is subscribed, because it
 * is built with fromCallable.
 */
package ru.landaria.player.utils;

import com.trello.rxlifecycle.LifecycleTransformer;

import java.util.concurrent.Callable;

import rx.Observable;

public final class BackgroundRunner {

    public static Observable runInBackground(Callable callable) {
        return runOn(callable, rx.schedulers.Schedulers.io());
    }

    /**
     * The lifecycle transformer is composed after scheduling, so emissions stop once the bound
     * lifecycle reaches its end event.
     */
    public static Observable runInBackgroundBound(Callable callable, LifecycleTransformer lifecycleTransformer) {
        return runOn(callable, rx.schedulers.Schedulers.io()).compose(lifecycleTransformer);
    }

    // Subscribes on the given scheduler and delivers results on the main thread.
    private static Observable applySchedulers(Observable observable, rx.Scheduler scheduler) {
        return observable
                .subscribeOn(scheduler)
                .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
    }

    private static Observable runOn(Callable callable, rx.Scheduler scheduler) {
        return applySchedulers(Observable.fromCallable(callable), scheduler);
    }

}
