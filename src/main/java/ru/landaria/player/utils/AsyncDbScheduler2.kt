package ru.landaria.player.Utils

import java.util.concurrent.Executors

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

object AsyncDbScheduler2 : (() -> Scheduler) {
    /**
     * All calls share one single-thread executor, so database tasks on it run in order.
     */
    private val scheduler: Scheduler by lazy { Schedulers.from(Executors.newSingleThreadExecutor()) }

    override fun invoke() = scheduler
}
