package ru.landaria.player.Utils

import android.os.Handler
import android.os.Looper
import com.trello.rxlifecycle.LifecycleTransformer
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * Runs the source on the io scheduler and delivers on the main thread, until the lifecycle event
 * of the screen's transformer (rxlifecycle, on RxJava 1) comes.
 */
fun <T> Observable<T>.async(lifecycle: LifecycleTransformer<T>): Observable<T> {
    val mainHandler = Handler(Looper.getMainLooper())
    val lifecycleEnd = Observable.create<Unit> { emitter ->
        val subscription = rx.Observable.never<T>().compose(lifecycle)
                .subscribe({}, { emitter.onNext(Unit) }, { emitter.onNext(Unit) })
        emitter.setCancellable { subscription.unsubscribe() }
    }
    return subscribeOn(Schedulers.io()).observeOn(Schedulers.from { mainHandler.post(it) }).takeUntil(lifecycleEnd)
}
