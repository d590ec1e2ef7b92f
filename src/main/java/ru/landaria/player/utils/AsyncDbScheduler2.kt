package ru.landaria.player.Utils

import java.util.concurrent.Executors

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers

object AsyncDbScheduler2 : (() -> Scheduler) {
    /**
     * Each call makes a new single-thread executor, so database tasks on it run in order.
     */
    override fun invoke() = Schedulers.from(Executors.newSingleThreadExecutor())
}
